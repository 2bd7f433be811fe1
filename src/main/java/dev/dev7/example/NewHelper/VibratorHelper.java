/*
 * Vibrates the device through the system vibrator service for a fixed time per VPN change: 300 ms
 * on connect and 150 ms on disconnect, both routed through one private method.
 */
package dev.dev7.example.NewHelper;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
    private static final long CONNECTED_MILLIS = 300;
    private static final long DISCONNECTED_MILLIS = 150;

    public static void connectedVibrate(Context context) {
        vibrate(context, CONNECTED_MILLIS);
    }

    public static void disconnectVibrate(Context context) {
        vibrate(context, DISCONNECTED_MILLIS);
    }

    private static void vibrate(Context context, long millis) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
    }
}
