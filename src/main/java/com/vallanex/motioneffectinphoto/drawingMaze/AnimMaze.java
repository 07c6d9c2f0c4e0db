/*
 * Draws a project in two ways. render either overlays the strokes, coloured by role, on a copy of
 * the source for editing, or returns the single loop frame currently selected. renderFrame builds
 * a per-pixel motion field from the project's strokes and freeze mask through prepareField, caches
 * it with the scaled source pixels, then warps and blends the source along it. play runs
 * renderFrame on a worker thread at about 30 frames a second and posts each bitmap to the main
 * thread; stop ends that worker, and play calls stop itself before starting a new one.
 */
package com.vallanex.motioneffectinphoto.drawingMaze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Renders a project: the editing view with its strokes, and the frames of the motion loop.
 * Frame i of the loop (t = i / LOOP_FRAMES) blends the source pulled back and pushed forward along
 * the motion field v: (1 - t) * src(p - t * v(p)) + t * src(p + (1 - t) * v(p)), so frame
 * LOOP_FRAMES equals frame 0.
 */
public class AnimMaze {
    public static final int LOOP_FRAMES = 30;
    private static final int GRID = 8; // field nodes every GRID pixels
    private static final int PREVIEW_SIZE = 720; // longer side of the played frames at most

    private final ProjectMaze project;
    private MazeFrameListener frameListener;
    /**
     * Strokes added through setCurrentStroke, drawn cyan by render. As a copy-on-write list,
     * iteration sees a fixed snapshot even if a stroke is added meanwhile.
     */
    private final List<StrokeMaze> strokes = new CopyOnWriteArrayList<>();
    private StrokeMaze currentStroke, previewStroke;
    /**
     * Volatile because the worker thread advances it while the UI thread may set it.
     */
    private volatile int frame;
    private volatile boolean running;
    private Thread thread;
    // The field and pixels of the last size rendered, reused while nothing changes.
    private int cacheW, cacheH;
    /**
     * Built in prepareField from the bitmaps' identities and the stroke coordinates.
     */
    private long cacheKey;
    private float[] fieldX, fieldY;
    private int[] srcPixels;

    private AnimMaze(ProjectMaze project) {
        this.project = project;
    }

    public static AnimMaze create(ProjectMaze project) {
        return new AnimMaze(project);
    }

    public void setFrameListener(MazeFrameListener l) {
        frameListener = l;
    }

    public void setFrame(int i) {
        // Wraps any int, negatives included, into 0..LOOP_FRAMES-1. For example, -1 gives ((-1 %
        // 30) + 30) % 30 = 29.
        frame = ((i % LOOP_FRAMES) + LOOP_FRAMES) % LOOP_FRAMES;
    }

    public void setCurrentStroke(StrokeMaze s) {
        currentStroke = s;
        strokes.add(s);
    }

    public List<StrokeMaze> getStrokes() {
        return strokes;
    }

    public void clearStrokes() {
        // Only this session's list is cleared; the project's own stroke list is left as it is.
        strokes.clear();
        currentStroke = null;
    }

    public void setPreviewStroke(StrokeMaze s) {
        previewStroke = s;
    }

    /**
     * Tests the given stroke against every project stroke using StrokeMaze.distanceTo, returning
     * true at the first one within the radius. A 2000-pixel image gives a 50-pixel radius.
     */
    public boolean containsPoint(StrokeMaze s) {
        // The touch radius is a fortieth of the image's longer side.
        float radius = Math.max(project.getWidth(), project.getHeight()) / 40f;
        for (StrokeMaze o : project.getStrokes())
            if (o.distanceTo(s) <= radius)
                return true;
        return false;
    }

    public Bitmap render(boolean previewMode, float zoom) {
        Bitmap src = project.getSource();
        // Preview mode returns the loop frame at full source size, without stroke overlays.
        if (previewMode)
            return renderFrame(frame, src.getWidth(), src.getHeight());
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        // Stroke width is 1/200 of the longer side divided by zoom, so lines keep about the same
        // on-screen thickness when zoomed. For example, 2000 pixels at zoom 2 gives 5.
        float w = Math.max(out.getWidth(), out.getHeight()) / 200f / zoom;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(w);
        for (StrokeMaze s : project.getStrokes()) {
            // Yellow marks the stroke just added, cyan the other strokes of this session, and
            // white the rest.
            p.setColor(s == currentStroke ? Color.YELLOW : strokes.contains(s) ? Color.CYAN : Color.WHITE);
            drawStroke(c, s, w, p);
        }
        // The magenta preview stroke is drawn last, so it lies above all the others.
        if (previewStroke != null) {
            p.setColor(Color.MAGENTA);
            drawStroke(c, previewStroke, w, p);
        }
        return out;
    }

