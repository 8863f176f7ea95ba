/*
 * Shows a dialog listing DVR recordings and opens a chosen group in the player. A background
 * thread scans either the app's external "dvr" folder or a user-chosen document tree, depending on
 * treeUri. Clips and partial-file group names collect in a Listing, DvrArchive.groups turns them
 * into groups, and the UI thread then fills the ListView through ArchiveAdapter. Dismissing the
 * dialog sets a shared flag and cancels a CancellationSignal, which stops the scan and blocks any
 * later view updates. Scanning stops after MAX_ENTRIES visited entries, and the status text then
 * says only part of the archive is shown.
 */
package com.jallaza.volgaro.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaza.volgaro.startup.dvr.DvrFileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class DvrRecordings {
    /**
     * Caps the entries counted by Listing.visit, which includes session folders as well as files.
     * Once the cap is passed, scanning stops and the listing is marked limited.
     */
    private static final int MAX_ENTRIES = 20_000;

    /**
     * Builds and shows the dialog on the calling UI thread, then lists recordings on a worker
     * thread. A null or empty treeUri selects local storage instead of the document tree.
     */
    static void show(Activity activity, GeelyUi ui, String treeUri) {
        LinearLayout panel = ui.column();
        panel.setPadding(ui.px(24), ui.px(16), ui.px(24), ui.px(16));
        panel.setBackgroundColor(ui.surface);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.text("Записи DVR", 30, true, ui.text),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = ui.button("Закрыть");
        header.addView(close, new LinearLayout.LayoutParams(ui.px(180), ui.px(64)));
        panel.addView(header);
        ui.gap(panel, 12);

        TextView status = ui.text("Загружаем записи…", 24, false, ui.secondary);
        panel.addView(status);
        ui.gap(panel, 12);
        TextView search = ui.button("Найти по времени");
        // Stays disabled until listing yields at least one group, so selectTime only runs on
        // loaded data.
        search.setEnabled(false);
        panel.addView(search);
        ui.gap(panel, 12);

        ListView list = new ListView(activity);
        list.setDividerHeight(ui.px(8));
        list.setCacheColorHint(ui.surface);
        panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(panel).create();
        // Dismissal sets both cancel mechanisms. The flag is polled by Listing.visit and by the UI
        // callbacks; the signal aborts an in-flight ContentResolver query.
        AtomicBoolean cancelled = new AtomicBoolean();
        CancellationSignal cancellation = new CancellationSignal();
        dialog.setOnDismissListener(ignored -> {
            cancelled.set(true);
            cancellation.cancel();
        });
        close.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
        // The window may be null, hence the checks. Size is 86% by 88% of the display in pixels;
        // for example, 1920×1080 gives 1651×950.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ui.surface));
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(
                (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88));

        // The worker uses the application context for file-provider and content-resolver calls.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                Listing listing = new Listing(cancelled, cancellation);
                if (treeUri != null && !treeUri.isEmpty()) external(context, treeUri, listing);
                else local(context, listing);
                List<DvrArchive.Group> groups = DvrArchive.groups(listing.clips, listing.partialGroups);
                activity.runOnUiThread(() -> {
                    // The dialog may be dismissed, or the activity destroyed, while scanning runs;
                    // views are left untouched then.
                    if (activity.isDestroyed() || cancelled.get()) return;
                    status.setText(groups.isEmpty() ? "Завершённых записей пока нет"
                            : "Фрагментов: " + groups.size() + ". Указано время завершения."
                            + (listing.limited ? " Показана часть архива." : ""));
                    ArchiveAdapter adapter = new ArchiveAdapter(activity, ui, groups);
                    list.setAdapter(adapter);
                    // The click index maps straight into adapter.groups, because rows are in list
                    // order.
                    list.setOnItemClickListener((parent, view, index, id) ->
                            open(activity, adapter.groups.get(index)));
                    search.setEnabled(!groups.isEmpty());
                    search.setOnClickListener(view -> selectTime(activity, dialog, groups, list, adapter, status));
                });
            } catch (Exception error) {
                // After dismissal, a cancelled query surfaces here as an exception; it is dropped
                // without logging or a status message.
                if (cancelled.get()) return;
                Log.w("RenlenorDvr", "Cannot list recordings", error);
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed() && !cancelled.get()) {
                        status.setText("Не удалось прочитать записи. Проверьте носитель и доступ к папке.");
                    }
                });
            }
        }, "DvrArchive").start();
    }

    /**
     * Fills two parallel arrays, so that index i in ids and uris refers to the same clip. The
     * player gets the group's time as formatted text.
     */
    private static void open(Activity activity, DvrArchive.Group group) {
        String[] ids = new String[group.clips.size()];
        String[] uris = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = group.clips.get(i).camera;
            uris[i] = group.clips.get(i).uri;
        }
        activity.startActivity(DvrPlayerActivity.intent(activity, time(group.modified), ids, uris));
    }

    private static void selectTime(
            Activity activity,
            AlertDialog parent,
            List<DvrArchive.Group> groups,
            ListView list,
            ArchiveAdapter adapter,
            TextView status
    ) {
        Calendar date = Calendar.getInstance();
        // Seeds the pickers with the first group's time when it is positive, otherwise with the
        // current time.
        if (!groups.isEmpty() && groups.get(0).modified > 0) date.setTimeInMillis(groups.get(0).modified);
        new DatePickerDialog(activity, pickerTheme(activity), (picker, year, month, day) -> {
            // If the archive dialog was closed while a picker was open, the choice is ignored.
            if (!parent.isShowing()) return;
            new TimePickerDialog(activity, pickerTheme(activity), (clock, hour, minute) -> {
                if (!parent.isShowing()) return;
                // Seconds and milliseconds are zeroed, so choosing 14:05 searches from exactly
                // 14:05:00.000 local time.
                date.set(year, month, day, hour, minute, 0);
                date.set(Calendar.MILLISECOND, 0);
                int selected = DvrArchive.nearest(groups, date.getTimeInMillis());
                // A negative index from nearest means no group matched, and the current highlight
                // is kept.
                if (selected < 0) return;
                // getView reads selected to pick highlight colours; notifyDataSetChanged redraws
                // the rows.
                adapter.selected = selected;
                adapter.notifyDataSetChanged();
                list.setSelection(selected);
                status.setText("Ближайший фрагмент к " + time(date.getTimeInMillis()) + ". Нажмите для просмотра.");
            }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show();
        },
                date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private static int pickerTheme(Activity activity) {
        // Night UI mode selects the dark Material alert theme; any other mode selects the light
        // one.
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    private static String time(long value) {
        // Non-positive values give the unknown-time text; for example, 0 is never formatted as the
        // epoch. Locale.ROOT keeps the digits fixed, and the default time zone applies.
        return value > 0
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date(value))
                : "Время неизвестно";
    }

    /**
     * Walks two levels: session folders under the app's external "dvr" folder, then files inside
     * each one. A null or symlinked root is an error, while a missing root leaves the archive
     * empty.
     */
    private static void local(Context context, Listing out) throws IOException {
        File root = context.getExternalFilesDir("dvr");
        if (root == null || Files.isSymbolicLink(root.toPath())) {
            throw new IOException("DVR directory unavailable");
        }
        if (!root.exists()) return;
        try (DirectoryStream<Path> sessions = Files.newDirectoryStream(root.toPath())) {
            for (Path session : sessions) {
                // Each session entry counts toward MAX_ENTRIES even if its name is later rejected.
                if (!out.visit()) return;
                if (!DvrArchive.session(session.getFileName().toString())) continue;
                final BasicFileAttributes attrs;
                try {
                    attrs = Files.readAttributes(
                            session, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
                    );
                    // With NOFOLLOW_LINKS, symlinked or non-directory sessions are skipped rather
                    // than followed.
                    if (attrs.isSymbolicLink() || !attrs.isDirectory()) continue;
                } catch (NoSuchFileException | FileNotFoundException ignored) {
                    // The entry vanished between listing and reading its attributes, so it is
                    // skipped.
                    continue;
                }
                try (DirectoryStream<Path> files = Files.newDirectoryStream(session)) {
                    for (Path file : files) {
                        if (!out.visit()) return;
                        String name = file.getFileName().toString();
                        // Only names ending in .mp4 or .mp4.partial are considered; everything
                        // else is ignored before any attribute read.
                        if (!name.endsWith(".mp4") && !name.endsWith(".mp4.partial")) continue;
                        final BasicFileAttributes file_attrs;
                        try {
                            file_attrs = Files.readAttributes(
                                    file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
                            );
                            if (!file_attrs.isRegularFile() || file_attrs.isSymbolicLink()) continue;
                        } catch (NoSuchFileException | FileNotFoundException ignored) {
                            continue;
                        }
                        // Partial files get a null URI; only finished files are exposed through
                        // DvrFileProvider.
                        String uri = name.endsWith(".partial") ? null
                                : DvrFileProvider.uriForFile(context, file.toFile()).toString();
                        out.add(uri, session.getFileName().toString(), name,
                                file_attrs.lastModifiedTime().toMillis(), file_attrs.size());
                    }
                } catch (NoSuchFileException | FileNotFoundException ignored) {
                    // The session may disappear while it is being listed.
                }
            }
        }
    }

    /**
     * Recordings must be in a "Renlenor DVR" directory directly under the tree root; if it is
     * absent, the archive is empty.
     */
    private static void external(Context context, String treeUri, Listing out) throws IOException {
        // A URI that is not a document tree is an error, not an empty archive.
        Uri tree = Uri.parse(treeUri);
        if (!DocumentsContract.isTreeUri(tree)) throw new IOException("Invalid recordings tree");
        Uri root = DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        Document recordings = null;
        // Only the tree root's direct children are searched, and the first directory with that
        // exact name is used.
        for (Document item : children(context, root, out)) {
            if (item.directory && "Renlenor DVR".equals(item.name)) {
                recordings = item;
                break;
            }
        }
        if (recordings == null) return;
        for (Document session : children(context, recordings.uri, out)) {
            // children() stops silently when visit fails, so the walk must check cancellation and
            // the limit itself before each session.
            if (out.cancelled.get() || out.limited) return;
            if (!session.directory || !DvrArchive.session(session.name)) continue;
            try {
                for (Document file : children(context, session.uri, out)) {
                    // Unlike local(), files are not filtered by extension here; every
                    // non-directory goes to add, and Clip.parse returning null drops it.
                    if (!file.directory) {
                        out.add(file.uri.toString(), session.name, file.name, file.modified, file.size);
                    }
                }
            } catch (FileNotFoundException ignored) {
                // The session may disappear while it is being listed.
            }
        }
    }

    /**
     * Queries the parent's child documents with five columns, read below by index 0 to 4. A null
     * last-modified or size becomes 0.
     */
    private static List<Document> children(Context context, Uri parent, Listing out)
            throws IOException {
        List<Document> result = new ArrayList<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(
                parent, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE
        }, null, null, null, out.cancellation)) {
            if (cursor == null) throw new IOException("Cannot read recordings folder");
            // Checked before and after reading rows, so a provider that is still loading or
            // reports an error fails the listing instead of showing a partial folder.
            requireComplete(cursor);
            // When visit returns false, reading stops and a partial result is returned; callers
            // detect this through cancelled or limited.
            while (cursor.moveToNext() && out.visit()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                // A single row missing its id, name or MIME type fails the whole listing.
                if (id == null || name == null || mime == null) {
                    throw new IOException("Incomplete recordings metadata");
                }
                result.add(new Document(
                        DocumentsContract.buildDocumentUriUsingTree(parent, id),
                        name,
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(mime),
                        cursor.isNull(3) ? 0 : cursor.getLong(3),
                        cursor.isNull(4) ? 0 : cursor.getLong(4)
                ));
            }
            requireComplete(cursor);
        }
        return result;
    }

    private static void requireComplete(Cursor cursor) throws IOException {
        Bundle extras = cursor.getExtras();
        // An empty error string is treated as no error; only a loading flag or a non-empty error
        // fails.
        String error = extras.getString(DocumentsContract.EXTRA_ERROR);
        if (extras.getBoolean(DocumentsContract.EXTRA_LOADING, false)
                || error != null && !error.isEmpty()) {
            throw new IOException("Incomplete recordings folder");
        }
    }

    /**
     * Accumulates results for one scan on the worker thread; only the cancel flag and signal are
     * shared with the UI thread.
     */
    private static final class Listing {
        final List<DvrArchive.Clip> clips = new ArrayList<>();
        final Set<String> partialGroups = new HashSet<>();
        final AtomicBoolean cancelled;
        final CancellationSignal cancellation;
        int visited;
        boolean limited;

        Listing(AtomicBoolean cancelled, CancellationSignal cancellation) {
            this.cancelled = cancelled;
            this.cancellation = cancellation;
        }

        /**
         * The 20,001st call sets limited and returns false. Because visited keeps growing, every
         * later call also returns false.
         */
        boolean visit() {
            if (cancelled.get()) return false;
            if (++visited > MAX_ENTRIES) {
                limited = true;
                return false;
            }
            return true;
        }

        /**
         * Files that DvrArchive.partialGroup maps to a group only record that group name; other
         * files become clips, unless Clip.parse returns null.
         */
        void add(String uri, String session, String file, long modified, long size) {
            String partialGroup = DvrArchive.partialGroup(session, file);
            if (partialGroup != null) {
                partialGroups.add(partialGroup);
                return;
            }
            DvrArchive.Clip clip = DvrArchive.Clip.parse(uri, session, file, modified, size);
            if (clip != null) clips.add(clip);
        }
    }

    private static final class Document {
        final Uri uri;
        final String name;
        final boolean directory;
        final long modified;
        final long size;

        Document(Uri uri, String name, boolean directory, long modified, long size) {
            this.uri = uri;
            this.name = name;
            this.directory = directory;
            this.modified = modified;
            this.size = size;
        }
    }

    private static final class ArchiveAdapter extends BaseAdapter {
        final Activity activity;
        final GeelyUi ui;
        final List<DvrArchive.Group> groups;
        /**
         * -1 means no row is highlighted; selectTime sets it to the nearest group's index.
         */
        int selected = -1;

        ArchiveAdapter(Activity activity, GeelyUi ui, List<DvrArchive.Group> groups) {
            this.activity = activity;
            this.ui = ui;
            this.groups = groups;
        }

        @Override public int getCount() { return groups.size(); }

        @Override public Object getItem(int position) { return groups.get(position); }

        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            // A recycled row is reused only if it is a TextView. Rows are made non-clickable and
            // non-focusable so that the ListView's item-click listener receives taps.
            TextView row = recycled instanceof TextView ? (TextView) recycled : ui.button("");
            row.setClickable(false);
            row.setFocusable(false);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            DvrArchive.Group group = groups.get(position);
            row.setText(DvrRecordings.time(group.modified) + "\nКамеры: "
                    + group.cameras() + " · " + Formatter.formatFileSize(activity, group.size));
            row.setTextColor(position == selected ? ui.accent : ui.text);
            row.setBackground(ui.ripple(position == selected ? ui.selected : ui.segment, 14));
            return row;
        }
    }
}
