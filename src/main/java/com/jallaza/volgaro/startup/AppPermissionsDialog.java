/*
 * Shows a scrolling dialog that lists installed non-system apps and lets the user grant each one
 * the permissions it requests. show builds the dialog on the UI thread, then loads and sorts the
 * packages on a background thread. It then posts back to add one block per app, each with a grant
 * button and a details button. Granting asks for confirmation, then runs grant on its own thread.
 * grant re-reads the package, walks its requested permissions and passes the eligible ones to
 * WifiRadioCommand.grantAppPermission, returning a Report. The static busy flag lets only one
 * grant run at a time, across all apps and dialogs.
 */
package com.jallaza.volgaro.startup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class AppPermissionsDialog {
    /**
     * Set by compareAndSet before a grant thread starts and cleared in that thread's finally
     * block, so a second press during a run gets a wait message instead of a parallel run.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Updated system apps also count as system, so a preinstalled app that later received an
     * update is excluded, as is a package with no applicationInfo.
     */
    private static boolean thirdParty(PackageInfo app) {
        return app.applicationInfo != null && (app.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    static void show(Activity activity, GeelyUi ui) {
        LinearLayout list = ui.column();
        list.setBackgroundColor(ui.surface); list.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));
        list.addView(ui.text("Выберите приложение. Перед выдачей прав Старт покажет, к каким данным и функциям оно запрашивает доступ. Специальные возможности включаются отдельно.", 22, false, ui.secondary));
        TextView status = ui.text("Загружаем приложения…", 24, false, ui.secondary); list.addView(status);
        GeelyDialog dialog = new GeelyDialog.Builder(activity).setTitle("Разрешения приложений").setView(ui.scroll(list)).setNegativeButton("Закрыть", null).create();
        // The window is sized to 85% of the screen in each direction; for example, a 1920x720
        // display gives 1632x612.
        dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85), (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.85));
        new Thread(() -> {
            try {
                PackageManager pm = activity.getPackageManager(); List<PackageInfo> apps = new ArrayList<>();
                for (PackageInfo app : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) if (thirdParty(app)) apps.add(app);
                // Sorts by visible label, ignoring case; the label is loaded again on every
                // comparison.
                apps.sort(Comparator.comparing(app -> app.applicationInfo.loadLabel(pm).toString(), String.CASE_INSENSITIVE_ORDER));
                activity.runOnUiThread(() -> {
                    // Drops the loaded list if the activity was destroyed or the dialog was closed
                    // during loading, so no views are added to a screen that is gone.
                    if (activity.isDestroyed() || !dialog.isShowing()) return; status.setText(apps.isEmpty() ? "Незаводских приложений нет" : "Приложений: " + apps.size());
                    for (PackageInfo app : apps) {
                        ui.divider(list); list.addView(ui.text(app.applicationInfo.loadLabel(pm).toString(), 28, true, ui.text));
                        // A one-element array lets the click lambdas share a value they can
                        // replace. It starts as the raw list of requested permissions and becomes
                        // the grant log after each run.
                        String[] report = {permissionDetails(pm, app)};
                        TextView result = ui.text("", 22, false, ui.secondary); list.addView(result);
                        // Both buttons take zero width with weight 1, so they split the row
                        // evenly, with a 12px gap before the details button.
                        LinearLayout row = new LinearLayout(activity); TextView grant = ui.button("Выдать права"); row.addView(grant, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        TextView details = ui.button("Подробности"); LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); detailsParams.leftMargin = ui.px(12); row.addView(details, detailsParams); list.addView(row);
                        details.setOnClickListener(x -> showDetails(activity, ui, report[0]));
                        // The confirmation text is built at click time from permissionLabels, so
                        // it lists readable labels rather than raw permission names.
                        grant.setOnClickListener(x -> new GeelyDialog.Builder(activity).setTitle("Выдать права «" + app.applicationInfo.loadLabel(pm) + "»?")
                                .setMessage("Приложение запрашивает доступ: " + permissionLabels(pm, app) + ".\n\nБудут выданы доступные права из этого списка. Системные ограничения сохраняются.")
                                .setPositiveButton("Выдать права", (d,w) -> { if (!busy.compareAndSet(false, true)) { result.setText("Дождитесь завершения текущей выдачи прав"); return; }
                                // The button stays disabled for this app until the final UI post,
                                // which re-enables it only if the activity still exists.
                                grant.setEnabled(false); result.setText("Проверяем разрешения…"); new Thread(() -> {
                                    // Progress text is posted to the UI thread. Any exception
                                    // becomes a Report that carries the exception text as its
                                    // details, and busy is cleared in finally even when the grant
                                    // fails.
                                    Report r; try { r = grant(activity, app.packageName, s -> activity.runOnUiThread(() -> { if (!activity.isDestroyed()) result.setText(s); })); }
                                    catch (Exception e) { r = new Report("Не удалось выдать права. Откройте подробности.", e.toString()); } finally { busy.set(false); }
                                    Report done = r; activity.runOnUiThread(() -> { if (!activity.isDestroyed()) { result.setText(done.summary); report[0] = app.packageName + "\n" + done.details; grant.setEnabled(true); } }); }, "AppPermissionGrant").start(); })
                                .setNegativeButton("Отмена", null).show());
                    }
                });
            } catch (Exception e) { activity.runOnUiThread(() -> status.setText("Не удалось получить список приложений. Закройте окно и попробуйте снова.")); }
        }, "AppPermissionList").start();
    }

    /**
     * Pairs the one-line summary for the app's status line with the multi-line log that the
     * details button shows.
     */
    private static final class Report { final String summary, details; Report(String s, String d) { summary = s; details = d; } }
    /**
     * Re-fetches the package instead of using the list snapshot, so an app removed in the meantime
     * throws, and the caller turns that into a failure report.
     */
    private static Report grant(Activity activity, String pkg, Consumer<String> progress) throws Exception {
        PackageManager pm = activity.getPackageManager(); PackageInfo app = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        // Throws rather than returning a Report, so the caller shows its generic failure summary
        // with the exception text.
        if (!thirdParty(app) || !AppPermissionPolicy.name(pkg)) throw new IllegalArgumentException("Доступны только незаводские приложения");
        if (app.requestedPermissions == null || app.requestedPermissions.length == 0) return new Report("Приложение не запрашивает разрешений", "Нет запрошенных разрешений");
        int granted = 0, already = 0, skipped = 0, failed = 0; StringBuilder details = new StringBuilder();
        List<String> requested = new ArrayList<>(Arrays.asList(app.requestedPermissions));
        // The stable sort moves only ACCESS_BACKGROUND_LOCATION to the end and keeps the rest in
        // manifest order; for example, [BACKGROUND, FINE, CAMERA] becomes [FINE, CAMERA,
        // BACKGROUND].
        requested.sort(Comparator.comparingInt(value -> value.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? 1 : 0));
        for (String permission : requested) {
            // Names rejected by AppPermissionPolicy.name are counted as skipped but not written to
            // the log.
            if (!AppPermissionPolicy.name(permission)) { skipped++; continue; }
            String appOp = AppPermissionPolicy.appOp(permission);
            // Only permissions without an app op are short-circuited by checkPermission; those
            // with an app op always reach the grant call.
            if (appOp == null && pm.checkPermission(permission, pkg) == PackageManager.PERMISSION_GRANTED) { already++; continue; }
            PermissionInfo info; try { info = pm.getPermissionInfo(permission, 0); } catch (PackageManager.NameNotFoundException e) { skipped++; details.append("\nНет в прошивке: ").append(permission); continue; }
            int protection = info.protectionLevel;
            // Without an app op, only dangerous or development-flagged permissions are tried. This
            // is the same test as in permissionLabels, so the confirmation list and the grant loop
            // agree only while both are kept identical.
            if (appOp == null && (protection & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS && (protection & PermissionInfo.PROTECTION_FLAG_DEVELOPMENT) == 0) { skipped++; details.append("\nНельзя выдать через помощник: ").append(permission); continue; }
            progress.accept("Выдаём разрешения…");
            // For plain permissions the grant is checked afterwards. An unconfirmed grant throws
            // an IllegalStateException whose message does not match the rejection text, so it
            // stops the loop.
            try { WifiRadioCommand.grantAppPermission(activity.getApplicationContext(), pkg, permission, appOp != null); if (appOp == null && pm.checkPermission(permission, pkg) != PackageManager.PERMISSION_GRANTED) throw new IllegalStateException("Android не подтвердил разрешение"); granted++; details.append("\nПодтверждено: ").append(permission); }
            catch (Exception e) { failed++; details.append("\nНе выдано: ").append(permission).append(" — ").append(e.getMessage());
                // A rejection by the head unit skips only this permission; any other error stops the grant.
                if (e instanceof IllegalStateException && String.valueOf(e.getMessage()).contains("ГУ отклонило запрос: rejected")) continue;
                // Permissions left after the break are not added to any counter.
                details.append("\nВыдача остановлена; оставшиеся права не проверены."); break; }
        }
        // The failed and skipped parts appear only when nonzero; for example, granted 2, already
        // 1, failed 0, skipped 3 gives "Выдано: 2 · Уже были: 1 · Пропущено: 3".
        return new Report("Выдано: " + granted + " · Уже были: " + already + (failed > 0 ? " · Не выдано: " + failed + ". См. подробности." : "") + (skipped > 0 ? " · Пропущено: " + skipped : ""), details.toString());
    }

    private static void showDetails(Activity activity, GeelyUi ui, String value) {
        // The text is selectable so the log can be copied.
        TextView details = ui.text(value, 22, false, ui.text); details.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16)); details.setTextIsSelectable(true); details.setBackgroundColor(ui.surface);
        new GeelyDialog.Builder(activity).setTitle("Подробности разрешений").setView(ui.scroll(details)).setPositiveButton("Закрыть", null).show();
    }
    /**
     * Package name, a blank line, then one requested permission per line, or a fallback line when
     * the manifest requests none.
     */
    private static String permissionDetails(PackageManager pm, PackageInfo app) { return app.packageName + "\n\n" + (app.requestedPermissions == null ? "Нет запрошенных разрешений" : String.join("\n", app.requestedPermissions)); }
    private static String permissionLabels(PackageManager pm, PackageInfo app) {
        // The insertion-ordered set merges repeated labels, such as several location permissions,
        // into one entry in first-seen order.
        Set<String> labels = new LinkedHashSet<>();
        if (app.requestedPermissions != null) for (String permission : app.requestedPermissions) {
            try { PermissionInfo info = pm.getPermissionInfo(permission, 0); int protection = info.protectionLevel;
                if (AppPermissionPolicy.appOp(permission) == null && (protection & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_DANGEROUS && (protection & PermissionInfo.PROTECTION_FLAG_DEVELOPMENT) == 0) continue;
                // Matching is by substring for location and storage, so any name containing
                // LOCATION, including background location, maps to the same label. Other
                // permissions use their system label.
                if (permission.contains("LOCATION")) labels.add("геопозиция"); else if (permission.equals(Manifest.permission.RECORD_AUDIO)) labels.add("микрофон"); else if (permission.contains("STORAGE") || permission.contains("MEDIA_")) labels.add("файлы и медиа"); else if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) labels.add("показ поверх других окон"); else if (permission.equals("android.permission.WRITE_SECURE_SETTINGS")) labels.add("изменение защищённых системных настроек Android"); else if (permission.equals(Manifest.permission.WRITE_SETTINGS)) labels.add("изменение настроек Android"); else if (permission.equals("android.permission.REQUEST_INSTALL_PACKAGES")) labels.add("установка приложений"); else if (permission.equals("android.permission.PACKAGE_USAGE_STATS")) labels.add("история использования приложений"); else labels.add(info.loadLabel(pm).toString()); }
            catch (PackageManager.NameNotFoundException ignored) { }
        }
        // The fallback sentence is shown when no requested permission passes the filter or none is
        // known on the device.
        return labels.isEmpty() ? "нет разрешений, которые можно выдать через Старт" : String.join(", ", labels);
    }
    /**
     * Private constructor; the class holds only static members and is never instantiated.
     */
    private AppPermissionsDialog() { }
}
