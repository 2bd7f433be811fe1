package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The AD interstitial that AdmobManager.loadAD loads for a screen.
 */
public class InterstitialAdLoaderAD {
    private static AdmobInterstitialLoadListener listener;

    /**
     * Binds the AD interstitial to the screen's listener; null and null let go of it.
     */
    public static void setActivity(Activity activity, AdmobInterstitialLoadListener loadListener) {
        listener = loadListener;
    }

    public static void fullScreenCallBack(Activity activity, InterstitialAd interstitialAd) {
        AdmobManager.show(activity, interstitialAd, listener);
    }
}
