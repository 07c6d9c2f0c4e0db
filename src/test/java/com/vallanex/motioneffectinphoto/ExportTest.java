package com.vallanex.motioneffectinphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.vallanex.motioneffectinphoto.drawingMaze.SaveMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.extra2Maze;
import com.vallanex.motioneffectinphoto.extrasMaze.extra3Maze;
import com.vallanex.motioneffectinphoto.extrasMaze.extra6Maze;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "MotionEffectInPhoto");
    private final List<Runnable> jobs = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
    }

    /** A stored project with vertical stripes and one motion arrow to the right. */
    private extra3Maze project(int w, int h, int resolution) {
        Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int x = 0; x < w; x += 16) new Canvas(src).drawRect(x, 0, x + 8, h, white);
        extra3Maze p = new extra3Maze("clip", src, Bitmap.createScaledBitmap(src, 32, 32, true));
        p.setResolution(resolution);
        extra6Maze store = extra6Maze.getInstance(app);
        p.attachStore(store);
        extra2Maze arrow = new extra2Maze(w / 2f, h / 2f, false);
        arrow.extendTo(w / 2f + 25, h / 2f);
        p.addStroke(store, arrow);
        return p;
    }

    private ActivityController<MazeSetResolutionActivity> resolutionScreen(extra3Maze p) {
        Intent it = new Intent(app, MazeSetResolutionActivity.class).putExtra(MazeSetResolutionActivity.EXTRA_PROJECT_KEY, p);
        return Robolectric.buildActivity(MazeSetResolutionActivity.class, it).setup();
    }

    private void runJobs() {
        while (!jobs.isEmpty()) jobs.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void resolutionScreenShowsDurationAndSizeAndOffersIdealSizeAndRemoveLogo() {
        MazeSetResolutionActivity a = resolutionScreen(project(1001, 700, 900)).get();
        SeekBar tempo = a.findViewById(R.id.seekTempoSave);
        assertEquals("6 seconds", text(a, R.id.txTempoSave));
        tempo.setProgress(0);
        assertEquals("10 seconds", text(a, R.id.txTempoSave));
        tempo.setProgress(5000);
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertEquals("6 seconds", text(a, R.id.txTempoSave));

        assertEquals("900x629", text(a, R.id.txResolucaoSave));
        TextView ideal = a.findViewById(R.id.txTamanhoIdeal);
        assertEquals(a.getColor(R.color.colorPrimary), ideal.getCurrentTextColor());
        ideal.performClick();
        assertEquals("1002x701", text(a, R.id.txResolucaoSave));
        assertEquals(a.getColor(R.color.colorAccent), ideal.getCurrentTextColor());

        a.findViewById(R.id.btSalvarSemLogo).performClick();
        Dialog logo = ShadowDialog.getLatestDialog();
        press(logo, AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.unloaded), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btSalvarSemLogo).performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains(a.getPackageName()));
    }

    @Test
    public void saveExportsTheLoopSurvivesRotationAndOpensTheViewer() throws Exception {
        ActivityController<MazeSetResolutionActivity> c = resolutionScreen(project(200, 150, 200));
        assertEquals("600x450", text(c.get(), R.id.txResolucaoSave));
        c.get().findViewById(R.id.btSalvar).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof ProgressDialog && first.isShowing());

        c.recreate();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second instanceof ProgressDialog && second.isShowing() && !first.isShowing());
        assertSame(c.get(), second.getOwnerActivity());

        runJobs();
        File mp4 = new File(folder, "clip.mp4");
        assertFalse(second.isShowing());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getAbsolutePath()));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(MazeVideoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(mp4.getAbsolutePath(), viewer.getStringExtra("videourl"));

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        Picture frame0 = grab.getNativeFrame(), p;
        assertEquals(600, frame0.getCroppedWidth());
        assertEquals(450, frame0.getCroppedHeight());
        int count = 1;
        long maxDiff = 0;
        while ((p = grab.getNativeFrame()) != null) {
            count++;
            long diff = 0;
            byte[] a = frame0.getPlaneData(0), b = p.getPlaneData(0);
            for (int i = 0; i < a.length; i++) diff += Math.abs(a[i] - b[i]);
            maxDiff = Math.max(maxDiff, diff / a.length);
        }
        assertEquals(6 * SaveMaze.FPS, count);
        assertTrue("frames move: " + maxDiff, maxDiff > 10);
    }

    @Test
    public void viewerPlaysTheVideoAndBackGoesWhereItCameFrom() {
        String[][] cases = {{"other", MazeMyVideoActivity.class.getName()}, {null, MazeMainActivity.class.getName()}};
        for (String[] k : cases) {
            Intent it = new Intent(app, MazeVideoViewActivity.class).putExtra("videourl", "/v/clip.mp4").putExtra("fromactivity", k[0]);
            MazeVideoViewActivity v = Robolectric.buildActivity(MazeVideoViewActivity.class, it).setup().get();
            ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.videoView));
            assertEquals("/v/clip.mp4", video.getVideoPath());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            v.onBackPressed();
            assertEquals(k[1], shadowOf(v).getNextStartedActivity().getComponent().getClassName());
            assertTrue(v.isFinishing());
        }
    }

    private GridView myWork() {
        GridView grid = Robolectric.buildActivity(MazeMyVideoActivity.class).setup().get().findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    @Test
    public void myWorkListsNewestFirstOpensAndDeletesOnConfirmation() throws Exception {
        assertEquals(0, myWork().getCount());
        folder.mkdirs();
        File old = new File(folder, "old.mp4"), newer = new File(folder, "new.mp4");
        assertTrue(old.createNewFile());
        myWork();
        assertTrue(newer.createNewFile());
        GridView grid = myWork();
        assertEquals(2, grid.getCount());
        assertEquals("new.mp4", ((TextView) grid.getChildAt(0).findViewById(R.id.videoName)).getText().toString());
        assertEquals("old.mp4", ((TextView) grid.getChildAt(1).findViewById(R.id.videoName)).getText().toString());

        grid.getChildAt(0).performClick();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(MazeVideoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), viewer.getStringExtra("videourl"));

        grid.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to delete this video?", shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(old.exists());
        assertEquals(2, grid.getCount());
        grid.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(old.exists());
        assertEquals(1, grid.getCount());
    }

    /** Exports a black 90x130 picture with a white watermark bitmap; returns the first frame. */
    private Picture export(int duration, boolean watermark, int[] count) throws Exception {
        Bitmap black = Bitmap.createBitmap(90, 130, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap mark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        SaveMaze save = new SaveMaze(Robolectric.setupActivity(Activity.class), new extra3Maze("rule", black, black));
        save.setFrameDuration(duration);
        save.setResolution(100);
        save.setWatermark(watermark);
        File out = new File(app.getFilesDir(), "rule.mp4");
        save.execute(out.getPath(), mark);
        runJobs();
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(out));
        Picture first = grab.getNativeFrame();
        for (count[0] = 1; grab.getNativeFrame() != null; ) count[0]++;
        return first;
    }

    @Test
    public void outputSizeRoundsToEvenFrameCountFollowsDurationWatermarkOnlyWhenAsked() throws Exception {
        int[] count = new int[1];
        Picture plain = export(500, false, count);
        // 100 * 90 / 130 = 69.2: the shorter side is rounded to the nearest even size.
        assertEquals(70, plain.getCroppedWidth());
        assertEquals(100, plain.getCroppedHeight());
        assertEquals(SaveMaze.FPS / 2, count[0]);
        Picture marked = export(500, true, count);
        // Luma in the watermark's corner (y=-128 is black, 127 white in JCodec's signed planes).
        int corner = 88 * plain.getPlaneWidth(0) + 53;
        assertTrue(plain.getPlaneData(0)[corner] < -64);
        assertTrue(marked.getPlaneData(0)[corner] > 64);
        assertTrue(marked.getPlaneData(0)[10 * plain.getPlaneWidth(0) + 10] < -64);
    }
}
