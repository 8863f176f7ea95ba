/*
 * On a received broadcast, starts the startup service only when background work is enabled. It
 * then always calls the voice routing and launcher icons start methods.
 */
package com.jallaza.volgaro.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallaza.volgaro.startup.voice.VoiceRoutingService;

/** Starts the background work when the head unit boots, before the user unlocks it too. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // false means a boot start does not ask for the assistant presets to be applied again.
        if (new Preferences(context).backgroundEnabled()) StartupService.start(context, false);
        VoiceRoutingService.startIfNeeded(context);
        LauncherIconsService.start(context);
    }
}
