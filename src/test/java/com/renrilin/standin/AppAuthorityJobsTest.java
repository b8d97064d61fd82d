package com.renrilin.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.fragments.ServerConfigDialog;
import com.renrilin.crashplan.android.fragments.UpdateAvailableDialog;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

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

    private StandInSettings settings;
    private StandInServer server;
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.quit();
        // the app stops its service 10 s after its last screen goes: lets such timers end here
        host.runUntil(() -> false, 11000);
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        serve();
        LoginActivity login = reachLogin();
        assertEquals(str(R.string.INVALID_LOGIN), logIn(login, settings.password + "x"));
        assertEquals(str(R.string.INVALID_LOGIN), logIn(login, ""));
        assertTrue(host.current() == login);
    }

    @Test
    public void blockedDeviceIsRefused() throws Exception {
        serve("blockDevice=true");
        LoginActivity login = reachLogin();
        assertEquals(str(R.string.INVALID_LOGIN), logIn(login, settings.password));
        assertTrue(host.current() == login);
    }

    @Test
    public void devicesListRefreshAndLicenceRefusal() throws Exception {
        serve();
        logIn(reachLogin(), settings.password);
        assertTrue("devices not listed", host.runUntil(() -> host.current() instanceof DevicesListAsFragments
                && shows(settings.computers.get(2).getName()) && shows("0 Files"), 40000));

        ShadowToast.reset();
        rowOf(settings.computers.get(1).getName()).performClick();
        assertEquals(str(R.string.invalid_license), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof DevicesListAsFragments);

        // the server's backup progress moves on; refresh shows it
        settings.usages.get(1).setPercentComplete(Double.valueOf(77.5));
        assertFalse(shows("77.5%"));
        shadowOf(host.current()).clickMenuItem(R.id.menu_refresh);
        assertTrue("refresh not shown", host.runUntil(() -> shows("77.5%"), 20000));
    }

    @Test
    public void reauthorizeLogsOut() throws Exception {
        serve();
        logIn(reachLogin(), settings.password);
        assertTrue(host.runUntil(() -> host.current() instanceof DevicesListAsFragments, 40000));
        assertEquals(1, server.getAgent().reauthorize());
        assertTrue("not logged out", host.runUntil(() -> host.current() instanceof LoginActivity, 20000));
    }

    @Test
    public void loginKeyUnknownToServerSaysDeauthorized() throws Exception {
        serve();
        logInAndLeave();
        // a new server has not handed out the app's login key
        server.stop();
        server = new StandInServer(settings);
        server.start();
        ShadowToast.reset();
        awaitAppPort();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity && ShadowToast.getTextOfLatestToast() != null, 40000));
        assertEquals(str(R.string.DEAUTHORIZED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerRequiredVersionPromptsUpdate() throws Exception {
        serve("requiredVersion=" + (Long.parseLong(str(R.string.cp_version)) + 1));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=")), store);
        logIn(reachLogin(), settings.password);
        assertTrue("no update prompt", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateAvailableDialog
                && ShadowDialog.getLatestDialog().isShowing(), 40000));
        assertFalse(host.current() instanceof DevicesListAsFragments);
    }

    @Test
    public void offlineShownAndBackOnlineReconnects() throws Exception {
        serve();
        logIn(reachLogin(), settings.password);
        assertTrue("devices not reached", host.runUntil(() -> host.current() instanceof DevicesListAsFragments, 40000));
        final CrashPlanApplication app = (CrashPlanApplication) RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> !app.isNetworkConnected(), 5000));
        ShadowToast.reset();
        shadowOf(host.current()).clickMenuItem(R.id.menu_refresh);
        assertEquals(str(R.string.error_connecting_to_server_toast), ShadowToast.getTextOfLatestToast());

        // the connection to the server is lost meanwhile; left alone it is retried after 30 s or more
        final PeerServiceBinder service = ((CPFragmentActivity) host.current()).getPeerService();
        server.stop();
        assertTrue(host.runUntil(() -> !service.getPeer(settings.guid).isConnected(), 10000));
        server = new StandInServer(settings);
        server.start();
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("not reconnected", host.runUntil(() -> app.isNetworkConnected() && service.getPeer(settings.guid).isConnected(), 20000));
    }

    /** Logs in, then leaves the app by Back; its service stops once no screen uses it. */
    private void logInAndLeave() throws Exception {
        logIn(reachLogin(), settings.password);
        assertTrue("devices not reached", host.runUntil(() -> host.current() instanceof DevicesListAsFragments, 40000));
        host.current().onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == null, 5000));
        host.runUntil(() -> false, 11000);
        assertFalse("service not stopped", PeerService.isStarted());
    }

    /** The app listens on a fixed port, which app tests in other JVMs may hold: waits until it is free. */
    private static void awaitAppPort() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try (ServerSocket s = new ServerSocket()) {
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(Integer.parseInt(str(R.string.listen_port))));
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private void serve(String... overrides) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(StandInSettings.DEFAULT_FILE);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        p.setProperty("port", Integer.toString(free.getLocalPort()));
        free.close();
        for (String o : overrides) {
            p.setProperty(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
        }
        settings = new StandInSettings(p);
        server = new StandInServer(settings);
        server.start();
    }

    /** Launches the app, gives the server settings and waits for the login button. */
    private LoginActivity reachLogin() {
        host.launch();
        assertTrue("no server settings", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ServerConfigDialog, 20000));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_serverconfig_address_entry)).setText("127.0.0.1:" + settings.port);
        dialog.findViewById(R.id.dialog_serverconfig_submit_button).performClick();
        assertTrue("server address refused", host.runUntil(() -> !dialog.isShowing(), 20000));
        final LoginActivity login = (LoginActivity) host.current();
        assertTrue("service not ready", host.runUntil(() -> login.findViewById(R.id.login_button).hasOnClickListeners(), 20000));
        return login;
    }

    /** Logs in as the user with this password; returns the toast it leads to, if any. */
    private String logIn(LoginActivity login, String password) throws Exception {
        if (((CrashPlanApplication) RuntimeEnvironment.getApplication()).getGuid() == 0) {
            awaitAppPort(); // the first log in starts the app's listener
        }
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_email)).setText(settings.email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null || host.current() != login, 40000);
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean shows(String text) {
        Activity a = host.current();
        return a != null && AppLogInTest.shows(a.getWindow().getDecorView(), text);
    }

    /** The clickable row holding this text. */
    private View rowOf(String text) {
        View v = find(host.current().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View find(View view, String text) {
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
        return null;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
