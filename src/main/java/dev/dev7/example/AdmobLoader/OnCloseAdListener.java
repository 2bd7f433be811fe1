/*
 * Tells the caller when a shown full-screen ad has been closed.
 */
package dev.dev7.example.AdmobLoader;

public interface OnCloseAdListener {
    void onCloseAd();
}
