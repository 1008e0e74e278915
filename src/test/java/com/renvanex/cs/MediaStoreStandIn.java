/*
 * Content provider that answers every query from the static images list, sorted by date added. The
 * sort is reversed when the sort order ends in "DESC". Projection, selection and arguments are
 * ignored, so every column of every added image comes back. Inserts, deletes and updates change
 * nothing.
 */
package com.renvanex.cs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The device's media store for the tests: lists the images a test adds, sorted as asked. */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Static, so rows added by a test persist until that test clears the list.
     */
    static final List<Object[]> images = new ArrayList<>(); // {path, name, dateAdded, id}

    static void add(String path, long dateAdded) {
        // The name is the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg", and a
        // path with no '/' is used whole. Ids count up from 1 in order of adding.
        images.add(new Object[] {path, path.substring(path.lastIndexOf('/') + 1), dateAdded, (long) images.size() + 1});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Object[]> rows = new ArrayList<>(images);
        // The sort is stable, so images with equal dates stay in insertion order when ascending
        // and appear in reverse insertion order under DESC. For example, dates 30, 10, 20 come
        // back as 10, 20, 30, or 30, 20, 10.
        rows.sort(Comparator.comparingLong(r -> (Long) r[2]));
        if (sortOrder != null && sortOrder.endsWith("DESC")) {
            java.util.Collections.reverse(rows);
        }
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        // Registers the uri so that change notifications on it reach observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
