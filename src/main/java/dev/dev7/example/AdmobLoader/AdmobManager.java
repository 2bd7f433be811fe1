/*
 * Loads and shows the main screen's AdMob interstitials. loadAC and loadAD both go through load,
 * which tells the caller's listener that loading has started and then whether it succeeded or
 * failed; before that, load hands the ad, or null, to a callback for each kind. The AC callback
 * keeps InterstitialAdLoaderAC's static loading and loaded flags current, while AD only records
 * its listener. show attaches a dismissal callback before it displays the ad, so the listener
 * hears of the close. The foreign ad is never loaded here: its readiness and its showing are left
 * to the BC loader.
 */
package dev.dev7.example.AdmobLoader;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.function.Consumer;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderBC;

/**
 * MainActivity's interstitials: the AC ad after connecting, the AD ad before disconnecting, and the
 * "foreign" ad, which is the BC ad that the splash preloads.
 */
public class AdmobManager {

    public static boolean isForeignReadyToShow() {
        return NewAdmobInterstitialLoaderBC.isAdLoaded;
    }

    public static void showForeignInterstitial(OnCloseAdListener listener, Activity activity) {
        InterstitialAdLoaderPreOne.show(listener, activity);
    }

    public static void loadAC(Activity activity, AdmobInterstitialLoadListener listener) {
        // The AC listener is kept statically, so InterstitialAdLoaderAC.fullScreenCallBack can
        // later report the close to the same screen.
        InterstitialAdLoaderAC.listener = listener;
        // Set before the request is sent, so isAdLoading is true for the whole wait; the result
        // callback below clears it on either outcome.
        InterstitialAdLoaderAC.isAdLoading = true;
        load(activity, ApplicationHelper.getAdmobInterstitialAC(activity), listener, interstitialAd -> {
            InterstitialAdLoaderAC.isAdLoading = false;
            // A failed load passes null, so isAdLoaded ends false after a failure.
            InterstitialAdLoaderAC.isAdLoaded = interstitialAd != null;
        });
    }

    public static void loadAD(Activity activity, AdmobInterstitialLoadListener listener) {
        InterstitialAdLoaderAD.setActivity(activity, listener);
        // The AD ad keeps no loaded flag, so its result callback does nothing.
        load(activity, ApplicationHelper.getAdmobInterstitialAD(activity), listener, interstitialAd -> {
        });
    }

    /**
     * Loads an interstitial; onResult hears of the ad, or of null when none could be loaded.
     */
    private static void load(Context context, String adUnitId, AdmobInterstitialLoadListener listener,
                             Consumer<InterstitialAd> onResult) {
        // Called before the request is sent, so the listener always hears of the start before any
        // result.
        listener.onAdLoadingStart();
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The flags are updated before the listener runs, so a listener that checks
                // InterstitialAdLoaderAC already sees the new state.
                onResult.accept(interstitialAd);
                listener.onLoadedAd(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onResult.accept(null);
                listener.onFailToLoadAd();
            }
        });
    }

    /**
     * Shows a loaded interstitial; the listener hears when it is closed.
     */
    static void show(Activity activity, InterstitialAd interstitialAd, AdmobInterstitialLoadListener listener) {
        // The callback is set before show so the dismissal is not missed; with a null listener the
        // close is ignored.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (listener != null) {
                    listener.onCloseAd();
                }
            }
        });
        interstitialAd.show(activity);
    }
}
