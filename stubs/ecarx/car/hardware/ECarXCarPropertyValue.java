// Stand-in for the vehicle SDK (a device, not rebuilt): one property reading.
package ecarx.car.hardware;

public final class ECarXCarPropertyValue {
    private final int propertyId;
    private final Object value;

    public ECarXCarPropertyValue(int propertyId, Object value) {
        this.propertyId = propertyId;
        this.value = value;
    }

    public int getPropertyId() { return propertyId; }

    public Object getValue() { return value; }
}
