/*
 * Registers itself for activity lifecycle callbacks, and registers a receiver for the core
 * library's connection broadcast, both in onCreate. A count of resumed activities drives
 * isUserPresent, so the flag turns false only when every resumed screen has paused. The shared
 * main-thread Handler lets any class schedule delayed work, such as a polling loop.
 */
package dev.dev7.example.Application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dev.dev7.example.NewHelper.VpnConditionManagerNew;
import dev.dev7.lib.v2ray.utils.AppConfigs;

/**
 * The app: knows whether one of its screens is in front, runs delayed work on the main thread and
 * hands the VPN states that the core library broadcasts on to VpnConditionManagerNew.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so other classes read it without a reference to the application; false until the
     * first screen resumes.
     */
    public static boolean isUserPresent = false;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Goes up on each resume and down on each pause, so it stays above zero while any screen is in
     * front.
     */
    private int resumedActivities = 0;

    public static void runWithDelay(Runnable runnable, long delayMillis) {
        // Posts to the main looper whatever thread calls it, so the runnable may touch views.
        handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is cast to the library's state enum; a broadcast without STATE passes
                // null on.
                VpnConditionManagerNew.onStateChanged((AppConfigs.V2RAY_STATES) intent.getSerializableExtra("STATE"));
            }
        };
        IntentFilter filter = new IntentFilter("V2RAY_CONNECTION_INFO");
        // From API 33 a receiver can take the export flag; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
        isUserPresent = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
        // Recomputed from the count instead of being set false, so pausing one of two resumed
        // screens leaves it true: the count goes from 2 to 1 and the user is still present.
        isUserPresent = resumedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
