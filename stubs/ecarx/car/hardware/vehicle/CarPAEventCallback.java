// Stand-in for the vehicle SDK (a device, not rebuilt): decodes a public attribute's raw bytes,
// field 1 the availability and field 2 the value, as headunit.Car encodes them.
package ecarx.car.hardware.vehicle;

import ecarx.car.hardware.ECarXCarPropertyValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CarPAEventCallback {
    public Object convertPAData(ECarXCarPropertyValue value) {
        byte[] raw = (byte[]) value.getValue();
        int availability = 0, data = 0, at = 0;
        while (at < raw.length) {
            int tag = raw[at++];
            if ((tag & 7) == 5) { data = ByteBuffer.wrap(raw, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); at += 4; }
            else {
                long number = 0;
                for (int shift = 0; ; shift += 7) { int next = raw[at++] & 0xFF; number |= (long) (next & 0x7F) << shift; if (next < 0x80) break; }
                if (tag >>> 3 == 1) availability = (int) number; else data = (int) number;
            }
        }
        if (value.getPropertyId() == 561024965) return new PATypes.PA_FuLvlIndcdFuLvlValFromFuTbl(availability, Float.intBitsToFloat(data));
        if (value.getPropertyId() == 561024385) return new PATypes.PA_FuelRemainPerc(availability, data);
        return new PATypes.PA_IntBase(availability, data);
    }
}
