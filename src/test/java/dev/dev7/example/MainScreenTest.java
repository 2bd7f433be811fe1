/*
 * Checks the main screen once the splash has opened it: the saved server and idle status, the run
 * counter, the rate prompt at the fifth run, and an update offer that is not forced. Each test
 * starts from the shared data, changed only where its case needs it.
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
 * The main screen that the splash opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void showsTheSavedServerAndCountsTheRun() throws Exception {
        Host host = Host.openMainScreen(Host.DATA);
        assertEquals("Frankfurt #101", host.text(R.id.txt_country));
        assertEquals("Tap To Connect", host.text(R.id.txt_status));
        assertEquals(1, ApplicationHelper.getRunCount(host.app));
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void theRateDialogShowsAtTheFifthRun() throws Exception {
        Host host = new Host(Host.DATA);
        // Four runs recorded ahead of the launch make this launch the fifth, which is the run at
        // which the rate prompt is expected.
        for (int run = 0; run < 4; run++) ApplicationHelper.increaseRunCount(host.app);
        host.launch(DragonSplashActivity.class);
        host.runUntil(() -> host.front() instanceof DragonActivity, 20);
        assertTrue(host.screen().contains("Do you like the app? Please rate it"));
        host.tap("Rate");
        assertEquals("market://details?id=com.dragonalwaysbest.org", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void anUpdateThatIsNotForcedIsOfferedOnTheMainScreen() throws Exception {
        // Only storeVersion changes here, while updateForce stays as the data has it, so the offer
        // can be put off with Later.
        Host host = Host.openMainScreen(Host.data(data -> data.getAsJsonObject("appSetting").addProperty("storeVersion", "1.0.1")));
        assertTrue(host.screen().contains("A new version of the app is available"));
        host.tap("Later");
        assertFalse(host.screen().contains("A new version"));
    }
}
