package com.project.materialmessaging.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the MMS temp files of getCacheDir() to the platform MMS service, which reads the PDU to
 * send ("send.<n>.dat") and writes the downloaded one ("download.<n>.dat") through
 * content://com.project.materialmessaging.utils.TempFileProvider/<file name>.
 */
public class TempFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Mode "r" reads; "w", "wt", "rw" and "rwt" write. Only plain file names directly in the
     * cache folder are served, so "../x" or "a/b" is refused.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Name and size, for a reader that asks before opening.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file.exists()) {
            cursor.addRow(new Object[]{file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.wap.mms-message";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return getFile(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        String name = path == null ? null : (path.startsWith("/") ? path.substring(1) : path);
        if (name == null || name.isEmpty() || name.contains("/") || name.equals("..") || name.equals(".")) {
            throw new FileNotFoundException("Not a temp file: " + uri);
        }
        return new File(getContext().getCacheDir(), name);
    }
}
