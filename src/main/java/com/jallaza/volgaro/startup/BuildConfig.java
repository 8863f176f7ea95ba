package com.jallaza.volgaro.startup;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jallaza.volgaro.startup";
    public static final String VERSION_NAME = "0.1.90220566";
    public static final int VERSION_CODE = 90220566;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean BETA_FEATURES = BetaFeatures.ENABLED;
    public static final String BUILD_TYPE = "debug";
}
