package com.renrilin.crashplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilin.backup.DataKey;
import com.renrilin.crashplan.android.activity.BrowseArchiveActivity;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.standin.engine.EngineBackupManager;
import com.renrilin.standin.engine.EngineExample;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * A file downloaded from the stand-in's archive (written by the engine's example) shows in the
 * downloaded-files list, reached from the browse screen's menu, and opens in another app.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedFromStandInTest {
	/**
	 * Holds the src, archive and cache folders; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Not logged in until the test runs, since the login's settings name the archive and key that
	 * the test creates first.
	 */
	private final LoggedInApp app = new LoggedInApp();

	@After
	public void stop() throws InterruptedException {
		app.stop();
	}

	@Test
	public void downloadedFileListedFromBrowseMenuAndOpened() throws Exception {
		File src = tmp.newFolder("src");
		Files.write(new File(src, "notes.txt").toPath(), "notes".getBytes());
		File archive = new File(tmp.getRoot(), "archive");
		File cache = new File(tmp.getRoot(), "cache");
		EngineExample example = new EngineExample(src, archive, cache);
		DataKey key = EngineBackupManager.loadOrCreateDataKey(new File(cache, "datakey"));
		// Closing in finally releases the engine even when the backup fails or outlasts its 60000
		// ms wait.
		try {
			example.start(key);
			assertTrue(example.backup(60000L).isCompleted());
		} finally {
			example.close();
		}
		app.logIn("archive=" + archive, "dataKey=" + key.encode(), "computers=laptop",
				"computer.laptop.guid=" + EngineExample.SOURCE_GUID);

		// opening a device sits behind the licence check: the browse screen is opened as behind it
		Activity devices = app.host.current();
		// Browsing starts at the root of the source's file tree.
		devices.startActivity(new Intent(devices, BrowseArchiveActivity.class)
				.putExtra(BrowseArchiveActivity.EXTRA_UNIQUE_NODE, new UniqueNode(EngineExample.SOURCE_GUID, FileId.ROOT_ID, 42))
				.putExtra(BrowseArchiveActivity.EXTRA_DEVICE_NAME, "Laptop")
				.putExtra(BrowseArchiveActivity.EXTRA_DESTINATION_NAME, "Stand-in server"));
		// Rows load asynchronously, so the row lookup is polled for up to 40 seconds.
		assertTrue("notes.txt not browsed", app.host.runUntil(() -> row("notes.txt") >= 0, 40000));
		app.list().performItemClick(null, row("notes.txt"), 0);
		File notes = new File(Utils.findStorageDirForLocation(Utils.StorageLocation.REQUIRE_EXTERNAL), "notes.txt");
		// "notes" is 5 bytes, so a length of 5 shows that the whole content has arrived in the
		// external storage folder under the file's own name.
		assertTrue("not downloaded", app.host.runUntil(() -> notes.length() == 5, 40000));

		org.robolectric.Shadows.shadowOf(app.host.current()).clickMenuItem(R.id.menu_downloaded_files);
		// The screen was opened from the browse menu, so this only waits for its single row and
		// does not click the devices row.
		app.openDownloadsShown(1);
		assertEquals("notes.txt", app.names());
		app.tap(0);
		assertTrue(app.host.runUntil(() -> !app.host.toOtherApps.isEmpty(), 5000));
		Intent view = app.host.toOtherApps.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(notes), view.getData());
		// The type asserted for the .txt name is text/plain.
		assertEquals("text/plain", view.getType());
	}

	/** Position of the row showing name in the shown list, or -1. */
	private int row(String name) {
		// A null list before the screen shows, or a null adapter before it loads, both give -1.
		// getView builds each row fresh, so rows scrolled out of view are found too.
		ListView list = app.list();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (name.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.node_browse_name)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}
}
