/*
 * Decides where one recording run writes clips and prunes old ones. Writes go either to the app's
 * external "dvr" directory or, when a tree URI is given, to a folder in that document tree. The
 * constructor fixes a session folder name, and create makes that folder on first use and opens a
 * new ".mp4.partial" clip in it. It returns an Output that the caller writes through its
 * descriptor and then finishes to rename or delete the clip. reserve scans the session folders
 * DvrQuota recognises and deletes the groups DvrQuota.plan chooses; handles are File objects in
 * local mode and document Uris in tree mode.
 */
package com.jallaza.volgaro.startup.dvr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Where one recording run writes: head-unit storage under getExternalFilesDir("dvr"), or a chosen
 * tree under "Renlenor DVR". Each run gets its own session folder; clips are written as
 * ".mp4.partial" and renamed once finalized.
 */
final class DvrStorage {
    private static final String FOLDER = "Renlenor DVR";
    private final Context context;
    private final ContentResolver resolver;
    private final Uri tree;
    private final String session;
    /**
     * Stays null until the first create call, so a run that records nothing makes no folder. After
     * that it holds a File when tree is null and a document Uri otherwise.
     */
    private Object sessionDir;

    DvrStorage(Context context, String treeUri) {
        this.context = context;
        resolver = context.getContentResolver();
        tree = treeUri == null || treeUri.isEmpty() ? null : Uri.parse(treeUri);
        // Locale.ROOT keeps the digits ASCII. The UUID suffix keeps two runs started in the same
        // second in separate folders.
        session = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + "_" + UUID.randomUUID();
    }

    /** Deletes the oldest finished groups until the next group fits under the limit. */
    void reserve(long limit, long required) throws IOException {
        List<DvrQuota.Entry> entries = new ArrayList<>();
        // -1 stands for unknown free space; only local mode measures it, so tree mode passes -1 to
        // the plan.
        long available = -1;
        if (tree == null) {
            File root = localRoot();
            File[] sessions = root.listFiles();
            if (sessions != null) for (File dir : sessions) {
                // Folders DvrQuota.ownsSession rejects are never touched. Files for which
                // DvrQuota.entry returns null are also left in place.
                if (!DvrQuota.ownsSession(dir.getName()) || !dir.isDirectory()) continue;
                File[] files = dir.listFiles();
                if (files != null) for (File file : files) {
                    DvrQuota.Entry entry = DvrQuota.entry(dir.getName(), file.getName(), file.length(), file);
                    if (entry != null) entries.add(entry);
                }
            }
            available = root.getUsableSpace();
        } else {
            // If the recordings folder does not exist yet, there is nothing to prune.
            Uri recordings = child(treeRoot(), FOLDER);
            if (recordings != null) for (String[] dir : children(recordings)) {
                if (!DvrQuota.ownsSession(dir[1]) || !Document.MIME_TYPE_DIR.equals(dir[2])) continue;
                Uri dirUri = DocumentsContract.buildDocumentUriUsingTree(tree, dir[0]);
                for (String[] file : children(dirUri)) {
                    // A size the provider did not report arrives as "-1" from children and parses
                    // to -1.
                    DvrQuota.Entry entry = DvrQuota.entry(dir[1], file[1], Long.parseLong(file[3]),
                            DocumentsContract.buildDocumentUriUsingTree(tree, file[0]));
                    if (entry != null) entries.add(entry);
                }
            }
        }
        // Groups are deleted in the order the plan returns them. A failed delete throws and leaves
        // the remaining groups in place.
        for (DvrQuota.Group group : DvrQuota.plan(entries, limit, required, available))
            for (DvrQuota.Entry entry : group.entries) delete(entry.handle);
    }

