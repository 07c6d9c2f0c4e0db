/*
 * Robolectric tests of the photo editor and its animation. Each editor test opens MazeEditActivity
 * on a freshly written stripes photo and drives it with tool clicks and with touch events mapped
 * from image to view coordinates. It then checks the pixels of the bitmap the ZoomView shows and
 * what a new StoreMaze reads back from the database and files. The last two tests skip the
 * activity: they build projects in memory and compare AnimMaze frames against the source pixel by
 * pixel.
 */
package com.vallanex.motioneffectinphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.vallanex.motioneffectinphoto.View.ZoomView;
import com.vallanex.motioneffectinphoto.drawingMaze.AnimMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.HistMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StoreMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Bitmap photo;
    private MazeEditActivity act;
    private ZoomView view;

    // A 200x150 photo of stripes, which any motion changes.
    private static Bitmap stripes(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Red steps 37 per column and green 53 per row, both wrapping at 256, and blue forms a 5x5
        // checker of 0 and 255, so neighbouring pixels differ. For x = 0 to 4, red is 0, 37, 74,
        // 111, 148.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, Color.rgb(x * 37 % 256, y * 53 % 256, (x / 5 + y / 5) % 2 * 255));
        return b;
    }

    @Before
    public void openPhoto() throws Exception {
        // Granted up front, so any check of these permissions succeeds without a prompt.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // AsyncTasks run on the calling thread as soon as they are executed, so their work is
        // finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        photo = stripes(200, 150);
        // The photo goes through a real PNG file because the activity is given its path in the
        // PATH extra.
        File f = new File(Environment.getExternalStorageDirectory(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        act = Robolectric.buildActivity(MazeEditActivity.class, new Intent(app, MazeEditActivity.class).putExtra("PATH", f.getPath())).setup().get();
        // Runs whatever the activity posted to the main looper during setup.
        idle();
        view = act.findViewById(R.id.imageView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float... xy) {
        float[] p = {xy[0], xy[1]};
        // Tests give image pixel coordinates; the image matrix turns them into view coordinates,
        // so they stay right whatever fit or zoom the view applies.
        view.getImageMatrix().mapPoints(p);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    // Press at the first point, move through the others, release at the last.
    private void drag(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        // Pairs from index 2 on are the move points; the last pair is both the final move and the
        // release point.
        for (int i = 2; i < xy.length; i += 2)
            touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private void tool(int id) {
        act.findViewById(id).performClick();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private long projectId() {
        // -1 when no project id has been saved under this key.
        return act.getSharedPreferences(act.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getLong("idUltimoProjeto", -1);
    }

    private ProjectMaze stored() {
        // A new store reads from the database and files, so only what the activity actually saved
        // is seen; tryLoad also checks that the source PNG exists.
        StoreMaze store = StoreMaze.create(app);
        ProjectMaze p = store.findProject(projectId());
        assertTrue(p.tryLoad(app, store));
        return p;
    }

    private static void assertStroke(StrokeMaze s, float... v) {
        // Start and end must each be within half a pixel.
        assertArrayEquals(v, new float[]{s.getStartX(), s.getStartY(), s.getEndX(), s.getEndY()}, 0.5f);
    }

    private static List<?> history() throws Exception {
        // Reads the private steps list of the history singleton through reflection.
        Field f = HistMaze.class.getDeclaredField("steps");
        f.setAccessible(true);
        return (List<?>) f.get(HistMaze.getInstance());
    }

    @Test
    public void arrowsAndPathAddStrokesToProjectAndStore() throws Exception {
        // A press, a move through a midpoint and a release give one stroke from the first point to
        // the last.
        drag(20, 30, 40, 30, 60, 30);
        assertNotEquals(photo.getPixel(40, 30), shown().getPixel(40, 30)); // drawn as an arrow
        drag(20, 120, 50, 100);
        List<StrokeMaze> s = stored().getStrokes();
        assertEquals(2, s.size());
        assertStroke(s.get(0), 20, 30, 60, 30);
        assertStroke(s.get(1), 20, 120, 50, 100);

        tool(R.id.toolPath);
        // Only the growth is checked, so entries left by the earlier strokes do not matter.
        int entries = history().size();
        float[] path = new float[34];
        // 17 points along y = 70, from x = 20 to 180, 10 px apart.
        for (int i = 0; i < 17; i++) {
            path[2 * i] = 20 + 10 * i;
            path[2 * i + 1] = 70;
        }
        drag(path);
        // The whole path counts as one history entry.
        assertEquals(entries + 1, history().size());
        s = stored().getStrokes();
        // Brush size 40 at zoom 1: segments 20-60, 60-100, 100-140, 140-180, then the empty last one.
        assertEquals(7, s.size());
        for (int i = 0; i < 4; i++)
            assertStroke(s.get(2 + i), 20 + 40 * i, 70, 60 + 40 * i, 70);
        drag(20, 70, 30, 70); // starts on the path: an entry of its own all the same
        List<?> h = history();
        // The last entry holds just this one stroke.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(h.get(h.size() - 1), "strokes")).size());
    }

    @Test
    public void anchorShowsMagnifierWhilePressedAndIsStoredOnRelease() {
        tool(R.id.toolAnchor);
        View lupa = act.findViewById(R.id.imageZoom);
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        touch(MotionEvent.ACTION_MOVE, 110, 60);
        // The magnifier is visible only while the finger is down.
        assertEquals(View.VISIBLE, lupa.getVisibility());
        touch(MotionEvent.ACTION_UP, 120, 70);
        assertEquals(View.INVISIBLE, lupa.getVisibility());
        List<StrokeMaze> s = stored().getStrokes();
        assertEquals(1, s.size());
        assertTrue(s.get(0).isAnchor());
        // Pressed at (100, 50) but released at (120, 70): the anchor is stored at the release
        // point, with both ends equal.
        assertStroke(s.get(0), 120, 70, 120, 70);
        touch(MotionEvent.ACTION_DOWN, 120, 5); // beside the magnifier: it moves to the other corner
        // A nonzero rule value means the magnifier is now aligned to the parent's left.
        assertNotEquals(0, ((RelativeLayout.LayoutParams) lupa.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
    }

    @Test
    public void brushPaintsAndEraserClearsTheStoredMask() {
        tool(R.id.toolMask);
        drag(40, 75, 100, 75, 160, 75);
        assertNotEquals(photo.getPixel(100, 75), shown().getPixel(100, 75)); // tinted
        Bitmap mask = stored().getPreviewBitmap(); // at half size
        // The brush line runs along y = 75 from x = 40 to 160. The mask is half size, so image
        // points (40, 75) and (160, 75) are mask pixels (20, 37) and (80, 37), while (50, 10) is
        // image point (100, 20), far from the line.
        assertTrue(Color.alpha(mask.getPixel(20, 37)) > 200);
        assertTrue(Color.alpha(mask.getPixel(80, 37)) > 200);
        assertEquals(0, Color.alpha(mask.getPixel(50, 10)));

        tool(R.id.toolEraser);
        // Erases only the first half of the line, so mask pixel (20, 37) clears while (80, 37), at
        // image x = 160, stays painted.
        drag(40, 75, 100, 75);
        mask = stored().getPreviewBitmap();
        assertTrue(Color.alpha(mask.getPixel(20, 37)) < 50);
        assertTrue(Color.alpha(mask.getPixel(80, 37)) > 200);
        // Where the mask is cleared, the view shows the plain photo again.
        assertEquals(photo.getPixel(40, 75), shown().getPixel(40, 75));
    }

    @Test
    public void selectionShapeShowsWhileDragging() {
        tool(R.id.toolShape);
        touch(MotionEvent.ACTION_DOWN, 50, 40);
        touch(MotionEvent.ACTION_MOVE, 150, 110);
        // The drag spans (50, 40) to (150, 110): (100, 40) lies on the top edge of the shape and
        // is drawn over, while (100, 80) is inside and left as it was.
        assertNotEquals(photo.getPixel(100, 40), shown().getPixel(100, 40));
        assertEquals(photo.getPixel(100, 80), shown().getPixel(100, 80));
        touch(MotionEvent.ACTION_UP, 150, 110);
        // After release, nothing of the shape is left in the view.
        assertEquals(photo.getPixel(100, 40), shown().getPixel(100, 40));
    }

    @Test
    public void pinchZoomsAndToolsMapThroughTheZoom() {
        tool(R.id.toolZoom);
        float[] before = new float[9], after = new float[9];
        view.getImageMatrix().getValues(before);
        // Two pointers, with ids 0 and 1; pp[0] keeps the default id 0.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        long t = 0;
        // 1 << 8 puts pointer index 1 into the action's index bits, so these events put the second
        // finger down and lift it.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP};
        // Half the distance between the fingers at each event: they start 200 px apart and end 480
        // px apart, a 2.4x spread.
        float[] spread = {100, 100, 140, 190, 240, 240, 240};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically about x = 160, on y = 200.
            pc[0].x = 160 - spread[i];
            pc[1].x = 160 + spread[i];
            pc[0].y = pc[1].y = 200;
            // The first and last events (i = 0 and 6) carry one pointer and the others two; event
            // times step by 20 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(0, t += 20, actions[i], i % 6 == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(view.getZoomScale() > 1.5f);
        view.getImageMatrix().getValues(after);
        // The matrix's x scale equals the earlier scale times the zoom.
        assertEquals(before[0] * view.getZoomScale(), after[0], 0.01f);

        tool(R.id.toolMotion);
        // Drawn after the zoom but given in image coordinates, so the stored stroke must match
        // them, which shows that touches are mapped back through the zoom.
        drag(90, 70, 110, 80);
        assertStroke(stored().getStrokes().get(0), 90, 70, 110, 80);
    }

    @Test
    public void previewPlaysFromTheStoredFrameAndSaveOpensResolution() throws Exception {
        // One motion stroke along y = 75 from x = 20 to 60, and then a single mask dab at (40,
        // 100).
        drag(20, 75, 60, 75);
        tool(R.id.toolMask);
        drag(40, 100, 40, 100);
        View preview = act.findViewById(R.id.rel_action_preview);
        preview.performClick();
        SeekBar bar = act.findViewById(R.id.frameBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called directly with fromUser true, as a user drag would call it, then
        // onStopTrackingTouch; the stored frame index is checked afterwards.
        bar.setProgress(10);
        l.onProgressChanged(bar, 10, true);
        l.onStopTrackingTouch(bar);
        assertEquals(10, stored().getFrameIndex());
        shadowOf(act).clickMenuItem(R.id.action_preview); // stops

        preview.performClick();
        Bitmap editing = shown(), frame;
        // Polls for at most 5 s until the view's bitmap is a different object from the editing
        // bitmap, that is, the first preview frame.
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(10);
            idle();
            frame = shown();
        } while (frame == editing && System.currentTimeMillis() < end);
        // (40, 70) is near the stroke, (40, 100) is under the mask, and (180, 20) is far from
        // both.
        assertNotEquals(photo.getPixel(40, 70), frame.getPixel(40, 70)); // moves
        assertEquals(photo.getPixel(40, 100), frame.getPixel(40, 100)); // masked
        assertEquals(photo.getPixel(180, 20), frame.getPixel(180, 20)); // far away
        preview.performClick();
        Thread.sleep(100);
        idle();
        // A third click stops the preview; the short sleep and idle give the view time to return
        // to the editing bitmap.
        assertFalse(shown().sameAs(frame)); // the editing view again

        act.findViewById(R.id.rel_action_save).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MazeSetResolutionActivity.class.getName(), next.getComponent().getClassName());
        // The project travels as a parcel, so only the id and the plain fields arrive.
        ProjectMaze sent = next.getParcelableExtra(MazeSetResolutionActivity.EXTRA_PROJECT_KEY);
        assertEquals(projectId(), sent.getId());
    }

    private static AnimMaze anim(Bitmap src, Bitmap mask, StrokeMaze... strokes) {
        // A project kept only in memory, with no store and the source also used as thumbnail;
        // strokes go straight into the live list.
        ProjectMaze p = new ProjectMaze("p", src, src);
        p.setBitmap(mask);
        p.getStrokes().addAll(Arrays.asList(strokes));
        return AnimMaze.create(p);
    }

    private static StrokeMaze stroke(float x, float y, float dx) {
        // A zero dx makes an anchor; any other dx makes a horizontal stroke dx px long.
        StrokeMaze s = new StrokeMaze(x, y, dx == 0);
        s.extendTo(x + dx, y);
        return s;
    }

    private static long diff(Bitmap a, Bitmap b) {
        // Sums the per-pixel differences in green, which holds the sine waves in the loop test, so
        // it measures how far the waves have shifted. Both bitmaps must be the same size.
        long d = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                d += Math.abs(Color.green(a.getPixel(x, y)) - Color.green(b.getPixel(x, y)));
        return d;
    }

    @Test
    public void strokesMovePixelsAlongTheirDirectionInASeamlessLoop() {
        int n = AnimMaze.LOOP_FRAMES;
        // Runs once pushing right (dir = 1) and once pushing left (dir = -1).
        for (int dir = -1; dir <= 1; dir += 2) {
            // A red vertical line at x = 100 over green waves, pushed LOOP_FRAMES px by the stroke.
            Bitmap src = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 150; y++)
                for (int x = 0; x < 200; x++)
                    src.setPixel(x, y, Color.rgb(x == 100 ? 255 : 0, (int) (128 + 127 * Math.sin(x / 10.0)), 0));
            // The stroke is n px long and centred on x = 100: with dir = 1 it runs from 100 - n/2
            // to 100 + n/2, and with dir = -1 the other way.
            AnimMaze a = anim(src, null, stroke(100 - n / 2 * dir, 72, n * dir));
            Bitmap f = a.renderFrame(5, 200, 150); // 5 px along
            // At frame 5 the red line has moved 5 px in the stroke's direction, and the mirrored
            // position shows no red.
            assertTrue(Color.red(f.getPixel(100 + 5 * dir, 72)) > 200);
            assertEquals(0, Color.red(f.getPixel(100 - 5 * dir, 72)));
            // Frame n matches the source exactly, so the loop closes without a jump.
            assertTrue(a.renderFrame(n, 200, 150).sameAs(src));
            // The frame just before the end differs from the source by less than a third of what
            // the halfway frame does, so the motion eases back toward the start.
            assertTrue(diff(a.renderFrame(n - 1, 200, 150), src) * 3 < diff(a.renderFrame(n / 2, 200, 150), src));
        }
    }

    @Test
    public void maskedAnchoredAndMotionlessPixelsStayStill() {
        Bitmap src = stripes(200, 150), mask = Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888);
        int[] red = new int[100 * 30];
        Arrays.fill(red, Color.RED);
        mask.setPixels(red, 0, 100, 0, 0, 100, 30); // image rows 0-59
        int half = AnimMaze.LOOP_FRAMES / 2;
        // free has the stroke alone; held adds the mask and an anchor at (40, 96).
        Bitmap free = anim(src, null, stroke(20, 72, 30)).renderFrame(half, 200, 150);
        Bitmap held = anim(src, mask, stroke(20, 72, 30), stroke(40, 96, 0)).renderFrame(half, 200, 150);
        // (30, 72) lies below the masked rows and still moves in held.
        assertNotEquals(src.getPixel(30, 72), held.getPixel(30, 72));
        assertNotEquals(src.getPixel(30, 40), free.getPixel(30, 40));
        // (30, 40) is masked: it moves in free but not in held.
        assertEquals(src.getPixel(30, 40), held.getPixel(30, 40));
        // (180, 140) is far from the stroke and stays put even without a mask.
        assertEquals(src.getPixel(180, 140), free.getPixel(180, 140));
        assertNotEquals(src.getPixel(40, 96), free.getPixel(40, 96));
        // Near the anchor the red channel stays within 8 of the source, while the same pixel
        // changes when there is no anchor.
        assertEquals(Color.red(src.getPixel(40, 96)), Color.red(held.getPixel(40, 96)), 8);
    }
}
