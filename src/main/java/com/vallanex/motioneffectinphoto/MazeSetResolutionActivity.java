/*
 * Lets the user choose the frame duration and output resolution for a stored maze project, then
 * renders it to an MP4 and opens the result in MazeVideoViewActivity. onCreate reloads the project
 * from StoreMaze, wires two seek bars whose listeners write the chosen values back into the
 * project, and persists it when a drag ends. Tapping save shows a rewarded video if one is loaded;
 * closing that ad, or having none loaded, calls saveVideo, which runs a SaveMaze task with
 * callbacks. The running task is detached and retained across configuration changes and reattached
 * in the next onCreate.
 */
package com.vallanex.motioneffectinphoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.vallanex.motioneffectinphoto.Utility.Utility;
import com.vallanex.motioneffectinphoto.drawingMaze.DoMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.SaveMaze;
import com.vallanex.motioneffectinphoto.drawingMaze.UtilsMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.ProjectMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.StoreMaze;

import java.io.File;
import java.text.NumberFormat;

public class MazeSetResolutionActivity extends AppCompatActivity implements RewardedVideoAdListener{
    /**
     * Intent extra holding a Parcelable ProjectMaze; only its id is used, because onCreate reloads
     * the stored copy.
     */
    public static String EXTRA_PROJECT_KEY = "PROJETO";

    public static int MIN_RESOLUTION = 600;
    public static int MAX_RESOLUTION = 1080;
    /**
     * Evaluates to 840; onCreate wires the ideal-size label and the remove-logo button only when
     * the project's resolution is above this.
     */
    public static int MID_RESOLUTION = (MIN_RESOLUTION + MAX_RESOLUTION) / 2;

    /**
     * Created during field initialisation with this activity and passed to project.prepare and
     * project.save, so the seek bars persist through it.
     */
    private StoreMaze mazeHelper = StoreMaze.getInstance(this);
    private SeekBar resolutionSeekBar;
    private SeekBar tempoSeekBar;
    private TextView resolutionText;
    private TextView tempoSaveLabel;
    private TextView statusText;
    private Button saveButton;
    private Button saveWithoutLogoButton;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private NumberFormat numberFormat;
    /**
     * Longer side of the project, capped at MAX_RESOLUTION and rounded up to even, so it can match
     * the even values the resolution listener produces.
     */
    private float idealResolution;
    private ProjectMaze project;
    File file;
    /**
     * Current render task; cleared in onSaved, and handed to the next instance through
     * onRetainCustomNonConfigurationInstance while a render runs.
     */
    private SaveMaze saveMaze;
    InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    private void setSaveWithoutLogoEnabled(boolean value) {
        saveWithoutLogoButton.setEnabled(value);
    }

    /**
     * Colours the ideal-size label with the accent colour only when the chosen resolution equals
     * the ideal one exactly, otherwise with the primary colour.
     */
    private void highlightIdealSize(int resolution) {
        TextView txIdealSize = findViewById(R.id.txTamanhoIdeal);

        if (resolution == (int) idealResolution)
            txIdealSize.setTextColor(UtilsMaze.getColor(this, R.color.colorAccent));
        else
            txIdealSize.setTextColor(UtilsMaze.getColor(this, R.color.colorPrimary));
    }

