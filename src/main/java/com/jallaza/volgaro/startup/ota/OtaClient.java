/*
 * Keeps one process-wide client that loads the update catalogue, downloads and verifies release
 * files, and hands them to PackageInstaller. Every public action queues one job on a single worker
 * thread through submit. Jobs write screen-facing state (busy, status, errorDetails, releases,
 * progress) into volatile fields that the UI polls. Beta flags from each catalogue answer feed
 * BetaAccess, which decides the effective channel. A file reaches its final name only after its
 * size, SHA-256, package name, version and signer match the catalogue. installCallbackMatches,
 * installNeedsConfirmation and installFinished tie install broadcasts to the current session id
 * and clear it afterwards.
 */
package com.jallaza.volgaro.startup.ota;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Update catalogue, download with verification, and installation through a PackageInstaller
 * session. The server address is the "ota.server" setting in the app's "startup" preferences.
 */
public final class OtaClient {
    public static final String SERVER = "ota.server";
    private static OtaClient instance;

    public static synchronized OtaClient get(Context context) {
        // Only the application context is kept, so the singleton never holds on to an Activity.
        if (instance == null) instance = new OtaClient(context.getApplicationContext());
        return instance;
    }

    /** One download's progress; verifying once every byte has arrived. */
    public static final class DownloadProgress {
        public final String sha256;
        public final boolean verifying;
        /**
         * Both counts are in bytes.
         */
        private final long done, total;

        DownloadProgress(String sha256, boolean verifying, long done, long total) {
            this.sha256 = sha256; this.verifying = verifying; this.done = done; this.total = total;
        }

        public String label() {
            // Kilobytes use integer division; for example, 1,536,000 bytes shows as 1500.
            return verifying ? "Проверяем файл…" : "Скачано " + done / 1024 + " из " + total / 1024 + " КБ";
        }

