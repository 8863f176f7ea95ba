/*
 * Sends the string "Wifi" to a vendor status-bar service that is reached through raw Binder
 * transactions. open() checks that the vendor package is a system app, binds to its service, waits
 * up to three seconds, passes the binder to show(), and always unbinds afterwards. show() asks the
 * service manager for the status-bar binder, then sends it the string. Each step checks the
 * interface descriptor and returns false instead of throwing when the service is missing or its
 * reply is too short.
 */
package com.jallaza.volgaro.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class OemWifiDialog {
    static final String PACKAGE = "com.jallaza.service.oneosapi";
    static final String MANAGER = "com.jallaza.lib.oneosapi.IServiceManager";
    static final String STATUS_BAR = "com.jallaza.lib.oneosapi.systemui.IStatusBarService";

    /**
     * True only when the package is installed with the system or updated-system flag.
     */
    static boolean available(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(PACKAGE, 0);
            return (app.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    static boolean open(Context context) throws Exception {
        if (!available(context)) return false;
        AtomicReference<IBinder> service = new AtomicReference<>();
        CountDownLatch ready = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                service.set(binder);
                ready.countDown();
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                service.set(null);
                ready.countDown();
            }
            @Override public void onNullBinding(ComponentName name) {
                ready.countDown();
            }
            @Override public void onBindingDied(ComponentName name) {
                ready.countDown();
            }
        };
        Intent intent = new Intent()
                .setComponent(new ComponentName(PACKAGE, PACKAGE + ".OneOSApiService"));
        try {
            // A refused bind is unbound too, as the platform asks.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return false;
            // A timeout returns false; after a disconnect or null binding the reference may be
            // null, which show() rejects.
            return ready.await(3, TimeUnit.SECONDS) && show(service.get());
        } finally {
            context.unbindService(connection);
        }
    }

    static boolean show(IBinder services) throws Exception {
        if (services == null || !MANAGER.equals(services.getInterfaceDescriptor())) return false;
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        IBinder status;
        try {
            request.writeInterfaceToken(MANAGER);
            request.writeInt(11);
            // A reply needs at least four bytes, the exception header, before readException, which
            // rethrows any exception raised by the remote side.
            if (!services.transact(IBinder.FIRST_CALL_TRANSACTION + 1, request, reply, 0)
                    || reply.dataAvail() < 4) return false;
            reply.readException();
            // The binder is read out before the finally block recycles the reply parcel.
            status = reply.readStrongBinder();
        } finally {
            request.recycle();
            reply.recycle();
        }
        // The returned binder must itself carry the status-bar descriptor before the second
        // transaction is sent.
        if (status == null || !STATUS_BAR.equals(status.getInterfaceDescriptor())) return false;
        request = Parcel.obtain();
        reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(STATUS_BAR);
            request.writeString("Wifi");
            // Success means the transaction went through and the reply held no exception; the
            // reply carries no result to read.
            if (!status.transact(IBinder.FIRST_CALL_TRANSACTION, request, reply, 0)
                    || reply.dataAvail() < 4) return false;
            reply.readException();
            return true;
        } finally {
            request.recycle();
            reply.recycle();
        }
    }
}
