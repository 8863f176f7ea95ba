/*
 * Reads fuel readings from an in-vehicle system service through an SDK that is loaded by
 * reflection from the APKs of two system packages. open() must run once, on a background thread.
 * It binds the service, waits for the binder, builds the SDK car object and its managers, prepares
 * an optional decoder and a sensor subscription, and sets up an optional tank capacity converter.
 * read() then queries the two sensor properties and the capacity, checking the connection before
 * and after. Any failure in open() calls close(), which unregisters the callback, disconnects the
 * car and unbinds, in that order, and drops every reflected handle.
 */
package com.jallaza.volgaro.startup.notch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Закрытый адаптер штатной системной зависимости. */
public final class OemFuelPort implements AutoCloseable {
    private static final String TAG = "RenlenorFuel";

    /**
     * The application context keeps the binding independent of the lifetime of whichever component
     * created the port.
     */
    private final Context context;
    /**
     * Released by a connect, a null binding or a binding death, and open() waits on it. A latch
     * cannot be reset, so each instance binds only once, and later countDown calls have no effect.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private boolean bound;
    private boolean opened;
    /**
     * Written from service callbacks on the main thread and read on the worker thread, hence
     * volatile. Nothing sets it back to false, so after any loss the instance stays unusable.
     */
    private volatile boolean connectionLost;
    /**
     * Only the first read() waits for the sensors to report. Later reads return whatever is
     * present at once.
     */
    private boolean initialRead = true;
    private volatile IBinder binder;

