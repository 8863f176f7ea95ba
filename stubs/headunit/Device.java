// Plays the system's part around the app: runs the services that it starts, delivers what its
// loopers have due, and moves Robolectric's clock.
package headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public Runnable everyStep = () -> { };

    /** Lets the app run for the given simulated seconds. */
    public void run(int seconds) {
        for (int i = 0; i < seconds * 4; i++) {
            everyStep.run();
            services();
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A worker that has quit has nothing left to run.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) try { shadowOf(looper).idle(); } catch (IllegalStateException quit) { }
            }
            ShadowLooper.idleMainLooper();
        }
        services();
    }

    /** Runs until the condition holds, also waiting for the app's own plain threads. */
    public void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            run(1);
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("Не дождались");
    }

    /** Delivers started services in order; a service that stopped itself is destroyed first. */
    @SuppressWarnings("unchecked")
    private void services() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            reap();
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
                // Every start is given start id 1, while Android gives each start of a service a
                // higher id than the one before.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException error) {
                throw new AssertionError(error);
            }
        }
        reap();
    }

    /** The display gives every SurfaceView under this view a surface, as the compositor does. */
    public static void showSurfaces(android.view.View view) {
        if (view instanceof android.view.SurfaceView) {
            android.view.Surface surface = android.media.ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    android.graphics.PixelFormat.RGBA_8888, 2).getSurface();
            android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                    Device.class.getClassLoader(), new Class[]{android.view.SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface
                            : method.getName().equals("isCreating") ? Boolean.FALSE : null);
            for (android.view.SurfaceHolder.Callback callback : shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(holder);
        }
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) showSurfaces(((android.view.ViewGroup) view).getChildAt(i));
    }

    /** Ends the process's services, as when the app is closed between tests. */
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        run(1);
    }

    private void reap() {
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
    }
}
