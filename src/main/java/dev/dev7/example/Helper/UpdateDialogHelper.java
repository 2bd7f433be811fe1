/*
 * showUpdateDialogIfAllowed checks the version and shows the dialog only when the store version is
 * newer. isNewUpdateAvailableAndForce lets callers test for a forced update without showing
 * anything. The store version and the force switch come from ApplicationHelper, and the app's own
 * version comes from the package manager.
 */
package dev.dev7.example.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Compares the store version in the app settings with the app's own version name, part by part
 * ("1.10" is above "1.9"), and offers the update; a forced update leaves only Update and Exit.
 */
public class UpdateDialogHelper {

    public static boolean isNewUpdateAvailableAndForce(Context context) {
        return isNewUpdateAvailable(context) && ApplicationHelper.isUpdateForce(context);
    }

    public static void showUpdateDialogIfAllowed(Activity activity) {
        if (isNewUpdateAvailable(activity)) {
            showUpdateDialog(activity);
        }
    }

    public static void showUpdateDialog(Activity activity) {
        boolean isForce = ApplicationHelper.isUpdateForce(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("A new version of the app is available")
                .setCancelable(!isForce)
                .setPositiveButton("Update", (dialog, id) -> openStore(activity));
        if (isForce) {
            // Exit finishes only this activity.
            builder.setNegativeButton("Exit", (dialog, id) -> activity.finish());
        } else {
            builder.setNegativeButton("Later", null);
        }
        // Skipped when the activity is finishing, since a dialog needs a live window to attach to.
        if (!activity.isFinishing()) {
            builder.create().show();
        }
    }

    static void openStore(Activity activity) {
        // A market: link, so it needs an installed app that handles that scheme.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    private static boolean isNewUpdateAvailable(Context context) {
        String storeVersion = ApplicationHelper.getStoreVersion(context);
        // With no saved store version, no update is offered.
        if (storeVersion == null) {
            return false;
        }
        String[] store = storeVersion.split("\\.");
        String[] own = appVersion(context).split("\\.");
        // Runs to the longer length and treats missing parts as 0: store 1.10 against own 1.9
        // gives 10 − 9 = 1 at index 1, so true; 1.0 against 1 gives 0 at both indexes, so false.
        for (int i = 0; i < Math.max(store.length, own.length); i++) {
            int difference = part(store, i) - part(own, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        // Keeps a part's leading digits and drops everything from the first non-digit on: "3-beta"
        // reads as 3, and "beta" reads as 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package reads as version 0, so any store version above 0 counts as newer.
            return "0";
        }
    }
}
