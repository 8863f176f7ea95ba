/*
 * Checks the notch strip shown over CarPlay, along with its settings page. The service test gives
 * the service fake accessibility windows on every step and switches which package is in front
 * through the front field. Each time it reads the private notch view to see whether the strip
 * exists and what it says. The page test follows the status texts as the service is first
 * permitted in AccessibilityManager and then connects.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import com.jallaza.volgaro.startup.notch.CarPlayNotchService;
import com.jallaza.volgaro.startup.notch.NotchPreferences;

import headunit.Device;
import headunit.HeadUnit;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotchTest {
    private final Device device = new Device();

    @Before
    public void setUp() { HeadUnit.install(device.app); }

    /**
     * Builds an active application window whose root node reports the given package; the service
     * decides what is in front from this.
     */
    private static AccessibilityWindowInfo window(String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setActive(true);
        shadowOf(window).setRoot(root);
        return window;
    }

    /**
     * Read by the everyStep lambda, so changing it between runs changes the foreground app seen on
     * the next step.
     */
    private String front = "com.desaysv.vehicle.carplayapp";

    @Test
    public void stripShowsFuelAndWifiOverStockCarPlayOnly() {
        ServiceController<CarPlayNotchService> controller = Robolectric.buildService(CarPlayNotchService.class).create();
        CarPlayNotchService service = controller.get();
        // The system hands out fresh window copies on every query, which the service recycles.
        device.everyStep = () -> shadowOf(service).setWindows(List.of(window(front)));
        // onServiceConnected is protected in AccessibilityService, so it is called through
        // reflection.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        device.run(12);
        TextView strip = ReflectionHelpers.getField(service, "notch");
        // The text is passed as the failure message so that a mismatch shows the actual strip
        // content.
        assertTrue(strip.getText().toString(), strip.getText().toString().equals("Топливо: 43 л    |    Wi-Fi нет сети"));
        front = "com.android.launcher";
        device.run(2);
        // Once a launcher is in front, the strip is removed and the field set to null.
        assertNull(ReflectionHelpers.getField(service, "notch"));
        front = "com.desaysv.vehicle.carplayapp";
        device.run(2);
        assertTrue(ReflectionHelpers.getField(service, "notch") != null);
        // Turning the preference off must remove the strip even while CarPlay stays in front.
        NotchPreferences.store(device.app).edit().putBoolean("enabled", false).commit();
        device.run(2);
        assertNull(ReflectionHelpers.getField(service, "notch"));
        controller.destroy();
    }

    @Test
    public void pageFollowsSettingsPermissionAndConnection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", 6)).setup().get();
        Screen screen = new Screen(activity);
        assertTrue(screen.shows("Нужно разрешение в специальных возможностях"));
        // The fuel toggle is switched; the Wi-Fi label keeps its text.
        screen.toggle("Остаток топлива, л");
        assertEquals("Wi-Fi подключён", screen.find("Wi-Fi подключён").getText().toString());
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The component name is set through reflection because the setter is not public.
        ReflectionHelpers.callInstanceMethod(info, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(device.app, CarPlayNotchService.class)));
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(info));
        device.run(3);
        // Now that it is enabled, the page waits for the service to connect.
        assertTrue(screen.shows("Ожидаем подключения службы чёлки"));
        CarPlayNotchService service = Robolectric.buildService(CarPlayNotchService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        device.run(3);
        // Connecting the service moves the page to its ready state.
        assertTrue(screen.shows("Готово к показу в CarPlay"));
    }
}
