package dev.dev7.example.NewHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import dev.dev7.example.Application.MainApplication;

/**
 * An app cannot stop another app's VPN: this opens the system's VPN settings for the user and tells
 * the listener once no VPN is connected any more.
 */
public class DisconnecHelper {

    public static void disconnectOtherVpn(Activity activity, OnDisconnectionListener listener) {
        activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        waitForDisconnection(activity, listener);
    }

    private static void waitForDisconnection(Activity activity, OnDisconnectionListener listener) {
        MainApplication.runWithDelay(() -> {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo vpnNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (vpnNetworkInfo != null && vpnNetworkInfo.isConnected()) {
                waitForDisconnection(activity, listener);
            } else {
                listener.onDisconnected();
            }
        }, 1000);
    }
}
