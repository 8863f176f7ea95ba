// Stand-in for the system package installer (a device, not rebuilt): a committed session waits
// for its result, which the installer sends with its status, as Android does. (Robolectric's own
// session reports success at once and without a status.)
package headunit;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    private IntentSender result;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (ReflectionHelpers.getField(this, "outputStreamOpen")) throw new SecurityException("Session files are still open");
        result = statusReceiver;
    }

    /** The installer's result for a committed session. */
    public static void finish(Application app, int session, int status, String message) throws Exception {
        Installer shadow = Shadow.extract(app.getPackageManager().getPackageInstaller().openSession(session));
        shadow.result.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
    }
}
