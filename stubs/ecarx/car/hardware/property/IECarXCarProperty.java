// Stand-in for the vehicle SDK (a device, not rebuilt): the raw signal service.
package ecarx.car.hardware.property;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import ecarx.car.hardware.ECarXCarPropertyValue;

public interface IECarXCarProperty extends IInterface {
    String DESCRIPTOR = "ecarx.car.hardware.property.IECarXCarProperty";

    ECarXCarPropertyValue getProperty(int id, int area);

    abstract class Stub extends Binder implements IECarXCarProperty {
        protected Stub() { attachInterface(this, DESCRIPTOR); }

        public static IECarXCarProperty asInterface(IBinder binder) {
            // Remote binders give null here, whereas AIDL-generated asInterface returns a proxy.
            return binder == null ? null : (IECarXCarProperty) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override public IBinder asBinder() { return this; }
    }
}
