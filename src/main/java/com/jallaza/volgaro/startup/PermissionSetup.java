/*
 * Repairs the head-unit permissions the app relies on, on a background thread, and reports
 * progress through two static strings that the UI can poll. WifiRadioCommand.preparePermissions is
 * called only when secure-settings write access or APK install permission is missing; both are
 * then checked again, and the repair fails if either is still absent. Next it adds the notch
 * service to the enabled accessibility services, turns accessibility on and reads the setting back
 * to confirm. An AtomicBoolean stops a second repair from starting while one runs. A failure sets
 * a generic status and puts the exception text in detail.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/** One-tap repair for every head-unit capability Старт needs. */
final class PermissionSetup {
    /**
     * status holds the latest message for the user; detail holds the exception text of the last
     * failure and is cleared when a repair starts.
     */
    static volatile String status = "";
    static volatile String detail = "";

    private static final AtomicBoolean busy = new AtomicBoolean();

    private PermissionSetup() {}

    /** Restores secure-settings and install access and enables the notch service. */
    static void repair(Activity activity) {
        // A tap during a running repair returns without touching status.
        if (!busy.compareAndSet(false, true)) return;
        status = "Проверяем права Старт…";
        detail = "";
        // Only the application context is captured by the thread, not the Activity.
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            String result;
            try {
                if (app.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED
                        || !app.getPackageManager().canRequestPackageInstalls()) {
                    WifiRadioCommand.preparePermissions(app);
                }
                if (app.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    throw new IllegalStateException("Нет доступа к системным настройкам. "
                            + "Подготовьте Старт через установщик на компьютере");
                }
                if (!app.getPackageManager().canRequestPackageInstalls()) {
                    throw new IllegalStateException("ГУ не разрешило установку APK из Старт");
                }
                String current = Settings.Secure.getString(app.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                String desired = AccessServices.withNotch(current);
                // An unchanged list is taken as the service already being enabled, so nothing is
                // written.
                if (!desired.equals(current)) {
                    if (!Settings.Secure.putString(app.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, desired)) {
                        throw new IllegalStateException("Не удалось включить службу чёлки");
                    }
                }
                // Written on every repair, even when the service list was already correct.
                if (!Settings.Secure.putInt(app.getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED, 1)) {
                    throw new IllegalStateException("Не удалось включить специальные возможности");
                }
                String verified = Settings.Secure.getString(app.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // Verification passes only when adding the notch service again would leave the
                // read-back list unchanged; a null list fails.
                if (verified == null || !AccessServices.withNotch(verified).equals(verified)) {
                    throw new IllegalStateException("Включение чёлки не подтверждено");
                }
                result = "Разрешения восстановлены. Проверьте подключение чёлки в её разделе.";
            } catch (Exception error) {
                Log.w("PermissionSetup", "Permission repair failed", error);
                detail = error.toString();
                result = "Не удалось восстановить все разрешения. Подготовьте Старт через установщик на компьютере.";
            }
            // The result is written before the flag is lowered, so it cannot overwrite the status
            // of a repair started after this one.
            status = result;
            busy.set(false);
        }, "StartupPermissionSetup").start();
    }
}
