/*
 * Checks the recorder end to end: choosing a USB folder, automatic start and stop driven by car
 * power signals, the storage limit, segment rotation, and the hand-off from the recordings list to
 * the player. Each test opens the recording page, acts on it through Screen, and advances time
 * with device.run or device.until. It then asserts on DvrService.snapshot(), the status texts and
 * the clip files on disk. setUp gives every test two cameras with camera permission already
 * granted.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.DocumentsContract;

import com.jallaza.volgaro.startup.dvr.DvrService;

import headunit.Cameras;
import headunit.Decoder;
import headunit.Car;
import headunit.Device;
import headunit.HeadUnit;
import headunit.UsbStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Device, and tearDown
     * closes it.
     */
    private final Device device = new Device();
    private Car car;

    @Before
    public void setUp() {
        // Kept so tests can set or drop power and gear signals during a run.
        car = HeadUnit.install(device.app);
        Cameras.install(device.app, "0", "1");
        shadowOf(device.app).grantPermissions(android.Manifest.permission.CAMERA);
        // Both cameras are preselected, so a test that wants to pick cameras through the dialog
        // must clear this list first.
        new DvrSettings(device.app).cameras(new String[]{"0", "1"});
    }

    @After
    public void tearDown() { device.close(); }

    /**
     * Collects clip names from every session folder, with their ID suffixes removed, so that tests
     * can compare fixed names.
     */
    private List<String> clips() {
        List<String> out = new ArrayList<>();
        File[] sessions = device.app.getExternalFilesDir("dvr").listFiles();
        // The pattern removes an underscore and the 36 characters after it, so "camera-0_00000_"
        // plus a 36-character ID plus ".mp4" becomes "camera-0_00000.mp4"; a ".partial" ending is
        // kept.
        if (sessions != null) for (File session : sessions) for (String name : session.list()) out.add(name.replaceAll("_[0-9a-f-]{36}", ""));
        // Sorted because listFiles gives no defined order.
        java.util.Collections.sort(out);
        return out;
    }

    private static void clip(File session, String name, long size) throws Exception {
        session.mkdirs();
        // setLength sets the size without writing any content; 300L << 20 is 314,572,800 bytes.
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(session, name), "rw")) { file.setLength(size); }
    }

    @Test
    public void aChosenFolderIsRecordedToListedAndStoppedFromTheNotification() throws Exception {
        // Registered below as the USB storage root, so recordings made into the picked tree end up
        // in this directory.
        File usb = java.nio.file.Files.createTempDirectory("usb").toFile();
        UsbStorage.install(usb);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", 9)).setup().get();
        Screen screen = new Screen(activity);
        screen.click("Выбрать папку на USB / SD");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // Answers the picker with a tree URI on the USB authority and read and write grants, as a
        // real picker would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(UsbStorage.AUTHORITY, "usb"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        device.until(() -> screen.shows("Папка для записи сохранена"));
        assertTrue(screen.shows("Папка: USB"));
        screen.click("Начать запись");
        device.run(3);
        assertTrue(DvrService.snapshot().active);
        Notification notification = shadowOf(device.app.getSystemService(NotificationManager.class)).getNotification(47);
        // The first action of notification 47 stops recording without opening the page.
        notification.actions[0].actionIntent.send();
        device.run(2);
        assertFalse(DvrService.snapshot().active);
        // One recording run should give exactly one session folder, holding one finished .mp4 per
        // camera.
        File[] sessions = new File(usb, "Renlenor DVR").listFiles();
        assertEquals(1, sessions.length);
        assertEquals(2, sessions[0].list((dir, name) -> name.endsWith(".mp4")).length);
        screen.click("Посмотреть записи");
        device.until(() -> Screen.dialog().shows("Фрагментов: 1."));
    }

    @Test
    public void automaticRecordingStartsOncePerBootWithoutTheGearAndStopsAtIgnitionOff() {
        // Power 0 with no gear signal at all: enabling the option must not start recording and
        // must not report that the ignition was switched off.
        car.setSignal(Car.POWER, 0);
        car.drop(Car.GEAR);
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", 9)).setup().get());
        screen.toggle("Автозапись при запуске\nавтомобиля");
        device.run(3);
        assertFalse(DvrService.snapshot().active);
        assertFalse(screen.shows("зажигание выключено"));
        car.setSignal(Car.POWER, 2);
        // Recording begins within 35 steps after power 2 appears, even though there is still no
        // gear signal.
        device.run(35);
        assertTrue(DvrService.snapshot().active);
        assertTrue(screen.shows("Автозапись: запись начата при запуске автомобиля"));
        car.setSignal(Car.POWER, 0);
        device.run(3);
        assertFalse(DvrService.snapshot().active);
        assertTrue(screen.shows("Автозапись: зажигание выключено, запись остановлена"));
        // Still armed after the stop, yet power 2 returning does not start a second recording in
        // the same boot.
        assertTrue(DvrService.isArmed());
        car.setSignal(Car.POWER, 2);
        device.run(4);
        assertFalse(DvrService.snapshot().active);
    }

    @Test
    public void aManualRecordingWithTheIgnitionOffKeepsRecording() {
        car.setSignal(Car.POWER, 1);
        // Automatic mode is on before the page opens, so only the manual start can account for the
        // recording.
        new DvrSettings(device.app).automatic(true);
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", 9)).setup().get());
        device.run(2);
        screen.click("Начать запись");
        device.run(5);
        assertTrue(DvrService.snapshot().active);
        // An empty auto status shows that the automatic logic never took over the manual
        // recording.
        assertEquals("", new Preferences(device.app).get("dvr.auto.status", ""));
    }

    @Test
    public void automaticRecordingStopsAfterTheGracePeriodWithoutVehicleData() {
        new DvrSettings(device.app).automatic(true);
        // Arming and then starting StartupService is how these tests start the automatic path.
        DvrService.arm(device.app);
        StartupService.start(device.app, false);
        device.run(4);
        assertTrue(DvrService.snapshot().active);
        car.drop(Car.POWER);
        // Still recording 20 steps after the power signal was dropped; by 35 steps it has stopped,
        // so the grace period ends between those two points.
        device.run(20);
        assertTrue(DvrService.snapshot().active);
        device.run(15);
        assertFalse(DvrService.snapshot().active);
        assertEquals("Автозапись остановлена: нет данных автомобиля", new Preferences(device.app).get("dvr.auto.status", ""));
    }

    @Test
    public void theLimitDeletesTheOldestFinishedGroups() throws Exception {
        // Worked example: four 300 MiB clips (1,200 MiB) exceed the 1 GB limit. The oldest group,
        // the two 00000 clips, is deleted. That leaves the 00001 pair and the new partial 00000
        // segments.
        new DvrSettings(device.app).limitGb(1);
        File old = new File(device.app.getExternalFilesDir("dvr"), "2026-01-01_08-00-00_0f0f0f0f-0000-4000-8000-000000000001");
        String uuid = "_0f0f0f0f-0000-4000-8000-00000000000";
        clip(old, "camera-0_00000" + uuid + "1.mp4", 300L << 20);
        clip(old, "camera-1_00000" + uuid + "2.mp4", 300L << 20);
        clip(old, "camera-0_00001" + uuid + "3.mp4", 300L << 20);
        clip(old, "camera-1_00001" + uuid + "4.mp4", 300L << 20);
        DvrService.start(device.app, new String[]{"0", "1"}, "");
        device.run(3);
        assertTrue(DvrService.snapshot().active);
        assertEquals(List.of("camera-0_00000.mp4.partial", "camera-0_00001.mp4", "camera-1_00000.mp4.partial", "camera-1_00001.mp4"), clips());
    }

    @Test
    public void recordingRotatesSegmentsStopsAndReachesThePlayer() throws Exception {
        // The list is emptied, so the cameras have to be chosen through the dialog below.
        new DvrSettings(device.app).cameras(new String[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("page", 9)).setup().get();
        Screen screen = new Screen(activity);
        screen.click("Выбрать камеры");
        device.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog choose = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Ticks items 0 and 1, then confirms; the page must then list both cameras.
        shadowOf(choose.getListView()).performItemClick(0);
        shadowOf(choose.getListView()).performItemClick(1);
        choose.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen.shows("Камеры: 0, 1"));
        screen.click("Начать запись");
        device.run(3);
        assertTrue(DvrService.snapshot().message + DvrService.snapshot().detail, screen.shows("Идёт запись · камер: 2"));
        // After 125 more steps, one rotation has happened: segment 00000 is final and 00001 is
        // still being written.
        device.run(125);
        assertEquals(List.of("camera-0_00000.mp4", "camera-0_00001.mp4.partial", "camera-1_00000.mp4", "camera-1_00001.mp4.partial"), clips());
        screen.click("Остановить");
        device.run(2);
        // Stopping finalizes the open segments by dropping their ".partial" ending.
        assertEquals(List.of("camera-0_00000.mp4", "camera-0_00001.mp4", "camera-1_00000.mp4", "camera-1_00001.mp4"), clips());

        screen.click("Посмотреть записи");
        device.until(() -> Screen.dialog().shows("Фрагментов: 2."));
        android.widget.ListView list = Screen.dialog().first(android.widget.ListView.class);
        // Tapping the first group opens the player with one URI per camera.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(DvrPlayerActivity.class.getName(), player.getComponent().getClassName());
        String[] uris = player.getStringArrayExtra("uris");
        assertEquals(2, uris.length);
        // The fake decoder is installed before the player activity is built.
        Decoder.install();
        DvrPlayerActivity playerActivity = Robolectric.buildActivity(DvrPlayerActivity.class, player).setup().get();
        Screen playing = new Screen(playerActivity);
        Device.showSurfaces(playerActivity.getWindow().getDecorView());
        device.until(() -> playing.shows("Одна камера — меньше нагрузка на ГУ") && playing.shows("Пауза"));
        playing.click("Все камеры");
        device.run(1);
        // Surfaces are shown again because switching to all cameras replaces the views.
        Device.showSurfaces(playerActivity.getWindow().getDecorView());
        device.until(() -> playing.shows("Общее время фрагмента для всех камер"));
    }

}
