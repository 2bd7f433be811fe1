/*
 * Tests MainActivity started directly, without the splash. open fetches the general-app answer
 * from the backend itself, saves its server and settings through ModelSaver, then launches the
 * screen. The tests cover a connect with its success log, a dead server posted before the next one
 * connects, a saved server without config that makes the screen fetch one first, a failed fetch
 * ending in a Retry dialog, disconnect's Yes and No, and the network lookup. Connection state is
 * read from States, which this screen updates.
 */
package dev.dev7.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dragonalwaysbest.org.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dev.dev7.example.GeneralAppApi.GetGeneralAppDetails;
import dev.dev7.example.GeneralAppApi.GetServerDTO;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ModelSaver;

/**
 * MainActivity, the earlier main screen, as the host starts it after the app has saved the
 * backend's server and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EarlierMainScreenTest {

    private static Host open(String data) throws Exception {
        Host host = new Host(data);
        // The answer is fetched over HTTP and parsed with the app's own DTO classes, so the saved
        // models match what the backend serves.
        try (InputStream in = new URL("http://api-one.example/api/getgeneralapp/dragonnew/x/y").openStream()) {
            GetGeneralAppDetails.Data answer = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    GetGeneralAppDetails.class).getData();
            ModelSaver.saveServer(host.app, answer.getServerDTO());
            ModelSaver.saveAppSetting(host.app, answer.getAppSettingDTO());
        }
        host.launch(MainActivity.class);
        return host;
    }

    /**
     * Connects with the connection button, waits for the connected screen and goes back, leaving
     * MainActivity in front.
     */
    static Host connect(String data) throws Exception {
        Host host = open(data);
        host.tap(R.id.btn_connection);
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        host.back();
        return host;
    }

    @Test
    public void aTapConnectsChecksAndOpensTheConnectedScreenAfterTheAcAd() throws Exception {
        Host host = connect(Host.DATA);
        assertEquals("CONNECTED", host.text(R.id.txt_status));
        assertEquals(States.CONNECTED, States.getCurrentState());
        assertEquals("101", host.backend.successLogs.get(0).get("ServerId").getAsString());
        // The success log carries the server's city as well as its id.
        assertEquals("Frankfurt am Main", host.backend.successLogs.get(0).get("city").getAsString());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream()
                .anyMatch(log -> log.msg.equals("shown: ca-app-pub-0000000000000000/0000000001 over MainActivity")));
    }

    @Test
    public void aDeadServerIsReportedAndTheNextOneConnects() throws Exception {
        // With the first server removed, 102 shows first and fails its check. It is posted to
        // FailedServer and the screen moves to 103, which connects. The 30-second limit leaves
        // room for the failed check.
        Host host = open(Host.data(data -> data.getAsJsonArray("servers").remove(0)));
        assertEquals("Amsterdam  #102", host.text(R.id.txt_country));
        host.tap(R.id.btn_connection);
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 30);
        host.back();
        assertEquals("Paris  #103", host.text(R.id.txt_country));
        assertEquals("CONNECTED", host.text(R.id.txt_status));
        assertTrue(host.backend.requests.contains("POST https://api.example/api/FailedServer"));
        assertEquals("103", host.backend.successLogs.get(0).get("ServerId").getAsString());
    }

    @Test
    public void withoutAServerConfigItGetsAServerFirstAndConnectsWithIt() throws Exception {
        Host host = open(Host.DATA);
        // A saved server with only an id and a location, and no config, makes the tap show the
        // wait dialog and fetch a server first; 101 from the fetch replaces 100.
        ModelSaver.saveServer(host.app, new Gson().fromJson("{\"id\":\"100\",\"location\":\"Nowhere\"}", GetServerDTO.class));
        host.tap(R.id.btn_connection);
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        assertTrue(host.wasShown("please wait for getting server"));
        assertEquals("101", ApplicationHelper.getServerId(host.app));
        assertTrue(host.backend.requests.contains("GET https://api-one.example/api/getgeneralapp/dragonnew/Example_Telecom/null"));
    }

    @Test
    public void whenGettingAServerFailsTheServerNotFoundDialogOffersRetry() throws Exception {
        Host host = open(Host.DATA);
        ModelSaver.saveServer(host.app, new Gson().fromJson("{\"id\":\"100\",\"location\":\"Nowhere\"}", GetServerDTO.class));
        // Moving https.proxyPort away from the backend's value makes the server fetch fail. The
        // finally block restores it, so the later Retry can succeed.
        String backendPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "18489");
        try {
            host.tap(R.id.btn_connection);
            host.runUntil(() -> host.screen().contains("Server not found"), 20);
        } finally {
            System.setProperty("https.proxyPort", backendPort);
        }
        // Retry repeats the fetch with the port restored, and the screen then connects with server
        // 101.
        host.tap("Retry");
        host.runUntil(() -> host.front() instanceof ConnectedActivity, 20);
        assertEquals("101", ApplicationHelper.getServerId(host.app));
    }

    @Test
    public void yesShowsTheAdAdThenStopsTheVpnAndOpensTheDisconnectedScreen() throws Exception {
        Host host = connect(Host.DATA);
        // Tapping the connection button again while connected opens the confirmation dialog.
        host.tap(R.id.btn_connection);
        host.tap("Yes, disconnect");
        host.runUntil(() -> host.front() instanceof DisConnectActivity, 10);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream()
                .anyMatch(log -> log.msg.equals("shown: ca-app-pub-0000000000000000/0000000002 over MainActivity")));
        host.back();
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
        // After the disconnect, States holds DISCONNECTED again.
        assertEquals(States.DISCONNECTED, States.getCurrentState());
    }

    @Test
    public void noClosesTheConfirmDialog() throws Exception {
        Host host = connect(Host.DATA);
        host.tap(R.id.btn_connection);
        host.tap("No");
        // One second on, the dialog is gone and States still holds CONNECTED.
        host.run(1000);
        assertTrue(host.dialogs().isEmpty());
        assertEquals(States.CONNECTED, States.getCurrentState());
    }

    @Test
    public void theNetworkLookupReadsTheCountryCode() throws Exception {
        // With the ad-server data, the lookup's country code marks the user Iranian within ten
        // seconds, and no Server not found dialog appears.
        Host host = open(AdServerTest.class.getResource("/adserver-data.json").getPath());
        host.runUntil(() -> ApplicationHelper.getIsIranian(host.app), 10);
        assertFalse(host.screen().contains("Server not found"));
    }
}
