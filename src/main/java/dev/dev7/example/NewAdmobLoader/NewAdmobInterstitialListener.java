/*
 * Callbacks for an interstitial load with a time limit: start, loaded, failed with its error,
 * timed out, closed, or failed to show.
 */
package dev.dev7.example.NewAdmobLoader;

import com.google.android.gms.ads.LoadAdError;

public interface NewAdmobInterstitialListener {
    void onLoadingStart();

    void onLoaded();

    void onFailedToLoad(LoadAdError loadAdError);

    void onTimeOut();

    void onAdClosed();

    void onAdFailedToShowFullScreenContent();
}
