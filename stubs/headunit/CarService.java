// Stand-in for the car service of com.ecarx.car (a device, not rebuilt): the binder that
// OemVehicle and OemFuelPort bind, and its raw signal service.
package headunit;

import android.os.IBinder;

import ecarx.car.IECarXCar;
import ecarx.car.hardware.ECarXCarPropertyValue;
import ecarx.car.hardware.property.IECarXCarProperty;

public final class CarService extends IECarXCar.Stub {
    private final IECarXCarProperty.Stub signals = new IECarXCarProperty.Stub() {
        @Override
        public ECarXCarPropertyValue getProperty(int id, int area) {
            Integer value = Car.get().signal(id);
            return value == null ? null : new ECarXCarPropertyValue(id, value);
        }
    };

    @Override
    public IBinder getCarService(String name) { return "car_signal".equals(name) ? signals : null; }
}
