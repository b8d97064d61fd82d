package com.renrilin.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.crashplan.android.AppHost;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.fragments.ServerConfigDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The log-in job from the app's start against the stand-in authority on a free loopback port:
 * server settings, log in, the user's devices listed, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogInTest {

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void serverSettingsLogInDevicesListAndLogOut() throws Exception {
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
        StandInSettings settings = new StandInSettings(p);
        server = new StandInServer(settings);
        server.start();

        final AppHost host = new AppHost();
        host.launch();
        assertTrue("no server settings", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ServerConfigDialog, 20000));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_serverconfig_address_entry)).setText("127.0.0.1:" + settings.port);
        dialog.findViewById(R.id.dialog_serverconfig_submit_button).performClick();
        assertTrue("server address refused", host.runUntil(() -> !dialog.isShowing(), 20000));

        final LoginActivity login = (LoginActivity) host.current();
        ((EditText) login.findViewById(R.id.login_email)).setText(settings.email);
        ((EditText) login.findViewById(R.id.login_password)).setText(settings.password);
        final View button = login.findViewById(R.id.login_button);
        assertTrue("service not ready", host.runUntil(() -> shadowOf(button).getOnClickListener() != null, 20000));
        button.performClick();

        assertTrue("devices not listed", host.runUntil(() -> host.current() instanceof DevicesListAsFragments
                && settings.computers.subList(1, settings.computers.size()).stream()
                        .allMatch(c -> shows(host.current().getWindow().getDecorView(), c.getName())), 40000));

        shadowOf(host.current()).clickMenuItem(R.id.menu_logout);
        assertTrue("not logged out", host.runUntil(() -> host.current() instanceof LoginActivity, 20000));
    }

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
