package com.jallaza.volgaro.startup.dvr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only access to finished clips under getExternalFilesDir("dvr"), for the player. */
public final class DvrFileProvider extends ContentProvider {
    /**
     * The clip must sit directly inside a session folder under the dvr root, or openFile will
     * later reject the URI this builds.
     */
    public static Uri uriForFile(Context context, File file) {
        File session = file.getParentFile();
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".dvr")
                .appendPath(session == null ? "" : session.getName()).appendPath(file.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "rw", "w" and "rwt" are all refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Только чтение");
        File root = getContext().getExternalFilesDir("dvr");
        // Exactly two segments are accepted: first the session folder, then the clip name.
        if (root == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(root, uri.getPathSegments().get(0)), uri.getPathSegments().get(1));
        try {
            // ".partial" clips fail the suffix test, so only renamed, finalized clips are served.
            // The canonical grandparent must equal the canonical root, so a segment such as ".."
            // cannot reach a file outside a session folder.
            if (!file.getName().endsWith(".mp4") || !file.isFile()
                    || !file.getCanonicalFile().getParentFile().getParentFile().equals(root.getCanonicalFile()))
                throw new FileNotFoundException(uri.toString());
        } catch (IOException error) {
            // A path that cannot be made canonical is reported like a missing file.
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI is typed as MP4 without looking at it.
     */
    @Override public String getType(Uri uri) { return "video/mp4"; }

    /**
     * Metadata queries get no cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
