/*
 * Keeps projects and their strokes in two SQLite tables and each project's bitmaps in PNG files
 * named by project id, and turns rows back into ProjectMaze and StrokeMaze objects. One shared
 * instance is kept statically: create replaces it, and getInstance makes one only when none
 * exists. Every query goes through db(), which builds the helper on its first call. Saving a
 * project or a stroke inserts a row when its id is 0 and writes the new row id back into the
 * object, so later saves of the same object update that row.
 */
package com.vallanex.motioneffectinphoto.extrasMaze;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The project store: projects and strokes in SQLite, bitmaps as PNG files under the app's files
 * dir, one folder per project. It is made before the activity has a base context, so the context
 * is only asked for its application context, and the database opened, on first use.
 */
public class StoreMaze {
    /**
     * Replaced by every create call; getInstance returns whichever instance was made last.
     */
    private static StoreMaze instance;
    private Context context;
    private DbHelper helper;

    private StoreMaze(Context context) {
        this.context = context;
    }

    public static StoreMaze create(Context context) {
        instance = new StoreMaze(context);
        return instance;
    }

    public static StoreMaze getInstance(Context context) {
        return instance != null ? instance : create(context);
    }

    /**
     * synchronized so two threads cannot both build a helper. getWritableDatabase is called each
     * time, and the helper keeps the opened database between calls.
     */
    private synchronized SQLiteDatabase db() {
        // The application context replaces the stored context here, so after first use the store
        // no longer holds the context it was made with.
        if (helper == null)
            helper = new DbHelper(context = context.getApplicationContext());
        return helper.getWritableDatabase();
    }

    public ProjectMaze findProject(long id) {
        return find("WHERE id = ?", String.valueOf(id));
    }

    public ProjectMaze getProject(long id) {
        return findProject(id);
    }

    public ProjectMaze findLastProject() {
        // Most recently saved first; when two rows were saved in the same millisecond, the higher
        // id wins.
        return find("ORDER BY changed DESC, id DESC LIMIT 1");
    }

    private ProjectMaze find(String clause, String... args) {
        // clause is appended as given, while values go in args and are bound to its ?
        // placeholders. The column order matches the ProjectMaze constructor's parameters.
        Cursor c = db().rawQuery("SELECT id, name, width, height, resolution, duration, frame FROM projects " + clause, args);
        try {
            // null when no row matches, for example for an unknown id.
            return c.moveToFirst() ? new ProjectMaze(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts the project's row when it has no id yet, else updates it. Either way it becomes the
     * most recently changed project.
     */
    void saveProject(ProjectMaze p) {
        ContentValues v = new ContentValues();
        v.put("name", p.getName());
        v.put("width", p.getWidth());
        v.put("height", p.getHeight());
        v.put("resolution", p.getResolution());
        v.put("duration", p.getFrameDuration());
        v.put("frame", p.getFrameIndex());
        // Wall-clock time of this save, which findLastProject sorts on.
        v.put("changed", System.currentTimeMillis());
        // insert returns the new row id, which becomes the project's id.
        if (p.getId() == 0)
            p.setId(db().insert("projects", null, v));
        else
            db().update("projects", v, "id = ?", new String[]{String.valueOf(p.getId())});
    }

    void saveStroke(long project, StrokeMaze s) {
        ContentValues v = new ContentValues();
        // Links the stroke to its project row; loadStrokes finds a project's strokes again through
        // this column.
        v.put("project", project);
        v.put("sx", s.getStartX());
        v.put("sy", s.getStartY());
        v.put("ex", s.getEndX());
        v.put("ey", s.getEndY());
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        v.put("anchor", s.isAnchor() ? 1 : 0);
        if (s.getId() == 0)
            s.setId(db().insert("strokes", null, v));
        else
            db().update("strokes", v, "id = ?", new String[]{String.valueOf(s.getId())});
    }

    List<StrokeMaze> loadStrokes(long project) {
        List<StrokeMaze> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT id, sx, sy, ex, ey, anchor FROM strokes WHERE project = ? ORDER BY id", new String[]{String.valueOf(project)});
        try {
            while (c.moveToNext()) {
                // The constructor puts both ends at the start, and extendTo then sets the stored
                // end. Columns: 0 is the id, 1-2 the start, 3-4 the end, 5 the anchor flag.
                StrokeMaze s = new StrokeMaze(c.getFloat(1), c.getFloat(2), c.getInt(5) != 0);
                s.extendTo(c.getFloat(3), c.getFloat(4));
                // Restoring the id makes a later saveStroke update this row instead of adding a
                // second one.
                s.setId(c.getLong(0));
                list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private File file(long project, String name) {
        // Example: the mask of project 7 is projects/7/mask.png under the app's files dir.
        return new File(context.getApplicationContext().getFilesDir(), "projects/" + project + "/" + name + ".png");
    }

    void saveBitmap(long project, String name, Bitmap bmp) {
        File f = file(project, name);
        // Creates the project's folder on its first write.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect, and the mask's alpha
            // survives.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Write failures reach the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Null when the file is missing or cannot be decoded.
     */
    Bitmap loadBitmap(long project, String name) {
        return BitmapFactory.decodeFile(file(project, name).getPath());
    }

    static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Schema version 1; onCreate makes both tables when the database file is first
            // created.
            super(context, "projects.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE projects (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, width INTEGER, height INTEGER, resolution INTEGER, duration INTEGER, frame INTEGER, changed INTEGER)");
            // project holds a projects.id; no foreign key is declared, so only this value ties a
            // stroke to its project.
            db.execSQL("CREATE TABLE strokes (id INTEGER PRIMARY KEY AUTOINCREMENT, project INTEGER, sx REAL, sy REAL, ex REAL, ey REAL, anchor INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
