/*
 * Compile-time switch read by BuildConfig to turn on beta features.
 */
package com.jallaza.volgaro.startup;

public final class BetaFeatures {
    public static final boolean ENABLED = true;

    private BetaFeatures() {
    }
}
