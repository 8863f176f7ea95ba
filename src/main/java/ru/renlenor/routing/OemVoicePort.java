/*
 * Drives two vendor system services through hand-built Binder transactions on a single Android 11
 * build. One is a voice-recognition service, used for status getters and enable and disable calls;
 * the other is an optional input service that delivers key events. open() rejects other SDK levels
 * and checks each listed vendor APK against its SHA-256 digest. It then binds the voice service
 * and, if key control is requested, the input service, undoing everything on failure. subscribe()
 * relies on open(true) having bound the input service; close() unregisters the listener and then
 * unbinds both services.
 */
package ru.renlenor.routing;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

public final class OemVoicePort implements AutoCloseable {
    /**
     * Each row pairs a package name with the lowercase hex SHA-256 of its installed base APK, and
     * open() rejects any mismatch.
     */
    private static final String[][] KNOWN = {
        {"com.jallaza.inputservice", "b17807f6f67411f3cbd231697c9b791295f679faba84746396085b85869f0391"},
        {"com.jallaza.vrmiddlewareservice", "bceec4ded4c81c3e48e7a008216ea381160aca1dba1457be3461a0a28ddda0fc"},
        {"com.iflytek.cutefly.speechclient.hmi", "246d9cd01a6e3c6ae94fbe827bbc80ed0223face7530e06074306cd710980064"}
    };
    private static final String INPUT = "com.jallaza.lib.oneosapi.input.IInputManager";
    private static final String VR = "com.jallaza.lib.oneosapi.vr.IVrService";
    private static final String LISTENER = "com.jallaza.lib.oneosapi.input.IInputListener";
    /**
     * The only key code sent in the registration array, and the only one the short-press callback
     * forwards.
     */
    public static final int KEY = 200231;

    private final Context context;

    /**
     * Stays null unless open(true) was called.
     */
    private BoundService input;

    private BoundService vr;

    private Binder listener;

    /**
     * Set before the registration call, so close() still sends the unregister call even if
     * registration threw.
     */
    private boolean registered;

    public OemVoicePort(Context context) {
        this.context = context;
    }

    public void open(boolean keyControl) throws Exception {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.R) {
            throw new IllegalStateException("Поддерживается проверенная прошивка Android 11 K50");
        }
        for (String[] expected : KNOWN) {
            // getApplicationInfo throws when a listed package is not installed, which aborts
            // open() before any binding.
            String source = context.getPackageManager().getApplicationInfo(expected[0], 0).sourceDir;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream stream = new FileInputStream(source)) {
                // The APK is read in 64 KiB chunks, so it is hashed without loading the whole file
                // into memory.
                byte[] bytes = new byte[65_536];
                int count;
                while ((count = stream.read(bytes)) != -1) {
                    digest.update(bytes, 0, count);
                }
            }
            StringBuilder hash = new StringBuilder();
            for (byte value : digest.digest()) {
                // The mask turns the signed byte into 0..255, so a byte of -1 is written as "ff".
                hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            if (!expected[1].equals(hash.toString())) {
                throw new IllegalStateException("Непроверенная версия OEM: " + expected[0]);
            }
        }
        // Each binder() call checks the descriptor right after binding; if the input bind fails,
        // close() still releases the voice service that is already bound.
        try {
            vr = new BoundService(context, "com.jallaza.vrmiddlewareservice", "com.jallaza.vrmiddlewareservice.service.VrMiddleWareService", 0);
            vr.binder(VR);
            if (keyControl) {
                input = new BoundService(context, "com.jallaza.inputservice", "com.jallaza.inputservice.InputService", 0);
                input.binder(INPUT);
            }
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    public int engineStatus() throws Exception {
        return vrGet(17, true);
    }

    public int vrStatus() throws Exception {
        return vrGet(21, false);
    }

    /**
     * Writes the voice token and, for some codes, this app's package name, then reads the single
     * int result; transact returning false means the remote side did not handle the code.
     */
    private int vrGet(int code, boolean withPackage) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(VR);
            if (withPackage) data.writeString(context.getPackageName());
            if (!vr.binder(VR).transact(code, data, reply, 0)) {
                throw new IOException("OEM getter unavailable");
            }
            // Any exception the service wrote into the reply is rethrown here, before the result
            // int is read.
            reply.readException();
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void enable() throws Exception {
        setVr(8);
    }

    public void disable() throws Exception {
        setVr(7);
    }

    /**
     * Same request shape as the getters, but nothing follows the exception header in the reply.
     */
    private void setVr(int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(VR);
            data.writeString(context.getPackageName());
            if (!vr.binder(VR).transact(code, data, reply, 0)) {
                throw new IOException("OEM VR operation unavailable");
            }
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void subscribe(IntConsumer shortPress) throws Exception {
        listener = new Binder() {
            @Override protected boolean onTransact(int code, Parcel incoming, Parcel outgoing, int flags) throws RemoteException {
                // Answers the interface query with the listener descriptor, so the remote side can
                // identify this binder.
                if (code == INTERFACE_TRANSACTION) {
                    outgoing.writeString(LISTENER);
                    return true;
                }
                // Listener callbacks 1..6 are accepted only from the system process
                if (code >= FIRST_CALL_TRANSACTION && code <= 6) {
                    if (getCallingUid() != Process.SYSTEM_UID) throw new SecurityException("OEM input only");
                    incoming.enforceInterface(LISTENER);
                    // Every callback carries a key and a second int, and code
                    // FIRST_CALL_TRANSACTION carries a third int, which is dropped; for example,
                    // code 2 with key 200231 reaches shortPress.accept(200231).
                    int key = incoming.readInt();
                    incoming.readInt();
                    if (code == FIRST_CALL_TRANSACTION) incoming.readInt();
                    if (code == FIRST_CALL_TRANSACTION + 1 && key == KEY) shortPress.accept(key);
                    // outgoing is null for one-way calls; for two-way calls it gets the
                    // no-exception header the caller's readException expects.
                    if (outgoing != null) outgoing.writeNoException();
                    return true;
                }
                return super.onTransact(code, incoming, outgoing, flags);
            }
        };
        registered = true;
        keyCall(3);
    }

    /**
     * Code 3 registers and code 4 unregisters; both send the token, the listener and the package
     * name, and only registration appends the key array.
     */
    private void keyCall(int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INPUT);
            data.writeStrongBinder(listener);
            data.writeString(context.getPackageName());
            if (code == 3) data.writeIntArray(new int[] {KEY});
            if (!input.binder(INPUT).transact(code, data, reply, 0)) {
                throw new IOException("OEM input operation unavailable");
            }
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public boolean alive() {
        // A null input means key control was never requested, so only the voice service has to be
        // alive.
        return vr != null && vr.alive() && (input == null || input.alive());
    }

    @Override public void close() {
        // The unregister call runs while input is still bound, and its errors are swallowed so the
        // unbinding always happens.
        if (registered) {
            registered = false;
            try {
                keyCall(4);
            } catch (Exception ignored) {
            }
        }
        listener = null;
        if (input != null) {
            input.close();
            input = null;
        }
        if (vr != null) {
            vr.close();
            vr = null;
        }
    }
}
