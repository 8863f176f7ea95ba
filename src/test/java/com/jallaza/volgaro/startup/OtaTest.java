/*
 * Checks the update client against a local UpdateServer serving a catalogue with a stable build
 * (code 5) and a beta build (code 6) of one app. The server address is written to device-protected
 * preferences; OtaClient.check or download runs in the background, and tests wait until busy is
 * false. They then read status, errorDetails, releases and progress. Server switches (betaAllowed,
 * corrupt, hold) set how each request is answered. OtaClient is a singleton, so its static
 * instance is cleared before each test and again to stand for a restart.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.jallaza.volgaro.startup.ota.OtaClient;
import com.jallaza.volgaro.startup.ota.Release;

import headunit.Apks;
import headunit.Device;
import headunit.HeadUnit;
import headunit.Installer;
import headunit.UpdateServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Device device = new Device();
    private UpdateServer server;
    private OtaClient client;

    @Before
    public void setUp() throws Exception {
        HeadUnit.install(device.app);
        // The singleton is cleared so that no client state carries over from an earlier test.
        ReflectionHelpers.setStaticField(OtaClient.class, "instance", null);
        Apks.build(new File(folder.getRoot(), "catalog/stable"), "widgets-1.5", "com.jallaza.volgaro.widgets", 5, "release");
        Apks.build(new File(folder.getRoot(), "catalog/beta"), "widgets-1.6", "com.jallaza.volgaro.widgets", 6, "release");
        server = new UpdateServer(new File(folder.getRoot(), "catalog"));
        client = OtaClient.get(device.app);
    }

    @After
    public void tearDown() { server.close(); }

    private void point(String address) {
        // The client reads the server address from device-protected storage, so it is written
        // there.
        device.app.createDeviceProtectedStorageContext().getSharedPreferences("startup", 0).edit().putString(OtaClient.SERVER, address).commit();
    }

    private void check() {
        client.check();
        // Waits until busy is false, so status and releases hold the result of this check.
        device.until(() -> !client.busy);
    }

    @Test
    public void unsetOrUnreachableServerEndsInAStatus() {
        check();
        assertEquals("Сервер обновлений не настроен", client.status);
        String address = server.address();
        // The address is taken before closing, so the client is pointed at a port where nothing
        // listens.
        server.close();
        point(address);
        check();
        assertEquals("Сервер обновлений недоступен", client.status);
        assertTrue(client.errorDetails.contains("Connection refused"));
    }

    @Test
    public void catalogueIsListedAndTheBetaChannelAppearsOnlyWhenAllowed() {
        point(server.address());
        Screen screen = page();
        device.until(() -> screen.shows("Скачать для установки"));
        assertTrue(screen.shows("Штурман Виджеты"));
        // Beta is hidden until the server allows it; after the next check it becomes available.
        assertFalse(client.betaAvailable());
        server.betaAllowed = true;
        check();
        assertTrue(client.betaAvailable());
        client.selectChannel("beta");
        device.until(() -> !client.busy);
        assertEquals("beta", client.channel());
        // On the beta channel, the first release is the code 6 build.
        assertEquals(6, client.releases.get(0).versionCode);
    }

    @Test
    public void downloadShowsProgressVerifiesAndRefusesACorruptedFile() {
        point(server.address());
        check();
        Release release = client.releases.get(0);
        server.corrupt = true;
        client.download(release);
        device.until(() -> !client.busy);
        assertEquals("Скачанный файл не прошёл проверку", client.status);
        // The corrupted download fails its SHA-256 check and is not marked as downloaded.
        assertTrue(client.errorDetails.contains("SHA-256"));
        assertFalse(client.downloaded(release));

        server.corrupt = false;
        // The latch holds the server mid-transfer, so progress can be seen at 50 percent before
        // countDown lets it finish.
        server.hold = new CountDownLatch(1);
        client.download(release);
        device.until(() -> client.progress != null && client.progress.percent() == 50);
        assertTrue(client.progress.label().startsWith("Скачано "));
        server.hold.countDown();
        device.until(() -> !client.busy);
        assertEquals("Файл скачан и проверен · можно установить", client.status);
        assertTrue(client.downloaded(release));
    }

    @Test
    public void anInstallFromThePageEndsWithTheInstalledVersionOnTheCard() throws Exception {
        point(server.address());
        // Without permission to request installs, the page could not move on to installing.
        org.robolectric.Shadows.shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);
        Screen screen = page();
        device.until(() -> screen.shows("Скачать для установки"));
        screen.click("Скачать для установки");
        device.until(() -> screen.shows("Установить APK"));
        screen.click("Установить APK");
        device.until(() -> client.installing() && !client.busy);
        PackageInstaller installer = device.app.getPackageManager().getPackageInstaller();
        // The install session is completed by hand with success, as the system installer would do.
        Installer.finish(device.app, installer.getAllSessions().get(0).getSessionId(), PackageInstaller.STATUS_SUCCESS, null);
        device.until(() -> screen.shows("Установлено: widgets-1.5"));
        assertEquals("Приложение установлено", client.status);
    }

    @Test
    public void aSavedBetaChoiceHoldsAfterARestartWhileBetaIsAllowed() {
        point(server.address());
        server.betaAllowed = true;
        check();
        client.selectChannel("beta");
        device.until(() -> !client.busy);
        // The saved beta choice survives a restart while the server allows beta; when it does not,
        // the client falls back to stable and offers code 5.
        for (boolean allowed : new boolean[]{true, false}) {
            server.betaAllowed = allowed;
            ReflectionHelpers.setStaticField(OtaClient.class, "instance", null);
            client = OtaClient.get(device.app);
            Screen screen = page();
            device.until(() -> screen.shows("Каталог обновлён"));
            assertTrue(screen.shows("канал " + (allowed ? "beta" : "stable")));
            assertTrue(screen.shows("Доступно: widgets-1." + (allowed ? "6" : "5")));
        }
    }

    private Screen page() {
        return new Screen(Robolectric.buildActivity(MainActivity.class, new Intent(device.app, MainActivity.class).putExtra("page", 7)).setup().get());
    }
}
