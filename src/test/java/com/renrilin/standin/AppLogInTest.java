/*
 * Logs in through LoggedInApp, checks that the devices are listed, then logs out and back in ten
 * times. The static shows is the view-tree search the other tests reuse.
 */
package com.renrilin.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.crashplan.android.AppHost;
import com.renrilin.crashplan.android.LoggedInApp;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The log-in job from the app's start against the stand-in authority on a free loopback port:
 * server settings, log in, the user's devices listed, log out and in again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogInTest {

    private final LoggedInApp app = new LoggedInApp();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void serverSettingsLogInDevicesListAndLogOut() throws Exception {
        app.logIn();
        final AppHost host = app.host;
        StandInSettings settings = app.settings;
        // subList(1, size) leaves out the first computer, and every other computer's name must be
        // shown.
        assertTrue("devices not listed", host.runUntil(() -> settings.computers.subList(1, settings.computers.size()).stream()
                .allMatch(c -> shows(host.current().getWindow().getDecorView(), c.getName())), 40000));

        // logging in again after log out works every time
        for (int cycle = 0; cycle < 10; cycle++) {
            // Each cycle logs out from the menu, waits for the login screen, and submits the login
            // again.
            shadowOf(host.current()).clickMenuItem(R.id.menu_logout);
            assertTrue("not logged out", host.runUntil(() -> host.current() instanceof LoginActivity, 20000));
            app.submitLogIn();
        }
    }

    /**
     * True when this view or any descendant is a shown TextView with exactly this text; the
     * depth-first walk stops at the first hit.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
