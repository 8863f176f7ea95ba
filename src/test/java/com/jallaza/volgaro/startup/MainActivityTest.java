/*
 * Checks MainActivity's navigation: the "more" tiles, the voice page and an entry through a
 * notification. Each test opens the activity with an Intent and lets one step pass so that page
 * loading finishes before assertions. The voice tile depends on the installed packages, so the
 * first test installs the voice app and announces it with a package-added broadcast. The voice
 * test reads back VoiceRoutingService's preferences and target to confirm that page choices were
 * stored.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.jallaza.volgaro.startup.dvr.DvrService;
import com.jallaza.volgaro.startup.voice.VoiceRoutingService;

import headunit.Device;
import headunit.HeadUnit;
import headunit.VoiceApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Device device = new Device();

    @Before
    public void setUp() { HeadUnit.install(device.app); }

    private Screen open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // One step lets asynchronous page loading finish before the Screen is handed to a test.
        device.run(1);
        return new Screen(activity);
    }

    @Test
    public void moreTilesOpenVoiceDvrAndMirrorPages() {
        Screen screen = open(new Intent(device.app, MainActivity.class).putExtra("page", 12));
        // The voice tile is disabled while no voice app is installed.
        assertFalse(screen.find("Голосовой помощник\nНе установлен").isEnabled());
        VoiceApp.install(device.app, VoiceApp.PACKAGE);
        // The broadcast tells the page about the new package so it can enable the tile without
        // being reopened.
        device.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + VoiceApp.PACKAGE)));
        device.run(1);
        screen.click("Голосовой помощник");
        assertTrue(screen.shows("Кнопка голосового помощника"));
        // "Ещё" returns to the tile page before the next tile is opened.
        screen.click("Ещё");
        screen.click("Видеорегистратор");
        assertTrue(screen.shows("Видеорегистратор DVR"));
        screen.click("Ещё");
        screen.click("Зеркала");
        assertTrue(screen.shows("Штатные настройки зеркал"));
    }

    @Test
    public void voiceChoiceIsSavedAndTheRoutingServiceReportsToThePage() {
        VoiceApp.install(device.app, VoiceApp.PACKAGE);
        VoiceApp.install(device.app, VoiceApp.LAB);
        Screen screen = open(new Intent(device.app, MainActivity.class).putExtra("page", 8));
        screen.click("Штурман");
        assertTrue(VoiceRoutingService.prefs(device.app).getBoolean("custom", false));
        // After three steps the routing service has reported back to the page that it could not
        // connect to the chosen assistant.
        device.run(3);
        assertTrue(screen.shows("Не удалось подключить помощника. Проверьте Штурман Голос"));
        screen.toggle("Использовать Hybrid Lab");
        device.run(3);
        assertTrue(VoiceRoutingService.prefs(device.app).getBoolean("lab", false));
        // With the Lab option on, routing targets the Lab package.
        assertEquals(VoiceApp.LAB, VoiceRoutingService.target(device.app));
    }

    @Test
    public void dvrNotificationOpensTheDvrPage() {
        // Creating the service posts notification 47, and its content intent must lead back to the
        // recorder page.
        Robolectric.buildService(DvrService.class).create();
        Intent content = shadowOf(shadowOf(device.app.getSystemService(NotificationManager.class))
                .getNotification(47).contentIntent).getSavedIntent();
        assertTrue(open(content).shows("Видеорегистратор DVR"));
    }
}
