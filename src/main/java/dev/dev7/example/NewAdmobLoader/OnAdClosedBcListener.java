/*
 * A single callback with no arguments, onAdBcClosed, for an ad's close.
 */
package dev.dev7.example.NewAdmobLoader;

public interface OnAdClosedBcListener {
    void onAdBcClosed();
}
