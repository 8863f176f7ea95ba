// Stand-in for the vehicle SDK (a device, not rebuilt): signal change callbacks.
package ecarx.car.hardware.signal;

import ecarx.car.hardware.ECarXCarPropertyValue;
import headunit.Car;

public final class CarSignalManager {
    public interface CarSignalEventCallback {
        void onChangeEvent(ECarXCarPropertyValue value);
    }

    private final Car car;

    public CarSignalManager(Car car) { this.car = car; }

    public void registerCallback(CarSignalEventCallback callback, SignalFilter filter) {
        car.listen(callback, filter.ids);
    }

    public void unregisterCallback(CarSignalEventCallback callback) { car.forget(callback); }
}
