/*
 * Checks StartupService against the fake headunit.Car. Each test seeds Preferences and car
 * signals, then starts the service directly or by a boot broadcast and calls device.run. It then
 * reads back both what reached the car and the status strings the service left in Preferences.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import headunit.Car;
import headunit.Device;
import headunit.HeadUnit;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupServiceTest {
    private final Device device = new Device();
    private Car car;
    private Preferences prefs;

    @Before
    public void setUp() {
        car = HeadUnit.install(device.app);
        prefs = new Preferences(device.app);
    }

    @Test
    public void presetIsWrittenAfterIgnitionOnAndConfirmed() {
        car.setSignal(Car.POWER, 0);
        prefs.save(Map.of("config.FCW", String.valueOf(Feature.FCW.values[2])));
        StartupService.start(device.app, true);
        device.run(8);
        // With power at 0, the done entry is still empty after eight runs. Only once power is 2
        // must the preset be written and confirmed.
        assertEquals("", prefs.get("done.FCW", ""));
        car.setSignal(Car.POWER, 2);
        device.run(10);
        assertEquals("Подтверждено: Стандартно", prefs.get("done.FCW", ""));
        assertEquals(Feature.FCW.values[2], car.function(Feature.FCW.function).value);
        assertEquals("Автомобиль подключён", prefs.get("status.service", ""));
        assertEquals("P", prefs.get("sensor.gear", ""));
    }

    @Test
    public void bootStartsTheSavedJobsWithoutOpeningTheApp() {
        HeadUnit.build();
        android.provider.Settings.Global.putInt(device.app.getContentResolver(), "boot_count", HeadUnit.BOOT + 1);
        // In the first phase, with enabled set to false, a locked-boot broadcast must start no
        // StartupService. The loop drains every service start that Robolectric recorded and fails
        // on any that names it.
        prefs.save(Map.of("enabled", "false"));
        device.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_LOCKED_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (android.content.Intent started; (started = org.robolectric.Shadows.shadowOf(device.app).getNextStartedService()) != null; )
            assertFalse(started.getComponent().getClassName().equals(StartupService.class.getName()));

        // In the second phase, a preset, shade memory, a passenger-screen mode and climate are
        // saved while power is 0 and speed is 120. Both boot broadcasts are sent, and every job
        // must apply once power reaches 2.
        car.setSignal(Car.POWER, 0);
        car.setSignal(Car.SPEED, 120);
        prefs.save(Map.of("enabled", "true", "config.FCW", String.valueOf(Feature.FCW.values[2]), "shade.enabled", "true", "shade.saved", "72"));
        prefs.setPassengerDisplayMode(PassengerDisplayMode.ALWAYS_OFF);
        prefs.setClimateEnabled(true);
        device.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_LOCKED_BOOT_COMPLETED));
        device.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
        device.run(4);
        car.setSignal(Car.POWER, 2);
        device.run(10);
        // The shade percent maps to the signal as percent / 4 + 1, so the saved 72 becomes 19.
        assertEquals(72 / 4 + 1, (int) car.signal(Car.SHADE));
        assertEquals(1, (int) car.paValue(Car.SCREEN_PA));
        assertEquals(Car.INNER, car.function(Car.CIRCULATION).value);
        assertEquals(Feature.FCW.values[2], car.function(Feature.FCW.function).value);
        // Opening MainActivity only now checks that the boot run recorded the last applied preset
        // for the screen.
        assertTrue(new Screen(org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get()).shows("Последнее применение: Стандартно"));
    }

    @Test
    public void presetWaitsForParkAndMirrorPresetApplies() {
        // Gear 3 reads as "D" and holds the mirror preset back. Setting gear 0 lets the preset
        // apply and be confirmed.
        car.setSignal(Car.GEAR, 3);
        prefs.save(Map.of("config.MIRROR_TILT", String.valueOf(Feature.MIRROR_TILT.values[3])));
        StartupService.start(device.app, true);
        device.run(8);
        assertEquals(0, car.function(Feature.MIRROR_TILT.function).value);
        assertEquals("D", prefs.get("sensor.gear", ""));
        car.setSignal(Car.GEAR, 0);
        device.run(4);
        assertEquals("Подтверждено: Оба зеркала", prefs.get("done.MIRROR_TILT", ""));
    }

    @Test
    public void shadeMemoryRestoresAndRemembers() {
        prefs.save(Map.of("shade.enabled", "true", "shade.saved", "80"));
        StartupService.start(device.app, false);
        device.run(6);
        // The saved 80 is restored as 80 / 4 + 1 = 21. Moving the shade to 16 must then store (16
        // - 1) × 4 = 60.
        assertEquals(80 / 4 + 1, (int) car.signal(Car.SHADE));
        car.setSignal(Car.SHADE, 60 / 4 + 1);
        device.run(5);
        assertEquals(60, prefs.number("shade.saved", -1));
    }

    @Test
    public void manualShadeMoveConfirmsAndRefusalFails() {
        StartupService.moveShade(device.app, 24);
        // The move is queued at once: busy and "queued" hold before any run. After running, the
        // phase is "confirmed" and busy is cleared, with 24 reaching the car as 7.
        assertTrue(StartupService.shadeBusy());
        assertEquals("queued", prefs.get("shade.manual.phase", ""));
        device.run(6);
        assertEquals("confirmed", prefs.get("shade.manual.phase", ""));
        assertEquals(24 / 4 + 1, (int) car.signal(Car.SHADE));
        assertFalse(StartupService.shadeBusy());

        // Marking the function inactive makes the CarFunction stub report notactive, so the next
        // move must fail with the unavailable status.
        car.function(Contracts.SHADE_FUNCTION).active = false;
        StartupService.moveShade(device.app, 60);
        device.run(2);
        assertEquals("failed", prefs.get("shade.manual.phase", ""));
        assertEquals("Управление шторкой сейчас недоступно", prefs.get("shade.manual.status", ""));
    }

    @Test
    public void mirrorAdjustCommandRuns() {
        StartupService.mirrorCommand(device.app, "adjust", Contracts.MIRROR_ADJUST_PASSENGER);
        // Busy is set as soon as the command is called. After running, the phase is done, the
        // adjust value has reached the car and busy is cleared.
        assertTrue(StartupService.mirrorBusy());
        device.run(2);
        assertEquals("done", prefs.get("mirror.test.phase", ""));
        assertEquals(Contracts.MIRROR_ADJUST_PASSENGER, car.function(Contracts.MIRROR_ADJUST_FUNCTION).value);
        assertFalse(StartupService.mirrorBusy());
    }

    @Test
    public void recirculationClosesAboveSpeedThreshold() {
        // Climate runs even with the main switch off. At speed 120, circulation must be INNER and
        // MODE_PA must be 2.
        prefs.save(Map.of("enabled", "false"));
        prefs.setClimateEnabled(true);
        car.setSignal(Car.SPEED, 120);
        StartupService.start(device.app, false);
        device.run(4);
        assertEquals(Car.INNER, car.function(Car.CIRCULATION).value);
        assertEquals(2, (int) car.paValue(ClimateContract.MODE_PA));
    }

    @Test
    public void passengerScreenFollowsItsMode() {
        HeadUnit.build();
        prefs.setPassengerDisplayMode(PassengerDisplayMode.ALWAYS_OFF);
        StartupService.start(device.app, false);
        device.run(2);
        assertEquals(1, (int) car.paValue(Car.SCREEN_PA));
        // An outside write of 0 to SCREEN_PA must be turned back to 1 while the mode stays always
        // off.
        car.setPa(Car.SCREEN_PA, 0);
        device.run(2);
        assertEquals(1, (int) car.paValue(Car.SCREEN_PA));
    }

    @Test
    public void vehicleWithoutSdkReportsNoData() {
        // Removing this package from the shadow package manager must give the missing-SDK status.
        org.robolectric.Shadows.shadowOf(device.app.getPackageManager()).deletePackage("com.ecarx.car");
        StartupService.start(device.app, true);
        device.run(2);
        assertEquals("Нет актуальных данных · На этом устройстве нет необходимого автомобильного SDK", prefs.get("status.service", ""));
    }
}
