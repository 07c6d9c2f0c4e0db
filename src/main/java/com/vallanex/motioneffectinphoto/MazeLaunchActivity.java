/*
 * Shows a full-screen splash, then opens MazeMainActivity once storage read and write permissions
 * are both held. onCreate creates and loads an interstitial through Utility. If checkPermission
 * already passes, it posts a 3-second LaunchDelayTask; otherwise it requests the permissions and
 * the hand-off happens in onRequestPermissionsResult. Both paths hand off the same way. If the ad
 * has loaded, Utility.showIntAdd is called and navigation waits for onAdClosed, which also
 * requests a new ad. Otherwise the main screen starts at once, and this activity finishes right
 * after starting it.
 */
package com.vallanex.motioneffectinphoto;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vallanex.motioneffectinphoto.Utility.Utility;

public class MazeLaunchActivity extends AppCompatActivity {
    /**
     * Request code shared by requestPermission and the switch in onRequestPermissionsResult.
     */
    public static final int RequestPermissionCode = 1;
    /**
     * Ad from Utility.createNewIntAd; its isLoaded state decides whether navigation is deferred to
     * onAdClosed.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No-title has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen hides the status bar for the splash; keep-screen-on stops the display dimming
        // during the delay.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.maze_launch);
        this.mInterstitialAd = Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();
        // The timer is posted only when both permissions are already granted; otherwise nothing
        // navigates until the user answers the permission dialog.
        if (checkPermission()) {
            // A Handler created on the UI thread runs the task on that thread after 3000 ms.
            new Handler().postDelayed(new LaunchDelayTask(), 3000L);
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
        // The order here fixes the indices in grantResults: read is 0, write is 1.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:
                // An empty result array returns silently, leaving the user on the splash.
                if (grantResults.length > 0) {
                    // Indices follow the array order in
                    // requestPermission: read first, write second.
                    boolean StorageReadPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean StorageWritePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (StorageReadPermission && StorageWritePermission) {
                        final Intent intents = new Intent(getApplicationContext(), MazeMainActivity.class);
                        // NEW_TASK is needed because the intent is built from the application
                        // context; CLEAR_TOP removes any copy of the main screen above an existing
                        // one.
                        intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (this.mInterstitialAd.isLoaded()) {
                            Utility.showIntAdd();
                            // Starting the main screen is deferred until the ad is dismissed.
                            this.mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    // Requests a fresh ad before leaving, so the same
                                    // InterstitialAd object has content for its next show.
                                    MazeLaunchActivity.this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                    // 444 is the request code used for every forward navigation in
                                    // these activities.
                                    MazeLaunchActivity.this.startActivityForResult(intents, 444);
                                    MazeLaunchActivity.this.finish();
                                }
                            });
                        } else {
                            startActivityForResult(intents, 444);
                            finish();
                        }
                        return;
                    }
                    // On denial only a toast is shown; the permissions are not asked again and the
                    // splash stays open.
                    Toast.makeText(this, "Permission Required to save Motion Videos.", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runnable posted by onCreate when permissions are already held; it repeats the ad gate used
     * in the granted branch.
     */
    class LaunchDelayTask implements Runnable {

        @Override
        public void run() {
            final Intent intents = new Intent(MazeLaunchActivity.this.getApplicationContext(), MazeMainActivity.class);
            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (MazeLaunchActivity.this.mInterstitialAd.isLoaded()) {
                Utility.showIntAdd();
                MazeLaunchActivity.this.mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        MazeLaunchActivity.this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        MazeLaunchActivity.this.startActivityForResult(intents, 444);
                        MazeLaunchActivity.this.finish();
                    }
                });
                // Returns so the fallback start below does not also run while the ad is showing.
                return;
            }
            MazeLaunchActivity.this.startActivityForResult(intents, 444);
            MazeLaunchActivity.this.finish();
        }
    }

    /**
     * True only when both read and write storage are granted.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        // Both checks must pass; either one missing sends onCreate to requestPermission.
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
