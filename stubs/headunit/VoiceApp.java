// Stand-in for the voice app «Штурман Голос» and its Hybrid Lab variant (other apps, not rebuilt):
// the packages, signed like Старт, and the route bridge service that VoiceRoutingService binds.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Installs a non-system variant package at version 31 that shares one signing key with the host
 * app, then binds a bridge that answers codes 1 to 6 with a status string; listening starts only
 * after a non-null token has armed it.
 */
public final class VoiceApp extends Binder {
    public static final String PACKAGE = "ru.example.volgaro.voice", LAB = PACKAGE + ".zipformerlab";
    public static final String DESCRIPTOR = "ru.example.volgaro.voice.RouteBridge.v1";
    private static final Signature KEY = new Signature("3082017a30820120a003020102");
    private boolean armed, listening;

    /** Installs one variant and its bridge; the app itself gets the same signing key. */
    public static VoiceApp install(Application app, String name) {
        PackageInfo info = HeadUnit.systemApp(app, name);
        info.applicationInfo.flags &= ~android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        info.setLongVersionCode(31);
        info.signatures = new Signature[]{KEY};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{KEY};
        VoiceApp bridge = new VoiceApp();
        HeadUnit.bind(app, new Intent(), new ComponentName(name, "ru.example.volgaro.voice.VoiceRouteBridge"), bridge);
        return bridge;
    }

    private VoiceApp() { attachInterface(null, DESCRIPTOR); }

    /** 1 state, 2 listen, 3 cancel, 4 arm with a guardian token, 5 disarm, 6 microphone state. */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 6) return false;
        data.enforceInterface(DESCRIPTOR);
        String answer;
        switch (code) {
            case 1: answer = listening ? "BUSY" : "READY"; break;
            case 2: if (!armed) answer = "NOT_ARMED"; else { listening = true; answer = "LISTENING"; } break;
            case 3: listening = false; answer = "CANCELLED"; break;
            case 4: IBinder token = data.readStrongBinder(); armed = token != null; answer = armed ? "ARMED" : "NO_TOKEN"; break;
            case 5: armed = false; answer = "DISARMED"; break;
            default: answer = listening ? "MIC_BUSY" : "MIC_RELEASED";
        }
        reply.writeNoException();
        reply.writeString(answer);
        return true;
    }
}
