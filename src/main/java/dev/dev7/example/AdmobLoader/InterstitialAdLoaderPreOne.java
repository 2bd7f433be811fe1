package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderBC;

/**
 * The "foreign" interstitial (PreOne id) is the BC ad that NewAdmobInterstitialLoaderBC preloads.
 */
public class InterstitialAdLoaderPreOne {

    public static void show(OnCloseAdListener listener, Activity activity) {
        NewAdmobInterstitialLoaderBC.showAd(activity, listener::onCloseAd);
    }
}
