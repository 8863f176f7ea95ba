/*
 * Uses level unless it is exactly zero while percentage lies in (0, 100], then falls back to
 * percentage. A value above 100 is divided by 1000 to give litres; a smaller one is taken as a
 * percent of the tank.
 */
package com.jallaza.volgaro.startup.notch;

/** Пересчитывает показания датчиков топлива в округлённые литры. */
public final class FuelReading {
    private final Integer liters;

    private FuelReading(Integer liters) {
        this.liters = liters;
    }

    public static FuelReading from(Float level, Float percentage, Float capacity) {
        Float selected = level != null && level == 0 && valid(percentage)
                && percentage > 0 && percentage <= 100 ? percentage
                : valid(level) ? level : valid(percentage) ? percentage : null;
        if (selected == null) return new FuelReading(null);
        // Level 45 with capacity 50 gives 22.5, rounded to 23; a value of 42000 gives 42.
        float fuel = selected > 100 ? selected / 1_000 : selected * tankLiters(capacity) / 100;
        return new FuelReading(Math.round(fuel));
    }

    private static float tankLiters(Float capacity) {
        // Missing, invalid or zero capacity gives 60; above 100 it is divided by 1000, so 55000
        // gives 55.
        if (!valid(capacity) || capacity == 0) return 60;
        return capacity > 100 ? capacity / 1_000 : capacity;
    }

    private static boolean valid(Float value) {
        return value != null && !Float.isNaN(value) && !Float.isInfinite(value)
                && value != Float.MIN_VALUE && value != Float.MAX_VALUE && value >= 0;
    }

    public Integer roundedLiters() { return liters; }

    public String label() {
        return "Топливо: " + (liters == null ? "—" : liters) + " л";
    }
}
