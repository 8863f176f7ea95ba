// Test data for the update-server stand-in: small real APKs, linked by aapt2 and signed by apksig.
package headunit;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public final class Apks {
    private Apks() {}

    public static File build(File dir, String name, String packageName, long versionCode, String key) throws Exception {
        dir.mkdirs();
        File manifest = new File(dir, name + ".xml"), unsigned = new File(dir, name + ".unsigned"), apk = new File(dir, name + ".apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + name
                + "\"><uses-sdk android:minSdkVersion=\"29\"/><application android:label=\"" + name + "\"/></manifest>");
        run("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk", "--manifest", manifest.getPath(), "-o", unsigned.getPath());
        File store = new File(dir.getParentFile(), key + ".p12");
        if (!store.exists()) run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret1",
                "-alias", key, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + key, "-validity", "1000");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "secret1".toCharArray()); }
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(key, (PrivateKey) keys.getKey(key, "secret1".toCharArray()),
                List.of((X509Certificate) keys.getCertificate(key))).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(unsigned).setOutputApk(apk).setMinSdkVersion(29).build().sign();
        manifest.delete();
        unsigned.delete();
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
    }
}
