/*
 * Builds a two-column page for controlling camera recording. The left column shows the recording
 * state, start and stop buttons and the automatic-recording toggle, and the right column picks
 * cameras, storage folder and size limit. Every action changes DvrSettings or calls DvrService and
 * then calls refresh, which rebuilds all labels and button states from DvrService.snapshot() and
 * the settings. Listing cameras and checking a chosen folder run on one background thread and post
 * their results back to the main thread. Results of the camera permission request and the folder
 * picker come back through permissionResult and directoryResult, matched by the two request codes.
 */
package com.jallaza.volgaro.startup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallaza.volgaro.startup.dvr.DvrLimits;
import com.jallaza.volgaro.startup.dvr.DvrService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DvrPage {
    /**
     * Request codes passed to requestPermissions and startActivityForResult, so whoever receives
     * the results can tell the two apart.
     */
    static final int CAMERA_PERMISSION = 91;
    static final int DIRECTORY = 92;

    private final Activity activity;
    private final GeelyUi ui;
    private final DvrSettings settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs both the camera scan and the folder check, so they never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final View view;

    private final TextView hint, status, elapsed, start, stop, autoStatus, details;
    private final GeelyUi.Toggle automatic;
    private final TextView cameras, chooseCameras, location, chooseStorage, localStorage, storageHint, quota;
    /**
     * Camera ids from the last successful or failed scan; it stays empty until a scan finishes.
     */
    private String[] available = new String[0];
    /**
     * scanning is true while a background job runs and disables the setup buttons. updating mutes
     * the toggle listener while refresh sets the toggle itself. closed stops posted callbacks
     * after close.
     */
    private boolean scanning, updating, closed;

    DvrPage(Activity activity, GeelyUi ui) {
        this.activity = activity;
        this.ui = ui;
        settings = new DvrSettings(activity);
        LinearLayout root = new LinearLayout(activity);
        LinearLayout left = ui.column(), right = ui.column();
        left.setPadding(0, ui.px(12), ui.px(36), ui.px(24));
        right.setPadding(ui.px(36), ui.px(12), 0, ui.px(24));
        // With width 0 and weight 1 on both scroll panes, each pane gets half the row; -1 is
        // match-parent height.
        root.addView(ui.scroll(left), new LinearLayout.LayoutParams(0, -1, 1));
        View line = new View(activity);
        line.setBackgroundColor(ui.divider);
        root.addView(line, new LinearLayout.LayoutParams(ui.px(1), -1));
        root.addView(ui.scroll(right), new LinearLayout.LayoutParams(0, -1, 1));
        view = root;

        // hint is created here but added to the layout further down, under the automatic-recording
        // note.
        hint = ui.text("", 23, false, ui.secondary);
        status = ui.text("", 30, true, ui.text); left.addView(status);
        ui.gap(left, 10);
        elapsed = ui.text("", 24, false, ui.secondary); left.addView(elapsed);
        ui.gap(left, 20);

        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setBaselineAligned(false);
        start = ui.button("Начать запись");
        start.setOnClickListener(v -> begin());
        stop = ui.button("Остановить");
        stop.setOnClickListener(v -> {
            // suppress runs before the service is stopped, the same way begin calls it before
            // starting.
            settings.suppress(activity);
            DvrService.stop(activity);
            refresh();
        });
        actionRow.addView(start, new LinearLayout.LayoutParams(0, ui.px(72), 1));
        LinearLayout.LayoutParams act = new LinearLayout.LayoutParams(0, ui.px(72), 1);
        act.leftMargin = ui.px(12);
        actionRow.addView(stop, act);
        left.addView(actionRow);

        ui.divider(left);
        LinearLayout autoRow = new LinearLayout(activity);
        autoRow.setGravity(Gravity.CENTER_VERTICAL);
        autoRow.addView(ui.text("Автозапись при запуске\nавтомобиля", 28, true, ui.text),
                new LinearLayout.LayoutParams(0, -2, 1));
        automatic = ui.new Toggle("Автозапись при запуске автомобиля", settings.automatic());
        autoRow.addView(automatic);
        left.addView(autoRow);
        automatic.setOnCheckedChangeListener((button, enabled) -> {
            // Set only while refresh calls setChecked, so syncing the toggle does not arm or shut
            // down the service again.
            if (updating) return;
            // A refused switch-on leaves the stored setting false, and the refresh below flips the
            // toggle back from settings.automatic().
            if (enabled && (!permission() || settings.cameras().length == 0)) {
                hint.setText("Сначала разрешите доступ к камерам и выберите камеры для записи.");
                refresh();
                return;
            }
            try {
                settings.automatic(enabled);
                // Turning the toggle on arms DvrService and starts StartupService with false.
                // Turning it off shuts the service down. A RuntimeException from either path only
                // shows in the hint.
                if (enabled) {
                    DvrService.arm(activity);
                    StartupService.start(activity, false);
                } else {
                    DvrService.shutdown(activity);
                }
            } catch (RuntimeException error) {
                showError("Не удалось изменить автозапись", error);
            }
            refresh();
        });
        ui.gap(left, 10);
        autoStatus = ui.text("", 23, false, ui.secondary); left.addView(autoStatus);
        ui.gap(left, 16);
        left.addView(ui.text("Начало и остановка — по зажиганию. Ручная остановка — до следующего запуска автомобиля. После перезагрузки ГУ откройте Старт.",
                23, false, ui.secondary));
        ui.gap(left, 18); left.addView(hint); ui.gap(left, 12);
        // The dialog reads a fresh snapshot at click time, so it can differ from what the last
        // refresh showed.
        details = button(left, "Подробности состояния", () -> new AlertDialog.Builder(activity)
                .setTitle("Состояние DVR")
                .setMessage(DvrService.snapshot().detail)
                .setPositiveButton("Закрыть", null)
                .show());

        right.addView(ui.text("Камеры", 30, true, ui.text)); ui.gap(right, 10);
        cameras = ui.text("", 25, false, ui.secondary); right.addView(cameras);
        ui.gap(right, 14);
        chooseCameras = button(right, "Выбрать камеры", () -> scan(true));
        ui.gap(right, 12);
        right.addView(ui.text("До четырёх камер одновременно, каждая в отдельном видео. Доступ зависит от прошивки ГУ.",
                23, false, ui.secondary));

        ui.divider(right);
        right.addView(ui.text("Куда записывать", 30, true, ui.text)); ui.gap(right, 10);
        location = ui.text("", 25, false, ui.secondary); right.addView(location);
        ui.gap(right, 14);
        chooseStorage = button(right, "Выбрать папку на USB / SD", this::pickDirectory); ui.gap(right, 12);
        // The previous tree is read before destination is cleared, so release no longer sees it as
        // the current folder and gives its grant back.
        localStorage = button(right, "Использовать память ГУ", () -> {
            String previous = settings.tree();
            settings.destination("", "Память ГУ");
            release(previous);
            refresh();
        });
        ui.gap(right, 12);
        storageHint = ui.text("", 22, false, ui.secondary); right.addView(storageHint);

        ui.divider(right);
        right.addView(ui.text("Циклическая запись", 30, true, ui.text)); ui.gap(right, 14);
        quota = button(right, "", this::chooseLimit); ui.gap(right, 12);
        right.addView(ui.text("Общий объём для всех камер в выбранном хранилище. Старые фрагменты DVR удаляются, освобождая место для новых.",
                22, false, ui.secondary));

        ui.gap(right, 16);
        button(right, "Посмотреть записи", () -> DvrRecordings.show(activity, ui, settings.tree()));
        ui.gap(right, 16);
        right.addView(ui.text("MP4 без звука, фрагменты до 2 минут. Если освободить место не удастся, запись остановится.",
                22, false, ui.secondary));
        refresh();
        // The first scan passes false, so a missing permission only sets a hint and never prompts
        // on page open.
        scan(false);
    }

    /**
     * Adds a full-width button 72 px high that runs action on click, and returns it so refresh can
     * enable or disable it.
     */
    private TextView button(LinearLayout parent, String label, Runnable action) {
        TextView button = ui.button(label);
        button.setOnClickListener(v -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(-1, ui.px(72)));
        return button;
    }

    private boolean permission() { return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED; }

    /**
     * The cameras and tree saved in settings are handed to the service. Errors go to the hint
     * instead of crashing the page.
     */
    private void begin() {
        try {
            settings.suppress(activity);
            DvrService.start(activity, settings.cameras(), settings.tree());
            refresh();
        } catch (RuntimeException error) {
            showError("Не удалось начать запись", error);
        }
    }

    void refresh() {
        // Callbacks already queued can still reach here after close; the flag keeps them from
        // touching the views.
        if (closed) return;
        DvrService.State state = DvrService.snapshot();
        status.setText(state.message);
        // While recording, time is measured on the elapsedRealtime clock from state.startedAt.
        // While busy and not active, a waiting message is shown. Otherwise the text is empty.
        elapsed.setText(state.active
                ? "Камер: " + state.recordingCount + " · " + duration(SystemClock.elapsedRealtime() - state.startedAt)
                : state.busy ? "Ожидаем подтверждения записи от всех выбранных камер" : "");
        // An empty elapsed text collapses the line rather than leaving a blank gap.
        elapsed.setVisibility(elapsed.length() == 0 ? View.GONE : View.VISIBLE);
        // Start needs the service idle, camera permission, at least one saved camera and no scan
        // running. For example, with permission and two cameras but a scan in progress, start
        // stays dimmed until the scan posts back.
        boolean idle = !state.active && !state.busy;
        enabled(start, idle && permission() && settings.cameras().length > 0 && !scanning);
        enabled(stop, !idle);
        enabled(chooseCameras, idle && !scanning); enabled(chooseStorage, idle && !scanning);
        // Switching to internal memory makes sense only when a folder tree is currently set.
        enabled(localStorage, idle && !scanning && !settings.tree().isEmpty());
        quota.setText("Лимит записей: " + settings.limitGb() + " ГБ");
        enabled(quota, idle && !scanning);
        // updating brackets setChecked so the toggle listener returns at once.
        updating = true;
        automatic.setChecked(settings.automatic());
        updating = false;
        autoStatus.setText(settings.automatic()
                ? settings.prefs.get("dvr.auto.status", "Автозапись включена")
                : "Автозапись выключена");
        // While the service is not idle, the list shows the cameras it reports, not the saved
        // selection.
        String[] selected = idle ? settings.cameras() : state.cameraIds;
        cameras.setText(selected.length == 0 ? "Камеры не выбраны"
                : "Выбрано: " + selected.length + "\nКамеры: " + String.join(", ", selected));
        location.setText(settings.location());
        storageHint.setText(settings.tree().isEmpty()
                ? "Записи в памяти ГУ удаляются вместе со Старт. Для сохранения на USB или SD выберите папку на носителе."
                : "Записи сохранятся после удаления Старт. Перед извлечением носителя остановите запись.");
        details.setVisibility(state.detail.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Disabled views are also faded to 45% opacity so the state is visible.
     */
    private void enabled(View view, boolean value) { view.setEnabled(value); view.setAlpha(value ? 1 : .45f); }

    private void chooseLimit() {
        // The saved limit is preselected. If it matches no option, the first option is
        // preselected.
        int[] values = DvrLimits.optionsGb();
        String[] labels = new String[values.length]; int selected = 0;
        for (int i = 0; i < values.length; i++) { labels[i] = values[i] + " ГБ"; if (values[i] == settings.limitGb()) selected = i; }
        new AlertDialog.Builder(activity).setTitle("Лимит всех записей DVR")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    DvrService.State state = DvrService.snapshot();
                    // State is checked again at click time because recording may have started
                    // while the dialog was open.
                    if (state.active || state.busy) { hint.setText("Остановите запись, чтобы изменить лимит"); dialog.dismiss(); return; }
                    settings.limitGb(values[which]);
                    hint.setText("Лимит применится при следующем начале записи");
                    dialog.dismiss(); refresh();
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Formats milliseconds as hours:minutes:seconds with negatives clamped to zero. For example,
     * 3,725,000 ms gives 3725 s, shown as 01:02:05. Hours do not wrap, so 100 hours reads
     * 100:00:00.
     */
    private static String duration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private void scan(boolean choose) {
        // A second scan request while one runs is dropped.
        if (scanning) return;
        if (!permission()) {
            hint.setText("Разрешите доступ к камерам, чтобы настроить запись.");
            // The permission prompt appears only for an explicit choose; its answer comes back
            // through permissionResult.
            if (choose) activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        scanning = true; hint.setText("Проверяем доступные камеры…"); refresh();
        worker.execute(() -> {
            String[] found = new String[0]; Exception failure = null;
            // Any failure, including a missing camera service, is caught and reported on the main
            // thread instead of ending the worker task.
            try { found = activity.getSystemService(CameraManager.class).getCameraIdList(); }
            catch (Exception error) { failure = error; }
            // Copies into final locals so the posted lambda can capture them.
            String[] result = found; Exception error = failure;
            main.post(() -> {
                if (closed) return;
                scanning = false; available = result;
                hint.setText(error != null ? "Не удалось получить камеры. Повторите проверку."
                        : result.length == 0 ? "ГУ не предоставило доступных камер"
                        : "Доступно камер: " + result.length);
                refresh();
                // The picker opens only when the user asked for it and at least one camera was
                // found.
                if (choose && result.length > 0) chooseCameraIds();
            });
        });
    }

    void permissionResult(boolean granted) {
        if (granted) scan(true);
        else { hint.setText("Без разрешения на камеры запись недоступна"); refresh(); }
    }

    private void chooseCameraIds() {
        // Works on a copy of available so a later scan cannot change the arrays under the open
        // dialog. Saved ids missing from the new list are dropped when the user saves.
        String[] found = available.clone(); String[] labels = new String[found.length]; boolean[] selected = new boolean[found.length];
        List<String> current = Arrays.asList(settings.cameras());
        for (int i = 0; i < found.length; i++) { labels[i] = "Камера " + found[i]; selected[i] = current.contains(found[i]); }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Выберите до четырёх камер")
                .setMultiChoiceItems(labels, selected, (dialogInterface, which, checked) -> selected[which] = checked)
                .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
        // The positive button is rewired after show so that an invalid count keeps the dialog
        // open. For example, five checked cameras only change the title and nothing is saved.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            List<String> chosen = new ArrayList<>();
            for (int i = 0; i < found.length; i++) if (selected[i]) chosen.add(found[i]);
            if (chosen.isEmpty() || chosen.size() > 4) { dialog.setTitle("Нужно выбрать от 1 до 4 камер"); return; }
            settings.cameras(chosen.toArray(new String[0])); dialog.dismiss(); refresh();
        }));
        dialog.show();
    }

    private void pickDirectory() {
        // Asks for read and write access that can be persisted and that covers documents under the
        // chosen tree.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // If a folder is already saved, the picker opens at it.
        if (!settings.tree().isEmpty()) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(settings.tree()));
        try { activity.startActivityForResult(intent, DIRECTORY); }
        catch (RuntimeException error) { showError("На этом ГУ недоступен выбор папки", error); }
    }

    void directoryResult(int result, Intent data) {
        // A cancelled picker or a result without a URI changes nothing.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        int need = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both read and write grants must be present in the result flags, or the folder is
        // rejected before any background work.
        if ((data.getFlags() & need) != need) {
            hint.setText("Папка не разрешает запись. Выберите другую папку.");
            return;
        }
        // scanning is reused to disable the setup buttons while the folder is checked.
        scanning = true; refresh();
        worker.execute(() -> {
            Exception failure = null;
            // The grant is taken first so the root can be queried. On any failure the new tree's
            // grant is released again. If the same folder as the saved one was picked, release
            // leaves its grant in place.
            try {
                activity.getContentResolver().takePersistableUriPermission(tree, need);
                Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                String label;
                try (Cursor metadata = activity.getContentResolver().query(root,
                        new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
                    // The root must be a directory whose flags allow creating documents; otherwise
                    // an IOException sends the flow to the failure branch.
                    if (metadata == null || !metadata.moveToFirst()
                            || !DocumentsContract.Document.MIME_TYPE_DIR.equals(metadata.getString(1))
                            || (metadata.getLong(2) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0) {
                        throw new IOException("Папка не поддерживает создание файлов");
                    }
                    label = metadata.getString(0);
                }
                // The old tree is read before it is overwritten, so its grant can be released once
                // the new one is saved.
                String previous = settings.tree();
                settings.destination(tree.toString(), "Папка: " + label);
                release(previous);
            } catch (Exception error) { failure = error; release(tree.toString()); }
            Exception error = failure;
            // The result is posted back to the main thread, where closed is checked again because
            // the page may have closed during the query.
            main.post(() -> {
                if (closed) return;
                scanning = false;
                if (error != null) showError("Не удалось выбрать папку для записи", error);
                else hint.setText("Папка для записи сохранена");
                refresh();
            });
        });
    }

    /** Gives back the persisted grant of a folder that is not the saved destination. */
    private void release(String tree) {
        // Empty means internal memory, which has no grant. The folder still saved as destination
        // keeps its grant.
        if (tree.isEmpty() || tree.equals(settings.tree())) return;
        try {
            // Failures while releasing are ignored, so a grant that is already gone does not break
            // switching folders.
            activity.getContentResolver().releasePersistableUriPermission(Uri.parse(tree),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (RuntimeException ignored) { }
    }

    private void showError(String message, Exception error) {
        // The full exception goes to the log; the user sees only the short message in the hint.
        Log.w("RenlenorDvrUi", message, error);
        hint.setText(message);
    }

    /**
     * Removes queued main-thread callbacks and stops the worker from taking new jobs. A job
     * already running may still post, which the closed checks then ignore.
     */
    void close() { closed = true; main.removeCallbacksAndMessages(null); worker.shutdown(); }
}
