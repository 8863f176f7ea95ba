/*
 * Drives head-unit commands through the fake OneOs: granting app permissions, repairing the app's
 * own permissions, and switching and joining Wi-Fi. Each test opens a MainActivity page, clicks
 * through its dialogs, and then checks both the page's status text and what OneOs recorded or the
 * system now reports. The permission test sets oneOs.refused before acting so that one grant
 * fails. The Wi-Fi test reads oneOs.commands and oneOs.panels to confirm the actions went through
 * OneOs.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import headunit.Device;
import headunit.HeadUnit;
import headunit.OneOs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadUnitCommandsTest {
    private final Device device = new Device();
    private OneOs oneOs;

    @Before
    public void setUp() {
        HeadUnit.install(device.app);
        // The OneOs handle is kept so tests can preset refusals and read back the commands and
        // panels it received.
        oneOs = OneOs.install(device.app);
    }

    private Screen open(int page) {
        return new Screen(Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", page)).setup().get());
    }

    @Test
    public void appPermissionsAreGrantedThroughTheHeadUnitAndRefusalsCounted() throws Exception {
        PackageInfo nav = HeadUnit.systemApp(device.app, "com.example.nav");
        // Flags are cleared so the package does not count as a system app.
        nav.applicationInfo.flags = 0;
        nav.requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};
        // Camera and audio are ungranted and location is already granted; with audio refused
        // below, the expected count is 1 granted, 1 already held and 1 not granted.
        nav.requestedPermissionsFlags = new int[]{0, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        shadowOf(device.app.getPackageManager()).installPackage(nav);
        oneOs.refused.add(Manifest.permission.RECORD_AUDIO);
        Screen apps = open(7);
        apps.click("Дополнительно");
        Screen.dialog().click("Разрешения приложений");
        device.until(() -> Screen.dialog().shows("Приложений: 2"));
        Screen list = Screen.dialog();
        // The first click asks for confirmation, and the second one, in the new dialog, carries
        // out the grants.
        list.click("Выдать права");
        Screen.dialog().click("Выдать права");
        device.until(() -> list.shows("Выдано:"));
        assertTrue(list.dump(), list.shows("Выдано: 1 · Уже были: 1 · Не выдано: 1"));
        // Camera, the one grant that succeeded, must be visible to the package manager.
        assertEquals(PackageManager.PERMISSION_GRANTED, device.app.getPackageManager().checkPermission(Manifest.permission.CAMERA, "com.example.nav"));
    }

    @Test
    public void repairGetsSecureSettingsAndEnablesTheNotchService() {
        open(7).click("Дополнительно");
        Screen.dialog().click("Восстановить права Старт");
        // Waits on the static status, which changes once the repair has finished.
        device.until(() -> PermissionSetup.status.startsWith("Разрешения восстановлены"));
        assertEquals(PackageManager.PERMISSION_GRANTED, device.app.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS"));
        // The repair must leave the notch service in the secure list of enabled accessibility
        // services, in its full component form.
        assertEquals("com.jallaza.volgaro.startup/com.jallaza.volgaro.startup.notch.CarPlayNotchService",
                Settings.Secure.getString(device.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    /** Picks Garage in the list of networks, once the scan has filled it, types the password and connects. */
    private void join(Screen connections, String password) {
        connections.click("Выбрать сеть");
        // Waits for both a scanned network name and the prompt, so the list has been filled before
        // a row is chosen.
        device.until(() -> Screen.dialog().shows("Кафе у дороги") && Screen.dialog().shows("Выберите сеть для подключения"));
        ((View) Screen.dialog().find("Garage").getParent()).performClick();
        Screen.dialog().first(EditText.class).setText(password);
        Screen.dialog().click("Подключиться");
    }

    @Test
    public void wifiSwitchingConnectingAndPanelGoThroughOneOs() {
        WifiManager wifi = device.app.getSystemService(WifiManager.class);
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Screen connections = open(11);
        // One step lets the page load its first Wi-Fi state before the switch is toggled.
        device.run(1);
        connections.toggle("Wi-Fi");
        device.until(() -> connections.shows("Wi-Fi выключен."));
        assertFalse(wifi.isWifiEnabled());
        // Turning Wi-Fi off must be the first command sent through OneOs.
        assertEquals("wifi off", oneOs.commands.get(0));
        connections.toggle("Wi-Fi");
        device.until(() -> connections.shows("Wi-Fi включён. Выберите сеть для подключения."));
        // The wrong password fails first, which also shows that the page allows a second try from
        // the same screen.
        join(connections, "wrong-password");
        device.until(() -> connections.shows("Подключение не подтверждено. Проверьте пароль и доступность сети."));
        join(connections, "secret-password");
        device.until(() -> connections.shows("Подключено: Garage"));
        // WifiManager reports the SSID wrapped in double quotes.
        assertEquals("\"Garage\"", wifi.getConnectionInfo().getSSID());
        connections.click("Системные настройки Wi-Fi");
        device.until(() -> oneOs.panels.contains("Wifi"));
    }
}
