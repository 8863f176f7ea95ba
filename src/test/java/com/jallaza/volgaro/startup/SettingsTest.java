/*
 * Drives the settings screen under Robolectric. setUp installs a fake Car, builds the HeadUnit and
 * installs OneOs on one Device app. Each test then opens MainActivity at a page and reads and taps
 * it through Screen. It calls device.run or device.until before checking OneOs, the Car or the
 * shown text.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;

import headunit.Car;
import headunit.Device;
import headunit.HeadUnit;
import headunit.OneOs;
import headunit.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets its own Device.
     */
    private final Device device = new Device();
    private OneOs oneOs;
    private Car car;

    @Before
    public void setUp() {
        car = HeadUnit.install(device.app);
        HeadUnit.build();
        oneOs = OneOs.install(device.app);
    }

    private MainActivity open(int page) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before Screen reads them.
        return Robolectric.buildActivity(MainActivity.class, new Intent(device.app, MainActivity.class).putExtra("page", page)).setup().get();
    }

    @Test
    public void appsAreShownInTheLauncherAndGivenBack() {
        Screen screen = new Screen(open(3));
        device.run(2);
        assertTrue(oneOs.appsShownNow());
        assertTrue(screen.shows("Приложения в списке и доке · готово"));
        // Turning this row's switch off must change the status line to the text checked below and
        // clear oneOs.appsShown.
        screen.toggle("В списке и доке");
        device.run(2);
        assertFalse(oneOs.appsShown);
        assertTrue(screen.shows("Штатная фильтрация · готово"));
    }

    @Test
    public void aqsBroadcastFlipsTheSettingOnce() {
        StatusBarButton.setEnabled(device.app, true);
        LauncherIcons.setEnabled(device.app, true);
        // The same intent is delivered twice. The asserts require launcher icons, apps and widgets
        // all to end up off, so the second delivery must not flip them back on.
        Intent hold = new Intent(StatusBarButton.ACTION).putExtra("expected", true);
        new StatusBarToggleReceiver().onReceive(device.app, hold);
        new StatusBarToggleReceiver().onReceive(device.app, hold);
        device.run(2);
        assertFalse(LauncherIcons.enabled(device.app));
        assertFalse(oneOs.appsShown);
        assertFalse(oneOs.widgetsShown);
    }

    @Test
    public void adbAndWirelessAdbSwitchAndShowTheirAddress() throws Exception {
        Properties.install(device.app);
        shadowOf(device.app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        oneOs.connect("Garage");
        Screen screen = new Screen(open(11));
        device.run(4);
        screen.toggle("Отладка ADB");
        // Each step waits for its own status line, so Wi-Fi ADB is switched only after plain ADB
        // reports that it runs.
        device.until(() -> screen.shows("Отладка включена · ADB работает"));
        screen.toggle("ADB по Wi-Fi");
        device.until(() -> screen.shows("Wi-Fi: 192.168.8.24:37215"));
    }

    @Test
    public void passengerScreenModesApply() {
        Screen screen = new Screen(open(3));
        // The label is matched exactly, newline included. The always-off mode must leave SCREEN_PA
        // at 1, and the always-on mode must leave it at 0.
        screen.click("Всегда\nвыключен");
        device.until(() -> screen.shows("Экран пассажира выключен"));
        assertEquals(1, (int) car.paValue(Car.SCREEN_PA));
        screen.click("Всегда\nвключён");
        device.until(() -> screen.shows("Экран пассажира включён"));
        assertEquals(0, (int) car.paValue(Car.SCREEN_PA));
    }

    @Test
    public void uninstallReachesTheUninstallerAndCancelRestores() {
        StatusBarButton.setEnabled(device.app, true);
        MainActivity activity = open(3);
        new Screen(activity).click("О приложении");
        // Screen.dialog() is read again before each tap, because each button lives in whichever
        // dialog opened last.
        Screen.dialog().click("Удалить Штурман");
        Screen.dialog().click("Удалить");
        // The status bar button is off before the uninstaller starts. The cancelled result must
        // turn it back on and show the apps again.
        assertFalse(StatusBarButton.enabled(device.app));
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertTrue(StatusBarButton.enabled(device.app));
        device.run(2);
        assertTrue(oneOs.appsShownNow());
    }
}
