/*
 * Home screen that routes the user to four actions: rate, share, pick a photo to edit, and open
 * saved work. It also fills an image slider and shows a banner. A photo chosen in the system
 * picker comes back through onActivityResult. getPath turns its URI into a file path, which is
 * sent as the "PATH" extra to MazeEditActivity. The edit and my-work screens sit behind the same
 * ad gate. If mInterstitialAd has loaded, Utility.showIntAdd is called and the next screen starts
 * from onAdClosed after a new ad request; otherwise it starts immediately. onResume replaces
 * mInterstitialAd with a freshly loaded ad each time the screen returns.
 */
package com.vallanex.motioneffectinphoto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.smarteist.autoimageslider.SliderLayout;
import com.smarteist.autoimageslider.SliderView;
import com.vallanex.motioneffectinphoto.Utility.Utility;

public class MazeMainActivity extends Activity implements View.OnClickListener {
    public static final int REQUEST_CODE = 0;
    /**
     * Request code for the image picker; onActivityResult acts only on this code.
     */
    private static final int SELECT_PICTURE = 1;
    public static ImageView btnMyWork;
    public static ImageView btnStart;
    /**
     * Static flag set true when the picker is opened and false when my work is opened.
     */
    public static boolean isBack = false;
    /**
     * Name of the private SharedPreferences file where isFirst is stored.
     */
    public static final String mypreference = "mypref";
    public static ImageView rate;
    public static ImageView share;
    public boolean isFirst;
    InterstitialAd mInterstitialAd;
    SharedPreferences sharedpreferences;
    SliderLayout sliderLayout;
    /**
     * Last path produced by getPath; null before any pick, or when getPath returns null.
     */
    private String selectedImagePath = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maza_main_1);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Replaced again in onResume, which follows onCreate, so the ad made here is superseded
        // almost at once.
        this.mInterstitialAd = Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();
        LinearLayout adLayout = findViewById(R.id.adv);
        Utility.isOnline(getApplicationContext());
        // The banner is requested whatever the online check returns, unlike MazeMyVideoActivity,
        // which gates it on isOnline.
        Utility.bannerAd(getApplicationContext(), adLayout);
        this.sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        Log.e("IntroOut", "yes");
        Find_Views();
    }

    /**
     * Binds the four buttons to this activity, so onClick dispatches on view id, then stores
     * isFirst and builds the slider.
     */
    private void Find_Views() {
        btnStart = findViewById(R.id.start);
        btnStart.setOnClickListener(this);
        btnMyWork = findViewById(R.id.mywork);
        btnMyWork.setOnClickListener(this);
        rate = findViewById(R.id.rate);
        rate.setOnClickListener(this);
        share = findViewById(R.id.share);
        share.setOnClickListener(this);
        SharedPreferences.Editor editor = this.sharedpreferences.edit();
        editor.putBoolean("isFirst", true);
        // commit writes synchronously, so isFirst is true in the file before the slider is built.
        editor.commit();
        // Must be assigned before setSliderViews, which adds views to it.
        sliderLayout = findViewById(R.id.imageSlider);
        setSliderViews();
    }

    private void setSliderViews() {
        // Runs for i = 0 to 3 inclusive, giving four slides that alternate slide_2, slide_1,
        // slide_2, slide_1.
        for (int i = 0; i <= 3; i++) {
            SliderView sliderView = new SliderView(this);
            switch (i) {
                case 0:
                    sliderView.setImageDrawable(R.drawable.slide_2);
                    break;
                case 1:
                    sliderView.setImageDrawable(R.drawable.slide_1);
                    break;
                case 2:
                    sliderView.setImageDrawable(R.drawable.slide_2);
                    break;
                case 3:
                    sliderView.setImageDrawable(R.drawable.slide_1);
                    break;
            }
            sliderView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            // Slide taps do nothing.
            sliderView.setOnSliderClickListener(new SliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(SliderView clickedView) {
                }
            });
            sliderLayout.addSliderView(sliderView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate:
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
                return;
            case R.id.share:
                try {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.SUBJECT", "Motion In Photo");
                    // The share text carries the app name from resources plus a store link built
                    // from the package name.
                    intent.putExtra("android.intent.extra.TEXT", "Download this awesome app " + getResources().getString(R.string.app_name) + " From  - https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(intent, "Share Application"));
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.start:
                isBack = true;
                Intent intent2 = new Intent("android.intent.action.PICK");
                intent2.setType("image/*");
                // The chooser wraps a PICK for any image type; the chosen URI comes back to
                // onActivityResult with SELECT_PICTURE.
                startActivityForResult(Intent.createChooser(intent2, "Select Picture"), SELECT_PICTURE);
                return;
            case R.id.mywork:
                isBack = false;
                final Intent newIntent1 = new Intent(this, MazeMyVideoActivity.class);
                // Same ad gate as onActivityResult: when an ad is ready, my work opens only after
                // the ad closes.
                if (this.mInterstitialAd.isLoaded()) {
                    Utility.showIntAdd();
                    this.mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            MazeMainActivity.this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            MazeMainActivity.this.startActivityForResult(newIntent1, 444);
                        }
                    });
                    return;
                } else {
                    startActivityForResult(newIntent1, 444);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result or request code is ignored.
        if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
            // The content URI of the chosen image.
            Uri selectedImageUri = data.getData();
            // May be null, in which case MazeEditActivity receives a null PATH extra.
            this.selectedImagePath = getPath(selectedImageUri);
            final Intent intents = new Intent(this, MazeEditActivity.class);
            intents.putExtra("PATH", this.selectedImagePath);
            intents.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK together with CLEAR_TOP clears any edit screen above an existing one rather
            // than stacking a second.
            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (this.mInterstitialAd.isLoaded()) {
                Utility.showIntAdd();
                this.mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        MazeMainActivity.this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        MazeMainActivity.this.startActivityForResult(intents, 444);
                    }
                });
            } else {
                startActivityForResult(intents, 444);
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the media _data column. It returns null for a
     * null URI and falls back to the URI's own path when the query gives no _data value.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {"_data"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("_data");
            // columnIndex is -1 when the provider has no _data column, and moveToFirst is false on
            // an empty cursor; either gives null and the fallback below.
            String filePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
            // Closed before returning, so the cursor is released on every path that opened it.
            cursor.close();
            if (filePath != null)
                return filePath;
        }
        return uri.getPath();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new ad object each resume; listeners set on the previous one stay with that object.
        this.mInterstitialAd = Utility.createNewIntAd(getApplicationContext());
        Utility.loadIntAdd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
