/*
 * Keeps a media store in a temporary folder. Every URI resolves to a file named by its last path
 * segment, and query returns one row with that file's path in the DATA column. insert hands out
 * increasing ids, whose files appear once something is written to them through openFile.
 */
package com.ellatra.free.activities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Plays the phone's media store for the tests: each image is a file named by its id, whose path
 * the DATA column gives; an insert makes a new one.
 */
public class MediaStoreProvider extends ContentProvider {
    private File dir;
    /**
     * Last id handed out. It starts at 0, so each new provider's first insert returns id 1.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
        try {
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    File file(Uri uri) {
        return new File(dir, uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Ignores selection and order and always returns exactly one row; every column other than
        // DATA is null.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? file(uri).getPath() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ++lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string is parsed the standard way, so "w" creates or truncates the file, while
        // "r" on a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Always reports one changed row, and delete always reports none, without touching any
        // file.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
