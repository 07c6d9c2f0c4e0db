/*
 * Holds one instance built from the application context, so it outlives any single activity.
 * getInstance returns null until init has run, and later init calls change nothing.
 */
package com.vallanex.motioneffectinphoto.drawingMaze;

import android.content.Context;

/**
 * App-wide singleton, made once by init with the application context.
 */
public class DoMaze {
    private static DoMaze instance;
    private final Context context;

    private DoMaze(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DoMaze(context.getApplicationContext());
        }
    }

    public static DoMaze getInstance() {
        return instance;
    }
}
