/*
 * Sends head-unit commands over Binder as string arrays. call binds the OneOS API service, asks
 * its manager for a service by numeric id, checks that service's descriptor, sends the words and
 * returns the reply string. command uses call with the command service, id 12, and turns any reply
 * other than "ok" into an exception; the other methods build the word lists for it. Every call
 * binds and unbinds on its own, so no connection is kept between calls.
 */
package com.jallaza.volgaro.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Head-unit commands sent through the OneOS API service that OemWifiDialog binds: the service
 * manager hands out a service by id, and each command is answered with a status word.
 */
final class WifiRadioCommand {
    static final int COMMANDS = 12;
    static final String COMMAND = "com.jallaza.lib.oneosapi.command.ICommandService";

    private WifiRadioCommand() {}

    static void request(Context context, boolean enabled) throws Exception {
        // Sends ["wifi", "on"] or ["wifi", "off"].
        command(context, "wifi", enabled ? "on" : "off");
    }

    static void connect(Context context, String ssid, String password, WifiCredentials.Security security) throws Exception {
        // OPEN networks send an empty key; every other security type sends the result of
        // WifiCredentials.psk.
        command(context, "wifi_connect", ssid, security.name(),
                security == WifiCredentials.Security.OPEN ? "" : WifiCredentials.psk(password));
    }

    static void grantAppPermission(Context context, String pkg, String permission, boolean appOp) throws Exception {
        // Names are checked before any bind, so a rejected name never reaches the head unit.
        if (!AppPermissionPolicy.name(pkg) || !AppPermissionPolicy.name(permission))
            throw new IllegalArgumentException("Недопустимое имя пакета или разрешения");
        // For example, an app-op grant of install access sends ["appop", pkg,
        // "android.permission.REQUEST_INSTALL_PACKAGES"].
        command(context, appOp ? "appop" : "grant", pkg, permission);
    }

    /** Secure settings and install access for Старт itself. */
    static void preparePermissions(Context context) throws Exception {
        // A runtime grant for secure settings, then an app-op grant for install access. The first
        // failure throws and skips the second.
        grantAppPermission(context, context.getPackageName(), "android.permission.WRITE_SECURE_SETTINGS", false);
        grantAppPermission(context, context.getPackageName(), "android.permission.REQUEST_INSTALL_PACKAGES", true);
    }

    static void command(Context context, String... words) throws Exception {
        String reply = call(context, COMMANDS, COMMAND, words);
        if (!"ok".equals(reply)) throw new IllegalStateException("ГУ отклонило запрос: " + reply);
    }

    /**
     * Binds for this one call, asks the manager for the service by id, sends the words and returns
     * the reply word. Waiting for the binding is interruptible.
     */
    static String call(Context context, int id, String descriptor, String... words) throws Exception {
        if (!OemWifiDialog.available(context)) throw new IllegalStateException("Сервис OneOS API не найден");
        AtomicReference<IBinder> service = new AtomicReference<>();
        // The latch opens on any connection outcome, so a null or dead binding ends the wait early
        // with no binder.
        CountDownLatch ready = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { service.set(binder); ready.countDown(); }
            @Override public void onServiceDisconnected(ComponentName name) { service.set(null); ready.countDown(); }
            // service stays null here, so the wait ends with no manager.
            @Override public void onNullBinding(ComponentName name) { ready.countDown(); }
            @Override public void onBindingDied(ComponentName name) { ready.countDown(); }
        };
        Intent intent = new Intent().setComponent(new ComponentName(OemWifiDialog.PACKAGE, OemWifiDialog.PACKAGE + ".OneOSApiService"));
        // Both parcels are obtained before the try, so the finally block can always recycle them.
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            // A refused bind is unbound too, in the finally below, as the platform asks.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) throw new IllegalStateException("Сервис OneOS API недоступен");
            // await returns false after 3 s, giving a null manager. An interrupt during the wait
            // throws InterruptedException, and the finally block still unbinds.
            IBinder manager = ready.await(3, TimeUnit.SECONDS) ? service.get() : null;
            // A binder with any other descriptor is refused before anything is sent to it.
            if (manager == null || !OemWifiDialog.MANAGER.equals(manager.getInterfaceDescriptor()))
                throw new IllegalStateException("Нет ответа сервиса OneOS API");
            // Manager call: interface token, the service id, and transaction code
            // FIRST_CALL_TRANSACTION + 1.
            request.writeInterfaceToken(OemWifiDialog.MANAGER);
            request.writeInt(id);
            if (!manager.transact(IBinder.FIRST_CALL_TRANSACTION + 1, request, reply, 0)) throw new IllegalStateException("Сервис OneOS API не ответил");
            // readException rethrows an exception raised by the remote side before the reply is
            // read.
            reply.readException();
            IBinder target = reply.readStrongBinder();
            if (target == null || !descriptor.equals(target.getInterfaceDescriptor()))
                throw new IllegalStateException("Прошивка не поддерживает команду");
            // The first pair is recycled and a fresh pair obtained, so the finally block recycles
            // each Parcel exactly once.
            request.recycle();
            reply.recycle();
            request = Parcel.obtain();
            reply = Parcel.obtain();
            request.writeInterfaceToken(descriptor);
            request.writeStringArray(words);
            // Command call: the target's interface token and the words, as transaction
            // FIRST_CALL_TRANSACTION.
            if (!target.transact(IBinder.FIRST_CALL_TRANSACTION, request, reply, 0)) throw new IllegalStateException("Команда не доставлена");
            reply.readException();
            // A null reply string becomes "null", which command() then rejects as not "ok".
            return String.valueOf(reply.readString());
        } finally {
            request.recycle();
            reply.recycle();
            // Runs on every path, including a refused bind.
            context.unbindService(connection);
        }
    }
}
