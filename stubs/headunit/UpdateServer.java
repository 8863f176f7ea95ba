// Stand-in for the update server (not rebuilt): a small HTTP server on loopback that serves a
// catalogue built from the APK files in a folder (stable/ and beta/ per channel; sizes, hashes,
// package names, versions and signers read from the files) and the APKs themselves.
package headunit;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    private final Map<String, File> apks = new HashMap<>();
    public volatile boolean betaAllowed;
    /** Serves one byte wrong in every APK. */
    public volatile boolean corrupt;
    /** When set, an APK download stops half way until it is counted down. */
    public volatile CountDownLatch hold;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/catalog", this::catalog);
        server.createContext("/apks/", this::apk);
        server.start();
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void catalog(HttpExchange exchange) throws java.io.IOException {
        try {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String channel = query.equals("channel=beta") && betaAllowed ? "beta" : "stable";
            JSONArray releases = new JSONArray();
            File[] files = new File(folder, channel).listFiles((dir, name) -> name.endsWith(".apk"));
            if (files != null) for (File apk : files) releases.put(release(apk));
            JSONObject body = new JSONObject().put("beta", new JSONObject().put("registered", true).put("allowed", betaAllowed))
                    .put("releases", releases);
            send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception error) {
            send(exchange, 500, String.valueOf(error).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private JSONObject release(File apk) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String sha256 = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        apks.put(sha256, apk);
        ByteBuffer manifest;
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(file));
        }
        X509Certificate signer = new ApkVerifier.Builder(apk).build().verify().getSignerCertificates().get(0);
        return new JSONObject()
                .put("packageName", ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate()))
                .put("title", apk.getName()).put("versionName", apk.getName().replace(".apk", ""))
                .put("versionCode", ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()))
                .put("sha256", sha256).put("signerSha256", hex(MessageDigest.getInstance("SHA-256").digest(signer.getEncoded())))
                .put("path", "/apks/" + sha256 + ".apk").put("size", bytes.length)
                .put("minSdk", ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.duplicate()))
                .put("notes", "Сборка " + apk.getName());
    }

    private void apk(HttpExchange exchange) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath().substring("/apks/".length()).replace(".apk", "");
        File apk = apks.get(name);
        if (apk == null) { send(exchange, 404, new byte[0], null); return; }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        if (corrupt) bytes[bytes.length / 2] ^= 1;
        send(exchange, 200, bytes, hold);
    }

    private static void send(HttpExchange exchange, int code, byte[] body, CountDownLatch hold) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (hold == null) out.write(body);
            else {
                out.write(body, 0, body.length / 2);
                out.flush();
                try { hold.await(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        }
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    @Override public void close() { server.stop(0); }
}
