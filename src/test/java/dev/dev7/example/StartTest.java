package dev.dev7.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dragonalwaysbest.org.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dev.dev7.example.Helper.ModelSaver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(Host.DATA);
    }

    @Test
    public void splashAsksForTheVpnPermissionAndOpensTheMainScreenWithTheFirstServer() throws Exception {
        host.vpnPermissionNotYetGiven();
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.front() instanceof DragonActivity, 20);
        assertEquals("Frankfurt #101", host.text(R.id.txt_country));
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
        assertEquals("http://check.example/ip", ModelSaver.getAppSetting(host.app).getUrl());
        assertTrue(host.screens.size() == 1);
    }
}
