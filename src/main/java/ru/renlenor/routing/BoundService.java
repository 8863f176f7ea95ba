/*
 * Binds to one service component named by package and class, blocks the constructor until a binder
 * arrives, and then hands that binder out while it stays alive. The connection callbacks write the
 * shared binder field and release a one-shot latch, and the constructor waits on that latch for up
 * to five seconds. A binding that dies, or a null binding, also releases the latch but leaves the
 * binder null, so construction fails. close() clears the binder and unbinds at most once.
 */
package ru.renlenor.routing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BoundService implements AutoCloseable {
    private final Context context;

    /**
     * Only the first countDown matters; once the count is zero, later calls from repeated
     * callbacks do nothing.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            ready.countDown();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
        @Override public void onBindingDied(ComponentName name) {
            binder = null;
            ready.countDown();
        }
        @Override public void onNullBinding(ComponentName name) {
            ready.countDown();
        }
    };

    private boolean bound;

    /**
     * The callbacks write this field and binder() and alive() read it without locking, so volatile
     * makes each write visible to those readers.
     */
    private volatile IBinder binder;

    public BoundService(Context context, String packageName, String className, int flags) throws Exception {
        this.context = context;
        try {
            Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
            // Set before the call: a refused bind still registers the connection, so close()
            // unbinds it too.
            bound = true;
            // Short-circuit order matters: a refused bind skips the wait, and a timeout, a dead
            // binding or a null binding all leave the constructor throwing.
            if (!context.bindService(intent, connection, flags) || !ready.await(5, TimeUnit.SECONDS) || binder == null) {
                throw new IllegalStateException("Сервис недоступен: " + packageName);
            }
        } catch (Exception error) {
            // Whether the bind was refused or the wait failed, unbind before rethrowing.
            close();
            throw error;
        }
    }

    public IBinder binder(String descriptor) throws Exception {
        IBinder current = binder;
        // The field is read once into a local, so a callback nulling it between the checks cannot
        // slip through; getInterfaceDescriptor may itself throw a RemoteException.
        if (current == null || !current.isBinderAlive() || !descriptor.equals(current.getInterfaceDescriptor())) {
            throw new IllegalStateException("Соединение потеряно: " + descriptor);
        }
        return current;
    }

    public boolean alive() {
        IBinder current = binder;
        return current != null && current.isBinderAlive();
    }

    @Override public void close() {
        binder = null;
        // Clearing the flag before unbindService makes a repeated close() skip the unbind.
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }
}
