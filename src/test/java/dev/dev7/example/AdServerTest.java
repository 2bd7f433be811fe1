/*
 * Robolectric tests that edit the ad-server data for each test through Host.data, then check the
 * path that results. They cover which ad server the splash connects to, how a failing one is
 * posted to FailedServer and skipped, the dialog when none is left, and the give-up after three
 * failed tries. A fresh Host per test resets the app's static flags that these tests check.
 */
package dev.dev7.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dragonalwaysbest.org.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.NewAdmobLoader.NewAdmobInterstitialLoaderBC;
import dev.dev7.example.NewHelper.VpnConditionManagerNew;

/**
 * The splash's ad-server warm-up for Iranian users, and the BC ad that the main screen shows
 * before it drops the ad server when the user connects.
 */
@RunWith(RobolectricTestRunner.class)
public class AdServerTest {
    /**
     * Path of the test resource that lists the ad servers; the tests read edited temporary copies
     * of it, never the file itself.
     */
    private static final String DATA = AdServerTest.class.getResource("/adserver-data.json").getPath();

    @Test
    public void theSplashWarmsTheAdServerUpAndTheMainScreenDropsItAfterTheBcAd() throws Exception {
        // Dropping the first ad server leaves 202 to be tried first, so the splash connects at
        // once and 202 becomes success log 0.
        Host host = Host.openMainScreen(Host.data(DATA, data -> data.getAsJsonArray("adServers").remove(0)));
        assertTrue(ApplicationHelper.getIsIranian(host.app));
        assertTrue(ConnectToServerChecker.isConnectedToAdServer);
        // By the time the main screen shows, the VPN is up through the ad server and the BC ad has
        // loaded.
        assertTrue(VpnConditionManagerNew.isConnected());
        assertEquals("202", host.backend.successLogs.get(0).get("ServerId").getAsString());
        assertTrue(NewAdmobInterstitialLoaderBC.isAdLoaded);
        assertEquals("Tap To Connect", host.text(R.id.txt_status));

        // Connecting swaps servers: the BC ad shows, the ad-server flag clears, the normal-server
        // flag sets, and server 101 becomes success log 1.
        host.tap("Tap To Connect");
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream()
                .anyMatch(log -> log.msg.equals("shown: ca-app-pub-0000000000000000/0000000004 over DragonActivity")));
        assertFalse(ConnectToServerChecker.isConnectedToAdServer);
        assertTrue(ConnectToServerChecker.isConnectedToNormalServer);
        assertEquals("101", host.backend.successLogs.get(1).get("ServerId").getAsString());
    }

    @Test
    public void aFailedCheckReportsTheAdServerAndTriesTheNextOne() throws Exception {
        // With the full list, the first ad server fails its check and is posted to FailedServer;
        // the second, 202, is then saved, connected and logged.
        Host host = Host.openMainScreen(DATA);
        assertTrue(host.backend.requests.contains("POST https://api-one.example/api/FailedServer"));
        assertEquals("202", ApplicationHelper.getAdServerId(host.app));
        assertTrue(ConnectToServerChecker.isConnectedToAdServer);
        assertEquals("202", host.backend.successLogs.get(0).get("ServerId").getAsString());
    }

    @Test
    public void withNoAdServerLeftTheReportEndsInTheDialogWithRetryAndExit() throws Exception {
        // Removing 202 leaves only the failing first server, so once it fails no ad server is left
        // to try.
        Host host = new Host(Host.data(DATA, data -> data.getAsJsonArray("adServers").remove(1)));
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.screen().contains("Server not found"), 20);
        assertFalse(VpnConditionManagerNew.isConnected());
        // Exit finishes every screen, so Host.step removes them all and the list ends empty.
        host.tap("Exit");
        assertTrue(host.screens.isEmpty());
    }

    @Test
    public void whenTheTriesRunOutTheSplashStopsTheVpnAndGoesOn() throws Exception {
        // Four failing ad servers remain: the first, plus copies of it with ids 203, 204 and 205.
        Host host = Host.openMainScreen(Host.data(DATA, data -> {
            JsonArray adServers = data.getAsJsonArray("adServers");
            adServers.remove(1);
            for (String id : new String[]{"203", "204", "205"}) {
                // deepCopy keeps each copy independent, so setting its id leaves the first server
                // unchanged.
                JsonObject dead = adServers.get(0).getAsJsonObject().deepCopy();
                dead.addProperty("id", id);
                adServers.add(dead);
            }
        }));
        // Only three of the four failing servers are posted, so the splash stops after three
        // tries. It still reaches the main screen, with the VPN off and no success logged.
        assertEquals(3, host.backend.requests.stream().filter("POST https://api-one.example/api/FailedServer"::equals).count());
        assertFalse(VpnConditionManagerNew.isConnected());
        assertFalse(ConnectToServerChecker.isConnectedToAdServer);
        assertTrue(host.backend.successLogs.isEmpty());
    }
}
