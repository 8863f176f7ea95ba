/*
 * Turns a toggle broadcast into a foreground start of LauncherIconsService, forwarding the
 * sender's "expected" flag. It acts only when the action matches, the extra exists,
 * LauncherIcons.supported() holds and the stored switch is on.
 */
package com.jallaza.volgaro.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StatusBarToggleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getBooleanExtra defaults to false, so a missing extra would look like an explicit false.
        if (intent == null || !StatusBarButton.ACTION.equals(intent.getAction())
                || !intent.hasExtra("expected")) {
            return;
        }
        if (!LauncherIcons.supported() || !StatusBarButton.enabled(context)) {
            return;
        }
        context.startForegroundService(new Intent(context, LauncherIconsService.class)
                .putExtra("button_toggle", true)
                .putExtra("expected", intent.getBooleanExtra("expected", false)));
    }
}
