/*
 * Drives the splash from launch against the backend and checks each way the start can end. The
 * happy path asks for the VPN permission and reaches the main screen. Otherwise the start is
 * stopped by a missing network, another VPN, mirrors that all fail, or a forced update, and the
 * first two resume once their cause is gone.
 */
package dev.dev7.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dragonalwaysbest.org.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ModelSaver;
import dev.dev7.example.NewHelper.VpnConditionManagerNew;

/**
 * The start: the splash up to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashAsksForTheVpnPermissionAndOpensTheMainScreenWithTheFirstServer() throws Exception {
        Host host = new Host(Host.DATA);
        host.vpnPermissionNotYetGiven();
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.front() instanceof DragonActivity, 20);
        assertEquals("Frankfurt #101", host.text(R.id.txt_country));
        // Only the main screen is left, so the splash is no longer among the open screens.
        assertEquals(1, host.screens.size());
        assertTrue(host.backend.requests.contains("GET http://ip-api.com/json/"));
        // The first mirror, api-one, is expected to be asked, although the backend would answer
        // any of the four mirrors the same way.
        assertTrue(host.backend.requests.stream().anyMatch(request -> request.startsWith("GET https://api-one.example/api/getgeneralapp/dragonnew/Example_Telecom/")));
        // This URL comes from the appSetting that the backend serves, so the setting was saved as
        // it was given.
        assertEquals("http://check.example/ip", ModelSaver.getAppSetting(host.app).getUrl());
        assertEquals("101", ApplicationHelper.getServerId(host.app));
        assertFalse(ApplicationHelper.getIsIranian(host.app));
        assertFalse(VpnConditionManagerNew.isConnected());
    }

    @Test
    public void withoutANetworkTheSplashShowsTheNetworkErrorAndRetryGoesOn() throws Exception {
        Host host = new Host(Host.DATA);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so it can be put back before Retry, which then has to
        // find it restored to go on.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.screen().contains("No internet connection"), 10);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.tap("Retry");
        host.runUntil(() -> host.front() instanceof DragonActivity, 20);
    }

    @Test
    public void anotherVpnStopsTheSplashUntilTheUserDisconnectsIt() throws Exception {
        Host host = new Host(Host.DATA);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.screen().contains("Another VPN is connected. Disconnect it to use this app"), 10);
        host.tap("Disconnect");
        assertEquals(Settings.ACTION_VPN_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
        host.run(3000);
        assertTrue(host.front() instanceof DragonSplashActivity);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_VPN, null);
        // No tap follows the removal of the VPN network, so the splash has to notice by itself
        // that the other VPN is gone.
        host.runUntil(() -> host.front() instanceof DragonActivity, 20);
    }

    @Test
    public void whenEveryMirrorFailsTheRetriesEndInTheNetworkError() throws Exception {
        Host host = new Host(Host.DATA);
        String backendPort = System.getProperty("https.proxyPort");
        // HTTPS is sent to a port the test expects nothing to answer, so every mirror request
        // fails. Plain HTTP, such as the ip-api call, still goes through http.proxyPort.
        System.setProperty("https.proxyPort", "18489");
        try {
            host.launch(DragonSplashActivity.class);
            host.runUntil(() -> host.screen().contains("No internet connection"), 30);
            assertTrue(host.front() instanceof DragonSplashActivity);
            assertEquals(null, ModelSaver.getServer(host.app));
        } finally {
            // Proxy settings are JVM-wide system properties, so leaving this port set would break
            // later tests in the same JVM.
            System.setProperty("https.proxyPort", backendPort);
        }
    }

    @Test
    public void aForcedUpdateStopsTheSplashAtTheUpdateDialog() throws Exception {
        Host host = new Host(Host.data(data -> {
            data.getAsJsonObject("appSetting").addProperty("storeVersion", "1.2");
            data.getAsJsonObject("appSetting").addProperty("updateForce", true);
        }));
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.screen().contains("A new version of the app is available"), 20);
        // Waiting on past the dialog shows the splash is held there rather than moving on behind
        // it.
        host.run(3000);
        assertTrue(host.front() instanceof DragonSplashActivity);
        host.tap("Update");
        assertEquals("market://details?id=com.dragonalwaysbest.org", host.outside.get(host.outside.size() - 1).getDataString());
    }
}
