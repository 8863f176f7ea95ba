// Stand-in for the device's package parser where Robolectric has none: the signers of an APK
// archive. Robolectric reads the manifest; apksig verifies the signature and names the signers.
package headunit;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchives extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(path)).build().verify();
            if (!result.isVerified()) return null;
            List<Signature> signers = new ArrayList<>();
            for (X509Certificate certificate : result.getSignerCertificates()) signers.add(new Signature(certificate.getEncoded()));
            info.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers.toArray(new Signature[0]));
            return info;
        } catch (Exception error) {
            return null;
        }
    }
}