    private static void drawStroke(Canvas c, StrokeMaze s, float w, Paint p) {
        // An anchor has no direction, so it is drawn as a dot with a radius of two widths.
        if (s.isAnchor()) {
            c.drawCircle(s.getStartX(), s.getStartY(), w * 2, p);
            return;
        }
        float dx = s.getEndX() - s.getStartX(), dy = s.getEndY() - s.getStartY();
        c.drawLine(s.getStartX(), s.getStartY(), s.getEndX(), s.getEndY(), p);
        float len = (float) Math.hypot(dx, dy);
        // A zero-length stroke has no direction for the arrow head, and dividing by len would give
        // NaN.
        if (len == 0)
            return;
        // Arrow head: two lines of 3 widths going back from the end at +-30 degrees.
        float ux = dx / len * w * 3, uy = dy / len * w * 3;
        float cos = 0.866f, sin = 0.5f;
        c.drawLine(s.getEndX(), s.getEndY(), s.getEndX() - (ux * cos - uy * sin), s.getEndY() - (uy * cos + ux * sin), p);
        c.drawLine(s.getEndX(), s.getEndY(), s.getEndX() - (ux * cos + uy * sin), s.getEndY() - (uy * cos - ux * sin), p);
    }

    /**
     * Loop frame (frame mod LOOP_FRAMES) at width x height. Callable from any thread.
     */
    public synchronized Bitmap renderFrame(int frame, int width, int height) {
        prepareField(width, height);
        // t runs 0, 1/30, ... 29/30, and ft expresses t in 1/256 steps for the integer blend. For
        // example, frame 15 gives t = 0.5 and ft = 128.
        float t = (float) (frame % LOOP_FRAMES) / LOOP_FRAMES;
        int ft = (int) (t * 256);
        int[] src = srcPixels, out = new int[width * height];
        float[] vx = fieldX, vy = fieldY;
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                // Pixels with no motion (anchored, masked or beyond reach) are copied untouched,
                // which also saves two samples each.
                if (vx[i] == 0 && vy[i] == 0) {
                    out[i] = src[i];
                    continue;
                }
                // a reads where the pixel came from and b where it is going. At t = 0 the weight
                // is all on a, which samples p itself, so frame 0 is the source. As t nears 1 the
                // weight moves to b, which also samples close to p, so the loop wraps without a
                // jump.
                int a = sample(src, width, height, x - t * vx[i], y - t * vy[i]);
                int b = sample(src, width, height, x + (1 - t) * vx[i], y + (1 - t) * vy[i]);
                out[i] = mix(a, b, ft);
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blends each 8-bit channel separately, giving b the weight f/256. The >>> and the mask stop
     * the alpha byte from sign-extending. For example, f = 128 averages 0xFF000000 and 0xFF0000FF
     * to 0xFF00007F.
     */
    private static int mix(int a, int b, int f) {
        int r = 0;
        for (int sh = 0; sh < 32; sh += 8)
            r |= ((((a >>> sh) & 255) * (256 - f) + ((b >>> sh) & 255) * f) >> 8) << sh;
        return r;
    }

    private static int sample(int[] px, int w, int h, float x, float y) {
        // Clamping keeps the position inside the image, so samples past an edge repeat the edge
        // pixel.
        x = x < 0 ? 0 : x > w - 1 ? w - 1 : x;
        y = y < 0 ? 0 : y > h - 1 ? h - 1 : y;
        int x0 = (int) x, y0 = (int) y;
        // At the last row or column the neighbour is the pixel itself, so px is never read past
        // the array.
        int x1 = x0 < w - 1 ? x0 + 1 : x0, y1 = y0 < h - 1 ? y0 + 1 : y0;
        // Bilinear sampling: the fractions toward the next pixel, in 1/256 steps, blend across x
        // on two rows, then across y.
        int fx = (int) ((x - x0) * 256), fy = (int) ((y - y0) * 256);
        return mix(mix(px[y0 * w + x0], px[y0 * w + x1], fx), mix(px[y1 * w + x0], px[y1 * w + x1], fx), fy);
    }

    /**
     * Computes the per-pixel motion field at width x height from the project's strokes and mask,
     * unless the last one still applies.
     */
    private void prepareField(int width, int height) {
        List<StrokeMaze> all = project.getStrokes();
        Bitmap mask = project.getPreviewBitmap();
        // identityHashCode tracks which bitmap objects are used, not their pixels. The stroke loop
        // folds in each stroke's coordinates and whether it is an anchor.
        long key = System.identityHashCode(mask) + 31L * System.identityHashCode(project.getSource());
        for (StrokeMaze s : all)
            key = key * 31 + Float.floatToIntBits(s.getStartX() + 3 * s.getStartY() + 7 * s.getEndX() + 11 * s.getEndY()) + (s.isAnchor() ? 1 : 0);
        // The cache is reused only when both size and key match; on a hit nothing below runs.
        if (srcPixels != null && width == cacheW && height == cacheH && key == cacheKey)
            return;
        // The width ratio alone is used for both axes. For example, a 2000-wide project rendered
        // 720 wide gives k = 0.36.
        float k = (float) width / project.getWidth();
        int n = all.size();
        float[] sx = new float[n], sy = new float[n], dx = new float[n], dy = new float[n];
        boolean[] anchor = new boolean[n];
        // moving stays false when every stroke is an anchor or has zero length. Both field loops
        // are then skipped, the field stays all zero, and every frame is the source.
        boolean moving = false;
        for (int i = 0; i < n; i++) {
            StrokeMaze s = all.get(i);
            sx[i] = s.getStartX() * k;
            sy[i] = s.getStartY() * k;
            anchor[i] = s.isAnchor();
            dx[i] = anchor[i] ? 0 : (s.getEndX() - s.getStartX()) * k;
            dy[i] = anchor[i] ? 0 : (s.getEndY() - s.getStartY()) * k;
            moving |= dx[i] != 0 || dy[i] != 0;
        }
        // Coarse grid: inverse squared distance weights over all strokes (anchors weigh in with a
        // zero vector), faded smoothly to zero at a quarter of the longer side from the nearest
        // motion stroke.
        float reach = Math.max(width, height) / 4f;
        // Two extra nodes per axis let lerp read node i + 1 and row j + 1 for the last pixels. For
        // example, a 720-pixel width gives 92 columns, and x = 719 uses columns 89 and 90.
        int gw = width / GRID + 2, gh = height / GRID + 2;
        float[] gx = new float[gw * gh], gy = new float[gw * gh];
        for (int j = 0; moving && j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                float px = i * GRID, py = j * GRID, sw = 0, svx = 0, svy = 0, near = Float.MAX_VALUE;
                for (int s = 0; s < n; s++) {
                    // Distance is measured to the segment from the start to start plus motion, so
                    // a long arrow pulls nodes along its whole length.
                    float d = segmentDistance(px, py, sx[s], sy[s], dx[s], dy[s]);
                    // The +1 keeps the weight finite for a node on a stroke. At d = 0 the weight
                    // is 1, and at d = 9 it is about 0.012.
                    float wt = 1f / (d * d + 1f);
                    sw += wt;
                    svx += wt * dx[s];
                    svy += wt * dy[s];
                    if (!anchor[s])
                        near = Math.min(near, d);
                }
                // A node half the reach away from the nearest motion stroke keeps a fade of 0.75,
                // which becomes 0.5625 once squared below.
                float fade = Math.max(0f, 1f - near * near / (reach * reach));
                // sw is positive here because moving implies at least one stroke.
                gx[j * gw + i] = svx / sw * fade * fade;
                gy[j * gw + i] = svy / sw * fade * fade;
            }
        }
        // The mask's alpha, scaled to the render size, freezes pixels: a fully opaque mask pixel
        // gets no motion, and a half-transparent one gets half.
        int[] alpha = null;
        if (mask != null) {
            alpha = new int[width * height];
            Bitmap.createScaledBitmap(mask, width, height, true).getPixels(alpha, 0, width, 0, 0, width, height);
        }
        // These are allocated even when nothing moves, so renderFrame always finds arrays of the
        // current size.
        fieldX = new float[width * height];
        fieldY = new float[width * height];
        for (int y = 0, p = 0; moving && y < height; y++) {
            int j = y / GRID;
            // Each pixel interpolates the four grid nodes around it bilinearly; fx and fy are its
            // offset inside its GRID cell.
            float fy = (float) (y % GRID) / GRID;
            for (int x = 0; x < width; x++, p++) {
                int i = x / GRID, g = j * gw + i;
                float fx = (float) (x % GRID) / GRID;
                float still = alpha == null ? 1f : 1f - Color.alpha(alpha[p]) / 255f;
                fieldX[p] = still * lerp(lerp(gx[g], gx[g + 1], fx), lerp(gx[g + gw], gx[g + gw + 1], fx), fy);
                fieldY[p] = still * lerp(lerp(gy[g], gy[g + 1], fx), lerp(gy[g + gw], gy[g + gw + 1], fx), fy);
            }
        }
        srcPixels = new int[width * height];
        Bitmap src = project.getSource();
        // Scaling is skipped at full size, where the pixels are read from the source directly.
        if (src.getWidth() != width || src.getHeight() != height)
            src = Bitmap.createScaledBitmap(src, width, height, true);
        src.getPixels(srcPixels, 0, width, 0, 0, width, height);
        cacheW = width;
        cacheH = height;
        cacheKey = key;
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    private static float segmentDistance(float px, float py, float sx, float sy, float dx, float dy) {
        float len2 = dx * dx + dy * dy;
        float u = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - sx) * dx + (py - sy) * dy) / len2));
        return (float) Math.hypot(px - sx - u * dx, py - sy - u * dy);
    }

    /**
     * Renders loop frames on a background thread from the current frame on and hands each to the
     * frame listener on the main thread.
     */
    public void play() {
        // Stopping first keeps at most one worker rendering and advancing frame.
        stop(null);
        Bitmap src = project.getSource();
        // Played frames are scaled down, never up, so the longer side is at most PREVIEW_SIZE. For
        // example, a 1440x1080 source plays at 720x540.
        float s = Math.min(1f, (float) PREVIEW_SIZE / Math.max(src.getWidth(), src.getHeight()));
        final int w = Math.round(src.getWidth() * s), h = Math.round(src.getHeight() * s);
        running = true;
        // The handler is bound to the main looper, so frames reach the listener on the UI thread
        // whichever thread calls play.
        thread = new Thread(new PlayRunnable(w, h, new Handler(Looper.getMainLooper())));
        thread.start();
    }

    public boolean isRunning() {
        return running;
    }

    public void stop(Context context) {
        // Clearing running ends the loop after the current frame, interrupt cuts the sleep short,
        // and join waits, so no frame is rendered after stop returns.
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the calling thread's interrupt flag if its wait was interrupted.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    class PlayRunnable implements Runnable {
        final int width, height;
        final Handler handler;

        PlayRunnable(int w, int h, Handler hd) {
            width = w;
            height = h;
            handler = hd;
        }

        @Override
        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                final Bitmap bmp = renderFrame(frame, width, height);
                // During play only the worker advances frame, wrapping at LOOP_FRAMES.
                frame = (frame + 1) % LOOP_FRAMES;
                handler.post(new FrameRunnable(bmp));
                try {
                    // Sleeps for the rest of a 33 ms slot, at least 1 ms. For example, a frame
                    // that took 20 ms waits 13 ms.
                    Thread.sleep(Math.max(1, 1000 / 30 - (System.currentTimeMillis() - start)));
                } catch (InterruptedException e) {
                    // An interrupt from stop ends the worker at once.
                    return;
                }
            }
        }
    }

    class FrameRunnable implements Runnable {
        final Bitmap bmp;

        FrameRunnable(Bitmap b) {
            bmp = b;
        }

        @Override
        public void run() {
            // The listener is read on the main thread when the post runs, so if it was set to null
            // in between, the frame is dropped.
            if (frameListener != null)
                frameListener.onFrame(bmp);
        }
    }

    public interface MazeFrameListener {
        void onFrame(Bitmap bmp);
    }
}
