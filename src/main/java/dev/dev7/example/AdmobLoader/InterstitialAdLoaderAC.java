/*
 * Holds the AC interstitial's static flags and listener, which AdmobManager.loadAC sets, and shows
 * the ad.
 */
package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The AC interstitial that AdmobManager.loadAC loads, and its state.
 */
public class InterstitialAdLoaderAC {
    public static boolean isAdLoading = false;
    public static boolean isAdLoaded = false;
    static AdmobInterstitialLoadListener listener;

    public static void fullScreenCallBack(Activity activity, InterstitialAd interstitialAd) {
        // Cleared before showing, so the ad that is on screen is no longer reported as ready.
        isAdLoaded = false;
        AdmobManager.show(activity, interstitialAd, listener);
    }
}
