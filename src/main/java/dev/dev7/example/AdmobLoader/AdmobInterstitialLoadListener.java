/*
 * Callbacks that AdmobManager fires over an interstitial's life: loading starts, it loads or
 * fails, and it is closed.
 */
package dev.dev7.example.AdmobLoader;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public interface AdmobInterstitialLoadListener {
    void onAdLoadingStart();

    void onLoadedAd(InterstitialAd interstitialAd);

    void onFailToLoadAd();

    void onCloseAd();
}