    private Object car;
    private Object attributes;
    private Object baseManager;
    private Method getBaseProperty;
    private Object fuelCallback;
    private Method unregisterFuelCallback;
    private Object paDecoder;
    private Method convertProperty;
    private Object signal;
    private Object carInfo;
    private Method capacityConversion;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A later onServiceConnected may set binder again, but connectionLost stays set, so
            // requireConnection keeps failing.
            connectionLost = true;
            binder = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Counting down here wakes open() at once instead of leaving it to sit out the
            // four-second timeout. binder stays null, so open() throws.
            connectionLost = true;
            connected.countDown();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            connectionLost = true;
            binder = null;
            connected.countDown();
        }
    };

    public OemFuelPort(Context context) {
        this.context = context.getApplicationContext();
    }

    public void open() throws Exception {
        // ServiceConnection callbacks are delivered on the main thread, so waiting for them there
        // would always run into the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Чтение топлива должно выполняться в фоновом потоке");
        }
        // The port is one-shot, because the latch and connectionLost cannot be reset, so a closed
        // or failed port is never reopened.
        if (opened) {
            throw new IllegalStateException("Подключение уже использовано");
        }
        opened = true;
        try {
            // Binding is refused unless the service package is a system or updated system app. A
            // missing package surfaces as PackageManager's NameNotFoundException.
            systemPackage("com.ecarx.car");
            Intent service = new Intent("ecarx.car.IECarXCar")
                    .setComponent(new ComponentName("com.ecarx.car", "com.ecarx.car.ECarXCarService"));
            // Set before the call: a refused bind still registers the connection, so close()
            // unbinds it too.
            bound = true;
            // This fails when bindService returns false, when no callback arrives within four
            // seconds, or when the callback was a null binding or binding death, both of which
            // leave binder null.
            if (!context.bindService(service, connection, Context.BIND_AUTO_CREATE)
                    || !connected.await(4, TimeUnit.SECONDS) || binder == null) {
                throw new IllegalStateException("Нет подключения к автомобильному сервису");
            }
            // The descriptor is checked on the raw binder before any SDK class is loaded.
            if (!"ecarx.car.IECarXCar".equals(binder.getInterfaceDescriptor())) {
                throw new IllegalStateException("Неизвестная версия автомобильного сервиса");
            }

            // The proxy comes from the generated Stub.asInterface and is passed to the SDK's car
            // factory together with a main-thread handler.
            ClassLoader loader = sdkLoader();
            Class<?> iCar = loader.loadClass("ecarx.car.IECarXCar");
            Class<?> stub = loader.loadClass("ecarx.car.IECarXCar$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object remote = invoke(null, asInterface, binder);
            Class<?> carClass = loader.loadClass("ecarx.car.ECarXCar");
            Method createCar = carClass.getMethod("createCar", Context.class, iCar, Handler.class);
            car = invoke(null, createCar, context, remote, new Handler(Looper.getMainLooper()));
            if (car == null) {
                throw new IllegalStateException("Штатный SDK не распознал головное устройство");
            }
            Method getCarManager = carClass.getMethod("getCarManager", String.class);
            attributes = invoke(car, getCarManager, "car_publicattribute");
            if (attributes == null) {
                throw new IllegalStateException("Данные топлива недоступны");
            }
            Method getBaseManager = attributes.getClass().getMethod("getECarXCarBaseManager");
            baseManager = invoke(attributes, getBaseManager);
            if (baseManager == null) {
                throw new IllegalStateException("Датчики топлива недоступны");
            }
            // Resolved once and reused on every read. requireConnection treats its absence as a
            // lost connection.
            getBaseProperty = baseManager.getClass().getMethod("getBaseProperty", int.class);
            // prepareDecoder falls back to the plain decoder only when a class or method is
            // missing, and any other reflective failure aborts open(). subscribeFuel never aborts
            // it.
            prepareDecoder(loader);
            subscribeFuel(loader);
            // Ёмкость бака необязательна: без неё чтение уровня продолжает работать.
            try {
                signal = invoke(car, getCarManager, "car_signal");
                Class<?> infoClass = loader.loadClass("com.ecarx.xui.adaptapi.car.base.CarInfo");
                carInfo = infoClass.getConstructor(Context.class).newInstance(context);
                capacityConversion = infoClass.getDeclaredMethod("convertFuelVolume", int.class);
                capacityConversion.setAccessible(true);
            } catch (Exception | LinkageError error) {
                signal = null;
                carInfo = null;
                capacityConversion = null;
                Log.w(TAG, "Ёмкость бака недоступна в установленном SDK", error);
            }
            // This final check catches a disconnect that arrived while the managers were being
            // built.
            requireConnection();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            close();
            throw error;
        } catch (Exception error) {
            close();
            throw error;
        } catch (LinkageError error) {
            close();
            throw new IllegalStateException("Не удалось загрузить штатный SDK", error);
        }
    }

    /**
     * Returns three slots, any of which may be null. It throws if the connection is lost, or if
     * both sensors fail with errors.
     */
    public Float[] read() throws Exception {
        requireConnection();
        Float[] values = readFuelProperties();
        if (initialRead) {
            initialRead = false;
            // For example, a 10 000 ms window with 150 ms sleeps allows about 66 extra queries.
            // The loop stops as soon as either sensor yields a value, and if neither does, the
            // nulls are returned.
            long deadline = SystemClock.elapsedRealtime() + 10_000;
            while (values[0] == null && values[1] == null && SystemClock.elapsedRealtime() < deadline) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw error;
                }
                // Rechecked each round, so a disconnect during the wait surfaces as an exception
                // rather than as more nulls.
                requireConnection();
                values = readFuelProperties();
            }
        }
        // Capacity never throws, and any failure there just gives null.
        Float capacity = readCapacity();
        requireConnection();
        // The order is fixed: the level sensor, then the percentage sensor, then the tank
        // capacity. Any of them may be null.
        return new Float[]{values[0], values[1], capacity};
    }

    /**
     * A filter holding both fuel property ids is registered with a fresh callback instance. The
     * instance and the unregister method are kept for close(). Any failure is only logged, and
     * reads keep querying the properties directly.
     */
    private void subscribeFuel(ClassLoader loader) {
        try {
            Class<?> callbackClass = loader.loadClass("ecarx.car.hardware.vehicle.CarPAEventCallback");
            Class<?> filterClass = loader.loadClass("ecarx.car.hardware.signal.SignalFilter");
            Object filter = filterClass.getConstructor().newInstance();
            Method addProperty = filterClass.getMethod("add", Integer.class);
            invoke(filter, addProperty, FuelPropertyDecoder.LEVEL_PROPERTY);
            invoke(filter, addProperty, FuelPropertyDecoder.PERCENTAGE_PROPERTY);
            fuelCallback = callbackClass.getConstructor().newInstance();
            unregisterFuelCallback = baseManager.getClass().getMethod("unregisterCallback", callbackClass);
            Method register = baseManager.getClass().getMethod("registerCallback", callbackClass, filterClass);
            invoke(baseManager, register, fuelCallback, filter);
            Log.i(TAG, "Подписка на два датчика топлива подключена");
        } catch (Exception | LinkageError error) {
            Log.w(TAG, "Подписка топлива недоступна; используется чтение датчиков", error);
        }
    }

    /**
     * Each sensor is tried on its own. A null property or payload leaves its slot null, while an
     * error is logged and recorded. The first error, with the second suppressed, is thrown only
     * when both slots are null and at least one error occurred, so one good value hides the
     * other's failure.
     */
    private Float[] readFuelProperties() throws Exception {
        Float[] values = new Float[2];
        Exception firstIssue = null;
        int[] properties = {FuelPropertyDecoder.LEVEL_PROPERTY, FuelPropertyDecoder.PERCENTAGE_PROPERTY};
        for (int index = 0; index < properties.length; index++) {
            try {
                Object property = invoke(baseManager, getBaseProperty, properties[index]);
                if (property == null) continue;
                Method getValue = property.getClass().getMethod("getValue");
                Object payload = invoke(property, getValue);
                if (payload == null) continue;
                // A payload of another type counts as an error for that sensor rather than being
                // skipped.
                if (!(payload instanceof byte[])) {
                    throw new IllegalStateException("Неизвестный формат датчика топлива " + properties[index]);
                }
                values[index] = decodeProperty(properties[index], property, (byte[]) payload);
            } catch (Exception | LinkageError error) {
                Log.w(TAG, "Не удалось прочитать датчик топлива " + properties[index], error);
                if (firstIssue == null) {
                    firstIssue = new IllegalStateException("Ошибка чтения датчика топлива "
                            + properties[index], error);
                } else {
                    firstIssue.addSuppressed(error);
                }
            }
        }
        if (values[0] == null && values[1] == null && firstIssue != null) throw firstIssue;
        return values;
    }

    /**
     * The fresh callback instance serves only as the receiver of the SDK's convertPAData. If
     * either class or the method is missing, both fields stay null and decodeProperty uses
     * FuelPropertyDecoder.decode instead.
     */
    private void prepareDecoder(ClassLoader loader) throws Exception {
        try {
            Class<?> callbackClass = loader.loadClass("ecarx.car.hardware.vehicle.CarPAEventCallback");
            Class<?> propertyClass = loader.loadClass("ecarx.car.hardware.ECarXCarPropertyValue");
            Method convertMethod = callbackClass.getMethod("convertPAData", propertyClass);
            paDecoder = callbackClass.getConstructor().newInstance();
            convertProperty = convertMethod;
        } catch (ClassNotFoundException | NoSuchMethodException error) {
            paDecoder = null;
            convertProperty = null;
        }
    }

    /**
     * With the SDK converter, a null parse gives null for that sensor. Otherwise the parsed
     * object's availability and data go to FuelPropertyDecoder.availableValue.
     */
    private Float decodeProperty(int propertyId, Object property, byte[] payload) throws Exception {
        if (convertProperty == null) {
            return FuelPropertyDecoder.decode(propertyId, payload);
        }
        Object parsed = invoke(paDecoder, convertProperty, property);
        if (parsed == null) return null;
        // Any id other than LEVEL_PROPERTY is matched against the second class. The name must match
        // exactly, so a subclass is rejected.
        String expectedClass = propertyId == FuelPropertyDecoder.LEVEL_PROPERTY
                ? "ecarx.car.hardware.vehicle.PATypes$PA_FuLvlIndcdFuLvlValFromFuTbl"
                : "ecarx.car.hardware.vehicle.PATypes$PA_FuelRemainPerc";
        if (!parsed.getClass().getName().equals(expectedClass)) {
            throw new IllegalStateException("Неизвестный тип датчика топлива " + propertyId);
        }
        Method getAvailability = parsed.getClass().getMethod("getAvailability");
        Method getData = parsed.getClass().getMethod("getData");
        Object availability = invoke(parsed, getAvailability);
        Object data = invoke(parsed, getData);
        return FuelPropertyDecoder.availableValue(propertyId, availability, data);
    }

    private Float readCapacity() {
        // Copied into a local so the null check and the calls below use the same object.
        Object currentSignal = signal;
        if (currentSignal == null || carInfo == null || capacityConversion == null) return null;
        try {
            Method getConfiguration = currentSignal.getClass().getMethod("getcarconfig11");
            Object configuration = invoke(currentSignal, getConfiguration);
            // A null or non-numeric configuration yields null. The converted value must pass
            // FuelPropertyDecoder.validNumber and be positive, so a result of 0 is reported as
            // null.
            if (!(configuration instanceof Number)) return null;
            Float value = FuelPropertyDecoder.validNumber(invoke(carInfo, capacityConversion,
                    ((Number) configuration).intValue()));
            return value != null && value > 0f ? value : null;
        } catch (Exception | LinkageError error) {
            Log.w(TAG, "Не удалось прочитать ёмкость бака", error);
            return null;
        }
    }

    private void requireConnection() {
        IBinder current = binder;
        // isBinderAlive catches a binder that died without a callback. Cleared SDK handles, as
        // after close(), also count as lost.
        if (connectionLost || current == null || !current.isBinderAlive()
                || car == null || baseManager == null || getBaseProperty == null) {
            throw new IllegalStateException("Связь с автомобилем потеряна");
        }
    }

    private ApplicationInfo systemPackage(String packageName) throws Exception {
        PackageManager packages = context.getPackageManager();
        ApplicationInfo info = packages.getApplicationInfo(packageName, 0);
        // Either flag is enough. A package with neither bit is rejected with SecurityException.
        if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
            throw new SecurityException("Источник SDK не является системным приложением: " + packageName);
        }
        return info;
    }

    /**
     * Shared by all instances and guarded by the class lock. It is built on the first successful
     * call, and a failed call leaves it null so the next call retries.
     */
    private static ClassLoader cachedSdkLoader;

    private ClassLoader sdkLoader() throws Exception {
        synchronized (OemFuelPort.class) {
            if (cachedSdkLoader != null) return cachedSdkLoader;
            List<String> dexPaths = new ArrayList<>();
            List<String> nativePaths = new ArrayList<>();
            // The base APKs, split APKs and native library folders of both packages are joined
            // with File.pathSeparator, such as "base.apk:split.apk". The app's own loader is the
            // parent and is consulted first.
            for (String packageName : new String[]{"com.jallaza.mediawidget", "com.jallaza.notification"}) {
                ApplicationInfo app = systemPackage(packageName);
                dexPaths.add(app.sourceDir);
                if (app.splitSourceDirs != null) Collections.addAll(dexPaths, app.splitSourceDirs);
                if (app.nativeLibraryDir != null) nativePaths.add(app.nativeLibraryDir);
            }
            cachedSdkLoader = new PathClassLoader(String.join(File.pathSeparator, dexPaths),
                    String.join(File.pathSeparator, nativePaths), context.getClassLoader());
            return cachedSdkLoader;
        }
    }

    /**
     * Unwraps InvocationTargetException so callers see the SDK's own Exception, while an Error
     * thrown by the target is wrapped in IllegalStateException. Reflection access and argument
     * errors propagate unchanged.
     */
    private static Object invoke(Object target, Method method, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IllegalStateException("Ошибка штатного SDK", cause);
        }
    }

    @Override
    public void close() {
        // Set first, so the instance counts as lost from this point on.
        connectionLost = true;
        // The callback is unregistered while baseManager is still set, because the call needs it.
        if (baseManager != null && fuelCallback != null && unregisterFuelCallback != null) {
            try {
                invoke(baseManager, unregisterFuelCallback, fuelCallback);
            } catch (Exception | LinkageError error) {
                Log.w(TAG, "Ошибка отмены подписки топлива", error);
            }
        }
        fuelCallback = null;
        unregisterFuelCallback = null;
        baseManager = null;
        getBaseProperty = null;
        paDecoder = null;
        convertProperty = null;
        attributes = null;
        signal = null;
        carInfo = null;
        capacityConversion = null;
        binder = null;
        // The SDK car is disconnected before the service it wraps is unbound. Failures are logged
        // and teardown continues.
        if (car != null) {
            try {
                Method disconnect = car.getClass().getMethod("disconnect");
                invoke(car, disconnect);
            } catch (Exception | LinkageError error) {
                Log.w(TAG, "Ошибка отключения от автомобильного сервиса", error);
            }
            car = null;
        }
        // Clearing bound first makes a repeated close() skip the unbind. The platform throws
        // IllegalArgumentException for a connection that is no longer registered.
        if (bound) {
            bound = false;
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException error) {
                Log.w(TAG, "Подключение уже закрыто", error);
            }
        }
    }
}
