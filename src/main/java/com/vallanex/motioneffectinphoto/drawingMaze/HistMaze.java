/*
 * Keeps a lazily created, process-wide list of editor steps. Each step holds either strokes or a
 * before and after bitmap, plus a flag. All three add methods append through the private add,
 * which drops the oldest step once there are more than MAX_STEPS.
 */
package com.vallanex.motioneffectinphoto.drawingMaze;

import android.graphics.Bitmap;

import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the editor's steps: strokes added and mask changes (before and after). Only the last
 * MAX_STEPS are kept, since a mask change holds full-size bitmaps.
 */
public class HistMaze {
    private static final int MAX_STEPS = 10;
    private static HistMaze instance;
    private final List<Step> steps = new ArrayList<>();

    public static HistMaze getInstance() {
        // Created on first use and shared by every caller.
        if (instance == null)
            instance = new HistMaze();
        return instance;
    }

    private void add(Step step) {
        steps.add(step);
        // Trimming from the front means the eleventh addition removes the first step, leaving ten.
        if (steps.size() > MAX_STEPS)
            steps.remove(0);
    }

    public void addStroke(StrokeMaze s, boolean flag) {
        add(new Step(Collections.singletonList(s), null, null, flag));
    }

    public void addStrokes(List<StrokeMaze> list, boolean flag) {
        // The list is copied, so later changes to the caller's list do not alter the recorded
        // step.
        add(new Step(new ArrayList<>(list), null, null, flag));
    }

    public void addBitmapChange(Bitmap before, Bitmap after, boolean flag) {
        add(new Step(null, before, after, flag));
    }

    public void clear() {
        steps.clear();
    }

    static class Step {
        final List<StrokeMaze> strokes;
        final Bitmap before, after;
        final boolean flag;

        Step(List<StrokeMaze> strokes, Bitmap before, Bitmap after, boolean flag) {
            this.strokes = strokes;
            this.before = before;
            this.after = after;
            this.flag = flag;
        }
    }
}
