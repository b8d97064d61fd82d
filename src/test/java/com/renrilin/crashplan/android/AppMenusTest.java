/*
 * Before each test, logs in through the shared LoggedInApp helper, and stops it after. Tests click
 * options-menu items on the current screen, let the host run the app's requests, and then check
 * the screen reached, the toasts shown and the intents handed to other apps. About and Help are
 * checked through the intents they send. Test-mode items stay hidden until the is_test setting is
 * true; then cache clearing, connectivity toggling with its effect on refresh, and database export
 * are each checked.
 */
package com.renrilin.crashplan.android;

import static com.renrilin.crashplan.android.LoggedInApp.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import com.renrilin.crashplan.android.activity.AboutActivity;
import com.renrilin.crashplan.android.data.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** The menu items every screen has: About, Help and, in test mode, the test-only items. */
@RunWith(RobolectricTestRunner.class)
public class AppMenusTest {
	private LoggedInApp app;

	@Before
	public void logIn() throws Exception {
		app = new LoggedInApp();
		app.logIn();
	}

	@After
	public void stop() throws InterruptedException {
		app.stop();
	}

	@Test
	public void aboutShowsVersionCopyrightAndEulaAndHelpOpensHelpAddress() {
		// Help is clicked first, so its view intent is the first of the two checked at the end.
		shadowOf(app.host.current()).clickMenuItem(R.id.menu_help);
		shadowOf(app.host.current()).clickMenuItem(R.id.menu_about);
		// About starts an activity, which becomes current only once the host has run the app's
		// start requests.
		assertTrue(app.host.runUntil(() -> app.host.current() instanceof AboutActivity, 10000));
		Activity about = app.host.current();
		assertEquals("5.2.1", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
		assertEquals(str(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)),
				((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
		about.findViewById(R.id.about_eula).performClick();
		// A condition that is already true makes runUntil do a single pass: the looper idles and
		// the intent from the EULA click is collected.
		app.host.runUntil(() -> true, 1000);

		assertEquals(2, app.host.toOtherApps.size());
		assertEquals(Intent.ACTION_VIEW, app.host.toOtherApps.get(0).getAction());
		assertEquals(str(R.string.help_url), app.host.toOtherApps.get(0).getDataString());
		assertEquals(Intent.ACTION_VIEW, app.host.toOtherApps.get(1).getAction());
		assertEquals(str(R.string.eula_url), app.host.toOtherApps.get(1).getDataString());
	}

	@Test
	public void testModeItemsShowOnlyInTestModeAndWork() throws Exception {
		assertFalse(menu().findItem(R.id.menu_clear_cache).isVisible());
		LoggedInApp.setting(R.string.is_test, "true");
		// The menu is built again after the setting changes, since the earlier one was prepared
		// under the old value.
		Menu menu = menu();
		for (int id : new int[] {R.id.menu_clear_cache, R.id.menu_toggle_connectivity, R.id.menu_export_db}) {
			assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
		}

		app.download("kept.txt", "k".getBytes(), 4);
		clickAndSettle(R.id.menu_clear_cache);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cache cleared: "));
		clickAndSettle(R.id.menu_toggle_connectivity);
		assertFalse(AppData.connectivity);
		// The title reflects the toggled state, so a freshly prepared menu is read.
		assertEquals("Connectivity: false", menu().findItem(R.id.menu_toggle_connectivity).getTitle().toString());
		// The reset lets the next check see only what the refresh shows.
		ShadowToast.reset();
		clickAndSettle(R.id.menu_refresh);
		// With connectivity off, a refresh shows the server-connection error toast.
		assertEquals(str(R.string.error_connecting_to_server_toast), ShadowToast.getTextOfLatestToast());
		clickAndSettle(R.id.menu_toggle_connectivity);
		assertTrue(AppData.connectivity);
		ShadowToast.reset();
		clickAndSettle(R.id.menu_refresh);
		// With connectivity back on, the refresh shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		clickAndSettle(R.id.menu_export_db);
		// The export lands in external storage's Download folder as crashplan.db.
		File export = new File(new File(Environment.getExternalStorageDirectory(), "Download"), "crashplan.db");
		assertTrue(export.length() > 0);
	}

	/** The options menu as the window builds it when shown. */
	private Menu menu() {
		Activity screen = app.host.current();
		Menu menu = new RoboMenu(screen);
		// Both calls run, in the order the window uses, so whatever either one sets on the items
		// is in place.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void clickAndSettle(int id) {
		shadowOf(app.host.current()).clickMenuItem(id);
		// One host pass after the click delivers the toasts and state changes the item causes.
		app.host.runUntil(() -> true, 1000);
	}
}
