/*
 * Checks small rules that the jobs rest on, one test per part: building the accessibility-service
 * list, permission names, ADB property parsing and launcher defaults. It also covers the CarPlay
 * stock subtype, preset and climate engines, Desay replies, the DVR file provider and update
 * compatibility. Each test drives one class directly with fakes or Robolectric's application and
 * checks its return values or stored state.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.jallaza.volgaro.startup.carplay.StockValue;
import com.jallaza.volgaro.startup.dvr.DvrFileProvider;

import headunit.Desay;
import headunit.HeadUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String NOTCH = "com.jallaza.volgaro.startup/com.jallaza.volgaro.startup.notch.CarPlayNotchService";

    @Test
    public void notchServiceIsAddedOnceInEitherComponentForm() {
        // A null list gives only the notch entry; otherwise the entry is appended after a colon.
        assertEquals(NOTCH, AccessServices.withNotch(null));
        assertEquals("a/.B:" + NOTCH, AccessServices.withNotch("a/.B"));
        String shortForm = "a/.B:com.jallaza.volgaro.startup/.notch.CarPlayNotchService";
        // The short component form counts as already present, and a second call adds nothing.
        assertEquals(shortForm, AccessServices.withNotch(shortForm));
        String once = AccessServices.withNotch("a/.B");
        assertEquals(once, AccessServices.withNotch(once));
    }

    @Test
    public void permissionNamesAndAppOps() {
        assertTrue(AppPermissionPolicy.name("android.permission.CAMERA"));
        assertFalse(AppPermissionPolicy.name("camera"));
        // Only well-formed permission names pass; a value with a semicolon and spaces is refused.
        assertFalse(AppPermissionPolicy.name("com.example; rm -rf /"));
        assertFalse(AppPermissionPolicy.name(null));
        assertEquals("android:system_alert_window", AppPermissionPolicy.appOp("android.permission.SYSTEM_ALERT_WINDOW"));
        assertEquals("android:request_install_packages", AppPermissionPolicy.appOp("android.permission.REQUEST_INSTALL_PACKAGES"));
        // Only some permissions map to an app-op; CAMERA gets null.
        assertNull(AppPermissionPolicy.appOp("android.permission.CAMERA"));
    }

    @Test
    public void adbPropertiesParse() {
        assertEquals(Boolean.TRUE, AdbControl.enabled("1"));
        assertEquals(Boolean.FALSE, AdbControl.enabled("0"));
        // An empty value gives null, meaning unknown, rather than false.
        assertNull(AdbControl.enabled(""));
        assertEquals(5555, AdbControl.tlsPort(" 5555"));
        assertEquals(0, AdbControl.tlsPort(""));
        // The value is trimmed; anything empty, non-numeric or above the port range, such as
        // 70000, gives 0.
        assertEquals(0, AdbControl.tlsPort("70000"));
        assertEquals(0, AdbControl.tlsPort("x"));
    }

    @Test
    public void launcherDefaultsKeepAStoredValueAndClearAFailedWrite() {
        List<String> calls = new ArrayList<>();
        class Store implements LauncherIconsDefaults.Store {
            String value; boolean writes = true;
            public String read() { return value; }
            public boolean write(String v) { calls.add("write " + v); if (writes) value = v; return writes; }
            public void clearFailedDefault() { calls.add("clear"); }
        }
        Store stored = new Store();
        stored.value = "false";
        // A stored value is kept: initialize returns false and makes no write.
        assertFalse(LauncherIconsDefaults.initialize(stored, true));
        Store unset = new Store();
        assertFalse(LauncherIconsDefaults.initialize(unset, false));
        // With no stored value, false writes nothing, while true writes "true" and returns true.
        assertTrue(LauncherIconsDefaults.initialize(unset, true));
        assertEquals("true", unset.value);
        Store failing = new Store();
        failing.writes = false;
        // A failed write calls clearFailedDefault and then throws; that is why calls ends with two
        // writes and one clear.
        assertThrows(IllegalStateException.class, () -> LauncherIconsDefaults.initialize(failing, true));
        assertEquals(List.of("write true", "write true", "clear"), calls);
        // Supported only at API 30 with arm64-v8a; both API 31 and a 32-bit ABI are refused.
        assertTrue(LauncherIconsDefaults.supported(30, "any", new String[]{"arm64-v8a"}));
        assertFalse(LauncherIconsDefaults.supported(31, "any", new String[]{"arm64-v8a"}));
        assertFalse(LauncherIconsDefaults.supported(30, "any", new String[]{"armeabi-v7a"}));
    }

    @Test
    public void stockSubtypeIsLearnedOnceAndNeverTakesTheTemporaryValue() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Desay.install(app, "e245");
        assertTrue(StockValue.INSTANCE.writeTemporary(app));
        // While the temporary marker is set, learn stores nothing and restore has nothing to write
        // back.
        StockValue.INSTANCE.learn(app);
        assertNull(StockValue.INSTANCE.get(app));
        assertFalse(StockValue.INSTANCE.restore(app));
        android.provider.Settings.Global.putString(app.getContentResolver(), Desay.SUBTYPE, "e245");
        // Removing the marker lets the next learn take the real subtype.
        app.createDeviceProtectedStorageContext().getSharedPreferences("carplay", 0).edit().remove("temporary").commit();
        StockValue.INSTANCE.learn(app);
        android.provider.Settings.Global.putString(app.getContentResolver(), Desay.SUBTYPE, "n165");
        StockValue.INSTANCE.learn(app);
        // The second learn, now reading n165, does not replace the value learned first.
        assertEquals("e245", StockValue.INSTANCE.get(app));
        assertTrue(StockValue.INSTANCE.isGated("e245"));
        // Only e245 is gated; a capitalised N165 and null are not.
        assertFalse(StockValue.INSTANCE.isGated("N165"));
        assertFalse(StockValue.INSTANCE.isGated(null));
    }

    @Test
    public void presetIsGivenUpAfterThreeUnconfirmedWrites() throws Exception {
        Preferences store = new Preferences(RuntimeEnvironment.getApplication());
        store.save(java.util.Map.of("config.AEB", "1"));
        RestoreEngineTest.Car car = new RestoreEngineTest.Car() {
            // Writes are counted but not stored, so the read keeps returning 0 and no write is
            // ever confirmed.
            @Override public boolean write(Feature feature, int target) { writes++; return true; }
        };
        RestoreEngine engine = new RestoreEngine(store, car);
        // 31 ticks one second apart, yet only three writes are made before the engine gives up and
        // records the reason.
        for (long now = 10_000; now <= 40_000; now += 1_000) engine.tick(now, 3, store.config());
        assertEquals(3, car.writes);
        assertEquals("Нет подтверждения после 3 попыток", store.get("done.AEB", ""));
    }

    @Test
    public void climateGivesUpOwnershipWhenTheModeIsChangedOutside() throws Exception {
        Preferences store = new Preferences(RuntimeEnvironment.getApplication());
        store.setClimateEnabled(true);
        int[] mode = {0};
        ClimateEngine.Port car = new ClimateEngine.Port() {
            // 130 km/h with power 2 and no max defrost; the fake stores 2 for on and 0 for off.
            public double speedKph() { return 130; }
            public int circulation() { return mode[0]; }
            public boolean maxDefrost() { return false; }
            public int power() { return 2; }
            public boolean setCirculation(boolean on) { mode[0] = on ? 2 : 0; return true; }
        };
        ClimateEngine engine = new ClimateEngine(store, car);
        engine.tick(1_000, 3, store.climate());
        engine.tick(2_000, 3, store.climate());
        assertTrue(ClimateEngine.owns(store));
        // Mode 1 is never written by setCirculation, so it can only come from outside, and the
        // engine must give up ownership.
        mode[0] = 1;
        engine.tick(3_000, 3, store.climate());
        assertFalse(ClimateEngine.owns(store));
        assertEquals("paused", store.get("climate.phase", ""));
    }

    @Test
    public void desayRepliesInAnotherLayoutAreRefused() throws Exception {
        Desay desay = Desay.install(RuntimeEnvironment.getApplication(), "n165");
        // Reading with the layout the fake was installed with works; asking for e245 throws, with
        // "extended" in the message.
        assertEquals(0, com.jallaza.volgaro.startup.carplay.DesayStatusProtocol.read(desay, "n165").connection);
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> com.jallaza.volgaro.startup.carplay.DesayStatusProtocol.read(desay, "e245"));
        assertTrue(error.getMessage(), error.getMessage().contains("extended"));
    }

    @Test
    public void playerProviderServesOnlyFinishedClipsReadOnly() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File session = new File(app.getExternalFilesDir("dvr"), "2026-01-01_08-00-00_0f0f0f0f-0000-4000-8000-000000000001");
        session.mkdirs();
        File clip = new File(session, "camera-0_00000_0f0f0f0f-0000-4000-8000-000000000002.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[]{1, 2, 3});
        File partial = new File(session, "camera-0_00001_0f0f0f0f-0000-4000-8000-000000000003.mp4.partial");
        java.nio.file.Files.write(partial.toPath(), new byte[]{1});
        // Only the finished clip is served: it can be read, but opening it for writing, asking for
        // the partial file or a path with ".." all throw FileNotFoundException.
        Uri uri = DvrFileProvider.uriForFile(app, clip);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) { assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes()); }
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openOutputStream(uri));
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(DvrFileProvider.uriForFile(app, partial)));
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(
                uri.buildUpon().path("..").appendPath(clip.getName()).build()));
    }

    @Test
    public void updatesIncompatibleWithThisUnitAreNamed() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.jallaza.volgaro.startup.ota.OtaClient client = com.jallaza.volgaro.startup.ota.OtaClient.get(app);
        String sha = "a".repeat(64);
        org.json.JSONObject item = new org.json.JSONObject().put("packageName", "com.example.nav").put("title", "Nav")
                .put("versionName", "2").put("versionCode", 2).put("sha256", sha).put("signerSha256", "b".repeat(64))
                .put("path", "/apks/" + sha + ".apk").put("size", 10).put("minSdk", 99);
        // minSdk 99 is above this unit's API level, so the reason names API 99.
        assertTrue(client.incompatible(new com.jallaza.volgaro.startup.ota.Release(item)).contains("API 99"));
        item.put("minSdk", 21).put("abis", new org.json.JSONArray().put("mips"));
        // A release built only for mips is refused because of the processor.
        assertTrue(client.incompatible(new com.jallaza.volgaro.startup.ota.Release(item)).contains("процессора"));
        item.remove("abis");
        PackageInfo installed = HeadUnit.systemApp(app, "com.example.nav");
        installed.signingInfo = new android.content.pm.SigningInfo();
        ((org.robolectric.shadows.ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(installed.signingInfo))
                .setSignatures(new android.content.pm.Signature[]{new android.content.pm.Signature(new byte[]{1})});
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(installed);
        // An installed copy signed with another key is reported under that reason.
        assertTrue(client.incompatible(new com.jallaza.volgaro.startup.ota.Release(item)).contains("другим ключом"));
    }
}
