/*
 * Checks how the main screen handles a server that does not connect. It reports the server to the
 * backend, which answers with the next server not yet reported, and the screen connects to that
 * one. When no server is left, it shows a dialog instead. A tap while the next server is being
 * fetched cancels the switch.
 */
package dev.dev7.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dragonalwaysbest.org.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dev.dev7.example.Helper.ApplicationHelper;

/**
 * The main screen moves on from a dead server.
 */
@RunWith(RobolectricTestRunner.class)
public class NextServerTest {

    @Test
    public void aDeadServerIsReportedAndTheNextOneConnects() throws Exception {
        // Dropping the first entry makes 102 the saved server. The test expects 102 to fail and
        // the backend to hand over 103, the next entry in the list.
        Host host = Host.openMainScreen(Host.data(data -> data.getAsJsonArray("servers").remove(0)));
        assertEquals("Amsterdam #102", host.text(R.id.txt_country));
        host.tap("Tap To Connect");
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 30);
        host.back();
        assertEquals("Paris #103", host.text(R.id.txt_country));
        assertEquals("CONNECTED", host.text(R.id.txt_status));
        assertEquals("103", ApplicationHelper.getServerId(host.app));
        assertTrue(host.backend.requests.contains("POST https://api.example/api/FailedServer"));
        assertEquals("103", host.backend.successLogs.get(0).get("ServerId").getAsString());
    }

    @Test
    public void withNoServerLeftTheDialogOffersRetryAndExit() throws Exception {
        Host host = Host.openMainScreen(Host.data(data -> {
            // Index 2 is removed before index 0 so that both indices refer to the first list,
            // taking out 103 and then 101. Removing index 0 first would shift 103 down to index 1.
            data.getAsJsonArray("servers").remove(2);
            data.getAsJsonArray("servers").remove(0);
        }));
        host.tap("Tap To Connect");
        host.runUntil(() -> host.screen().contains("Server not found"), 30);
        host.tap("Retry");
        // Retry must send a second report and get the same not-found answer, since the backend
        // keeps 102 marked failed until its data is loaded again.
        host.runUntil(() -> host.backend.requests.stream().filter("POST https://api.example/api/FailedServer"::equals).count() == 2
                && host.screen().contains("Server not found"), 10);
        host.tap("Exit");
        assertTrue(host.screens.isEmpty());
    }

    @Test
    public void aTapWhileGettingTheNextServerCancels() throws Exception {
        Host host = Host.openMainScreen(Host.data(data -> data.getAsJsonArray("servers").remove(0)));
        host.tap("Tap To Connect");
        host.runUntil(() -> host.text(R.id.txt_server).equals("Getting new server ..."), 20);
        host.tap("Connecting ...");
        host.run(3000);
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
        assertEquals("Amsterdam #102", host.text(R.id.txt_country));
        assertFalse(host.backend.requests.contains("POST https://api.example/api/FailedServer"));
    }
}
