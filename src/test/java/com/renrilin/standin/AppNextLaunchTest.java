package com.renrilin.standin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.crashplan.android.AppHost;
import com.renrilin.crashplan.android.LoggedInApp;
import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.service.peer.PeerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Splash auto-login: the next launch after a log in reaches the devices without the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppNextLaunchTest {

    private final LoggedInApp app = new LoggedInApp();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void nextLaunchLogsInByItself() throws Exception {
        app.logIn();
        final AppHost host = app.host;
        host.current().onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == null, 5000));
        // the app stops its service 10 s after its last screen goes
        assertTrue("service not stopped", host.runUntil(() -> !PeerService.isStarted(), 15000));

        final boolean[] loginShown = {false};
        host.launch();
        assertTrue("devices not reached", host.runUntil(() -> {
            loginShown[0] |= host.current() instanceof LoginActivity;
            return host.current() instanceof DevicesListAsFragments;
        }, 40000));
        assertFalse(loginShown[0]);
    }
}
