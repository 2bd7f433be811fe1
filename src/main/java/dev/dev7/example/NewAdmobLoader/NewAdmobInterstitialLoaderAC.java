/*
 * Loads one interstitial at a time for the AC slot, races it against a timeout read from the saved
 * app settings, and reports the result to the caller's listener. All state is static and shared,
 * and each loadAd call resets it, replaces the listener and arms a fresh timeout on the main
 * looper. The first of load, failure or timeout to arrive ends the request, and any later one is
 * ignored. canRunAdmobProcessAC decides whether a load may be tried, and showAd only has an effect
 * after a load succeeds.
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

public class NewAdmobInterstitialLoaderAC {


    /**
     * Ad ready to show. It is null until onAdLoaded accepts a result, and it is reset by each new
     * load, by a timeout and by a failure.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Timeout of the current request. Its identity also marks which request is current, so
     * callbacks from older requests can be told apart.
     */
    private static Runnable timeoutRunnable;
    /**
     * Set once a request ends by load, failure or timeout, and cleared at the start of each
     * loadAd.
     */
    public static boolean isAdmobProcessFinished = false;
    /**
     * Listener from the latest loadAd call. The full-screen callbacks read this field when an
     * event fires, so a newer load also redirects close events of an ad already shown.
     */
    private static NewAdmobInterstitialListener listener;
    private static int TIMEOUT_DURATION;

    public static void loadAd(
            Context context,
            String adUnitId,
            NewAdmobInterstitialListener listener) {

        GetAppSetting appSetting = ModelSaver.getAppSetting(context);
        // For example, a setting of 5 gives a 5000 ms wait before onTimeOut.
        TIMEOUT_DURATION = appSetting.getSplashTimeOut() * 1000; // تحويل الثواني إلى مللي ثانية


        isAdmobProcessFinished = false;
        NewAdmobInterstitialLoaderAC.listener = listener;
        // Drops any earlier ad so showAd cannot show a stale one while this request is pending.
        interstitialAd = null;

        if (listener != null) listener.onLoadingStart();

        AdRequest adRequest = new AdRequest.Builder().build();

        // Cancels the previous request's pending timeout so it cannot fire during this request.
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // With a null listener the timeout does nothing and the request stays open, so a
                // later load or failure can still end it.
                if (NewAdmobInterstitialLoaderAC.listener != null && !isAdmobProcessFinished) {
                    NewAdmobInterstitialLoaderAC.listener.onTimeOut();
                    interstitialAd = null;
                    isAdmobProcessFinished = true;
                }
            }
        };
        // Captured so each load callback can check it still belongs to the current request. A
        // newer loadAd replaces timeoutRunnable, which makes the comparison fail.
        final Runnable requestTimeout = timeoutRunnable;

        handler.postDelayed(timeoutRunnable, TIMEOUT_DURATION);


        InterstitialAd.load(context, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // A load that arrives after the timeout or a newer loadAd call is dropped and
                        // the ad is not kept.
                        if (!isAdmobProcessFinished && requestTimeout == timeoutRunnable) {
                            isAdmobProcessFinished = true;
                            // The finished flag already blocks the timeout, but removing it keeps
                            // it off the queue.
                            handler.removeCallbacks(timeoutRunnable);
                            interstitialAd = ad;
                            // Registered before onLoaded so that a show started from inside
                            // onLoaded still reports close and failure.
                            setFullScreenContentCallback();
                            if (NewAdmobInterstitialLoaderAC.listener != null) NewAdmobInterstitialLoaderAC.listener.onLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Uses the same guard as onAdLoaded, so a failure after the timeout or
                        // from an older request is ignored.
                        if (!isAdmobProcessFinished && requestTimeout == timeoutRunnable) {
                            isAdmobProcessFinished = true;
                            interstitialAd = null;
                            handler.removeCallbacks(timeoutRunnable);
                            if (NewAdmobInterstitialLoaderAC.listener != null) NewAdmobInterstitialLoaderAC.listener.onFailedToLoad(loadAdError);
                        }
                    }
                });
    }

    /**
     * Forwards the loaded ad's dismissal and show failure to whichever listener is current when
     * each event fires.
     */
    private static void setFullScreenContentCallback() {
        Logger.log("setFullScreenContentCallback in AD");
        if (interstitialAd == null) return;
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                if (listener != null) listener.onAdFailedToShowFullScreenContent();
            }
        });
    }


    /**
     * Does nothing when no ad is loaded or the activity is null. The ad is not cleared after it is
     * shown.
     */
    public static void showAd(Activity activity) {
        if (interstitialAd != null && activity != null) {
            interstitialAd.show(activity);
        }
    }


    /**
     * Returns true only when settings are saved, consent permits ad requests, AdMob is enabled and
     * the AC interstitial id passes Validator.
     */
    public static boolean canRunAdmobProcessAC(Context context) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        GetAppSetting appSetting = ModelSaver.getAppSetting(context);


        if (appSetting == null || !consentInformation.canRequestAds()) {
            return false;
        }
        boolean isAdmobActive = appSetting.isAdmobActive();
        String interstitialId = appSetting.getInterAC();

        return isAdmobActive && Validator.isValid(interstitialId);

    }

}
