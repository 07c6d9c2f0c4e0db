/*
 * Static helpers that screens call for ads and connectivity. createNewIntAd must run before
 * loadIntAdd or showIntAdd, because both act on the static interstitial it stores and would throw
 * a NullPointerException on null. Each banner call builds a fresh AdView that starts loading at
 * once, and the two banner methods differ only in the container type they accept.
 */
package com.vallanex.motioneffectinphoto.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.vallanex.motioneffectinphoto.R;

/**
 * Ads and network state, shared by every screen. One interstitial is current at a time: the one
 * made by the last createNewIntAd.
 */
public class Utility {
    private static InterstitialAd interstitialAd;

    public static InterstitialAd createNewIntAd(Context context) {
        // This replaces the shared instance, so an interstitial created earlier can no longer be
        // reached through loadIntAdd or showIntAdd.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        return interstitialAd;
    }

    public static void loadIntAdd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void showIntAdd() {
        // Showing is skipped silently while the ad has not finished loading, so it should be
        // loaded well before the point where it is shown.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static void bannerAd(Context context, LinearLayout container) {
        container.addView(createBanner(context));
    }

    public static void bannerAd2(Context context, RelativeLayout container) {
        container.addView(createBanner(context));
    }

    /**
     * Both public banner methods use this, so the two container types get identical ads.
     */
    private static AdView createBanner(Context context) {
        AdView adView = new AdView(context);
        // SMART_BANNER lets the ad's size follow the screen width.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }
}
