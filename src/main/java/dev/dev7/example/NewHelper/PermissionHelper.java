package dev.dev7.example.NewHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.activity.result.ActivityResultLauncher;

/**
 * The VPN permission: VpnService.prepare gives the system's request while the user has not allowed
 * this app's VPN.
 */
public class PermissionHelper {

    public static boolean isPermissionAllowed(Context context) {
        return VpnService.prepare(context) == null;
    }

    public static void getPermission(Activity activity, ActivityResultLauncher<Intent> launcher) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            launcher.launch(intent);
        }
    }
}
