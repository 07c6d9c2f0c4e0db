package com.vallanex.motioneffectinphoto.extrasMaze;

/**
 * One stroke in source-image pixels: a motion arrow from start to end, or an anchor (a fixed
 * point). The id is the store's row id, 0 until the stroke is stored.
 */
public class StrokeMaze {
    private long id;
    private float startX, startY, endX, endY;
    private boolean anchor;

    public StrokeMaze(float x, float y, boolean anchor) {
        startX = endX = x;
        startY = endY = y;
        this.anchor = anchor;
    }

    public void extendTo(float x, float y) {
        endX = x;
        endY = y;
    }

    /**
     * The distance between the two strokes' starts.
     */
    public float distanceTo(StrokeMaze other) {
        return (float) Math.hypot(other.startX - startX, other.startY - startY);
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public boolean isAnchor() {
        return anchor;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
