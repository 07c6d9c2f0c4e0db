/*
 * Covers turning a picked photo into a stored project and bringing it back. It tests the editor's
 * loading of file and gallery photos with EXIF rotation, its storage permission handling, saving
 * settings from the resolution screen, and the store's round trip of strokes, mask bitmap and
 * settings. Each test starts from a new StoreMaze built in setUp and runs AsyncTask work inline,
 * so loading and saving have finished when the call that triggers them returns. The editor's
 * current project is read from its private field by reflection, and the last opened project's id
 * from shared preferences.
 */
package com.vallanex.motioneffectinphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.providers.media.MediaProvider;
import com.vallanex.motioneffectinphoto.drawingMaze.UtilsMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StoreMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {
    /**
     * Write before read, the order the editor's request is expected to carry.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt for each test in setUp.
     */
    private StoreMaze store;

    @Before
    public void setUp() {
        store = StoreMaze.create(app);
        // Runs background work on the calling thread, so activity setup already includes the
        // project load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes a solid blue w by h bitmap, as PNG when the name ends in .png and as JPEG otherwise.
     * A non-zero orientation is then stored in the EXIF orientation tag, and the file's path is
     * returned.
     */
    private String image(String name, int w, int h, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return f.getPath();
    }

    private ActivityController<MazeEditActivity> edit(String path) {
        return Robolectric.buildActivity(MazeEditActivity.class, new Intent(app, MazeEditActivity.class).putExtra("PATH", path)).setup();
    }

    private static ProjectMaze project(MazeEditActivity a) {
        // The editor keeps its project in a private field named project; null there means nothing
        // is loaded.
        return ReflectionHelpers.getField(a, "project");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), 0);
    }

    private long lastId() {
        // Id of the last opened project, or -1 when none was saved.
        return prefs().getLong("idUltimoProjeto", -1);
    }

    private ProjectMaze stored(String name) {
        // A 40x30 project that uses one bitmap for both arguments, attached to the test's store.
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ProjectMaze p = new ProjectMaze(name, src, src);
        p.attachStore(store);
        return p;
    }

    @Test
    public void pickedPhotoBecomesStoredProject() throws Exception {
        // A 1600x1200 photo yields resolution 1080 and keeps its full 1600x1200 size. It also gets
        // a thumbnail.png under projects/<id> and shows the toolbar and the full-width image.
        MazeEditActivity a = edit(image("a.jpg", 1600, 1200, 0)).get();
        ProjectMaze p = store.findProject(lastId());
        assertTrue(p.getName().matches(app.getString(R.string.project_name) + "_\\d+"));
        assertEquals(Arrays.asList(1080, 1600, 1200), Arrays.asList(p.getResolution(), p.getWidth(), p.getHeight()));
        assertTrue(new File(app.getFilesDir(), "projects/" + p.getId() + "/thumbnail.png").isFile());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolBar).getVisibility());
        assertEquals(1600, ((ImageView) a.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());

        // A 900x700 picture keeps 900 as its resolution instead of 1080. An EXIF rotation of 90
        // degrees swaps the stored size to 1200x1600.
        edit(image("b.png", 900, 700, 0));
        assertEquals(900, store.findProject(lastId()).getResolution());
        p = project(edit(image("r.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90)).get());
        assertEquals(Arrays.asList(1200, 1600), Arrays.asList(p.getWidth(), p.getHeight()));
    }

    @Test
    public void galleryPhotoOpensFromMainAndEditorChooser() throws Exception {
        // The provider and the storage grant let the content URI be resolved to a file under DCIM.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(app).grantPermissions(STORAGE);
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "m.jpg");
        photo.getParentFile().mkdirs();
        // The rotated photo is moved into DCIM, and gallery row 1 must resolve to this path.
        Files.move(new File(image("m.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90)).toPath(), photo.toPath());
        Intent gallery = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        MazeMainActivity main = Robolectric.setupActivity(MazeMainActivity.class);
        main.findViewById(R.id.start).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, gallery);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(photo.getPath(), edit.getStringExtra("PATH"));
        // A row that is not there: the URI's own path.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertEquals("/external/images/media/9", shadowOf(main).getNextStartedActivity().getStringExtra("PATH"));
        // The editor is opened from the intent the main screen produced for row 1, and the project
        // gets resolution 1080.
        MazeEditActivity a = Robolectric.buildActivity(MazeEditActivity.class, edit).setup().get();
        long first = project(a).getId();
        assertEquals(1080, project(a).getResolution());

        // Registering a gallery gives the pick a resolvable target. Returning the row 1 result to
        // the started intent loads a new project, again rotated to 1200x1600.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, ShadowResolveInfo.newResolveInfo("Gallery", "gallery"));
        a.findViewById(R.id.chooseimg).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, gallery);
        ProjectMaze p = project(a);
        assertNotEquals(first, p.getId());
        assertEquals(Arrays.asList(1200, 1600), Arrays.asList(p.getWidth(), p.getHeight()));
    }

    @Test
    public void nonImageOpensNothing() throws Exception {
        // A .jpg name holding plain text makes decoding fail: the load_image_fail toast appears
        // and no project is stored.
        File f = new File(app.getCacheDir(), "note.jpg");
        Files.write(f.toPath(), "not an image".getBytes());
        edit(f.getPath());
        assertEquals(app.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        assertNull(store.findLastProject());
    }

    @Test
    public void recreatedEditorReopensLastProject() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<MazeEditActivity> c = edit(image("a.jpg", 400, 300, 0));
        ProjectMaze p = project(c.get());
        // One stroke from (10,20) to (50,60), begun and then added, plus a red mask applied
        // through the editor's private applyScaledBitmap.
        StrokeMaze arrow = new StrokeMaze(10, 20, false);
        p.beginStroke(store, arrow);
        arrow.extendTo(50, 60);
        p.addStroke(store, arrow);
        Bitmap mask = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.RED);
        ReflectionHelpers.callInstanceMethod(c.get(), "applyScaledBitmap", ClassParameter.from(Bitmap.class, mask));

        // After recreation the editor must hold the same project id, the stroke's end x of 50, and
        // a preview 200 wide with an opaque pixel at (50,50).
        c.recreate();
        ProjectMaze q = project(c.get());
        assertEquals(p.getId(), q.getId());
        assertEquals(50, q.getStrokes().get(0).getEndX(), 0);
        assertEquals(Arrays.asList(200, 255), Arrays.asList(q.getPreviewBitmap().getWidth(), Color.alpha(q.getPreviewBitmap().getPixel(50, 50))));
    }

    @Test
    public void chooserWaitsForStorage() {
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, ShadowResolveInfo.newResolveInfo("Gallery", "gallery"));
        // With an empty path and no storage grant, the chooser button asks for both permissions
        // instead of starting the picker.
        MazeEditActivity a = edit("").get();
        shadowOf(a).clearNextStartedActivities();
        a.findViewById(R.id.chooseimg).performClick();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(a).clearNextStartedActivities();

        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(2, STORAGE, new int[]{0, 0});
        // The first pass checks the chooser sent by the permission result and then clicks; the
        // second checks the one sent by that click. The chooser from the final click is left
        // unchecked.
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Arrays.asList(Intent.ACTION_PICK, "image/*"), Arrays.asList(inner.getAction(), inner.getType()));
            // Granted now: the button sends the chooser at once.
            a.findViewById(R.id.chooseimg).performClick();
        }
    }

    @Test
    public void resolutionScreenSavesOnRelease() throws Exception {
        edit(image("s.jpg", 1600, 1200, 0));
        Intent intent = new Intent(app, MazeSetResolutionActivity.class).putExtra(MazeSetResolutionActivity.EXTRA_PROJECT_KEY, store.findProject(lastId()));
        MazeSetResolutionActivity a = Robolectric.buildActivity(MazeSetResolutionActivity.class, intent).setup().get();
        // setProgress alone is not expected to save. onStopTrackingTouch is called by hand as the
        // release that stores the values.
        for (int id : new int[]{R.id.seekTempoSave, R.id.seekResolucaoSave}) {
            SeekBar bar = a.findViewById(id);
            bar.setProgress(id == R.id.seekTempoSave ? 2000 : 120);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        ProjectMaze p = store.findProject(lastId());
        // Tempo progress 2000 is stored as a frame duration of 8000, and resolution progress 120
        // as 720.
        assertEquals(Arrays.asList(8000, 720), Arrays.asList(p.getFrameDuration(), p.getResolution()));

        // A new screen for the same intent shows the saved progress values again.
        a = Robolectric.buildActivity(MazeSetResolutionActivity.class, intent).setup().get();
        SeekBar tempo = a.findViewById(R.id.seekTempoSave), resolution = a.findViewById(R.id.seekResolucaoSave);
        assertEquals(Arrays.asList(2000, 120), Arrays.asList(tempo.getProgress(), resolution.getProgress()));
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastRequested() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Each row is width, height and expected sample size for a 1080x1080 request. 4320x2160
        // halves once to 2160x1080, both still at least 1080, so 2; 4320x4320 halves twice to
        // 1080x1080, so 4; 8000x2100 would drop to 1050 on the short side at 2, so it stays 1.
        int[][] cases = {{1600, 1200, 1}, {4320, 2160, 2}, {4320, 4320, 4}, {8000, 2100, 1}};
        for (int[] c : cases) {
            o.outWidth = c[0];
            o.outHeight = c[1];
            assertEquals(c[2], UtilsMaze.calculateSampleSize(o, 1080, 1080));
        }
    }

    @Test
    public void rotationFollowsExifOrientation() throws Exception {
        // EXIF orientation codes paired with the rotation in degrees expected for each; 0 writes
        // no tag at all.
        int[][] cases = {{0, 0}, {ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_180, 180}, {ExifInterface.ORIENTATION_ROTATE_270, 270}};
        for (int[] c : cases)
            assertEquals(c[1], UtilsMaze.getRotation(Uri.fromFile(new File(image(c[0] + ".jpg", 40, 30, c[0]))), app));
    }

    @Test
    public void storeRoundTripsStrokesMaskAndSettings() {
        // Strokes are saved twice: addStroke stores one, then saveStrokes leaves that stroke plus
        // a second, anchored one at (3,4). The later count of 2 shows the list is replaced, not
        // appended.
        ProjectMaze p = stored("p");
        StrokeMaze arrow = new StrokeMaze(1, 2, false);
        p.beginStroke(store, arrow);
        arrow.extendTo(7, 9);
        p.addStroke(store, arrow);
        p.saveStrokes(store, Arrays.asList(arrow, new StrokeMaze(3, 4, true)));
        Bitmap mask = Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888);
        mask.setPixel(5, 5, Color.RED);
        // A 20x15 mask with one red pixel; after reloading, the preview is opaque there and
        // transparent at (0,0).
        p.setBitmap(mask);
        p.setFrameDuration(7500);
        p.setFrameIndex(3);
        p.setResolution(600);
        p.persist(store);

        // Only the id is taken from the parcel. A second store built from the same context finds
        // the project, whose source bitmap stays null until tryLoad reads it.
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ProjectMaze q = StoreMaze.create(app).getProject(ProjectMaze.CREATOR.createFromParcel(parcel).getId());
        assertNull(q.getSource());
        assertTrue(q.tryLoad(app, store));
        assertEquals(Arrays.asList(40, 30, 600, 7500, 3), Arrays.asList(q.getWidth(), q.getHeight(), q.getResolution(), q.getFrameDuration(), q.getFrameIndex()));
        List<StrokeMaze> s = q.getStrokes();
        StrokeMaze a = s.get(0);
        assertEquals(Arrays.asList(1f, 2f, 7f, 9f, false, true, 2), Arrays.asList(a.getStartX(), a.getStartY(), a.getEndX(), a.getEndY(), a.isAnchor(), s.get(1).isAnchor(), s.size()));
        assertEquals(Arrays.asList(255, 0), Arrays.asList(Color.alpha(q.getPreviewBitmap().getPixel(5, 5)), Color.alpha(q.getPreviewBitmap().getPixel(0, 0))));

        // Deleting the stored source.png makes tryLoad report failure.
        new File(app.getFilesDir(), "projects/" + p.getId() + "/source.png").delete();
        assertFalse(store.findProject(p.getId()).tryLoad(app, store));
    }

    @Test
    public void restoreFallsBackToLastChangedProject() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With no path and no stored project, nothing loads and the sp_ext view is shown.
        MazeEditActivity a = edit("").get();
        assertNull(project(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sp_ext).getVisibility());

        ProjectMaze older = stored("older");
        // The project created later counts as last. The 5 ms sleep gives older a strictly later
        // change time when it is saved again.
        ProjectMaze newer = stored("newer");
        assertEquals(newer.getId(), store.findLastProject().getId());
        Thread.sleep(5);
        older.save(store);
        // Pointing the saved id at a project that does not exist makes the editor fall back to the
        // most recently changed one.
        prefs().edit().putLong("idUltimoProjeto", 999).commit();
        assertEquals(older.getId(), project(edit("").get()).getId());
    }
}
