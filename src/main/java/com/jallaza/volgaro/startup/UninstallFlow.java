/*
 * Runs the self-uninstall from an activity. confirm shows a dialog; on acceptance, uninstall
 * suspends the launcher icons service, turns off the AQS button and starts the system uninstaller
 * for a result. pending and aqs survive activity recreation through save and the saved Bundle, so
 * a later cancel can still give both back. The host activity must forward its result, save and
 * destroy calls to this object.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * "Удалить Штурман": after confirmation the icons service and the AQS action are released, then
 * the system uninstaller runs for a result. A cancel or failure gives both back.
 */
final class UninstallFlow {
    private static final int REQUEST = 71;
    private final Activity activity;
    /**
     * pending means an uninstall is underway and nothing has been given back yet. aqs records
     * whether the AQS button was on beforehand, so only a button that was on is switched back on.
     */
    private boolean pending, aqs;

    UninstallFlow(Activity activity, Bundle saved) {
        this.activity = activity;
        if (saved != null) {
            pending = saved.getBoolean("uninstall.pending", false);
            aqs = saved.getBoolean("uninstall.aqs", false);
        }
    }

    void confirm() {
        new GeelyDialog.Builder(activity).setTitle("Удалить Штурман?")
                .setMessage("Показ приложений и действие AQS будут отключены, затем откроется системное удаление.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> uninstall()).show();
    }

    private void uninstall() {
        // Read before disabling; otherwise the restore would always see the button as off.
        aqs = StatusBarButton.enabled(activity);
        pending = true;
        LauncherIconsService.suspendForUninstall(activity);
        StatusBarButton.disableForUninstall(activity);
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    Uri.parse("package:" + activity.getPackageName()))
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true), REQUEST);
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(activity, "Системное удаление недоступно", Toast.LENGTH_LONG).show();
            restore();
        }
    }

    void onActivityResult(int code, int result) {
        // Ignored for other request codes, or once the flow has already ended.
        if (code != REQUEST || !pending) return;
        if (result != Activity.RESULT_OK) restore();
        else pending = false;
    }

    private void restore() {
        pending = false;
        LauncherIconsService.resumeAfterUninstall(activity);
        if (aqs) StatusBarButton.setEnabled(activity, true);
    }

    void save(Bundle out) {
        out.putBoolean("uninstall.pending", pending);
        out.putBoolean("uninstall.aqs", aqs);
    }

    /** No result reaches an activity that is finishing, so the uninstall counts as cancelled. */
    void onActivityDestroyed() {
        if (pending && activity.isFinishing()) restore();
    }
}
