/*
 * Starts the app with no server and stops at the login screen's server-settings dialog, which
 * @Before waits for. One test submits bad addresses and reads the toast each one raises. The other
 * removes the active network and checks that login answers with the no-connection toast. submit
 * resets toasts first, so each result is that submission's own toast, or null if none appears
 * within 15 seconds.
 */
package com.renrilin.crashplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.fragments.ServerConfigDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The login screen of an enterprise install: its server-settings dialog checks the address, and
 * logging in needs a network.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	private AppHost host;
	private Dialog dialog;

	@Before
	public void reachLogin() {
		host = new AppHost();
		host.launch();
		// Both conditions are needed: the login activity can be current before its server-settings
		// dialog is shown.
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity
				&& ShadowDialog.getLatestDialog() instanceof ServerConfigDialog, 20000));
		dialog = ShadowDialog.getLatestDialog();
	}

	@Test
	public void serverSettingsRefuseBadAddresses() throws IOException {
		// Text that isn't a usable address is refused as invalid, while an empty entry is reported
		// as server unavailable instead.
		assertEquals(str(R.string.invalid_server_address), submit("no such host!"));
		assertEquals(str(R.string.server_unavailable), submit(""));

		// The port is bound and then released, so nothing is listening on it when it is submitted.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		assertEquals(str(R.string.server_unavailable), submit("127.0.0.1:" + closedPort));
		// After every refusal the dialog stays open and no server config is stored.
		assertTrue(dialog.isShowing());
		assertNull(((CrashPlanApplication) RuntimeEnvironment.getApplication()).getServerConfig());
	}

	@Test
	public void loginWithoutNetworkSaysSo() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network plus the connectivity broadcast makes every registered receiver
		// see the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		Activity login = host.current();
		// the button is wired once the peer service is bound
		assertTrue(host.runUntil(() -> login.findViewById(R.id.login_button).hasOnClickListeners(), 10000));
		((EditText) login.findViewById(R.id.login_email)).setText("user@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_button).performClick();
		// Waits up to 2 seconds; the assertion after it reports a missing or wrong toast.
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);

		assertEquals(str(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
	}

	private String submit(String address) {
		ShadowToast.reset();
		((EditText) dialog.findViewById(R.id.dialog_serverconfig_address_entry)).setText(address);
		dialog.findViewById(R.id.dialog_serverconfig_submit_button).performClick();
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
