/*
 * Robolectric tests of the main screen's connect button. They cover a full connect with its IP
 * check, success log, 300 ms vibration and AC ad; the permission request when the VPN is not yet
 * allowed; a server without config; and a second tap that cancels while checking. The connect
 * helper is reused by DisconnectTest.
 */
package dev.dev7.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.dragonalwaysbest.org.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import dev.dev7.example.NewHelper.VpnConditionManagerNew;

/**
 * Connecting from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Opens the main screen, taps connect and waits up to 20 seconds for the connected screen,
     * then returns with that screen still in front.
     */
    static Host connect(String data) throws Exception {
        Host host = Host.openMainScreen(data);
        host.tap("Tap To Connect");
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        return host;
    }

    @Test
    public void aTapConnectsChecksShowsTheAcAdAndOpensTheConnectedScreen() throws Exception {
        Host host = Host.openMainScreen(Host.DATA);
        host.tap("Tap To Connect");
        // The status changes on the tap itself, before the connected screen opens.
        assertEquals("Connecting ...", host.text(R.id.txt_status));
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        assertTrue(host.screen().contains("[Connected]"));
        // Going back from the connected screen returns to the main screen, whose status then reads
        // CONNECTED.
        host.back();
        assertEquals("CONNECTED", host.text(R.id.txt_status));
        assertTrue(VpnConditionManagerNew.isConnected());
        assertTrue(host.backend.requests.contains("GET http://check.example/ip"));
        assertEquals("101", host.backend.successLogs.get(0).get("ServerId").getAsString());
        // 300 is the connected vibration length set in VibratorHelper.
        assertEquals(300, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream()
                .anyMatch(log -> log.msg.equals("shown: ca-app-pub-0000000000000000/0000000001 over DragonActivity")));
    }

    @Test
    public void withoutTheVpnPermissionTheTapAsksForItFirst() throws Exception {
        Host host = Host.openMainScreen(Host.DATA);
        // The prepare result is now a permission request. Host.step answers it with RESULT_OK and
        // counts it, so the connect still completes after exactly one request.
        host.vpnPermissionNotYetGiven();
        host.tap("Tap To Connect");
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        assertEquals(1, host.vpnPermissionRequests);
    }

    @Test
    public void aServerWithoutConfigGivesTheServerNotFoundDialog() throws Exception {
        // Removing the first server's config makes the tap end in the Server not found dialog
        // instead of connecting.
        Host host = Host.openMainScreen(Host.data(data ->
                data.getAsJsonArray("servers").get(0).getAsJsonObject().remove("config")));
        host.tap("Tap To Connect");
        assertTrue(host.screen().contains("Server not found"));
        // Two seconds later the VPN is still off and the button shows its start text again.
        host.run(2000);
        assertFalse(VpnConditionManagerNew.isConnected());
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
    }

    @Test
    public void aTapWhileCheckingCancels() throws Exception {
        Host host = Host.openMainScreen(Host.DATA);
        host.tap("Tap To Connect");
        // Waits only until the VPN reports connected; the status still reads Connecting at that
        // point, and that label is tapped again.
        host.runUntil(VpnConditionManagerNew::isConnected, 10);
        host.tap("Connecting ...");
        host.run(3000);
        assertFalse(VpnConditionManagerNew.isConnected());
        assertTrue(host.front() instanceof DragonActivity);
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
        // The cancelled connect never sends the IP check request.
        assertFalse(host.backend.requests.contains("GET http://check.example/ip"));
    }
}
