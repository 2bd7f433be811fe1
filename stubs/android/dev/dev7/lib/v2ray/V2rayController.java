// Stand-in for the VPN core library dev.dev7.lib.v2ray (a device-level service, not rebuilt here).
// Like the library it broadcasts "V2RAY_CONNECTION_INFO" with the extra "STATE" as the tunnel comes
// up and goes down. While connected it routes the app's HTTP and HTTPS through the server that the
// config names (its first outbound's address and port) by switching the JVM's proxy settings, which
// it restores on stop: a server that does not answer there makes every request fail, as on a device.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import dev.dev7.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

public class V2rayController {
    private static final long CONNECT_MILLIS = 500;
    private static final String[] PROXY_KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static V2RAY_STATES state = V2RAY_STATES.V2RAY_DISCONNECTED;
    private static String[] proxyBeforeStart;
    private static int starts;

    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApplications) {
        Context app = context.getApplicationContext();
        JSONObject server;
        try {
            server = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                    .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        } catch (JSONException | NullPointerException e) {
            StopV2ray(app);
            return;
        }
        int start = ++starts;
        broadcast(app, V2RAY_STATES.V2RAY_CONNECTING);
        MAIN.postDelayed(() -> {
            if (start != starts || state != V2RAY_STATES.V2RAY_CONNECTING) return;
            if (proxyBeforeStart == null) {
                proxyBeforeStart = new String[PROXY_KEYS.length];
                for (int i = 0; i < PROXY_KEYS.length; i++) proxyBeforeStart[i] = System.getProperty(PROXY_KEYS[i]);
            }
            String address = server.optString("address");
            String port = String.valueOf(server.optInt("port"));
            setProxy(new String[]{address, port, address, port});
            broadcast(app, V2RAY_STATES.V2RAY_CONNECTED);
        }, CONNECT_MILLIS);
    }

    public static void StopV2ray(Context context) {
        starts++;
        if (proxyBeforeStart != null) {
            setProxy(proxyBeforeStart);
            proxyBeforeStart = null;
        }
        if (state != V2RAY_STATES.V2RAY_DISCONNECTED) broadcast(context.getApplicationContext(), V2RAY_STATES.V2RAY_DISCONNECTED);
    }

    private static void setProxy(String[] values) {
        for (int i = 0; i < PROXY_KEYS.length; i++) {
            if (values[i] == null) System.clearProperty(PROXY_KEYS[i]);
            else System.setProperty(PROXY_KEYS[i], values[i]);
        }
    }

    private static void broadcast(Context context, V2RAY_STATES newState) {
        state = newState;
        context.sendBroadcast(new Intent("V2RAY_CONNECTION_INFO").setPackage(context.getPackageName()).putExtra("STATE", newState));
    }
}
