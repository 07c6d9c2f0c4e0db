// Stand-in for Android's media store provider (authority "media"), which Robolectric lacks: it lists
// the .mp4 files under external storage as the video table, through an in-memory SQLite table.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private final Map<String, Long> ids = new HashMap<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, duration INTEGER, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath();
        String path = uri.getPath();
        if (!path.startsWith(base)) {
            return null;
        }
        if (path.length() > base.length()) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        db.delete("video", null, null);
        addVideos(Environment.getExternalStorageDirectory());
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void addVideos(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addVideos(file);
            } else if (file.getName().endsWith(".mp4")) {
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
                db.insert("video", null, row);
            }
        }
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
