/*
 * Reports whether the device has an active network. It uses the network capabilities API on
 * Android 6.0 (API level 23) and later, and the older network info API before that.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public class InternetChecker {

    public static boolean isInternetConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean needAccessToApi = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, the result is true only when an active network exists and its
            // capabilities can be read. The capabilities themselves, such as internet access, are
            // not examined.
            if (connectivityManager.getActiveNetwork() != null) {
                NetworkCapabilities network = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());

                if (network != null) {
                    needAccessToApi = true;

                } else {
                    needAccessToApi = false;
                }
            }
        } else {
            // Before API 23, a network that is still connecting also counts as connected.
            needAccessToApi = (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) ? false : true;


        }

        return needAccessToApi;
    }

}
