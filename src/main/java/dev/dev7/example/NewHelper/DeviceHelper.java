/*
 * Reads the SIM operator's name and the device's Android ID from system services.
 */
package dev.dev7.example.NewHelper;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceHelper {

    public static String getOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives an empty string when no SIM is ready.
        return telephonyManager.getSimOperatorName();
    }

    public static String getAndroidId(Context context) {
        // From Android 8 this value differs per app signing key and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
