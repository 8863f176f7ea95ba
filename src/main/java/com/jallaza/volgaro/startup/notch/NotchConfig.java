/*
 * Immutable settings for the bar: visible only when enabled with fuel or Wi-Fi chosen, 340 dp wide
 * with both, otherwise 200 dp.
 */
package com.jallaza.volgaro.startup.notch;

public final class NotchConfig {
    public final boolean enabled;
    public final boolean fuel;
    public final boolean wifi;
    public NotchConfig(boolean enabled, boolean fuel, boolean wifi) {
        this.enabled = enabled; this.fuel = fuel; this.wifi = wifi;
    }
    public boolean visible() { return enabled && (fuel || wifi); }
    public int widthDp() { return fuel && wifi ? 340 : 200; }
    public String label(String fuelLabel, String wifiLabel) {
        if (!visible()) return "";
        if (fuel && wifi) return fuelLabel + "    |    " + wifiLabel;
        return fuel ? fuelLabel : wifiLabel;
    }
}