    /**
     * Renders the project with its current frame duration and resolution; every call in this class
     * passes watermark false.
     */
    private void saveVideo(final boolean watermark) {
        // Orientation is locked and outside taps no longer close the activity while rendering;
        // onError undoes both.
        setFinishOnTouchOutside(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        saveMaze = new SaveMaze(this, project);
        saveMaze.setFrameDuration(project.getFrameDuration());
        saveMaze.setResolution(project.getResolution());
        saveMaze.setWatermark(watermark);

        // Output goes to the images folder as the project name plus .mp4, so a second save of the
        // same project targets the same path.
        file = new File( UtilsMaze.getFolder(getResources().getString(R.string.images_folder)).getPath() + "/" +project.getName()+ ".mp4");
        saveMaze.setCallback(new SaveMaze.SaveCallback() {
            MazeSetResolutionActivity activity = MazeSetResolutionActivity.this;
            @Override
            public void onStart(int progress) {
                if(watermark && DoMaze.getInstance() == null) {
                    Log.i("PROGRESSO", "INICIOU");
                } else {
                    Log.i("PROGRESSO", "INICIOU");
                }
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSaved(File result) {
                // Dropping the finished task means getSaveTask returns null and nothing is
                // retained on a later rotation.
                activity.saveMaze = null;
                Log.i("PROGRESSO", "SALVOU");
                    Log.println(Log.ASSERT, "videovideovideo", result.getAbsolutePath());
                final Intent intents = new Intent(getApplicationContext(), MazeVideoViewActivity.class);
                intents.putExtra("videourl", result.getAbsolutePath());

                // If an interstitial is ready, navigation waits for its close so the ad is shown
                // first; the ad is reloaded on close. Otherwise the viewer opens at once. Either
                // way this activity finishes.
                if (mInterstitialAd.isLoaded()) {
                    Utility.showIntAdd();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            startActivityForResult(intents, 444);
                            finish();
                        }
                    });
                } else {
                    startActivityForResult(intents, 444);
                    finish();
                }

            }

            @Override
            public void onError(final String result) {
                // The toast is posted to the UI thread, so onError may be called from the task's
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                    }
                });
                // Restores dismiss-on-outside-touch and sensor rotation so the user can retry.
                activity.setFinishOnTouchOutside(true);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            }
        });
        // The logo bitmap is decoded on every save and passed with the output path as the task's
        // arguments.
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.motion, null);
        saveMaze.execute(file.getPath(), watermarkBitmap);
    }

    /**
     * Detaches the task from this activity before returning it, so the retained task does not keep
     * a destroyed activity; returns null when no render is active.
     */
    public Object getSaveTask() {
        if (saveMaze != null)
            saveMaze.detach();

        return saveMaze;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return getSaveTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh interstitial is created on every resume; onSaved checks whether this instance
        // has loaded.
        mInterstitialAd=Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();
    }

    @Override
    public void onRewarded(RewardItem item) {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the rewarded ad starts the save; onRewarded stores nothing, so this runs however
        // the ad ends.
        saveVideo(false);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }

    /**
     * When no rewarded ad is loaded the save starts straight away instead of waiting.
     */
    private void showRewardedVideo() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else
            saveVideo(false);
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Set Resolution");
        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maze_setresolution);
        initUnused();

        MobileAds.initialize(this, "ca-app-pub-3940256099942544~3347511713");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        mInterstitialAd=Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();

        statusText = findViewById(R.id.txStatusPropaganda);
        // DoMaze is initialised once per process; later instances reuse the existing one.
        if(DoMaze.getInstance() == null) {
            DoMaze.init(this);
        }

        LinearLayout mAdContainer=findViewById(R.id.banner_container);
        RelativeLayout mRVContainer=findViewById(R.id.rl_video_ads);
        // Banner ads are requested only when the device is online.
        if (Utility.isOnline(getApplicationContext()))
        {
            Utility.bannerAd(getApplicationContext(),mAdContainer);
            Utility.bannerAd2(getApplicationContext(),mRVContainer);
        }

        project = getIntent().getParcelableExtra(EXTRA_PROJECT_KEY);
        // Replaces the parceled project with the stored one by id, then prepares it against the
        // store before any listener reads it.
        project = mazeHelper.getProject(project.getId());
        project.prepare(this, mazeHelper);

        tempoSeekBar = findViewById(R.id.seekTempoSave);
        // Progress 0 to 8000 maps to a frame duration of 10000 ms minus progress, clamped below at
        // 6000 ms by the listener.
        tempoSeekBar.setMax(8000);
        tempoSaveLabel = findViewById(R.id.txTempoSave);
        tempoSeekBar.setOnSeekBarChangeListener(new TempoSeekListener(this));
        numberFormat = NumberFormat.getInstance();
        // Duration label shows seconds with at most one decimal, e.g. 7500 ms gives 7.5.
        numberFormat.setMaximumFractionDigits(1);

        // Durations under 6000 ms are raised to 6000. E.g. 3000 ms becomes 6000, giving progress
        // 4000; 8000 ms gives progress 2000.
        int timePerFrame = project.getFrameDuration();
        if (timePerFrame < 6000){
            timePerFrame = 6000;
        }
        // Setting 1, then 2, then the target guarantees at least one real change, so the
        // listener's last run uses the target value even when it equals the bar's current
        // progress.
        tempoSeekBar.setProgress(1);
        tempoSeekBar.setProgress(2);
        tempoSeekBar.setProgress(10000 - timePerFrame);

        resolutionSeekBar = findViewById(R.id.seekResolucaoSave);
        // Range 0 to 480; progress p maps to resolution 600 + p.
        resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);

        resolutionText = findViewById(R.id.txResolucaoSave);
        resolutionSeekBar.setOnSeekBarChangeListener(new ResolutionSeekListener(this));

        // E.g. a 1600x1200 project gives min(1600, 1080) = 1080; a 701x500 project gives 701,
        // rounded to 702.
        idealResolution = Math.min(Math.max(project.getHeight(), project.getWidth()), MAX_RESOLUTION);
        idealResolution = ((idealResolution % 2)==0)? idealResolution : idealResolution + 1;
        int p = project.getResolution();
        Log.e("d v",""+p);
        Log.e("f13142p v",""+p);

        SaveMaze saveMazeFromCNCI;
        // Both branches set the resolution bar and save button the same way; only this one wires
        // the ideal-size label and the remove-logo button.
        if (p > MID_RESOLUTION) {
            Log.e("if v",""+p+"--"+MID_RESOLUTION);

            // Same 1, 2, target sequence as the duration bar. A stored resolution below 600 gives
            // negative progress, which the bar clamps to 0.
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            resolutionSeekBar.setProgress(p - MIN_RESOLUTION);

            TextView txIdealSize = findViewById(R.id.txTamanhoIdeal);
            txIdealSize.setOnClickListener(new IdealSizeClickListener(this));

            saveWithoutLogoButton = findViewById(R.id.btSalvarSemLogo);
            saveWithoutLogoButton.setOnClickListener(new RemoveLogoClickListener(this));

            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new ShowVideoAdClickListener(this));

            setFinishOnTouchOutside(true);

            //If did change configurations
            saveMazeFromCNCI = (SaveMaze) getLastCustomNonConfigurationInstance();
        } else {
            Log.e("else v",""+p+"--"+MID_RESOLUTION);

            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            resolutionSeekBar.setProgress(p - MIN_RESOLUTION);

            saveWithoutLogoButton = findViewById(R.id.btSalvarSemLogo);

            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new ShowVideoAdClickListener(this));
            setFinishOnTouchOutside(true);

            //If did change configurations
            saveMazeFromCNCI = (SaveMaze) getLastCustomNonConfigurationInstance();

        }

        // After a configuration change the retained task is reattached to this instance, and its
        // progress is shown again if it is still rendering.
        if(saveMazeFromCNCI != null) {
            saveMaze = saveMazeFromCNCI;
            saveMaze.attach(this);

            if(saveMaze.isRunning()) {
                setFinishOnTouchOutside(false);
                saveMaze.showProgress();
            }
        }

        // Runs on every path, so the remove-logo button starts disabled even when its listener was
        // wired.
        setSaveWithoutLogoEnabled(false);
    }

    class IdealSizeClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity activity;

        IdealSizeClickListener(MazeSetResolutionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Moves the bar to the ideal resolution, e.g. 1080 gives progress 480. An ideal below
            // 600 makes the value negative, and the bar clamps it to 0.
            int progress =(int) idealResolution - MIN_RESOLUTION;
            activity.resolutionSeekBar.setProgress(progress);
        }
    }

    class RemoveLogoClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity activity;

        RemoveLogoClickListener(MazeSetResolutionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // The positive button only shows the unloaded toast; the neutral button opens the
            // professional version.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.remove_logo))
                    .setMessage(activity.getResources().getString(R.string.logo_ad))
                    .setPositiveButton(R.string.save_video, new LogoUnavailableListener(this))
                    .setNeutralButton(R.string.confirm_professional, new ProfessionalClickListener(this))
                    .create().show();
        }

        class ProfessionalClickListener implements DialogInterface.OnClickListener {
            final RemoveLogoClickListener owner;

            ProfessionalClickListener(RemoveLogoClickListener owner) {
                this.owner = owner;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UtilsMaze.openProfessionalVersion(owner.activity);
            }
        }

        class LogoUnavailableListener implements DialogInterface.OnClickListener {
            final RemoveLogoClickListener owner;

            LogoUnavailableListener(RemoveLogoClickListener owner) {
                this.owner = owner;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(owner.activity, owner.activity.getResources().getString(R.string.unloaded), Toast.LENGTH_LONG).show();
            }
        }
    }

    class ShowVideoAdClickListener implements View.OnClickListener {
        ShowVideoAdClickListener(MazeSetResolutionActivity activity) {
        }
        @Override
        public void onClick(View view) {
            // Ignores its constructor argument and calls the outer activity's showRewardedVideo.
            showRewardedVideo();
        }
    }

    class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MazeSetResolutionActivity activity;

        TempoSeekListener(MazeSetResolutionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress above 4000 would mean under 6000 ms per frame, so the bar is reset to 4000,
            // which runs this listener again and sets 6000 ms.
            if (10000 - progress < 6000){
                UtilsMaze.showMinimumDurationWarning(activity);
                activity.tempoSeekBar.setProgress(4000);
            }else {
                // With max 8000 this reduces to 10000 minus progress, e.g. 2500 gives 7500 ms,
                // labelled 7.5 seconds.
                int newMsPerFrame = 10000 - Math.round((progress / (float) seekBar.getMax()) * 8000);
                activity.project.setFrameDuration(newMsPerFrame);
                activity.tempoSaveLabel.setText(activity.numberFormat.format(activity.project.getFrameDuration() / 1000.0f) + " " + activity.getResources().getString(R.string.seconds));
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The project is saved only when a drag ends; changes made in code, such as in
            // onCreate, are not saved here.
            activity.project.save(activity.mazeHelper);
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MazeSetResolutionActivity activity;

        ResolutionSeekListener(MazeSetResolutionActivity activity) {
            this.activity = activity;
        }


        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With max 480 this is 600 + progress, bumped to even, e.g. progress 301 gives 901,
            // then 902.
            int resolution = MIN_RESOLUTION + Math.round((progress / (float) seekBar.getMax()) * (MAX_RESOLUTION - MIN_RESOLUTION));
            if(resolution % 2 != 0) resolution++;

            // The chosen value is the longer side. E.g. a 1600x1200 project at 1080 shows
            // 1080x810; a portrait 1200x1600 project shows 810 x 1080.
            activity.resolutionText.setText((activity.project.getWidth() > activity.project.getHeight())? (resolution + "x" + Math.round(resolution * ((float)activity.project.getHeight() / activity.project.getWidth()))) : (Math.round(resolution * ((float)activity.project.getWidth() / activity.project.getHeight())) + " x " + resolution));
            activity.highlightIdealSize(resolution);

            // Every progress change, including ones made in code, updates the project in memory;
            // persistence waits for onStopTrackingTouch.
            activity.project.setResolution(resolution);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            activity.project.save(activity.mazeHelper);
        }
    }


    @Override
    public void onBackPressed() {
        // Back returns to MazeMainActivity, clearing the activities above it, and then closes this
        // screen.
        Intent it=new Intent(getApplicationContext(), MazeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void initUnused() {
    }
}
