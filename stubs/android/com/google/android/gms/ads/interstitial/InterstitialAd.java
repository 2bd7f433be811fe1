// Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt). A load answers a
// moment later on the main looper, as the real SDK does, so the loaders' timeouts race it; showing
// logs the ad and ends with the dismissed callback, as when the user closes the ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    static final long LOAD_MILLIS = 300;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        MAIN.postDelayed(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)), LOAD_MILLIS);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "shown: " + adUnitId + " over " + activity.getClass().getSimpleName());
        MAIN.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
