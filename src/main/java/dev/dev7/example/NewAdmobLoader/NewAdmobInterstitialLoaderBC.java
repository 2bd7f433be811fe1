/*
 * Preloads an interstitial for the BC slot in the background, with no load listener, and reports
 * progress through the public isAdLoading and isAdLoaded flags. A close listener is supplied only
 * when the ad is shown. loadAd resets the shared static state, arms a main-looper timeout from the
 * saved splash timeout, and accepts only the first outcome of the current request. After a show,
 * dismissal and show failure both drop the ad, so each ad is used once and another loadAd is
 * needed. canRunAdmobProcessBC decides whether loading is permitted, based on the InterPreOne id.
 */
package dev.dev7.example.NewAdmobLoader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import dev.dev7.example.GeneralAppApi.GetAppSetting;
import dev.dev7.example.Helper.Logger;
import dev.dev7.example.Helper.ModelSaver;
import dev.dev7.example.Helper.Validator;

public class NewAdmobInterstitialLoaderBC {


    /**
     * Preloaded ad. It is cleared at load start, on timeout, on failure and once it has been
     * dismissed or has failed to show.
     */
    private static InterstitialAd interstitialAd;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable timeoutRunnable;
    /**
     * Marks that the current request has ended, so only its first outcome changes the flags.
     */
    public static boolean isAdmobProcessFinished = false;
    /**
     * True from an accepted load until the ad is dismissed or fails to show. loadAd does not clear
     * it when it starts.
     */
    public static boolean isAdLoaded = false;
    /**
     * True from loadAd until a load, failure or timeout ends the request.
     */
    public static boolean isAdLoading = false;
    /**
     * Set by showAd and called when the shown ad closes or fails to show. It stays set afterwards.
     */
    private static OnAdClosedBcListener closedBcListener;
    private static int TIMEOUT_DURATION;


    public static void loadAd(Context context, String adUnitId) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        // For example, 8 becomes 8000 ms before the request is abandoned.
        TIMEOUT_DURATION = appSetting.getSplashTimeOut() * 1000; // تحويل الثواني إلى مللي ثانية
        isAdmobProcessFinished = false;
        interstitialAd = null;
        isAdLoading = true;
        Logger.log("load bc start ");

        AdRequest adRequest = new AdRequest.Builder().build();
        // Cancels the previous request's timeout so it cannot end this one early.
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Needs no listener, so a timeout always ends the request and clears both progress
                // flags.
                if (!isAdmobProcessFinished) {
                    Logger.log("load bc timeOut");
                    isAdLoaded = false;
                    isAdLoading = false;
                    interstitialAd = null;
                    isAdmobProcessFinished = true;
                }
            }
        };
        // Captured so the callbacks can tell whether a newer loadAd has replaced this request.
        final Runnable requestTimeout = timeoutRunnable;

        handler.postDelayed(timeoutRunnable, TIMEOUT_DURATION);

        InterstitialAd.load(context, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // A load that arrives after the timeout or a newer loadAd call is dropped,
                        // leaving isAdLoaded false.
                        if (!isAdmobProcessFinished && requestTimeout == timeoutRunnable) {
                            Logger.log("load bc onAdLoaded");
                            isAdLoaded = true;
                            isAdLoading = false;
                            isAdmobProcessFinished = true;
                            // Removes the timeout now that the load has succeeded.
                            handler.removeCallbacks(timeoutRunnable);
                            interstitialAd = ad;
                            setFullScreenContentCallback();

                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Drops failures from a request that already ended or was superseded.
                        if (!isAdmobProcessFinished && requestTimeout == timeoutRunnable) {
                            Logger.log("load bc onAdFailedToLoad");
                            isAdLoading = false;
                            isAdLoaded = false;
                            isAdmobProcessFinished = true;
                            interstitialAd = null;
                            handler.removeCallbacks(timeoutRunnable);
                        }
                    }
                });
    }

    /**
     * Attaches the dismissal handling that makes each ad single-use and notifies the close
     * listener stored by showAd.
     */
    private static void setFullScreenContentCallback() {
        Logger.log("load bc setFullScreenContentCallback");

        if (interstitialAd == null) return;

        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                // An ad shows once, so it is dropped whether or not a close listener was given.
                isAdLoaded = false;
                interstitialAd = null;
                if (closedBcListener != null) {
                    Logger.log("onAdDismissedFullScreenContent");
                    closedBcListener.onAdBcClosed();

                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // A show failure is handled like a dismissal, so the ad is dropped and the
                // caller's flow continues either way.
                onAdDismissedFullScreenContent();
            }

        });
    }


    /**
     * If no ad is loaded or the activity is null, the listener is neither stored nor called.
     * Callers check isAdLoaded to know whether a close callback will come.
     */
    public static void showAd(Activity activity, OnAdClosedBcListener listener) {
        if (interstitialAd != null && activity != null) {
            closedBcListener = listener;
            interstitialAd.show(activity);
        }
    }


    /**
     * Requires saved settings, consent that allows ad requests, AdMob enabled and a valid
     * InterPreOne id.
     */
    public static boolean canRunAdmobProcessBC(Context context) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);

        if (appSetting == null || !consentInformation.canRequestAds()) {
            return false;
        }
        boolean isAdmobActive = appSetting.isAdmobActive();
        String interPreOneId = appSetting.getInterPreOne();

        return isAdmobActive && Validator.isValid(interPreOneId);


    }


}
