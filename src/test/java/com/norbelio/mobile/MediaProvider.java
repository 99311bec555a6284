package com.norbelio.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The device's media store, which Robolectric lacks: rows with files, under the "media" authority. */
public class MediaProvider extends ContentProvider {

    final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
    private File dir;
    private long next;

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media-store");
        return dir.mkdirs() || dir.isDirectory();
    }

    File file(Uri uri) {
        return new File(dir, Long.toString(ContentUris.parseId(uri)));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++next);
        rows.put(row, new ContentValues(values));
        try {
            file(row).createNewFile();
        } catch (IOException e) {
            return null;
        }
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (rows.remove(uri) == null) return 0;
        file(uri).delete();
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        ContentValues row = rows.get(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row == null) return cursor;
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            values[i] = OpenableColumns.SIZE.equals(projection[i]) ? file(uri).length() : row.get(projection[i]);
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
