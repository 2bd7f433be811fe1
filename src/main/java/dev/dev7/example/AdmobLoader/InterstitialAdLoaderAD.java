package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The AD interstitial that AdmobManager.loadAD loads, for the screen that asked for it.
 */
public class InterstitialAdLoaderAD {
    private static Activity activity;
    private static AdmobInterstitialLoadListener listener;

    /**
     * Sets the screen and the listener of the AD interstitial; null and null let go of both.
     */
    public static void setActivity(Activity screen, AdmobInterstitialLoadListener loadListener) {
        activity = screen;
        listener = loadListener;
    }

    public static void fullScreenCallBack(Activity screen, InterstitialAd interstitialAd) {
        setActivity(screen, listener);
        AdmobManager.show(activity, interstitialAd, listener);
    }
}
