/*
 * Tests the disconnect confirmation, reached by tapping the CONNECTED button after a full connect.
 * Yes shows the AD ad, stops the VPN, vibrates for 150 ms and opens the disconnected screen. No
 * closes the dialog and keeps the connection.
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
 * Disconnecting from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    /**
     * Goes back from the connected screen first, so the tap lands on the main screen's CONNECTED
     * button and opens the confirmation.
     */
    private static Host connectAndTapTheButton() throws Exception {
        Host host = ConnectTest.connect(Host.DATA);
        host.back();
        host.tap("CONNECTED");
        return host;
    }

    @Test
    public void yesShowsTheAdAdStopsTheVpnAndOpensTheDisconnectedScreen() throws Exception {
        Host host = connectAndTapTheButton();
        host.tap("Yes, disconnect");
        host.runUntil(() -> host.front() instanceof DisConnectActivity, 10);
        assertTrue(host.screen().contains("[Disconnected]"));
        assertFalse(VpnConditionManagerNew.isConnected());
        assertEquals(150, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream()
                .anyMatch(log -> log.msg.equals("shown: ca-app-pub-0000000000000000/0000000002 over DragonActivity")));
        host.back();
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
    }

    @Test
    public void noLeavesTheVpnConnected() throws Exception {
        Host host = connectAndTapTheButton();
        host.tap("No");
        // Two seconds on, no dialog remains over the main screen and the VPN is still connected.
        host.run(2000);
        assertTrue(host.dialogs().isEmpty());
        assertTrue(VpnConditionManagerNew.isConnected());
        assertEquals("CONNECTED", host.text(R.id.txt_status));
    }
}
