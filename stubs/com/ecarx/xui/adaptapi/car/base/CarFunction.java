// Stand-in for the vehicle SDK (a device, not rebuilt): reads and writes the car's functions.
package com.ecarx.xui.adaptapi.car.base;

import android.content.Context;

import ecarx.car.ECarXCar;
import ecarx.car.hardware.signal.CarSignalManager;
import headunit.Car;

public final class CarFunction implements ICarFunction {
    private final Car car = Car.get();
    private boolean initialized;

    public CarFunction(Context context) {}

    public void initCarSignalManager(ECarXCar connection, CarSignalManager signals) { initialized = connection != null && signals != null; }

    public void registerFunctionValueWatcher(int[] functions, IFunctionValueWatcher watcher) { car.watch(functions, watcher); }

    public void unregisterFunctionValueWatcher(IFunctionValueWatcher watcher) { car.forget(watcher); }

    public FunctionStatus isFunctionSupported(int function, int zone) {
        Car.Function value = initialized ? car.function(function) : null;
        return value == null ? FunctionStatus.notavailable : value.active ? FunctionStatus.active : FunctionStatus.notactive;
    }

    public int[] getSupportedFunctionValue(int function, int zone) {
        Car.Function value = car.function(function);
        return value == null ? new int[0] : value.supported.clone();
    }

    public boolean setFunctionValue(int function, int zone, int value) { return initialized && car.write(function, zone, value); }

    public boolean setCustomizeFunctionValue(int function, int zone, float value) {
        return initialized && value == (int) value && car.write(function, zone, (int) value);
    }
}
