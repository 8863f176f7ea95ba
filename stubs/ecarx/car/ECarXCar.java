// Stand-in for the vehicle SDK (a device, not rebuilt): the connected car and its managers.
package ecarx.car;

import android.content.Context;
import android.os.Handler;

import ecarx.car.hardware.signal.CarSignalManager;
import ecarx.car.hardware.vehicle.CarPublicAttributeManager;
import headunit.Car;

public final class ECarXCar {
    private boolean connected = true;

    public static ECarXCar createCar(Context context, IECarXCar service) {
        return service == null ? null : new ECarXCar();
    }

    public static ECarXCar createCar(Context context, IECarXCar service, Handler handler) {
        return createCar(context, service);
    }

    public Object getCarManager(String name) {
        if (!connected) throw new IllegalStateException("car disconnected");
        if ("car_signal".equals(name)) return new CarSignalManager(Car.get());
        if ("car_publicattribute".equals(name)) return new CarPublicAttributeManager(Car.get());
        return null;
    }

    public void disconnect() { connected = false; }
}
