package dev.dev7.example.Helper;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a rating in the store at every RATE_EVERY_RUNS-th run of the main screen.
 */
public class RateDialogHelper {
    static final int RATE_EVERY_RUNS = 5;

    public static void showRateDialogIfAllowed(Activity activity) {
        if (ApplicationHelper.getRunCount(activity) % RATE_EVERY_RUNS == 0 && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Do you like the app? Please rate it")
                    .setPositiveButton("Rate", (dialog, id) -> UpdateDialogHelper.openStore(activity))
                    .setNegativeButton("Later", null)
                    .create().show();
        }
    }
}