        /**
         * For example, done 512 of 2048 gives 25. A total of zero or less gives 0, and overshoot
         * is capped at 100.
         */
        public int percent() { return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total); }
    }

    public volatile boolean busy;
    public volatile String status = "Обновления ещё не проверялись";
    public volatile String errorDetails = "";
    public volatile List<Release> releases = Collections.emptyList();
    public volatile DownloadProgress progress;
    private final Context context;
    private final SharedPreferences prefs;
    private final BetaAccess beta = new BetaAccess();
    private final InstallPrompt<Intent> prompt = new InstallPrompt<>();
    /**
     * A single thread, so two jobs never run at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Future<?> task;
    /**
     * -1 means no installer session is open.
     */
    private volatile int session = -1;
    private volatile String installTarget;

    private OtaClient(Context context) {
        this.context = context;
        prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("startup", Context.MODE_PRIVATE);
    }

    private interface Job { void run() throws Exception; }

    /** Runs one job on the worker; a job asked for while another runs is ignored. */
    private synchronized void submit(String message, Job job) {
        // The check and the set happen under the object lock, so a second request during a job is
        // dropped, not queued.
        if (busy) return;
        busy = true;
        status = message;
        errorDetails = "";
        // The Future is kept so that cancel can interrupt the running job.
        task = worker.submit(() -> {
            try {
                // If status still equals the submit message, no job named its failure, and a
                // generic message replaces it.
                job.run();
            } catch (Exception error) {
                // A job that names its own failure has already set status.
                if (error instanceof InterruptedException || Thread.currentThread().isInterrupted()) status = "Остановлено";
                else reportError(status.equals(message) ? "Не удалось выполнить операцию. Откройте подробности." : status, error);
            } finally {
                // progress is cleared on every outcome, before busy, so a finished job never
                // leaves a stale bar behind.
                progress = null;
                busy = false;
            }
        });
    }

    public void check() { submit("Проверяем обновления…", this::load); }

    public void cancel() {
        Future<?> current = task;
        // cancel(true) interrupts the worker. Only the download loop polls the interrupt flag, so
        // other jobs stop only where a blocking call reacts to it.
        if (current != null) current.cancel(true);
    }

    /**
     * Trailing slashes are stripped, so "…/ota//" becomes "…/ota" and appended paths start with a
     * single slash.
     */
    private String server() { return prefs.getString(SERVER, "").trim().replaceAll("/+$", ""); }

    private void load() throws Exception {
        String server = server();
        // A missing server ends the job normally with only a status, so no error details are
        // recorded.
        if (server.isEmpty()) {
            status = "Сервер обновлений не настроен";
            return;
        }
        String channel = channel();
        JSONObject root = catalog(server, channel);
        JSONObject flags = root.optJSONObject("beta");
        beta.record(flags != null && flags.optBoolean("registered"), flags != null && flags.optBoolean("allowed"));
        // The beta flags come with the catalogue: where they change the channel, that one is loaded.
        if (!channel.equals(channel())) root = catalog(server, channel = channel());
        JSONArray items;
        try {
            // A catalogue without a "releases" array is reported as damaged, not as empty.
            items = root.getJSONArray("releases");
        } catch (org.json.JSONException error) {
            status = "Каталог обновлений повреждён";
            throw error;
        }
        List<Release> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                found.add(new Release(items.getJSONObject(i)));
            } catch (Exception skipped) {
                // A bad item is left out; the rest of the catalogue stays usable.
            }
        }
        // The list is replaced only after a successful load, so a failed check keeps the previous
        // releases.
        releases = Collections.unmodifiableList(found);
        status = found.isEmpty() ? "В каталоге нет приложений" : "Каталог обновлён · канал " + channel;
    }

    private JSONObject catalog(String server, String channel) throws Exception {
        String body;
        try {
            HttpURLConnection connection = open(server + "/catalog?channel=" + channel);
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory before parsing.
                body = new String(in.readAllBytes(), "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            status = "Сервер обновлений недоступен";
            throw error;
        }
        try {
            return new JSONObject(body);
        } catch (org.json.JSONException error) {
            status = "Каталог обновлений повреждён";
            throw error;
        }
    }

    private static HttpURLConnection open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        // getResponseCode sends the request. Any status other than 200, redirects included,
        // becomes an IOException.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " " + address);
        }
        return connection;
    }

    public void selectChannel(String channel) {
        // BetaAccess.requireSelection is called before anything is stored.
        beta.requireSelection(channel);
        // commit writes synchronously, so a failed save throws before the catalogue is reloaded.
        if (!prefs.edit().putString("ota.channel", channel).commit()) throw new IllegalStateException("Не удалось сохранить канал");
        check();
    }

    public boolean betaAvailable() { return beta.allowed(); }

    /**
     * The stored choice, "stable" by default, passes through BetaAccess before use.
     */
    public String channel() { return beta.effectiveChannel(prefs.getString("ota.channel", "stable")); }

    public boolean installing() { return session >= 0; }

    /**
     * Releases are matched to the running install by file hash, not by package name.
     */
    public boolean isInstallTarget(Release release) { return installing() && release.sha256.equals(installTarget); }

    public boolean canConfirmInstall() { return prompt.available(); }

    public void openInstallConfirmation(Activity activity, boolean explicit) {
        // InstallPrompt receives whether the user asked explicitly and whether the activity is on
        // screen, and returns null when no intent should open.
        Intent confirm = prompt.take(explicit, !activity.isFinishing() && activity.getWindow().getDecorView().isShown());
        if (confirm == null) return;
        try {
            activity.startActivity(confirm);
        } catch (RuntimeException error) {
            reportError("Не удалось открыть подтверждение установки", error);
        }
    }

    /** Abandons the session; the downloaded file stays. */
    public void cancelInstall() {
        // The volatile session is read once, so a concurrent installFinished cannot change the id
        // between check and use.
        int id = session;
        if (id >= 0) {
            try {
                // Abandon errors are ignored; local state is cleared either way.
                context.getPackageManager().getPackageInstaller().abandonSession(id);
            } catch (RuntimeException ignored) {
            }
        }
        installFinished(false);
        status = "Установка отменена. Скачанный файл сохранён.";
    }

    public PackageInfo installed(Release release) {
        try {
            return context.getPackageManager().getPackageInfo(release.packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException missing) {
            return null;
        }
    }

    /**
     * Files are named by hash, so two releases never share a file.
     */
    private File file(Release release) { return new File(new File(context.getFilesDir(), "ota"), release.sha256 + ".apk"); }

    /**
     * A missing file has length 0, so only a file of exactly the catalogue size counts. Only a
     * verified download is ever renamed to this name.
     */
    public boolean downloaded(Release release) { return file(release).length() == release.size; }

    /** Why this unit cannot install the release, or null. */
    public String incompatible(Release release) {
        if (Build.VERSION.SDK_INT < release.minSdk) return "Нужен Android с API " + release.minSdk + " или новее";
        // An empty ABI list means any processor is accepted.
        if (release.abis.length > 0 && Collections.disjoint(Arrays.asList(release.abis), Arrays.asList(Build.SUPPORTED_ABIS)))
            return "Не подходит для процессора этого ГУ";
        PackageInfo current = installed(release);
        // The signer is compared only when the package is already installed and reports signing
        // info.
        if (current != null && current.signingInfo != null && !signedBy(current.signingInfo.getApkContentsSigners(), release.signerSha256))
            return "Подписано другим ключом, чем установленное приложение";
        return null;
    }

    private static boolean signedBy(Signature[] signers, String sha256) {
        if (signers == null) return false;
        // Each signer certificate is hashed and compared as lowercase hex, so the catalogue must
        // give signerSha256 in lowercase.
        for (Signature signer : signers) if (hex(digest(signer.toByteArray())).equals(sha256)) return true;
        return false;
    }

    private static byte[] digest(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // %02x on a Byte prints its two's-complement form, so byte -1 becomes "ff".
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    public void download(Release release) {
        submit("Скачиваем " + release.title + "…", () -> {
            String server = server();
            if (server.isEmpty()) throw new IllegalStateException("Сервер обновлений не настроен");
            // Data goes to a separate ".part.apk" file, so the final name never holds an
            // unverified file.
            File target = file(release), partial = new File(target.getParentFile(), release.sha256 + ".part.apk");
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Нет места для файла");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long done = 0;
            HttpURLConnection connection = open(server + release.path);
            // FileOutputStream truncates any earlier partial file, so every download starts from
            // byte zero.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    if (Thread.interrupted()) throw new InterruptedException();
                    done += read;
                    // Once the count passes the catalogue size, reading stops, the extra chunk is
                    // not written, and the size check below fails.
                    if (done > release.size) break;
                    out.write(buffer, 0, read);
                    sha.update(buffer, 0, read);
                    // A new immutable object per chunk lets readers see done and total from the
                    // same moment.
                    progress = new DownloadProgress(release.sha256, false, done, release.size);
                }
            } finally {
                connection.disconnect();
            }
            progress = new DownloadProgress(release.sha256, true, done, release.size);
            try {
                // Checks run in order (size, hash, then package contents), and the first failure
                // is the one reported.
                String problem = done != release.size ? "размер " + done + " вместо " + release.size
                        : !hex(sha.digest()).equals(release.sha256) ? "SHA-256 не совпадает с каталогом" : verifyPackage(partial, release);
                if (problem != null) {
                    status = "Скачанный файл не прошёл проверку";
                    throw new IOException(problem);
                }
                if (!partial.renameTo(target)) throw new IOException("Не удалось сохранить файл");
            } finally {
                // Always runs; after a successful rename the partial file no longer exists.
                partial.delete();
            }
            status = "Файл скачан и проверен · можно установить";
        });
    }

    private String verifyPackage(File apk, Release release) {
        // The archive is parsed from disk to read its package name, version and signers.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) return "файл не является APK";
        if (!release.packageName.equals(info.packageName)) return "пакет " + info.packageName + " вместо " + release.packageName;
        if (info.getLongVersionCode() != release.versionCode) return "версия " + info.getLongVersionCode() + " вместо " + release.versionCode;
        if (info.signingInfo == null || !signedBy(info.signingInfo.getApkContentsSigners(), release.signerSha256)) return "подпись не совпадает с каталогом";
        return null;
    }

    public void install(Release release) {
        // Besides submit's busy guard, this blocks a second session while an earlier one is still
        // waiting for confirmation.
        if (installing()) return;
        submit("Устанавливаем " + release.title + "…", () -> {
            File apk = file(release);
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(release.packageName);
            int id = installer.createSession(params);
            prompt.reset(id);
            installTarget = release.sha256;
            // session is set last, so installing() turns true only once prompt and installTarget
            // belong to this id.
            session = id;
            try (PackageInstaller.Session open = installer.openSession(id)) {
                // openWrite is given the exact file length, and fsync flushes the data before
                // commit.
                try (InputStream in = new FileInputStream(apk); OutputStream out = open.openWrite("base.apk", 0, apk.length())) {
                    in.transferTo(out);
                    open.fsync(out);
                }
                Intent callback = new Intent(context, InstallResultReceiver.class).putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
                // Using the session id as the request code keeps one PendingIntent per session.
                // FLAG_MUTABLE lets the installer add its result extras to the broadcast.
                open.commit(PendingIntent.getBroadcast(context, id, callback,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            } catch (Exception error) {
                // A failure before commit abandons the session and clears local state, then
                // rethrows so submit keeps this status.
                installer.abandonSession(id);
                installFinished(false);
                status = "Не удалось начать установку";
                throw error;
            }
            status = "Установка началась…";
        });
    }

    public void reportError(String message, Exception error) {
        status = message;
        // String.valueOf records the exception's class and message, and "null" for a null error.
        errorDetails = String.valueOf(error);
    }

    boolean installCallbackMatches(Intent intent) {
        // Broadcasts for an older or already finished session are ignored.
        return intent != null && session >= 0 && intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) == session;
    }

    void installNeedsConfirmation(Intent confirm) {
        // A null intent, or one InstallPrompt will not accept, becomes a visible error.
        if (confirm != null && prompt.offer(session, confirm)) status = "Подтвердите установку в окне Android";
        else reportError("Android не предложил подтверждение установки", new IllegalStateException("no confirmation intent"));
    }

    void installFinished(boolean success) {
        session = -1;
        installTarget = null;
        prompt.reset(-1);
    }
}
