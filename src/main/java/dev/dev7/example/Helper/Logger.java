/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package dev.dev7.example.Helper;

import android.util.Log;

public class Logger {
    private static final String TAG = "DragonVpn";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
