/*
 * Holds one immutable climate setting set whose constructor rejects any value outside its range.
 * `load` reads each value from the store and replaces out-of-range numbers with defaults, so it
 * never fails on stored numbers.
 */
package com.jallaza.volgaro.startup;

public final class ClimateConfig {
    public final boolean enabled;
    public final int speed;
    public final int closedMinutes;
    public final int freshMinutes;
    public final int lowSeconds;
    public final long generation;

    public ClimateConfig(boolean enabled, int speed, int closedMinutes,
            int freshMinutes, int lowSeconds, long generation) {
        // Allowed ranges are speed 20–180, closed 1–30, fresh 1–10 and low 5–120.
        if (speed < 20 || speed > 180 || closedMinutes < 1
                || closedMinutes > 30 || freshMinutes < 1
                || freshMinutes > 10 || lowSeconds < 5
                || lowSeconds > 120)
            throw new IllegalArgumentException("Недопустимые параметры климата");
        this.enabled = enabled;
        this.speed = speed;
        this.closedMinutes = closedMinutes;
        this.freshMinutes = freshMinutes;
        this.lowSeconds = lowSeconds;
        this.generation = generation;
    }

    public static ClimateConfig load(RestoreEngine.Store store) {
        return new ClimateConfig(
                "true".equals(store.get("climate.enabled", "false")),
                value(store, "speed", 100, 20, 180),
                value(store, "closed", 10, 1, 30),
                value(store, "fresh", 2, 1, 10),
                value(store, "low", 30, 5, 120),
                store.number("climate.generation", 0L));
    }

    private static int value(RestoreEngine.Store store, String name,
            int defaultValue, int min, int max) {
        var value = store.number("climate.config." + name, defaultValue);
        // The range check runs on the long before the cast, so a stored 5000000000 falls back to
        // the default instead of wrapping; speed 200 gives 100.
        return value < min || value > max ? defaultValue : (int) value;
    }
}
