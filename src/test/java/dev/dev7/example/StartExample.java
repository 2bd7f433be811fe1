package dev.dev7.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the backend stand-in and the app as its host starts it, printing what each
 * screen shows until the main screen is up. Run only by name (mvn test -Dtest=StartExample).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host(Host.DATA);
        host.vpnPermissionNotYetGiven();
        host.launch(DragonSplashActivity.class);
        String shown = "";
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            if (!host.screen().equals(shown)) {
                shown = host.screen();
                System.out.println(shown);
                if (host.front() instanceof DragonActivity) return;
            }
            host.step();
        }
    }
}
