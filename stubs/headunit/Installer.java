// Stand-in for the system package installer (a device, not rebuilt): a committed session waits
// for its result, which the installer sends with its status, as Android does; a success installs
// the APK that the session wrote. (Robolectric's own session reports success at once and without
// a status, and throws the written bytes away.)
package headunit;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    private IntentSender result;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        return new FilterOutputStream(super.openWrite(name, offset, length)) {
            @Override public void write(int b) { written.write(b); }
            @Override public void write(byte[] b, int off, int len) { written.write(b, off, len); }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.getField(this, "outputStreamOpen")) throw new SecurityException("Session files are still open");
        result = statusReceiver;
    }

    /** The installer's result for a committed session. */
    public static void finish(Application app, int session, int status, String message) throws Exception {
        Installer shadow = Shadow.extract(app.getPackageManager().getPackageInstaller().openSession(session));
        if (status == PackageInstaller.STATUS_SUCCESS) {
            File apk = File.createTempFile("session", ".apk");
            Files.write(apk.toPath(), shadow.written.toByteArray());
            org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(
                    app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES));
            apk.delete();
        }
        shadow.result.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
    }
}
