/*
 * Static shortcuts that start a screen from an activity with a plain explicit intent, without
 * extras or flags, or finish that activity; the connected and disconnected screens both go through
 * startActivity.
 */
package dev.dev7.example.NewHelper;

import android.app.Activity;
import android.content.Intent;

import dev.dev7.example.ConnectedActivity;
import dev.dev7.example.DisConnectActivity;

public class IntentHelper {

    public static void startActivity(Activity activity, Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
    }

    public static void startConnectActivity(Activity activity) {
        startActivity(activity, ConnectedActivity.class);
    }

    public static void startDisconnectActivity(Activity activity) {
        startActivity(activity, DisConnectActivity.class);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }
}
