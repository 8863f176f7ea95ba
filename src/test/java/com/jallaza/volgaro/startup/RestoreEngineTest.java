/*
 * Checks that RestoreEngine waits for its start delay, writes a saved preset once and confirms it
 * by reading the value back. The test Car is a RestoreEngine.Port whose writes are stored and read
 * back, so confirmation always succeeds. RulesTest reuses it and overrides write to test the
 * unconfirmed case.
 */
package com.jallaza.volgaro.startup;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreEngineTest {
    /** A car whose features take what is written. */
    static class Car implements RestoreEngine.Port {
        /**
         * Power 2 with shade and park checks always passing, so only the preset logic is being
         * tested; writes counts write calls.
         */
        int power = 2, writes;
        final Map<Feature, Integer> values = new EnumMap<>(Feature.class);
        public int power() { return power; }
        public int shade() { return 40; }
        public boolean shadeReady(int target) { return true; }
        public boolean setShade(int target) { return true; }
        public boolean parked() { return true; }
        public int read(Feature feature) { return values.getOrDefault(feature, 0); }
        public boolean ready(Feature feature, int target) { return true; }
        /**
         * Stores the target, so the next read returns it and confirms the write.
         */
        public boolean write(Feature feature, int target) { writes++; values.put(feature, target); return true; }
    }

    @Test
    public void presetIsWrittenAfterStartDelayAndConfirmed() throws Exception {
        Preferences store = new Preferences(RuntimeEnvironment.getApplication());
        store.save(Map.of("config.LKA", "1"));
        Car car = new Car();
        RestoreEngine engine = new RestoreEngine(store, car);
        // The first tick at 100,000 writes nothing; by the tick 2,000 later exactly one write has
        // been made.
        engine.tick(100_000, 7, store.config());
        assertEquals(0, car.writes);
        engine.tick(102_000, 7, store.config());
        assertEquals(1, car.writes);
        engine.tick(103_000, 7, store.config());
        // The tick after the write reads back 1 and records it as confirmed "on".
        assertEquals("Подтверждено: Вкл", store.get("done.LKA", ""));
    }
}
