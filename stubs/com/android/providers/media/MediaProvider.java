// Stand-in for Android's media store provider (authority "media"), which Robolectric lacks: it lists
// the .mp4 files under external storage (the storage directory and the shared public one, which are
// one folder on a phone and two under Robolectric) as the video table and the .jpg, .jpeg and .png
// files as the images table, through an in-memory SQLite table each, and opens a row's file
// read-only. Ids go to new files in order of last modification, as a scanner meets them while they
// are written, so the newest file has the highest id.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaProvider extends ContentProvider {
    private static final List<String> TABLES = Arrays.asList("video", "images");
    private final Map<String, Long> ids = new HashMap<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " _size INTEGER, duration INTEGER, date_added INTEGER)");
        }
        return true;
    }

    /** Answers external/video/media and external/images/media, with or without a row id after them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(0).equals("external") || !TABLES.contains(segments.get(1))
                || !segments.get(2).equals("media")) {
            return null;
        }
        if (segments.size() > 3) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        scan();
        return db.query(segments.get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan() {
        for (String table : TABLES) {
            db.delete(table, null, null);
        }
        Set<File> found = new HashSet<>();
        addMedia(Environment.getExternalStorageDirectory(), found);
        addMedia(Environment.getExternalStoragePublicDirectory(""), found);
        List<File> files = new ArrayList<>(found);
        files.sort(Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            String data = file.getAbsolutePath();
            if (!ids.containsKey(data)) {
                ids.put(data, ids.size() + 1L);
            }
            ContentValues row = new ContentValues();
            row.put("_id", ids.get(data));
            row.put("_data", data);
            row.put("_display_name", file.getName());
            row.put("_size", file.length());
            row.put("duration", 0);
            row.put("date_added", file.lastModified() / 1000);
            db.insert(tableOf(file), null, row);
        }
    }

    private static void addMedia(File dir, Set<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                addMedia(file, files);
            } else if (tableOf(file) != null) {
                files.add(file);
            }
        }
    }

    private static String tableOf(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp4")) {
            return "video";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
            return "images";
        }
        return null;
    }

    /** Opens the _data file of the row read-only, whatever mode is asked. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, "r");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
