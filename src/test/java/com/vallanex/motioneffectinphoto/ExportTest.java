/*
 * Exercises the video export path under Robolectric with real bitmap drawing. It covers the
 * resolution screen's labels and buttons, the background save that writes an MP4 into the external
 * MotionEffectInPhoto folder, the viewer screen that save opens, and the list screen that shows
 * and deletes saved videos. Background tasks go into the shared jobs list instead of running at
 * once, so each test chooses when a save happens, for example after the screen is recreated.
 * Written files are decoded with JCodec, and their frame count, size and luma values are checked.
 */
package com.vallanex.motioneffectinphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StoreMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Canvas drawing and Bitmap pixels real, which the luma checks on
 * decoded frames rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder the save is expected to write into; tests look for clip.mp4 here and the list screen
     * reads its files from it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "MotionEffectInPhoto");
    /**
     * Queue of AsyncTask work captured by the executor installed in setUp; nothing in it runs
     * until runJobs drains it.
     */
    private final List<Runnable> jobs = new ArrayList<>();

    @Before
    public void setUp() {
        // Registers a MediaProvider under the authority media, so media queries or inserts made
        // during these tests reach a provider.
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
        // Background work of every AsyncTask is appended to jobs rather than executed, which keeps
        // a save's progress dialog showing until the test calls runJobs.
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
    }

    /** A stored project: vertical stripes, one motion arrow to the right. */
    private ProjectMaze project(int w, int h, int resolution) {
        // Draws 8-pixel white stripes every 16 pixels on a transparent bitmap, so the picture has
        // edges whose shift shows up in encoded frames; the 32x32 scaled copy is the project's
        // second bitmap.
        Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int x = 0; x < w; x += 16) new Canvas(src).drawRect(x, 0, x + 8, h, white);
        ProjectMaze p = new ProjectMaze("clip", src, Bitmap.createScaledBitmap(src, 32, 32, true));
        p.setResolution(resolution);
        StoreMaze store = StoreMaze.getInstance(app);
        p.attachStore(store);
        // One non-anchor stroke from the centre, extended 25 pixels to the right, which is the
        // motion the exported frames are expected to show.
        StrokeMaze arrow = new StrokeMaze(w / 2f, h / 2f, false);
        arrow.extendTo(w / 2f + 25, h / 2f);
        p.addStroke(store, arrow);
        return p;
    }

    private ActivityController<MazeSetResolutionActivity> resolutionScreen(ProjectMaze p) {
        // The project reaches the screen as an intent extra under the activity's own key; setup
        // runs create, start and resume.
        Intent it = new Intent(app, MazeSetResolutionActivity.class).putExtra(MazeSetResolutionActivity.EXTRA_PROJECT_KEY, p);
        return Robolectric.buildActivity(MazeSetResolutionActivity.class, it).setup();
    }

    /**
     * Runs queued jobs oldest first until the queue is empty, which also picks up any job added
     * while another runs. It then idles the main looper so results posted back to the UI are
     * delivered before assertions.
     */
    private void runJobs() {
        while (!jobs.isEmpty()) jobs.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks one of the AlertDialog BUTTON constants on the most recently shown dialog, then idles
     * the main looper so work the click posts has finished.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next started activity must be the viewer, and it must receive the video's absolute path
     * under the videourl extra.
     */
    private void assertViewerOpens(File video) {
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(MazeVideoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), viewer.getStringExtra("videourl"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void resolutionScreenLabelsIdealSizeAndRemoveLogo() {
        // A 1001x700 picture with a stored resolution of 900, so the resolution label starts at
        // 900x629: 700 * 900 / 1001 is about 629.4, giving 629.
        MazeSetResolutionActivity a = resolutionScreen(project(1001, 700, 900)).get();
        SeekBar tempo = a.findViewById(R.id.seekTempoSave);
        assertEquals("6 seconds", text(a, R.id.txTempoSave));
        // Progress 0 reads 10 seconds; a progress of 5000 brings up a toast and puts the label
        // back at 6 seconds.
        tempo.setProgress(0);
        assertEquals("10 seconds", text(a, R.id.txTempoSave));
        tempo.setProgress(5000);
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertEquals("6 seconds", text(a, R.id.txTempoSave));

        assertEquals("900x629", text(a, R.id.txResolucaoSave));
        TextView ideal = a.findViewById(R.id.txTamanhoIdeal);
        // The ideal-size label switches from the primary to the accent colour once tapped, and the
        // resolution label then reads 1002x701.
        assertEquals(a.getColor(R.color.colorPrimary), ideal.getCurrentTextColor());
        ideal.performClick();
        assertEquals("1002x701", text(a, R.id.txResolucaoSave));
        assertEquals(a.getColor(R.color.colorAccent), ideal.getCurrentTextColor());

        // Opens the remove-logo dialog twice, choosing the positive button and then the neutral
        // one. The unloaded toast and a started intent whose data names the app's package are the
        // expected results.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            a.findViewById(R.id.btSalvarSemLogo).performClick();
            press(button);
        }
        assertEquals(a.getString(R.string.unloaded), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains(a.getPackageName()));

        new File(folder, "clip.mp4").mkdirs(); // saving fails: the error is shown
        a.findViewById(R.id.btSalvar).performClick();
        // Running the queued save lets it reach the output path and report through a toast that
        // names clip.mp4.
        runJobs();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("clip.mp4"));
    }

    @Test
    public void saveExportsSurvivesRotationAndOpensViewer() throws Exception {
        // A 200x150 picture at resolution 200; the decoded frames are expected at 600x450.
        ActivityController<MazeSetResolutionActivity> c = resolutionScreen(project(200, 150, 200));
        // Because the executor only queues work, the progress dialog is still showing when it is
        // checked.
        c.get().findViewById(R.id.btSalvar).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof ProgressDialog && first.isShowing());

        c.recreate(); // the new screen takes the running task over and shows its progress
        Dialog second = ShadowDialog.getLatestDialog();
        // The recreated activity shows its own progress dialog, and the first one must no longer
        // be showing.
        assertNotSame(first, second);
        assertTrue(second instanceof ProgressDialog && second.isShowing() && !first.isShowing());

        // The export only runs here. Afterwards the file must have been handed to the media
        // scanner and the viewer started for it.
        runJobs();
        File mp4 = new File(folder, "clip.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getAbsolutePath()));
        assertViewerOpens(mp4);

        int[] size = new int[3];
        List<byte[]> frames = frames(mp4, size);
        assertEquals("600x450", size[0] + "x" + size[1]);
        // The default 6-second duration times SaveMaze.FPS frames.
        assertEquals(6 * SaveMaze.FPS, frames.size());
        // For each frame, the mean absolute byte difference from the first frame's luma plane is
        // computed. The largest must exceed 10 so the stripes visibly move; the first frame,
        // compared with itself, contributes 0.
        long maxDiff = 0;
        for (byte[] b : frames) {
            long diff = 0;
            for (int i = 0; i < b.length; i++) diff += Math.abs(b[i] - frames.get(0)[i]);
            maxDiff = Math.max(maxDiff, diff / b.length);
        }
        assertTrue("frames move: " + maxDiff, maxDiff > 10);
    }

    /** Luma planes of all frames; size gets width, height and plane width. */
    private static List<byte[]> frames(File mp4, int[] size) throws Exception {
        // Opens the MP4 for decoding through a JCodec readable channel.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        List<byte[]> all = new ArrayList<>();
        // Frames are read until getNativeFrame returns null. Plane 0, the luma plane, is cloned so
        // each list entry keeps its own array.
        for (Picture p; (p = grab.getNativeFrame()) != null; all.add(p.getPlaneData(0).clone())) {
            // size is overwritten on each frame, so it ends with the last frame's values; a video
            // with no frames leaves it untouched and yields an empty list.
            size[0] = p.getCroppedWidth();
            size[1] = p.getCroppedHeight();
            // Plane width can exceed the cropped width, so it is kept for use as the row stride
            // when indexing pixels.
            size[2] = p.getPlaneWidth(0);
        }
        return all;
    }

    @Test
    public void viewerPlaysAndGoesBack() {
        // Each case pairs a fromactivity value with the screen Back should open: other leads to
        // the video list, and a missing value leads to the main screen.
        String[][] cases = {{"other", MazeMyVideoActivity.class.getName()}, {null, MazeMainActivity.class.getName()}};
        for (String[] k : cases) {
            Intent it = new Intent(app, MazeVideoViewActivity.class).putExtra("videourl", "/v/clip.mp4").putExtra("fromactivity", k[0]);
            MazeVideoViewActivity v = Robolectric.buildActivity(MazeVideoViewActivity.class, it).setup().get();
            ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.videoView));
            assertEquals("/v/clip.mp4", video.getVideoPath());
            // The video view is expected to be playing right after setup.
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            v.onBackPressed();
            assertEquals(k[1], shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Builds the video list screen and idles the main looper, so work posted during setup has run
     * before the grid is read.
     */
    private GridView myWork() {
        GridView grid = Robolectric.buildActivity(MazeMyVideoActivity.class).setup().get().findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    @Test
    public void myWorkListsOpensAndDeletes() throws Exception {
        // Before the folder exists, the list is empty.
        assertEquals(0, myWork().getCount());
        folder.mkdirs();
        File old = new File(folder, "old.mp4"), newer = new File(folder, "new.mp4");
        // old.mp4 is dated 300000 ms, five minutes, before now, so the list is expected newest
        // first: new.mp4, then old.mp4. Both files are empty; only their names and dates matter.
        assertTrue(newer.createNewFile() && old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 300000));
        GridView grid = myWork();
        assertEquals(2, grid.getCount());
        assertEquals("new.mp4", ((TextView) grid.getChildAt(0).findViewById(R.id.videoName)).getText() + "");
        assertEquals("old.mp4", ((TextView) grid.getChildAt(1).findViewById(R.id.videoName)).getText() + "");

        // Tapping a row opens the viewer with that file's path.
        grid.getChildAt(0).performClick();
        assertViewerOpens(newer);

        grid.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        assertEquals("Are you sure to delete this video?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling keeps both the file and the row; confirming deletes the file, and the grid
        // drops to one entry.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(old.exists());
        assertEquals(2, grid.getCount());
        grid.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(old.exists());
        assertEquals(1, grid.getCount());
    }

    /** Exports a black 90x130 picture at 100 with a white watermark bitmap. */
    private List<byte[]> export(int duration, boolean watermark, int[] size) throws Exception {
        // A 90x130 black picture and a 40x20 white mark, so any bright luma in an exported frame
        // can only come from the mark.
        Bitmap black = Bitmap.createBitmap(90, 130, Bitmap.Config.ARGB_8888);
        Bitmap mark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        mark.eraseColor(Color.WHITE);
        // The bare activity only gives SaveMaze a context; the same black bitmap is passed for
        // both project bitmaps.
        SaveMaze save = new SaveMaze(Robolectric.setupActivity(Activity.class), new ProjectMaze("rule", black, black));
        save.setFrameDuration(duration);
        save.setResolution(100);
        save.setWatermark(watermark);
        File out = new File(app.getFilesDir(), "rule.mp4");
        // execute takes the output path and the watermark bitmap; the save is queued, and runJobs
        // makes it finish before decoding.
        save.execute(out.getPath(), mark);
        runJobs();
        return frames(out, size);
    }

    @Test
    public void sizeRoundsToEvenFramesFollowDurationWatermarkOnlyWhenAsked() throws Exception {
        int[] size = new int[3];
        List<byte[]> plain = export(500, false, size);
        // 100 * 90 / 130 = 69.2: the shorter side is rounded to the nearest even size.
        assertEquals("70x100", size[0] + "x" + size[1]);
        // A 500 ms duration gives half of FPS frames.
        assertEquals(SaveMaze.FPS / 2, plain.size());
        // Luma in the watermark's corner (JCodec's planes are signed: -128 black, 127 white).
        int corner = 88 * size[2] + 53;
        // Reads row 88, column 53, using the plane width as stride. That pixel is dark without the
        // mark and bright once the mark is requested.
        assertTrue(plain.get(0)[corner] < -64);
        assertTrue(export(500, true, size).get(0)[corner] > 64);
    }
}
