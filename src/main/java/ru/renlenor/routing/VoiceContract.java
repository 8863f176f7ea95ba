/*
 * Holds the string identifiers and call codes of a voice route bridge: a startup name, a package,
 * a service class, a permission and a binder descriptor. The call codes run from 1 to 6, so STATUS
 * equals Binder's first call code, and the private constructor prevents instances.
 */
package ru.renlenor.routing;

public final class VoiceContract {
    public static final String START = "com.jallaza.volgaro.startup";
    public static final String VOICE = "ru.sampledev.volgaro.voice";
    public static final String SERVICE = "ru.sampledev.volgaro.voice.VoiceRouteBridge";
    public static final String PERMISSION = "ru.sampledev.volgaro.voice.permission.ROUTE";
    public static final String DESCRIPTOR = "ru.sampledev.volgaro.voice.RouteBridge.v1";

    public static final int STATUS = 1;
    public static final int LISTEN = 2;
    public static final int CANCEL = 3;
    public static final int ARM = 4;
    public static final int DISARM = 5;
    public static final int MIC_STATE = 6;

    private VoiceContract() {
    }
}
