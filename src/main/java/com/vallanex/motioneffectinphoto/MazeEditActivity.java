/*
 * Lets the user pick or reopen a photo, wraps it in a project, and edits that project by touch on
 * a zoomable canvas. Images arrive from a file path extra, from the gallery picker or from the
 * store, and every route ends in openProject, which stores the project id, creates the frame
 * renderer and draws the first frame. Touches are mapped into bitmap coordinates and dispatched on
 * the tools' mode: they start and extend strokes, paint or erase on a captured bitmap, or shape
 * and preview a stroke. Each finished change goes to the project store and the undo history. The
 * projectOpen flag gates rendering, touch handling and preview frames. Permission-gated actions
 * are parked in permissionCallback and run from onRequestPermissionsResult under request code 2.
 */
package com.vallanex.motioneffectinphoto;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vallanex.motioneffectinphoto.Utility.Utility;
import com.vallanex.motioneffectinphoto.View.LupaView;
import com.vallanex.motioneffectinphoto.View.ZoomView;
import com.vallanex.motioneffectinphoto.drawingMaze.AnimMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.DoMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.HistMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.ToolsMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.UtilsMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StoreMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StrokeMaze;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity responsible to handle editing procedures.
 * All drawings made in the project are done in this activity.
 */

public class MazeEditActivity extends AppCompatActivity {
    /**
     * Set to the newest instance in onCreate, so it refers to the most recently created editor.
     */
    public static MazeEditActivity editactivity;
    private AnimMaze anim; //AnimMaze is responsible for render the frames based on the project data
    /**
     * frameBitmap is the last frame rendered by refreshPreview; undoBitmap is a mutable copy of
     * the tool bitmap taken at touch-down in brush and eraser modes and handed to the history on
     * release.
     */
    private Bitmap frameBitmap, undoBitmap;
    //
    private ToolsMaze tools; //ToolsMaze is responsible for handle controls
    private HistMaze history; //HistMaze is responsible to handle redo/undo operations
    //
    private boolean touchDown = false;
    /**
     * Passed as the first argument of anim.render in refreshPreview.
     */
    private boolean previewMode = false;
    /**
     * Bitmap-space coordinates of the last touch-down, used as the start of the stroke or brush
     * dab.
     */
    private float touchX, touchY;
    private boolean projectOpen = false; //Controls if a project is loaded or not
    //
    private StrokeMaze currentStroke; //Current stroke being drawn
    private ProjectMaze project; //The project loaded
    /**
     * In mode 5 this holds every segment of one gesture, so the history can record them as a
     * single group on release.
     */
    private List<StrokeMaze> strokes;
    /**
     * Created in the constructor, so it exists before onCreate and before any project is opened.
     */
    private StoreMaze projectStore;
    //
    private ZoomView zoomView;
    /**
     * Magnifier shown while touching in modes 2, 3 and 6.
     */
    private LupaView lupaView;
    /**
     * Stays null until onCreateOptionsMenu runs; every user checks for null first.
     */
    private Menu optionsMenu;
    /**
     * The action to run once storage permissions are granted; replaced by each permission request.
     */
    private PermissionCallback permissionCallback;
    public static DisplayMetrics displayMetrics;
    ImageView iv_sec,img_detail;
    RelativeLayout rl_main;
    private HorizontalScrollView hsv;
    ImageButton ib_chooseimg;
    RelativeLayout sp_ext;
    LinearLayout  ll_img;
    RelativeLayout rel_action_save, rel_action_preview;

    /**
     * Layout params of the magnifier, reused when it is moved to the end edge.
     */
    RelativeLayout.LayoutParams lp;
    InterstitialAd  mInterstitialAd;