    Output create(String cameraId, int segment) throws IOException {
        // For example, cameraId "0" and segment 7 give "camera-0_00007_<uuid>.mp4"; %05d pads the
        // segment to five digits.
        String name = String.format(Locale.ROOT, "camera-%s_%05d_%s.mp4", cameraId, segment, UUID.randomUUID());
        String partial = name + ".partial";
        if (tree == null) {
            if (sessionDir == null) {
                File dir = new File(localRoot(), session);
                // mkdirs also returns false when the folder already exists, so isDirectory is
                // tested first.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Не удалось создать папку записи");
                sessionDir = dir;
            }
            File file = new File((File) sessionDir, partial);
            return new Output(name, file, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE));
        }
        // The shared recordings folder is reused if present. The session folder is always newly
        // created (reuse false).
        if (sessionDir == null) sessionDir = create(create(treeRoot(), FOLDER, true), session, false);
        Uri document = DocumentsContract.createDocument(resolver, (Uri) sessionDir, "application/octet-stream", partial);
        if (document == null) throw new IOException("Не удалось создать файл записи");
        // A null descriptor from openFileDescriptor is turned into an IOException by the Output
        // constructor.
        return new Output(name, document, resolver.openFileDescriptor(document, "rw"));
    }

    private File localRoot() throws IOException {
        File root = context.getExternalFilesDir("dvr");
        if (root == null) throw new IOException("Память ГУ недоступна");
        return root;
    }

    private Uri treeRoot() { return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)); }

    /** An existing folder is reused where allowed; otherwise a new one is made. */
    private Uri create(Uri parent, String name, boolean reuse) throws IOException {
        // Only a directory with exactly this display name counts as existing.
        Uri existing = reuse ? child(parent, name) : null;
        if (existing != null) return existing;
        Uri made = DocumentsContract.createDocument(resolver, parent, Document.MIME_TYPE_DIR, name);
        if (made == null) throw new IOException("Не удалось создать папку " + name);
        return made;
    }

    private Uri child(Uri parent, String name) throws IOException {
        for (String[] item : children(parent))
            if (name.equals(item[1]) && Document.MIME_TYPE_DIR.equals(item[2]))
                return DocumentsContract.buildDocumentUriUsingTree(tree, item[0]);
        return null;
    }

    /** Rows of id, name, MIME type and size. */
    private List<String[]> children(Uri parent) throws IOException {
        List<String[]> result = new ArrayList<>();
        // The child listing needs the parent's own document id, which is read back out of its Uri.
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = resolver.query(uri, new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE}, null, null, null)) {
            // A null cursor is an error rather than an empty folder, so an unreadable tree makes
            // reserve and create fail.
            if (cursor == null) throw new IOException("Папка записи недоступна");
            while (cursor.moveToNext())
                result.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.isNull(3) ? "-1" : String.valueOf(cursor.getLong(3))});
        }
        return result;
    }

    private void delete(Object handle) throws IOException {
        if (handle instanceof File) {
            File file = (File) handle;
            // A false result is an error only if the file is still there, so a file that is
            // already gone is not a failure.
            if (!file.delete() && file.exists()) throw new IOException("Не удалось удалить " + file.getName());
        } else if (!DocumentsContract.deleteDocument(resolver, (Uri) handle)) {
            throw new FileNotFoundException("Не удалось удалить запись");
        }
    }

    /**
     * Inner, not static, because finish needs the enclosing storage's resolver and delete.
     */
    final class Output {
        private final String name;
        private final Object handle;
        private final ParcelFileDescriptor descriptor;

        private Output(String name, Object handle, ParcelFileDescriptor descriptor) throws IOException {
            if (descriptor == null) throw new IOException("Не удалось открыть файл записи");
            this.name = name;
            this.handle = handle;
            this.descriptor = descriptor;
        }

        FileDescriptor descriptor() { return descriptor.getFileDescriptor(); }

        String name() { return name; }

        void finish(boolean finalized) throws IOException { finish(finalized, false); }

        /** A finalized clip loses ".partial"; one whose stop failed keeps it; one never started is deleted. */
        void finish(boolean finalized, boolean stopFailed) throws IOException {
            // The descriptor is closed before any rename or delete. If the rename below fails, the
            // clip keeps its ".partial" name.
            descriptor.close();
            if (finalized) {
                // File.renameTo signals failure with false, and renameDocument signals it with
                // null; the new name simply drops ".partial" in the same folder.
                if (handle instanceof File ? !((File) handle).renameTo(new File(((File) handle).getParentFile(), name))
                        : DocumentsContract.renameDocument(resolver, (Uri) handle, name) == null)
                    throw new IOException("Не удалось сохранить " + name);
            } else if (!stopFailed) {
                delete(handle);
            }
        }
    }
}
