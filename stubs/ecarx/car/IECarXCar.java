// Stand-in for the vehicle SDK (a device, not rebuilt): the car service interface. The car itself
// is headunit.Car.
package ecarx.car;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IECarXCar extends IInterface {
    String DESCRIPTOR = "ecarx.car.IECarXCar";

    IBinder getCarService(String name);

    abstract class Stub extends Binder implements IECarXCar {
        protected Stub() { attachInterface(this, DESCRIPTOR); }

        public static IECarXCar asInterface(IBinder binder) {
            // Remote binders give null here, whereas AIDL-generated asInterface returns a proxy.
            return binder == null ? null : (IECarXCar) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override public IBinder asBinder() { return this; }
    }
}
