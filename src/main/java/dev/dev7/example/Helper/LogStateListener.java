/*
 * Told whether a post from SendLogToBackend got an answer or an error.
 */
package dev.dev7.example.Helper;

public interface LogStateListener {
    void onResponseLog();

    void onErrorResponseLog();
}
