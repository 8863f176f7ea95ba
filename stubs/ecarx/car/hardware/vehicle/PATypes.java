// Stand-in for the vehicle SDK (a device, not rebuilt): decoded public-attribute values.
package ecarx.car.hardware.vehicle;

public final class PATypes {
    private PATypes() {}

    public static class PA_IntBase {
        private final Integer availability, data;
        PA_IntBase(int availability, int data) { this.availability = availability; this.data = data; }
        public Integer getAvailability() { return availability; }
        public Integer getData() { return data; }
    }

    public static final class PA_FuLvlIndcdFuLvlValFromFuTbl {
        private final Integer availability;
        private final Float data;
        PA_FuLvlIndcdFuLvlValFromFuTbl(int availability, float data) { this.availability = availability; this.data = data; }
        public Integer getAvailability() { return availability; }
        public Float getData() { return data; }
    }

    public static final class PA_FuelRemainPerc extends PA_IntBase {
        PA_FuelRemainPerc(int availability, int data) { super(availability, data); }
    }
}
