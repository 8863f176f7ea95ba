// Stand-in for the car behind the vehicle SDK (a device, not rebuilt): one car in memory with its
// signals, public attributes (PA) and functions. A write changes the car as a car would.
package headunit;

import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.jallaza.volgaro.startup.ClimateContract;
import com.jallaza.volgaro.startup.Contracts;
import com.jallaza.volgaro.startup.Feature;

import ecarx.car.hardware.ECarXCarPropertyValue;
import ecarx.car.hardware.signal.CarSignalManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

public final class Car {
    public static final int POWER = 557873631, GEAR = 557874326, SHADE = 557873365, SPEED = 557874765;
    public static final int CIRCULATION = 0x10030100, INNER = 0x10030101, OUTSIDE = 0x10030102;
    public static final int SCREEN = 539495936, SCREEN_PA = 561024339, FUEL_LEVEL = 561024965, FUEL_PERCENT = 561024385;
    private static volatile Car current = new Car();

    public static final class Function {
        public final int[] supported;
        public volatile boolean active = true;
        public volatile int value;
        final IntConsumer effect;

        Function(int[] supported, int value, IntConsumer effect) { this.supported = supported; this.value = value; this.effect = effect; }
    }

    private final Map<Integer, Integer> signals = new ConcurrentHashMap<>(), pa = new ConcurrentHashMap<>(), availability = new ConcurrentHashMap<>();
    private final Map<Integer, Function> functions = new ConcurrentHashMap<>();
    private final Map<Object, Set<Integer>> listeners = new ConcurrentHashMap<>();
    private final Map<Object, int[]> watchers = new ConcurrentHashMap<>();
    public final List<String> writes = new ArrayList<>();
    public volatile float fuelLevel = 42_500f;

    public static Car get() { return current; }

    /** A new car: ignition on, in P, standing still, shade at 40%, fresh air. */
    public static Car reset() {
        Car car = new Car();
        car.signals.put(POWER, 2);
        car.signals.put(GEAR, 0);
        car.signals.put(SPEED, 0);
        car.signals.put(SHADE, 40 / 4 + 1);
        for (Feature feature : Feature.values())
            car.define(feature.function, feature.values, feature.values[0], value -> car.setPa(feature.pa, raw(feature, value)));
        for (Feature feature : Feature.values()) car.setPa(feature.pa, raw(feature, feature.values[0]));
        car.define(Contracts.SHADE_FUNCTION, Contracts.SHADE_TARGETS, 40, value -> car.signals.put(SHADE, value / 4 + 1));
        car.setPa(Contracts.SHADE_PA, 1);
        car.define(CIRCULATION, new int[]{INNER, OUTSIDE}, OUTSIDE, value -> car.setPa(ClimateContract.MODE_PA, value == INNER ? 2 : 0));
        car.setPa(ClimateContract.MODE_PA, 0);
        car.setPa(ClimateContract.MAX_DEFROST_PA, 0);
        car.setPa(ClimateContract.DISTANCE_UNIT_PA, 0);
        car.define(SCREEN, new int[]{0, 1}, 0, value -> car.setPa(SCREEN_PA, value));
        car.setPa(SCREEN_PA, 0);
        car.define(Contracts.MIRROR_ADJUST_FUNCTION, new int[]{Contracts.MIRROR_ADJUST_DRIVER, Contracts.MIRROR_ADJUST_PASSENGER}, 0, value -> { });
        car.setPa(FUEL_PERCENT, 61);
        current = car;
        return car;
    }

    /** The raw PA state that Feature decodes to this value. */
    private static int raw(Feature feature, int value) {
        for (int raw = 0; raw < 16; raw++) {
            try { if (feature.decode(raw) == value) return raw; } catch (IllegalStateException ignored) { }
        }
        throw new IllegalArgumentException(feature + " " + value);
    }

    public void define(int id, int[] supported, int value, IntConsumer effect) { functions.put(id, new Function(supported, value, effect)); }

    public Function function(int id) { return functions.get(id); }

    public Integer signal(int id) { return signals.get(id); }

    /** A power change reaches every callback that asked for it. */
    public void setSignal(int id, int value) {
        signals.put(id, value);
        listeners.forEach((listener, ids) -> {
            if (ids.contains(id)) ((CarSignalManager.CarSignalEventCallback) listener).onChangeEvent(new ECarXCarPropertyValue(id, value));
        });
    }

    /** A signal the car stops reporting. */
    public void drop(int id) { signals.remove(id); }

    public Integer paValue(int id) { return pa.get(id); }

    public void setPa(int id, int value) { pa.put(id, value); }

    public void setAvailability(int id, int value) { availability.put(id, value); }

    /** The raw bytes of a PA: field 1 availability, field 2 the value (a float for the fuel level). */
    public byte[] pa(int id) {
        Integer value = id == FUEL_LEVEL ? Integer.valueOf(Float.floatToIntBits(fuelLevel)) : pa.get(id);
        if (value == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, 1 << 3);
        varint(out, availability.getOrDefault(id, 1));
        if (id == FUEL_LEVEL) {
            out.write(2 << 3 | 5);
            for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
        } else {
            varint(out, 2 << 3);
            varint(out, value & 0xFFFFFFFFL);
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        while (value >= 0x80) { out.write((int) (value & 0x7F | 0x80)); value >>>= 7; }
        out.write((int) value);
    }

    /** A supported value on an active function takes effect at once. */
    public synchronized boolean write(int id, int zone, int value) {
        Function function = functions.get(id);
        boolean accepted = function != null && function.active && java.util.Arrays.stream(function.supported).anyMatch(v -> v == value);
        writes.add(id + "=" + value + (accepted ? "" : " refused"));
        if (!accepted) return false;
        function.value = value;
        function.effect.accept(value);
        watchers.forEach((watcher, ids) -> {
            for (int watched : ids) if (watched == id) ((ICarFunction.IFunctionValueWatcher) watcher).onFunctionValueChanged(id, zone, value);
        });
        return true;
    }

    public void listen(Object callback, Set<Integer> ids) { listeners.put(callback, Set.copyOf(ids)); }

    public void watch(int[] ids, Object watcher) { watchers.put(watcher, ids.clone()); }

    public void forget(Object listener) { listeners.remove(listener); watchers.remove(listener); }
}