    static {
        // Allows AppCompat to inflate vector drawables from resources, which the tinted menu icons
        // rely on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The copy-on-write list lets the stroke list be read while the touch handler appends segments
     * to it.
     */
    public MazeEditActivity() {
        strokes = new CopyOnWriteArrayList<>();
        projectStore = StoreMaze.create(this);
    }

    /**
     * Moves the magnifier to the opposite top corner when the finger comes near it, using view
     * coordinates. Example: magnifier width 200 gives pw 100, so on a 1080-wide view a touch at x
     * above 780 near the top moves it to the start edge, and a touch at x below 300 moves it to
     * the end edge. removeRule needs API 17, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void adjustLupaPosition(float x, float y) {
        int pw = lupaView.getWidth() / 2;
        if (x > zoomView.getWidth() - lupaView.getWidth() - pw && y < zoomView.getY() + lupaView.getHeight() + pw) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lupaView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            lupaView.setLayoutParams(layoutParams);
        }
        if (x < lupaView.getWidth() + pw && y < zoomView.getY() + lupaView.getHeight() + pw) {
            lp = ((RelativeLayout.LayoutParams) lupaView.getLayoutParams());
            lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            lupaView.setLayoutParams(lp);
        }
    }

    /**
     * Scales a captured tool bitmap into project resolution, stores it on the project and persists
     * it off the UI thread. Example: a 500x400 capture with scale 2 becomes 1000x800. A null
     * bitmap leaves the project unchanged.
     */
    private void applyScaledBitmap(Bitmap bmp) {
        if (bmp != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * project.getScale()), Math.round(bmp.getHeight() * project.getScale()), true);
            project.setBitmap(scaled);
            new SaveProjectTask(this).execute();
        }
    }

    /**
     * Save and preview actions are shown only once a project exists; a null menu means the menu
     * has not been created yet.
     */
    private void updateMenuIcons(Menu menu) {
        if (menu != null) {

            MenuItem actionSave = menu.findItem(R.id.action_save);

            actionSave.setIcon(UtilsMaze.getTintedDrawable(this, R.drawable.save, Color.WHITE));
            actionSave.setVisible(project != null);

            MenuItem actionPreview = menu.findItem(R.id.action_preview);
            actionPreview.setIcon(UtilsMaze.getTintedDrawable(this, R.drawable.play_e, Color.WHITE));
            actionPreview.setVisible(project != null);
        }
    }

    /**
     * Closes the current project first. A project without a source must load from the store; if
     * that fails it is only prepared and the editor stays closed. On success the id is committed
     * synchronously to preferences so restoreLastProject can reopen it.
     */
    private void openProject(ProjectMaze p) {
        closeProject();

        if (p.getSource() == null) {
            if (!p.tryLoad(this, projectStore)) {
                p.prepare(projectStore);
                return;
            }
        }

        img_detail.setClickable(false);

        SharedPreferences mPreferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("idUltimoProjeto", p.getId());
        editor.commit();

        // The project must be assigned before the renderer is created from it, and anim must exist
        // before refreshPreview, which renders through it.
        project = p;
        projectOpen = true;
        tools.setControlsVisible(true);

        if (p.getPreviewBitmap() != null) {
            // Undoes the project scale applied in applyScaledBitmap: with scale 2, a 1000x800
            // preview becomes 500x400 for the tools.
            Bitmap bmp = Bitmap.createScaledBitmap(p.getPreviewBitmap(), Math.round(p.getPreviewBitmap().getWidth() * (1f / project.getScale())), Math.round(p.getPreviewBitmap().getHeight() * (1f / project.getScale())), true);
            tools.setPreviewBitmap(bmp);
        }
        hsv.setVisibility(View.VISIBLE);
        img_detail.setVisibility(View.VISIBLE);
        updateMenuIcons(optionsMenu);
        anim = AnimMaze.create(project);
        anim.setFrameListener(new PreviewFrameListener(this));
        refreshPreview();
    }

    /**
     * Reopens the project whose id was last saved. A stale id is removed and the newest project in
     * the store is used instead; with no project at all the empty-state panel is shown and the
     * detail image becomes clickable.
     */
    private void restoreLastProject() {
        SharedPreferences mPreferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        long lastProject = mPreferences.getLong("idUltimoProjeto", -1);
        if (lastProject != -1) {
            ProjectMaze p = projectStore.findProject(lastProject);
            if (p != null) {
                openProject(p);
                rl_main.setBackgroundColor(getResources().getColor(R.color.white));
                return;
            } else {
                mPreferences.edit().remove("idUltimoProjeto").commit();
            }
        }

        ProjectMaze p = projectStore.findLastProject();
        if (p != null) {
            openProject(p);
            return;
        }
        else
        {
            sp_ext.setVisibility(View.VISIBLE);
            img_detail.setClickable(true);
        }
    }

    /**
     * Resets tool and zoom before asking for storage permissions; the granted callback opens the
     * image picker, and code 2 matches onRequestPermissionsResult.
     */
    private void requestImagePick() {
        tools.resetTool();
        zoomView.resetZoom();
        permissionCallback = new PickImageCallback(this);
        UtilsMaze.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                , getResources().getText(R.string.read_write).toString(), getResources().getText(R.string.permission_text).toString(), 2, permissionCallback);
    }

    /**
     * Stops the renderer only if one exists; project and anim keep their references, but
     * projectOpen false blocks rendering and touches.
     */
    private void closeProject() {
        if (anim != null) {
            anim.stop(this);
            tools.resetTool();
        }
        projectOpen = false;
        tools.clearState();
        tools.setControlsVisible(false);
        zoomView.resetZoom();
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a sample size for the
     * target resolution. The target is the larger side, capped at
     * MazeSetResolutionActivity.MAX_RESOLUTION. Any failure in either pass shows a toast and opens
     * nothing.
     */
    public void loadImageFromUri(Uri selectedImage) {
        // Cleared first so refreshPreview and touch handling stay idle until openProject succeeds.
        projectOpen = false;

        history.clear();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream imageStream = getContentResolver().openInputStream(selectedImage);
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

            int projectResolution = (options.outWidth > options.outHeight ? options.outWidth : options.outHeight);
            if (projectResolution > MazeSetResolutionActivity.MAX_RESOLUTION)
                projectResolution = MazeSetResolutionActivity.MAX_RESOLUTION;
            options.inSampleSize = UtilsMaze.calculateSampleSize(options, projectResolution, projectResolution);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inScaled = false;

            try {
                // The first decode consumed the stream, so it is reopened for the pixel decode.
                imageStream = getContentResolver().openInputStream(selectedImage);
                Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, options);

                // The name gets a random suffix between 0 and 999999.
                String projectName = getResources().getString(R.string.project_name) + "_" + ((int) (Math.random() * 1000000));

                int rotate = UtilsMaze.getRotation(selectedImage,MazeEditActivity.this);

                imageStream.close();
                // Only a positive rotation rebuilds the bitmap through a rotation matrix.
                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotate);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                // A mutable ARGB_8888 copy becomes the project bitmap; the decoded bitmap feeds
                // the thumbnail.
                Bitmap mBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
                ProjectMaze project = new ProjectMaze(projectName, mBitmap, UtilsMaze.createThumbnail(this, bmp, projectName));
                project.setResolution(projectResolution);
                project.attachStore(projectStore);

                openProject(project);

            } catch (Exception e) {
                Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the current frame at the current zoom and pushes it to the tools and the view; does
     * nothing while no project is open. The magnifier source is refreshed only in modes 2, 3 and
     * 6, the modes that show it.
     */
    public void refreshPreview() {
        if (projectOpen) {
            sp_ext.setVisibility(View.INVISIBLE);
            frameBitmap = anim.render(previewMode, zoomView.getZoomScale());
            tools.updateBitmap(frameBitmap, zoomView.getZoomScale());
            if (tools.getMode() == 3 || tools.getMode() == 6 || tools.getMode() == 2)
                lupaView.setSource(frameBitmap, zoomView.getZoomScale());
            zoomView.setImageBitmap(frameBitmap);
            zoomView.invalidate();
        }
    }

    /**
     * A project id extra takes priority over the picker result under request code 1. Afterwards,
     * if the current project no longer exists in the store, the last saved project is restored
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("idProjeto")) {
                history.clear();
                openProject(projectStore.findProject(intent.getLongExtra("idProjeto", -1)));
            } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                history.clear();
                Uri selectedImage = intent.getData();
                loadImageFromUri(selectedImage);
                rl_main.setBackgroundColor(getResources().getColor(R.color.white));

            }
        }
        if (project != null && projectStore.findProject(project.getId()) == null) {
            history.clear();
            restoreLastProject();
        }
    }

    /**
     * Returns to the main screen, clearing activities above it, and closes the editor.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MazeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Window flags and the content view are set before views are looked up. The tools are created
     * before the touch and scale listeners that call them. On a fresh start with a non-empty PATH
     * extra the image is loaded directly; otherwise storage permissions are requested and the last
     * project is restored once they are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayMetrics = getResources().getDisplayMetrics();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.maze_edit);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rel_action_save = findViewById(R.id.rel_action_save);
        // Finishes the current edit, then opens the resolution screen with the project. When an
        // interstitial is loaded, navigation waits until it is closed and a new ad is requested;
        // otherwise it happens at once. The editor finishes either way.
        rel_action_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tools.finishEdit();
                tools.resetTool();
                zoomView.resetZoom();
                final Intent intents = new Intent(MazeEditActivity.this, MazeSetResolutionActivity.class);
                intents.putExtra(MazeSetResolutionActivity.EXTRA_PROJECT_KEY, project);
                intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (mInterstitialAd.isLoaded())
                {
                    Utility.showIntAdd();
                    mInterstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed() {

                            mInterstitialAd.loadAd(new AdRequest.Builder().build());

                            startActivityForResult(intents,444);
                            finish();
                        }
                    });
                    return;
                }
                startActivityForResult(intents,444);
                finish();
            }
        });

        rel_action_preview = findViewById(R.id.rel_action_preview);
        // Toggles the animation preview, ending any edit in progress first.
        rel_action_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tools.finishEdit();

                if (tools.isPreviewing()) {
                    tools.resetTool();
                } else {
                    tools.startPreview();
                }
            }
        });

        mInterstitialAd = Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();

        editactivity = this;
        DoMaze.init(this);
        rl_main = findViewById(R.id.layoutPrincipal);
        zoomView = findViewById(R.id.imageView);
        img_detail = findViewById(R.id.imageDetalhesTools);
        sp_ext = findViewById(R.id.sp_ext);
        ll_img = findViewById(R.id.imageee);
        ll_img.setVisibility(View.GONE);
        img_detail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        sp_ext.setVisibility(View.VISIBLE);

        ib_chooseimg = findViewById(R.id.chooseimg);
        ib_chooseimg.setColorFilter(Color.parseColor("#00FF00"));


        projectOpen = false;
        rl_main.setBackgroundColor(getResources().getColor(R.color.white));

        ll_img.setOnClickListener(new EditClickListener(this));
        ib_chooseimg.setOnClickListener(new ChooseImageClickListener(this));

        hsv = findViewById(R.id.toolBar);
        hsv.setVisibility(View.INVISIBLE);
        img_detail.setVisibility(View.INVISIBLE);

        lupaView = findViewById(R.id.imageZoom);
        lupaView.setVisibility(View.INVISIBLE);
        zoomView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        history = HistMaze.getInstance();
        tools = ToolsMaze.create(this);
        tools.setListener(new ToolsCallbackImpl(this));
        zoomView.setScaleListener(new ScaleListener(this));
        zoomView.setOnTouchListener(new CanvasTouchListener(this));

        // Pinch zoom is enabled only in mode 7.
        if (tools.getMode() == 7)
            zoomView.setZoomAtivado(true);
        else
            zoomView.setZoomAtivado(false);

        // A null bundle means first creation, not a recreation after the activity was destroyed.
        if (savedInstanceState == null) {
            String path = getIntent().getStringExtra("PATH");
            if (!path.equals("")) {
                history.clear();
                loadImageFromUri(Uri.fromFile(new File(path)));
                return;
            }
        }

        permissionCallback = new ProjectRestoreCallback(this);
        UtilsMaze.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                , getResources().getText(R.string.read_write).toString(), getResources().getText(R.string.permission_text).toString(), 2, permissionCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so menu icons can be updated later from touch and playback callbacks.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        updateMenuIcons(menu);
        return true;
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Toast.makeText(this, "NEW INTENT", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            // Same save flow as the save button: finish the edit, open the resolution screen with
            // the project, deferring it until an interstitial closes when one is loaded.
            case R.id.action_save:
                tools.finishEdit();
                tools.resetTool();
                zoomView.resetZoom();
                final Intent intents = new Intent(this, MazeSetResolutionActivity.class);
                intents.putExtra(MazeSetResolutionActivity.EXTRA_PROJECT_KEY, project);
                intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (mInterstitialAd.isLoaded())
                {
                    Utility.showIntAdd();
                    mInterstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdClosed() {

                            mInterstitialAd.loadAd(new AdRequest.Builder().build());

                            startActivityForResult(intents,444);
                            finish();
                        }
                    });
                    return true;
                }
                startActivityForResult(intents,444);

                finish();
                return true;
            // Same toggle as the preview button.
            case R.id.action_preview:
                tools.finishEdit();
                if (tools.isPreviewing()) {
                    tools.resetTool();
                } else {
                    tools.startPreview();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Resets the active tool so no gesture or preview stays pending while the activity is
        // paused.
        tools.resetTool();


        super.onPause();
    }

    /**
     * Runs the pending callback only for request code 2 when no result is denied. An empty result
     * array, as when the request is interrupted, also skips it. Example: results [GRANTED, DENIED]
     * return without calling it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            for (int i : grantResults)
                if (i == PackageManager.PERMISSION_DENIED)
                    return;

            if (grantResults.length > 0)
                permissionCallback.onPermissionGranted();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    @Override
    public void onResume() {
        super.onResume();
        // A new interstitial is created on every resume, replacing the one from onCreate.
        mInterstitialAd = Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Starts the permission and image-pick flow whether or not a project is open.
     */
    class ChooseImageClickListener implements View.OnClickListener {
        final MazeEditActivity activity;

        ChooseImageClickListener(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public void onClick(View v) {
            if (activity.projectOpen)
                activity.requestImagePick();
            else
                activity.requestImagePick();
        }
    }

    /**
     * Starts the pick flow only while no project is open.
     */
    class EditClickListener implements View.OnClickListener {
        final MazeEditActivity activity;

        EditClickListener(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public void onClick(View v) {
            if (!activity.projectOpen)
                activity.requestImagePick();
        }
    }

    /**
     * Opens a chooser for images under request code 1, which onActivityResult turns into a new
     * project; nothing happens when no app can handle it.
     */
    class PickImageCallback implements PermissionCallback {
        final MazeEditActivity activity;

        PickImageCallback(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (intent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivityForResult(Intent.createChooser(intent,
                                            activity.getResources().getString(R.string.select_image)), 1);
        }
    }

    /**
     * Persists the project on a background thread so saving a bitmap does not block the UI.
     */
    class SaveProjectTask extends AsyncTask {
        final MazeEditActivity activity;

        SaveProjectTask(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            activity.project.persist(activity.projectStore);
            return null;
        }
    }

    /**
     * Handles touches only while a project is open and no preview is playing. The tool mode picks
     * the action for each of down, move and up.
     */
    class CanvasTouchListener implements View.OnTouchListener {
        final MazeEditActivity activity;

        CanvasTouchListener(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            if (activity.projectOpen) {
                if (!activity.tools.isPreviewing()) {
                    int ptrIndex = event.getActionIndex();
                    // The coordinates come from the pointer that triggered the event. They are
                    // then mapped through the inverted image matrix, so every mode below works in
                    // bitmap coordinates; only the magnifier's placement takes view coordinates.
                    float[] points = {event.getX(ptrIndex), event.getY(ptrIndex)};
                    Matrix inverseMatrix = new Matrix();
                    // Получаем матрицу и ищем обратную фурмироание с помощью MAtrix
                    activity.zoomView.getImageMatrix().invert(inverseMatrix);
                    // Конвертируем с сенсора в систему координат изображению
                    inverseMatrix.postTranslate(activity.zoomView.getScrollX(), activity.zoomView.getScrollY());
                    inverseMatrix.mapPoints(points);
                    float currentX = points[0];
                    float currentY = points[1];
                    // A stroke at the current point, used as the target for segment distance,
                    // shape updates and the preview stroke.
                    final StrokeMaze tempStroke = new StrokeMaze(currentX, currentY, true);
                    activity.tools.setMoveEnabled(false);
                    activity.tools.setRectEnabled(false);
                    // getAction keeps the pointer index, so secondary-pointer events match none of
                    // these branches and fall through to return false.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        activity.touchDown = true;
                        //
                        activity.touchX = currentX;
                        activity.touchY = currentY;
                        // Default stroke for the modes that do not create their own below.
                        activity.currentStroke = new StrokeMaze(activity.touchX, activity.touchY, true);
                        switch (activity.tools.getMode()) {
                            // Starts a new stroke unless the renderer reports the point as already
                            // contained; either way it becomes currentStroke and is extended on
                            // move and added on release.
                            case 1:
                                activity.currentStroke = new StrokeMaze(activity.touchX, activity.touchY, false);
                                if (!activity.anim.containsPoint(activity.currentStroke)) {
                                    activity.project.beginStroke(activity.projectStore, activity.currentStroke);
                                    activity.anim.setCurrentStroke(activity.currentStroke);
                                }
                                break;
                            // Like mode 1, but starts a fresh segment list for the grouped history
                            // entry.
                            case 5:
                                activity.currentStroke = new StrokeMaze(activity.touchX, activity.touchY, false);
                                if (!activity.anim.containsPoint(activity.currentStroke)) {
                                    activity.project.beginStroke(activity.projectStore, activity.currentStroke);
                                    activity.anim.setCurrentStroke(activity.currentStroke);
                                }
                                activity.strokes = new CopyOnWriteArrayList<>();
                                activity.strokes.add(activity.currentStroke);
                                break;
                            // Shows the magnifier at the touch point and a preview stroke that is
                            // committed on release.
                            case 2:
                                activity.adjustLupaPosition(event.getX(), event.getY());
                                activity.refreshPreview();
                                activity.lupaView.moveTo(currentX, currentY);
                                activity.lupaView.setVisibility(View.VISIBLE);
                                activity.anim.setPreviewStroke(tempStroke);
                                break;
                            // Snapshots the tool bitmap before the first dab; the copy stays
                            // unchanged by later drawing and serves as the undo image.
                            case 3:
                                activity.adjustLupaPosition(event.getX(), event.getY());
                                activity.tools.setDrawing(true);
                                activity.undoBitmap = ToolsMaze.captureBitmap();
                                if (activity.undoBitmap != null) {
                                    activity.undoBitmap = activity.undoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                activity.tools.drawBrush(activity.touchX, activity.touchY, activity.zoomView.getZoomScale());
                                activity.refreshPreview();
                                activity.lupaView.moveTo(currentX, currentY);
                                activity.lupaView.setVisibility(View.VISIBLE);
                                break;
                            case 6:
                                activity.adjustLupaPosition(event.getX(), event.getY());
                                activity.tools.setDrawing(true);
                                activity.undoBitmap = ToolsMaze.captureBitmap();
                                if (activity.undoBitmap != null) {
                                    activity.undoBitmap = activity.undoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                activity.tools.drawEraser(activity.touchX, activity.touchY, activity.zoomView.getZoomScale());
                                activity.refreshPreview();
                                activity.lupaView.moveTo(currentX, currentY);
                                activity.lupaView.setVisibility(View.VISIBLE);
                                break;
                            // Ends any shape edit in progress before a new one is traced on move.
                            case 4:
                                activity.tools.finishEdit();
                                break;
                        }
                        // Runs in every mode so the view reflects the state after the down event.
                        activity.refreshPreview();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (!activity.touchDown)
                            return true;
                        //
                        switch (activity.tools.getMode()) {
                            case 1:
                                activity.currentStroke.extendTo(currentX, currentY);
                                break;
                            // Splits the gesture into segments: once the stroke reaches the brush
                            // size in bitmap pixels from the current point, the segment is
                            // committed and a new one starts there. Example: brush 40 at zoom 2
                            // splits every 20 bitmap pixels, which keeps on-screen spacing
                            // constant.
                            case 5:
                                activity.currentStroke.extendTo(currentX, currentY);
                                float distance = activity.currentStroke.distanceTo(tempStroke);
                                if (distance >= activity.tools.getBrushSize() / activity.zoomView.getZoomScale()) {
                                    activity.project.addStroke(activity.projectStore, activity.currentStroke);
                                    activity.currentStroke = new StrokeMaze(currentX, currentY, false);
                                    activity.project.beginStroke(activity.projectStore, activity.currentStroke);
                                    activity.anim.setCurrentStroke(activity.currentStroke);
                                    activity.strokes.add(activity.currentStroke);
                                }
                                break;
                            case 4:
                                // Resizes the shape toward the finger, scaled by 1/zoom; the
                                // preview becomes available only while the renderer is running.
                                activity.tools.updateShape(activity.currentStroke, tempStroke, 1f / activity.zoomView.getZoomScale());
                                if (!activity.anim.isRunning())
                                    activity.tools.setPreviewAvailable(false);
                                else
                                    activity.tools.setPreviewAvailable(true);
                                break;
                            case 2:
                                activity.adjustLupaPosition(event.getX(), event.getY());
                                activity.refreshPreview();
                                activity.lupaView.moveTo(currentX, currentY);
                                activity.anim.setPreviewStroke(tempStroke);
                                break;
                            case 3:
                                activity.adjustLupaPosition(event.getX(), event.getY());
                                activity.tools.drawBrush(currentX, currentY, activity.zoomView.getZoomScale());
                                activity.refreshPreview();
                                activity.lupaView.moveTo(currentX, currentY);
                                break;
                            case 6:
                                activity.adjustLupaPosition(event.getX(), event.getY());
                                activity.tools.drawEraser(currentX, currentY, activity.zoomView.getZoomScale());
                                activity.refreshPreview();
                                activity.lupaView.moveTo(currentX, currentY);
                                break;
                            default:
                                break;
                        }
                        activity.refreshPreview();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        activity.touchDown = false;
                        activity.lupaView.setVisibility(View.INVISIBLE);
                        switch (activity.tools.getMode()) {
                            // Commits the finished stroke to the project and records it as one
                            // undo entry.
                            case 1:
                                activity.currentStroke.extendTo(currentX, currentY);
                                activity.project.addStroke(activity.projectStore, activity.currentStroke);
                                activity.history.addStroke(activity.currentStroke, true);
                                break;
                            case 5:
                                activity.currentStroke.extendTo(currentX, currentY);
                                activity.project.addStroke(activity.projectStore, activity.currentStroke);
                                // Records every segment of the gesture together so they are undone
                                // as one step.
                                activity.history.addStrokes(activity.strokes, true);
                                break;
                            case 4:
                                activity.tools.updateShape(activity.currentStroke, tempStroke, 1f / activity.zoomView.getZoomScale());
                                activity.tools.setShapeVisible(false);
                                break;
                            case 2:
                                // Commits the preview stroke at the release point and removes the
                                // preview.
                                activity.project.beginStroke(activity.projectStore, tempStroke);
                                activity.anim.setCurrentStroke(tempStroke);
                                activity.history.addStroke(tempStroke, true);
                                activity.anim.setPreviewStroke(null);
                                break;
                            // Captures the edited bitmap, stores it at project scale, and records
                            // the before and after images; the eraser does the same with false and
                            // ignores a failing history call.
                            case 3:
                                activity.tools.setDrawing(false);
                                Bitmap currentBitmap = ToolsMaze.captureBitmap();
                                activity.applyScaledBitmap(currentBitmap);
                                activity.history.addBitmapChange(activity.undoBitmap, currentBitmap, true);
                                break;
                            case 6:
                                activity.tools.setDrawing(false);
                                currentBitmap = ToolsMaze.captureBitmap();
                                activity.applyScaledBitmap(currentBitmap);
                                try {
                                    activity.history.addBitmapChange(activity.undoBitmap, currentBitmap, false);
                                } catch (Exception e) {
                                }
                                break;
                        }
                        activity.refreshPreview();
                        // Refreshes the menu icons after each completed gesture.
                        activity.updateMenuIcons(activity.optionsMenu);
                        return true;
                    }
                }
            }
            // Events not consumed: no open project, a preview playing, or an action that is not
            // down, move or up.
            return false;
        }
    }

    /**
     * Re-renders on every scale step so the frame matches the new zoom.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final MazeEditActivity activity;

        ScaleListener(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            activity.refreshPreview();
            return super.onScale(detector);
        }
    }

    /**
     * Restores the last project once startup permissions are granted.
     */
    class ProjectRestoreCallback implements PermissionCallback {
        final MazeEditActivity activity;

        ProjectRestoreCallback(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public void onPermissionGranted() {
            activity.restoreLastProject();
        }
    }

    /**
     * Reacts to tool events. Most of them switch off pinch zoom and re-render; playback callbacks
     * also drive the renderer and the preview icon.
     */
    class ToolsCallbackImpl implements ToolsMaze.MazeToolsListener {
        final MazeEditActivity activity;

        ToolsCallbackImpl(MazeEditActivity a) {
            super();
            activity = a;
        }

        /**
         * Resets zoom, saves the project, then starts playback from its stored frame index and
         * shows the pause icon.
         */
        @Override
        public void onPlayStarted() {

            activity.zoomView.resetZoom();
            if (activity.tools.getMode() == 7) {
                activity.zoomView.setZoomAtivado(false);
            }
            activity.project.save(activity.projectStore);
            activity.tools.setFrameCount(activity.project.getFrameIndex());
            activity.anim.setFrame(activity.project.getFrameIndex());
            activity.anim.play();
            if (activity.optionsMenu != null) {
                MenuItem actionPreview = activity.optionsMenu.findItem(R.id.action_preview);
                actionPreview.setIcon(UtilsMaze.getTintedDrawable(activity, R.drawable.pause, Color.WHITE));
            }
        }

        @Override
        public void onFrameSelected(int frame) {
            activity.anim.setFrame(frame);
        }

        @Override
        public void onIconPreview(int frame, Bitmap bmp) {
            if (bmp != null) {
                Bitmap mBitmap = activity.frameBitmap;
                Bitmap scaled = Bitmap.createBitmap(mBitmap.getWidth(), 50, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(scaled);
                c.drawColor(Color.argb(ToolsMaze.getAlpha(), 0, 0, 0));
                c.drawBitmap(bmp, (c.getWidth() / 2) - (bmp.getWidth() / 2), c.getHeight() / 2, null);
                activity.img_detail.setImageBitmap(scaled);

                Handler handler = new Handler();
                handler.postDelayed(new ClearDetailRunnableFirst(), 1000);
            } else {
                activity.zoomView.setZoomAtivado(false);
                activity.refreshPreview();
            }
        }

        @Override
        public void onPlayStopped() {
            if (activity.tools.getMode() == 7) {
                activity.zoomView.setZoomAtivado(true);
            }
            if (activity.anim != null) {
                activity.anim.stop(activity);
            }
            if (activity.optionsMenu != null) {
                MenuItem actionPreview = activity.optionsMenu.findItem(R.id.action_preview);
                actionPreview.setIcon(UtilsMaze.getTintedDrawable(activity, R.drawable.play_e, Color.WHITE));
            }

            activity.refreshPreview();
        }

        @Override
        public void onFrameChanged(int frame) {
            activity.anim.setFrame(frame);
            activity.project.setFrameIndex(frame);
            activity.project.persist(activity.projectStore);
        }

        @Override
        public void onBrushPreview(int size, Bitmap bmp) {
            if (bmp != null) {
                Bitmap mBitmap = activity.frameBitmap;
                Bitmap scaled = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(scaled);
                float left, top;
                left = (c.getWidth() / 2f) - (bmp.getWidth() / 2f);
                top = (c.getHeight() / 2f) - (bmp.getHeight() / 2f);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setFilterBitmap(true);
                p.setAlpha(ToolsMaze.getAlpha());
                c.drawBitmap(bmp, left, top, p);
                activity.img_detail.setImageBitmap(scaled);
                Handler handler = new Handler();
                handler.postDelayed(new ClearDetailRunnableSecond(), 1000);
            }
        }

        @Override
        public void onToolCancelled() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onToolChanged() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        /**
         * Clears the detail image once the one-second preview delay has passed.
         */
        class ClearDetailRunnableFirst implements Runnable {
            @Override
            public void run() {
                activity.img_detail.setImageBitmap(null);
            }
        }
        class ClearDetailRunnableSecond implements Runnable {
            @Override
            public void run() {

                activity.img_detail.setImageBitmap(null);
            }
        }

        @Override
        public void onZoomToolSelected() {
            activity.zoomView.setZoomAtivado(true);
            activity.refreshPreview();
        }

        @Override
        public void onToolReset() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onToolStopped() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onToolHidden() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onToolClosed() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onStrokesCommitted() {
            List<StrokeMaze> strokes = activity.anim.getStrokes();
            if (strokes != null && !strokes.isEmpty()) {
                activity.project.saveStrokes(activity.projectStore, strokes);
                activity.anim.clearStrokes();
                activity.history.addStrokes(strokes, false);
            }
            activity.tools.setPreviewAvailable(false);
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
            activity.updateMenuIcons(activity.optionsMenu);
        }
    }

    /**
     * Shows frames from the renderer only while a project is open and a preview is playing;
     * otherwise refreshPreview drives the view.
     */
    class PreviewFrameListener implements AnimMaze.MazeFrameListener {
        final MazeEditActivity activity;

        PreviewFrameListener(MazeEditActivity a) {
            super();
            activity = a;
        }

        @Override
        public void onFrame(Bitmap bmp) {
            if (!activity.projectOpen)
                return;
            if (activity.tools.isPreviewing())
                activity.zoomView.setImageBitmap(bmp);
        }
    }

    /**
     * An action deferred until permissions are granted, run from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
    }
}
