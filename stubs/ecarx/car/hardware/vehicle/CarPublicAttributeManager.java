// Stand-in for the vehicle SDK (a device, not rebuilt): the public-attribute manager.
package ecarx.car.hardware.vehicle;

import ecarx.car.hardware.ECarXCarPropertyValue;
import headunit.Car;

public final class CarPublicAttributeManager {
    private final Car car;

    public CarPublicAttributeManager(Car car) { this.car = car; }

    public CarPublicAttributeManager getECarXCarBaseManager() { return this; }

    public ECarXCarPropertyValue getBaseProperty(int id) {
        byte[] raw = car.pa(id);
        return raw == null ? null : new ECarXCarPropertyValue(id, raw);
    }
}
