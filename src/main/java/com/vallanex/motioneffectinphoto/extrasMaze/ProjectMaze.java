/*
 * Holds one editing project in memory and moves it to and from StoreMaze. A new project is built
 * from a source bitmap and gets its id, its row and its source and thumbnail files on attachStore.
 * A stored project is built from its row, by the store or from a parcel, and fills in its bitmaps
 * and strokes through tryLoad. Later changes go back through save, persist and the stroke methods,
 * each writing at once, with stroke rows and bitmap files keyed by the current id.
 */
package com.vallanex.motioneffectinphoto.extrasMaze;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A project: the source image, its freeze mask (at getScale() of the image size), its thumbnail
 * and its strokes, plus the video settings. The parcel carries the id and the plain fields only;
 * the bitmaps and strokes are loaded from the store.
 */
public class ProjectMaze implements Parcelable {
    /**
     * Rebuilds a project from the seven fields that writeToParcel writes.
     */
    public static final Creator<ProjectMaze> CREATOR = new ProjectCreator();

    private long id;
    private String name;
    private int width, height, resolution;
    /**
     * Default for new projects; a project read from the store or a parcel gets the stored value
     * instead.
     */
    private int frameDuration = 6000;
    private int frameIndex;
    private Bitmap source, mask, thumbnail;
    // Drawn and animated from other threads while the editor adds strokes.
    private final List<StrokeMaze> strokes = new CopyOnWriteArrayList<>();

    public ProjectMaze(String name, Bitmap source, Bitmap thumbnail) {
        this.name = name;
        this.source = source;
        this.thumbnail = thumbnail;
        // The size comes from the source here; a project built from a row keeps the row's size
        // even before its source is loaded.
        width = source.getWidth();
        height = source.getHeight();
    }

    ProjectMaze(long id, String name, int width, int height, int resolution, int frameDuration, int frameIndex) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.frameDuration = frameDuration;
        this.frameIndex = frameIndex;
    }

    /**
     * Inserts the project (row and bitmap files) when it has no id yet.
     */
    public void attachStore(StoreMaze store) {
        // id 0 means the project is not stored yet. saveProject sets the id, which the bitmap file
        // paths need, so the row is written before the files; a second call does nothing.
        if (id == 0) {
            store.saveProject(this);
            store.saveBitmap(id, "source", source);
            store.saveBitmap(id, "thumbnail", thumbnail);
        }
    }

    /**
     * Loads source, mask and strokes. False when the source file cannot be read.
     */
    public boolean tryLoad(Context context, StoreMaze store) {
        source = store.loadBitmap(id, "source");
        if (source == null)
            return false;
        // mask stays null when no mask file exists, and persist then writes none.
        mask = store.loadBitmap(id, "mask");
        // For a stored project attachStore does nothing because id is set; prepare then replaces
        // the strokes with the stored ones.
        prepare(store);
        return true;
    }

    public void prepare(StoreMaze store) {
        attachStore(store);
        // Any strokes held in memory are dropped, and the list becomes exactly the stored strokes
        // in insertion order, since the store sorts them by row id.
        strokes.clear();
        strokes.addAll(store.loadStrokes(id));
    }

    public void prepare(Context context, StoreMaze store) {
        tryLoad(context, store);
    }

    public void save(StoreMaze store) {
        store.saveProject(this);
    }

    public void persist(StoreMaze store) {
        save(store);
        // The mask is written only once one exists.
        if (mask != null)
            store.saveBitmap(id, "mask", mask);
    }

    public void beginStroke(StoreMaze store, StrokeMaze s) {
        // Added even if the list already holds this stroke, unlike in addStroke.
        strokes.add(s);
        store.saveStroke(id, s);
    }

    public void addStroke(StoreMaze store, StrokeMaze s) {
        // StrokeMaze does not override equals, so this tests for the same object. Calling again
        // with the same stroke, for example while it is extended, keeps one entry and updates its
        // row, because saveStroke inserts only while the stroke's id is 0.
        if (!strokes.contains(s))
            strokes.add(s);
        store.saveStroke(id, s);
    }

    public void saveStrokes(StoreMaze store, List<StrokeMaze> list) {
        for (StrokeMaze s : list)
            addStroke(store, s);
    }

    public List<StrokeMaze> getStrokes() {
        // The live list, not a copy: callers that add to it change the project directly, but such
        // strokes reach the store only through the save methods.
        return strokes;
    }

    public Bitmap getSource() {
        return source;
    }

    public float getScale() {
        // The mask's size relative to the source. At 0.5, a 200x150 source pairs with a 100x75
        // mask, and image point (x, y) falls on mask pixel (x/2, y/2).
        return 0.5f;
    }

    /**
     * Sets the mask, the same field that getPreviewBitmap returns.
     */
    public void setBitmap(Bitmap mask) {
        this.mask = mask;
    }

    public Bitmap getPreviewBitmap() {
        return mask;
    }

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the constructor arguments read in createFromParcel; bitmaps and
        // strokes are not written.
        out.writeLong(id);
        out.writeString(name);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(resolution);
        out.writeInt(frameDuration);
        out.writeInt(frameIndex);
    }

    static class ProjectCreator implements Creator<ProjectMaze> {
        @Override
        public ProjectMaze createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: id,
            // name, width, height, resolution, frameDuration, frameIndex.
            return new ProjectMaze(in.readLong(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ProjectMaze[] newArray(int size) {
            return new ProjectMaze[size];
        }
    }
}
