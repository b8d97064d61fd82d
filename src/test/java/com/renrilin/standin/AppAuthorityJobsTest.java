/*
 * Drives the app under Robolectric through its work with the server after log in. Every test first
 * calls serve, which starts a server through LoggedInApp and keeps its settings, then reaches the
 * login screen and logs in through logIn. After that it polls with host.runUntil and asserts on
 * the boolean that call returns. Screen checks go through shows, rowOf and find, which walk the
 * current activity's view tree. Server-side changes go through app.server or the kept settings,
 * and network changes go through the shadow ConnectivityManager plus a connectivity broadcast.
 */
package com.renrilin.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.renrilin.crashplan.android.AppHost;
import com.renrilin.crashplan.android.LoggedInApp;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.fragments.UpdateAvailableDialog;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The authority jobs after log in, each from the app's start against the stand-in authority on a
 * free loopback port: refused logins, the devices list, refresh, the licence refusal, forced
 * re-authorisation, auto-login on the next launch, the update prompt and network changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAuthorityJobsTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own app and host.
     */
    private final LoggedInApp app = new LoggedInApp();
    private final AppHost host = app.host;
    /**
     * Null until serve runs, so every helper that reads it needs serve first.
     */
    private StandInSettings settings;

    /**
     * Runs after every test, failing ones included, so the app is stopped before the next test
     * starts.
     */
    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        serve();
        LoginActivity login = app.reachLogin();
        // Appending one character makes the password differ from the one the server holds, and
        // logIn returns the toast that follows.
        assertEquals(str(R.string.INVALID_LOGIN), logIn(login, settings.password + "x"));
        // An empty password gets the same message as a wrong one.
        assertEquals(str(R.string.INVALID_LOGIN), logIn(login, ""));
        // Identity comparison: the same login screen is still in front, not a new one.
        assertTrue(host.current() == login);
    }

    @Test
    public void blockedDeviceIsRefused() throws Exception {
        // The override is handed to app.serve as key=value; with it even the right password gets
        // the invalid-login message.
        serve("blockDevice=true");
        LoginActivity login = app.reachLogin();
        assertEquals(str(R.string.INVALID_LOGIN), logIn(login, settings.password));
        assertTrue(host.current() == login);
    }

    @Test
    public void devicesListRefreshAndLicenceRefusal() throws Exception {
        serve();
        logIn(app.reachLogin(), settings.password);
        assertTrue("devices not listed", host.runUntil(() -> host.current() instanceof DevicesListAsFragments
                && shows(settings.computers.get(2).getName()) && shows("0 Files"), 40000));

        // Cleared so the toast read below can only come from this click.
        ShadowToast.reset();
        // rowOf climbs from the second computer's name to its clickable row.
        rowOf(settings.computers.get(1).getName()).performClick();
        assertEquals(str(R.string.invalid_license), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof DevicesListAsFragments);

        // the server's backup progress moves on; refresh shows it
        settings.usages.get(1).setPercentComplete(Double.valueOf(77.5));
        // Checked first so that the refresh below is what brings 77.5% on screen; the test relies
        // on the server reading the changed value from the settings it was served with.
        assertFalse(shows("77.5%"));
        shadowOf(host.current()).clickMenuItem(R.id.menu_refresh);
        assertTrue("refresh not shown", host.runUntil(() -> shows("77.5%"), 20000));
    }

    @Test
    public void reauthorizeLogsOut() throws Exception {
        serve();
        logIn(app.reachLogin(), settings.password);
        assertTrue(host.runUntil(() -> host.current() instanceof DevicesListAsFragments, 40000));
        // The agent's reauthorize is expected to return 1 here, after which the app must fall back
        // to the login screen.
        assertEquals(1, app.server.getAgent().reauthorize());
        assertTrue("not logged out", host.runUntil(() -> host.current() instanceof LoginActivity, 20000));
    }

    @Test
    public void nextLaunchLogsInByItself() throws Exception {
        serve();
        logInAndLeave();
        // A one-element array so the lambda can set it; it records whether the login screen showed
        // at any poll during the relaunch.
        final boolean[] loginShown = {false};
        host.launch();
        assertTrue("devices not reached", host.runUntil(() -> {
            // Using |= keeps the flag true once any poll has seen the login screen.
            loginShown[0] |= host.current() instanceof LoginActivity;
            return host.current() instanceof DevicesListAsFragments;
        }, 40000));
        // Logging in by itself means the login screen never came up.
        assertFalse(loginShown[0]);
    }

    @Test
    public void loginKeyUnknownToServerSaysDeauthorized() throws Exception {
        serve();
        logInAndLeave();
        // a new server has not handed out the app's login key
        app.server.stop();
        // A new server built from the same settings.
        app.server = new StandInServer(settings);
        app.server.start();
        ShadowToast.reset();
        host.launch();
        // Waits for both the login screen and a toast, since either may come first.
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity && ShadowToast.getTextOfLatestToast() != null, 40000));
        assertEquals(str(R.string.DEAUTHORIZED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerRequiredVersionPromptsUpdate() throws Exception {
        // Requires one version above the app's own cp_version string parsed as a long; for
        // example, 1000 makes the server require 1001.
        serve("requiredVersion=" + (Long.parseLong(str(R.string.cp_version)) + 1));
        // Registers an activity for market search VIEW intents, so that the test's package manager
        // resolves such an intent to a store.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=")), store);
        logIn(app.reachLogin(), settings.password);
        assertTrue("no update prompt", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateAvailableDialog
                && ShadowDialog.getLatestDialog().isShowing(), 40000));
        // The prompt keeps the app from reaching the devices list.
        assertFalse(host.current() instanceof DevicesListAsFragments);
    }

    @Test
    public void offlineShownAndBackOnlineReconnects() throws Exception {
        serve();
        logIn(app.reachLogin(), settings.password);
        assertTrue("devices not reached", host.runUntil(() -> host.current() instanceof DevicesListAsFragments, 40000));
        final CrashPlanApplication application = (CrashPlanApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();

        // Clearing the network alone does not reach the app; the broadcast reports the change,
        // after which isNetworkConnected is polled.
        shadowOf(cm).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> !application.isNetworkConnected(), 5000));
        ShadowToast.reset();
        shadowOf(host.current()).clickMenuItem(R.id.menu_refresh);
        // The toast is read right after the click, with no wait.
        assertEquals(str(R.string.error_connecting_to_server_toast), ShadowToast.getTextOfLatestToast());

        // the connection to the server is lost meanwhile; left alone it is retried after 30 s or more
        final PeerServiceBinder service = ((CPFragmentActivity) host.current()).getPeerService();
        app.server.stop();
        // Waits until the app's peer for the server's guid sees the dropped connection.
        assertTrue(host.runUntil(() -> !service.getPeer(settings.guid).isConnected(), 10000));
        // A fresh server from the same settings.
        app.server = new StandInServer(settings);
        app.server.start();
        // The network is then restored and broadcast; the 20 s wait below is under the 30 s retry,
        // so the reconnect has to come from the network change.
        shadowOf(cm).setActiveNetworkInfo(network);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("not reconnected", host.runUntil(() -> application.isNetworkConnected() && service.getPeer(settings.guid).isConnected(), 20000));
    }

    /** Logs in, then leaves the app by Back; its service stops once no screen uses it. */
    private void logInAndLeave() throws Exception {
        logIn(app.reachLogin(), settings.password);
        assertTrue("devices not reached", host.runUntil(() -> host.current() instanceof DevicesListAsFragments, 40000));
        // Back on the devices list leaves the app, so no activity is current afterwards.
        host.current().onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == null, 5000));
        // the app stops its service 10 s after its last screen goes
        assertTrue("service not stopped", host.runUntil(() -> !PeerService.isStarted(), 15000));
    }

    private void serve(String... overrides) throws Exception {
        // Passes the key=value overrides to the server and keeps its settings for the helpers.
        settings = app.serve(overrides).settings;
    }

    /** Logs in as the user with this password; returns the toast it leads to, if any. */
    private String logIn(LoginActivity login, String password) throws Exception {
        // Reset so the toast read at the end belongs to this attempt; a null result means no toast
        // came.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_email)).setText(settings.email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Stops on a toast or on leaving the login screen, whichever comes first. The result is
        // not checked, so a timeout just ends in a null return.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null || host.current() != login, 40000);
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean shows(String text) {
        Activity a = host.current();
        // False when no activity is in front; the search also requires the view to be shown.
        return a != null && AppLogInTest.shows(a.getWindow().getDecorView(), text);
    }

    /** The clickable row holding this text. */
    private View rowOf(String text) {
        // Starts at the TextView whose text matches exactly.
        View v = find(host.current().getWindow().getDecorView(), text);
        // Climbs parents until it reaches the first one with a click listener, which is the row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View find(View view, String text) {
        // A depth-first search that returns the first TextView with exactly this text, shown or
        // not.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // No match anywhere below this view.
        return null;
    }

    private static String str(int id) {
        // Reads a string resource from the Robolectric application.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
