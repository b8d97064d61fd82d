package com.renrilin.crashplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.DownloadedFilesAsFragments;
import com.renrilin.crashplan.android.model.BrowseNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The downloaded-files list of a phone (no viewer pane), reached from the devices list's row and its
 * update badge; a tap hands a file to another app.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedFilesListTest {
	/**
	 * Built fresh for each test; its host gives the current activity, a polling runUntil and the
	 * intents sent to other apps.
	 */
	private LoggedInApp app;

	@Before
	public void logIn() throws Exception {
		app = new LoggedInApp();
		// Login waits until the devices list shows its downloaded-files row, and keeps the first
		// device that has a destination, which download needs in order to record nodes.
		app.logIn();
	}

	@After
	public void stop() throws InterruptedException {
		// Quits the host, clears overridden settings, interrupts the service-stop timer threads
		// and stops the server.
		app.stop();
	}

	@Test
	public void listsDownloadsAndBadgeOpensUpdateAll() throws Exception {
		// State 4 is a finished download and state 7 a download with a newer version backed up, so
		// only b-photo.jpg counts toward the badge, which therefore reads one update.
		app.download("notes.txt", "n".getBytes(), 4);
		app.download("b-photo.jpg", "p".getBytes(), 7);
		// a refresh of the devices redraws the list with its badge, as the poller's rounds do
		shadowOf(app.host.current()).clickMenuItem(R.id.menu_refresh);
		// runUntil polls for up to 20 seconds and returns false on timeout, so a badge that never
		// shows fails with the message rather than hanging.
		assertTrue("no update badge", app.host.runUntil(() -> {
			Button badge = (Button) app.host.current().findViewById(R.id.computer_downloadedfiles_count_button);
			return badge != null && badge.getVisibility() == View.VISIBLE;
		}, 20000));
		Button badge = (Button) app.host.current().findViewById(R.id.computer_downloadedfiles_count_button);
		assertEquals(LoggedInApp.str(R.string.update, 1), badge.getText().toString());

		app.openDownloads(2);
		// b-photo.jpg is listed first even though notes.txt was downloaded first.
		assertEquals("b-photo.jpg,notes.txt", app.names());
		// Row 1 is notes.txt in state 4, with no status icon; row 0 is b-photo.jpg in state 7,
		// which shows the update button.
		assertEquals(View.GONE, app.list().getChildAt(1).findViewById(R.id.node_browse_statusicon).getVisibility());
		assertEquals(View.VISIBLE, app.list().getChildAt(0).findViewById(R.id.node_browse_update_button).getVisibility());

		app.host.current().onBackPressed();
		assertTrue(app.host.runUntil(() -> app.host.current() instanceof DevicesListAsFragments, 10000));
		// The badge must open the same screen with the updateAll extra set; getBooleanExtra falls
		// back to false, so a missing extra fails the wait.
		app.host.current().findViewById(R.id.computer_downloadedfiles_count_button).performClick();
		assertTrue(app.host.runUntil(() -> app.host.current() instanceof DownloadedFilesAsFragments
				&& app.host.current().getIntent().getBooleanExtra("updateAll", false), 10000));
	}

	@Test
	public void tapHandsFileToAnotherAppOrSaysNoneFound() throws Exception {
		BrowseNode report = app.download("report.pdf", "%PDF".getBytes(), 4);
		app.download("strange.qqq", "?".getBytes(), 4);
		// With activity checking on, Robolectric throws ActivityNotFoundException when no activity
		// resolves a started intent, and the test expects that case to surface as the
		// no_apps_found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		app.openDownloads(2);

		app.tap(0);
		assertEquals(LoggedInApp.str(R.string.no_apps_found), ShadowToast.getTextOfLatestToast());
		// Reset so that the second check reads only a toast raised by the second tap.
		ShadowToast.reset();
		app.tap(1);
		assertEquals(LoggedInApp.str(R.string.no_apps_found), ShadowToast.getTextOfLatestToast());

		// Built to match the intent the app sends for report.pdf: ACTION_VIEW on the file URI of
		// its local path, with the PDF type, so that the registered resolve info answers it.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(report.getLocalSafePath())), "application/pdf");
		ResolveInfo pdfApp = new ResolveInfo();
		pdfApp.activityInfo = new ActivityInfo();
		pdfApp.activityInfo.packageName = "org.example.pdf";
		pdfApp.activityInfo.name = "org.example.pdf.Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, pdfApp);
		app.tap(0);
		assertEquals(1, app.host.toOtherApps.size());
		// filterEquals compares action, data, type, class, package and categories but not extras,
		// so this checks the intent the app sent matches the one registered.
		assertTrue(view.filterEquals(app.host.toOtherApps.get(0)));
	}

	@Test
	public void longPressMenuDeletesAndShowsDetails() throws Exception {
		// b.txt is downloaded first but shows as row 1, below a.txt, so the delete below targets
		// it.
		BrowseNode b = app.download("b.txt", "bb".getBytes(), 4);
		app.download("a.txt", "a".getBytes(), 4);
		app.openDownloads(2);
		longPressAndChoose(1, R.id.downloaded_files_item_menu_delete);
		assertTrue(app.host.runUntil(() -> app.list().getChildCount() == 1, 10000));
		assertEquals("a.txt", app.names());
		// Delete must remove the local file as well as the list row.
		assertFalse(new File(b.getLocalSafePath()).exists());

		// After the delete only row 0, a.txt, is left; its details dialog is recognised by the
		// title that embeds the file name.
		longPressAndChoose(0, R.id.donloaded_files_item_menu_file_details);
		assertTrue(app.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& LoggedInApp.str(R.string.metadata_for_file, "a.txt").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
	}

	/**
	 * Long-presses a row and clicks the entry of its context menu with itemId. Robolectric shows
	 * that menu as an AlertDialog whose list items are MenuItems. The reset keeps
	 * getLatestAlertDialog from returning a dialog left over from an earlier step.
	 */
	private void longPressAndChoose(int row, int itemId) {
		ShadowAlertDialog.reset();
		app.list().getChildAt(row).performLongClick();
		app.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		app.host.runUntil(() -> true, 1000);
	}
}
