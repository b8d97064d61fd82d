/*
 * Before each test, backs up a temporary folder into an archive with EngineExample, then runs the
 * app against a server serving that archive. The tests check browsing, downloads, cancels, damaged
 * and missing data, key prompts and updates. setUp writes the folder, the archive and the data
 * key. start passes the archive, the key and the laptop's guid to the server and logs in. Tests
 * open screens by intent and read or tap rows through the browse fragment's list adapter.
 * downloaded gives the path where a file is expected. backUpAgainAndRestart rewrites the archive
 * between two server runs, and host.runUntil does all waiting.
 */
package com.renrilin.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilin.backup.DataKey;
import com.renrilin.crashplan.android.AppHost;
import com.renrilin.crashplan.android.LoggedInApp;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.BrowseArchiveActivity;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.activity.DestinationsListAsFragments;
import com.renrilin.crashplan.android.activity.DownloadedFilesAsFragments;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.fragments.BrowseArchiveFragment;
import com.renrilin.crashplan.android.fragments.DatakeyDialog;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.io.path.FileId;
import com.renrilin.peer.RemotePeer;
import com.renrilin.standin.engine.EngineBackupManager;
import com.renrilin.standin.engine.EngineExample;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's browse and download jobs against the stand-in as the destination of a real archive,
 * which the engine's example writes in the test. Opening a device sits behind the app's licence
 * check, so the browse screen is opened directly with the device's root node, as by a person
 * behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class DestinationJobsTest {

    /**
     * JUnit deletes the folder after each test, so the source, archive, cache and login keys start
     * empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder that gets backed up; downloads are compared byte for byte with it.
     */
    private File src;
    /**
     * The engine writes this folder and the server serves it.
     */
    private File archive;
    /**
     * The key the archive is encrypted under; it is given to the server as dataKey.
     */
    private DataKey key;
    /** The backed-up folder's rows, sorted. */
    private static final List<String> ROOT = list("big.bin", "docs", "empty", "music", "notes.txt", "video.bin");
    /**
     * A new instance per test, so every test has its own app and host.
     */
    private final LoggedInApp app = new LoggedInApp();
    private final AppHost host = app.host;
    private StandInSettings settings;

    @Before
    public void setUp() throws Exception {
        src = tmp.newFolder("src");
        write("notes.txt", "notes".getBytes("UTF-8"));
        // 4 << 20 is 4 MiB; the fixed seeds 3 and 4 make the random contents the same on every
        // run.
        byte[] big = new byte[4 << 20]; // many 32 KB blocks
        new Random(3).nextBytes(big);
        write("big.bin", big);
        byte[] video = new byte[8 << 20];
        new Random(4).nextBytes(video);
        write("video.bin", video);
        write("docs/plan.txt", "plan".getBytes("UTF-8"));
        write("docs/report.txt", "report".getBytes("UTF-8"));
        write("music/song.mp3", "song".getBytes("UTF-8"));
        // An empty folder, which writing files would never create.
        new File(src, "empty").mkdir();
        archive = new File(tmp.getRoot(), "archive");
        File cache = new File(tmp.getRoot(), "cache");
        EngineExample example = new EngineExample(src, archive, cache);
        // Kept in the cache folder, which backUpAgainAndRestart reuses.
        key = EngineBackupManager.loadOrCreateDataKey(new File(cache, "datakey"));
        try {
            example.start(key);
            // backup(60000L) gives the backup up to 60 s, and the test fails unless it completes.
            assertTrue(example.backup(60000L).isCompleted());
        } finally {
            // Closed in finally, so the engine is closed even when the backup fails.
            example.close();
        }
    }

    /** Starts the stand-in on the archive with the settings given (key=value) and the app, and logs in. */
    private void start(String... more) throws Exception {
        // 1 << 20 is 1048576 bytes per second, so the 8 MiB video.bin takes about 8 s, long enough
        // to catch mid-download. The loginKeysFile sits in the temp folder, so login keys written
        // there are kept between server runs.
        List<String> all = new ArrayList<>(Arrays.asList("archive=" + archive.getPath(), "dataKey=" + key.encode(),
                "computers=laptop", "computer.laptop.guid=" + EngineExample.SOURCE_GUID,
                "sendRateLimit=" + (1 << 20), // video.bin takes 8 s
                "loginKeysFile=" + new File(tmp.getRoot(), "loginkeys").getPath()));
        // Extra settings come after the defaults, for example destinations=offsite.
        all.addAll(Arrays.asList(more));
        app.logIn(all.toArray(new String[0]));
        // Read back only after app.logIn has started the server with these settings.
        settings = app.settings;
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    @Test
    public void browseFoldersDownloadAFileCancelAnotherThenOffline() throws Exception {
        start();
        BrowseArchiveActivity browse = openBrowse();
        shadowOf(browse).clickMenuItem(R.id.menu_refresh); // while the root is still loading
        assertTrue("root not opened on the backed-up folder",
                host.runUntil(() -> names(browse).equals(ROOT), 40000));

        click(browse, "docs");
        assertTrue("folder not opened", host.runUntil(() -> names(browse).equals(list("plan.txt", "report.txt")), 30000));

        // A second browse screen at the root, so that "empty" is clicked from the root list.
        BrowseArchiveActivity again = openBrowse();
        assertTrue(host.runUntil(() -> names(again).contains("empty"), 30000));
        click(again, "empty");
        // The expected text is the resource filled with the destination's name and wrapped in
        // brackets.
        String message = "(" + again.getString(R.string.archive_no_files_found, settings.name) + ")";
        assertTrue("no empty-folder message", host.runUntil(() -> {
            View empty = fragment(again).getListView().getEmptyView();
            return empty instanceof TextView && message.equals(((TextView) empty).getText().toString()) && empty.isShown();
        }, 30000));
        // Asks the app's archive content provider for the node named "empty" until its
        // has_initialized_children column is 1; try-with-resources closes each cursor.
        assertTrue("empty folder not marked loaded", host.runUntil(() -> {
            try (Cursor c = again.getContentResolver().query(ArchiveProviderContracts.Nodes.CONTENT_URI,
                    new String[] {"has_initialized_children"}, "remote_filename = ?", new String[] {"empty"}, null)) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        }, 10000));

        BrowseArchiveActivity top = openBrowse();
        assertTrue(host.runUntil(() -> names(top).contains("notes.txt"), 30000));
        // The path is taken before the click; see downloaded for where it lies.
        File notes = downloaded("notes.txt");
        click(top, "notes.txt");
        // 5 bytes is the length of "notes".
        assertTrue("not downloaded", host.runUntil(() -> notes.exists() && notes.length() == 5, 40000));
        assertArrayEquals(Files.readAllBytes(new File(src, "notes.txt").toPath()), Files.readAllBytes(notes.toPath()));

        File big = downloaded("big.bin");
        click(top, "big.bin"); // many blocks
        assertTrue("big file not downloaded", host.runUntil(() -> big.exists(), 60000));
        assertArrayEquals(Files.readAllBytes(new File(src, "big.bin").toPath()), Files.readAllBytes(big.toPath()));

        click(top, "video.bin");
        // Waits until the server's destination is sending.
        assertTrue("not restoring", host.runUntil(() -> app.server.getDestination().isRestoring(), 20000));
        // A condition that never holds just lets the app run for 500 ms, so the download is under
        // way before the second tap.
        host.runUntil(() -> false, 500);
        click(top, "video.bin"); // a tap on a downloading file cancels it
        assertTrue("not stopped at the destination", host.runUntil(() -> !app.server.getDestination().isRestoring(), 5000));
        // Gives the app 3 s more before checking that nothing was written.
        host.runUntil(() -> false, 3000);
        assertFalse("cancelled download written", downloaded("video.bin").exists());

        // the device goes offline: a folder not loaded before shows the offline message
        ConnectivityManager connectivity = (ConnectivityManager) top.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared and broadcast before "music" is opened, so that a folder never
        // loaded before cannot load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        top.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        click(top, "music");
        String offline = top.getString(R.string.no_connection_parens);
        assertTrue("no offline message", host.runUntil(() -> {
            View empty = fragment(top).getListView().getEmptyView();
            // The list's empty view carries the no-connection text.
            return offline.equals(((TextView) empty).getText().toString()) && empty.isShown();
        }, 20000));
    }

    @Test
    public void backFromAFolderShowsTheParentsRows() throws Exception {
        start();
        BrowseArchiveActivity browse = openBrowse();
        assertTrue(host.runUntil(() -> names(browse).contains("docs"), 40000));
        click(browse, "docs");
        assertTrue("folder not opened", host.runUntil(() -> names(browse).equals(list("plan.txt", "report.txt")), 30000));
        // Back as Android does it: the folder's fragment is popped off the back stack
        browse.getFragmentManager().popBackStackImmediate();
        // The root's six rows must come back after the pop.
        assertTrue("root not shown again", host.runUntil(() -> names(browse).equals(ROOT), 20000));
    }

    @Test
    public void leavingTheAppCancelsAllDownloads() throws Exception {
        start();
        Activity devices = host.current();
        BrowseArchiveActivity browse = openBrowse();
        assertTrue(host.runUntil(() -> names(browse).contains("video.bin"), 40000));
        click(browse, "video.bin");
        assertTrue("not restoring", host.runUntil(() -> app.server.getDestination().isRestoring(), 20000));

        // Back on browse returns to the devices screen captured before it opened.
        browse.onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == devices, 10000));
        devices.onBackPressed(); // leaving the app cancels every download
        assertTrue("not stopped at the destination", host.runUntil(() -> !app.server.getDestination().isRestoring(), 5000));
        // Runs 2 s more before checking that no file was written.
        host.runUntil(() -> false, 2000);
        assertFalse("cancelled download written", downloaded("video.bin").exists());
    }

    @Test
    public void destinationsListShowsBothDestinationsOfTheDevice() throws Exception {
        // Adds a second destination named Offsite with guid 43 besides the one named
        // settings.name; both names must be shown.
        start("destinations=offsite", "destination.offsite.guid=43", "destination.offsite.name=Offsite");
        openDestinations();
        assertTrue("destinations not listed", host.runUntil(() -> host.current() instanceof DestinationsListAsFragments
                && AppLogInTest.shows(host.current().getWindow().getDecorView(), settings.name)
                && AppLogInTest.shows(host.current().getWindow().getDecorView(), "Offsite"), 30000));
    }

    @Test
    public void aBlockFailingItsChecksumFailsTheDownload() throws Exception {
        // The data file is found under the source guid's folder, in a directory whose name starts
        // with cpbf; the last such directory wins.
        File data = null;
        for (File dir : new File(archive, String.valueOf(EngineExample.SOURCE_GUID)).listFiles()) {
            if (dir.getName().startsWith("cpbf")) {
                data = new File(dir, "cpbdf");
            }
        }
        RandomAccessFile raf = new RandomAccessFile(data, "rw");
        // Changes one byte at a quarter and at three quarters of the file's length; for a file of
        // 1000 bytes, that is bytes 250 and 750.
        for (long at : new long[] {raf.length() / 4, raf.length() * 3 / 4}) { // within each big file's blocks
            raf.seek(at);
            int b = raf.read();
            raf.seek(at);
            // b ^ 0xff inverts all 8 bits, so the byte always differs from the original.
            raf.write(b ^ 0xff);
        }
        raf.close();
        // The data is damaged before the server starts, so the server serves the damaged archive.
        start();

        BrowseArchiveActivity browse = openBrowse();
        assertTrue(host.runUntil(() -> names(browse).contains("big.bin"), 40000));
        click(browse, "big.bin");
        // The reason is left empty, so only the start of the message is compared, whatever reason
        // the app appends.
        String failed = browse.getString(R.string.unable_to_restore, "big.bin", "");
        assertTrue("no failure shown", host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(failed), 30000));
        assertFalse(downloaded("big.bin").exists());
    }

    /** Logs in with this stand-in setting and opens the laptop's archive on the stand-in: the key is asked. */
    private Dialog keyAsked(String setting) throws Exception {
        start(setting);
        openDestinations();
        // row stays null until the destination's row is shown with a click listener.
        assertTrue(host.runUntil(() -> host.current() instanceof DestinationsListAsFragments && row(settings.name) != null, 30000));
        row(settings.name).performClick();
        assertTrue("no key asked", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatakeyDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPrivatePasswordIsAskedAWrongOneRefusedAndTheRightOneOpensTheArchive() throws Exception {
        Dialog dialog = keyAsked("user.privatePassword=private-pass1");
        EditText entry = (EditText) dialog.findViewById(R.id.alert_private_password_entry);

        // A wrong password is tried first.
        entry.setText("wrong-pass1");
        dialog.findViewById(R.id.alert_private_submit_button).performClick();
        // runUntil with an always-true condition and no timeout lets the app handle the click
        // before the toast is read.
        host.runUntil(() -> true, 0);
        assertEquals(dialog.getContext().getString(R.string.invalid_private_password), ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the dialog open for another try.
        assertTrue(dialog.isShowing());
        assertFalse(host.current() instanceof BrowseArchiveActivity);

        entry.setText("private-pass1");
        dialog.findViewById(R.id.alert_private_submit_button).performClick();
        assertTrue("archive not opened", host.runUntil(() -> host.current() instanceof BrowseArchiveActivity
                && names((BrowseArchiveActivity) host.current()).contains("notes.txt"), 40000));
    }

    @Test
    public void aCustomKeyIsAskedAWrongOneRefusedAndTheRightOneOpensTheArchive() throws Exception {
        Dialog dialog = keyAsked("user.customKey=true");
        // Switches the dialog to key entry; the same entry field then takes the key.
        dialog.findViewById(R.id.alert_archive_data_key).performClick();
        EditText entry = (EditText) dialog.findViewById(R.id.alert_private_password_entry);

        // A second key created under other-key in the temp folder, used as the wrong key.
        entry.setText(EngineBackupManager.loadOrCreateDataKey(new File(tmp.getRoot(), "other-key")).encode());
        dialog.findViewById(R.id.alert_private_submit_button).performClick();
        host.runUntil(() -> true, 0);
        assertEquals(dialog.getContext().getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The same encoding of the key that start gives the server as dataKey.
        entry.setText(key.encode());
        dialog.findViewById(R.id.alert_private_submit_button).performClick();
        assertTrue("archive not opened", host.runUntil(() -> host.current() instanceof BrowseArchiveActivity
                && names((BrowseArchiveActivity) host.current()).contains("notes.txt"), 40000));
    }

    @Test
    public void aFileTheArchiveNoLongerHasFailsAsNotBackedUp() throws Exception {
        start();
        BrowseArchiveActivity browse = openBrowse();
        assertTrue(host.runUntil(() -> names(browse).contains("notes.txt"), 40000));
        // Deleting the file and backing up again takes it out of the archive, while this screen
        // still lists it from before.
        assertTrue(new File(src, "notes.txt").delete());
        backUpAgainAndRestart();

        click(browse, "notes.txt");
        // The expected toast names the file and the not-backed-up reason.
        String failed = browse.getString(R.string.unable_to_restore, "notes.txt", browse.getString(R.string.file_not_backed_up));
        assertTrue("no failure shown", host.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 40000));
        assertFalse(downloaded("notes.txt").exists());
    }

    @Test
    public void aNewerVersionBackedUpIsMarkedAsAnUpdateAndUpdateAndUpdateAllFetchIt() throws Exception {
        start();
        BrowseArchiveActivity browse = openBrowse();
        assertTrue(host.runUntil(() -> names(browse).contains("notes.txt"), 40000));
        File notes = downloaded("notes.txt");
        click(browse, "notes.txt");
        assertTrue("not downloaded", host.runUntil(() -> notes.exists(), 40000));
        click(browse, "docs");
        assertTrue(host.runUntil(() -> names(browse).contains("plan.txt"), 30000));
        File plan = downloaded("plan.txt");
        click(browse, "plan.txt");
        assertTrue("not downloaded", host.runUntil(() -> plan.exists(), 40000));

        // The new contents are 11 and 10 bytes long, and the length checks below wait for exactly
        // those sizes.
        write("notes.txt", "newer notes".getBytes("UTF-8"));
        write("docs/plan.txt", "newer plan".getBytes("UTF-8"));
        backUpAgainAndRestart();
        // the app's background poller asks for the latest versions of its downloads every 2 minutes
        assertTrue("no update marked", host.runUntil(() -> updateButton(browse, "plan.txt") != null, 180000));
        updateButton(browse, "plan.txt").performClick();
        // plan.txt was 4 bytes before, so a length of 10 means the new version arrived.
        assertTrue("not updated", host.runUntil(() -> plan.length() == 10, 40000));
        assertArrayEquals(Files.readAllBytes(new File(src, "docs/plan.txt").toPath()), Files.readAllBytes(plan.toPath()));

        Intent all = new Intent(browse, DownloadedFilesAsFragments.class);
        all.putExtra("updateAll", true); // as the devices screen's update badge opens it
        browse.startActivity(all);
        // notes.txt becomes 11 bytes only through the update-all screen.
        assertTrue("not updated by update all", host.runUntil(() -> notes.length() == 11, 40000));
        assertArrayEquals(Files.readAllBytes(new File(src, "notes.txt").toPath()), Files.readAllBytes(notes.toPath()));
    }

    private void write(String name, byte[] bytes) throws Exception {
        File f = new File(src, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /**
     * Stops the stand-in, has the engine's example back the folder up again into the archive, and
     * starts the stand-in again on it; the app, told the network is back, logs in again with its
     * login key.
     */
    private void backUpAgainAndRestart() throws Exception {
        // Taken first, while the current screen is an app activity that holds the binder.
        PeerServiceBinder service = ((CPFragmentActivity) host.current()).getPeerService();
        app.server.stop();
        // Waits until the app sees the drop, so the next login is a new one.
        assertTrue(host.runUntil(() -> !service.getPeer(settings.guid).isConnected(), 20000));
        // The same cache folder as setUp.
        EngineExample example = new EngineExample(src, archive, new File(tmp.getRoot(), "cache"));
        try {
            example.start(key);
            assertTrue(example.backup(60000L).isCompleted());
        } finally {
            example.close();
        }
        app.server = new StandInServer(settings);
        app.server.start();
        // A connectivity broadcast with no network change prompts the app to reconnect.
        host.current().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("not logged in again", host.runUntil(() -> {
            RemotePeer peer = service.getPeer(settings.guid);
            // Logged in once the session holds Boolean.TRUE under PAC.LOGGED_IN; a missing value
            // counts as not logged in.
            return peer.isConnected() && peer.getSession() != null && Boolean.TRUE.equals(peer.getSession().get("PAC.LOGGED_IN"));
        }, 60000));
    }

    /** The clickable row of the current screen that shows the text, or null. */
    private View row(String text) {
        ArrayList<View> found = new ArrayList<View>();
        View root = host.current().getWindow().getDecorView();
        // Android's findViewsWithText matches text that contains the given text, ignoring case, so
        // several views can match; the first one with a clickable ancestor wins.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Climbing stops when the parent is not a View, which happens at the top of the tree.
            for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                // The click listener is read through the Robolectric shadow.
                if (shadowOf(at).getOnClickListener() != null) {
                    return at;
                }
            }
        }
        return null;
    }

    /** Opens the laptop's destinations list, as its row on the devices list does. */
    private void openDestinations() {
        Activity from = host.current();
        Intent intent = new Intent(from, DestinationsListAsFragments.class);
        intent.putExtra("DeviceGuid", EngineExample.SOURCE_GUID);
        intent.putExtra("DeviceName", "Laptop");
        // Starts from whatever screen is current; callers wait for the new screen themselves.
        from.startActivity(intent);
    }

    /** Opens the browse screen of the device's archive on this destination at its root. */
    private BrowseArchiveActivity openBrowse() {
        Activity from = host.current();
        Intent intent = new Intent(from, BrowseArchiveActivity.class);
        // The root node is the source guid with FileId.ROOT_ID on the destination of the server's
        // guid.
        intent.putExtra(BrowseArchiveActivity.EXTRA_UNIQUE_NODE, new UniqueNode(EngineExample.SOURCE_GUID, FileId.ROOT_ID, settings.guid));
        intent.putExtra(BrowseArchiveActivity.EXTRA_DEVICE_NAME, "Laptop");
        intent.putExtra(BrowseArchiveActivity.EXTRA_DESTINATION_NAME, settings.name);
        from.startActivity(intent);
        // Waits for a new browse screen rather than the one it started from, since tests open
        // several in a row.
        assertTrue(host.runUntil(() -> host.current() != from && host.current() instanceof BrowseArchiveActivity, 20000));
        return (BrowseArchiveActivity) host.current();
    }

    private static BrowseArchiveFragment fragment(BrowseArchiveActivity browse) {
        // Casts whatever fragment is in the browse container; names checks its type first, and the
        // other helpers expect it to be there.
        return (BrowseArchiveFragment) browse.getSupportFragmentManager().findFragmentById(R.id.browse_archive_fragment_container);
    }

    /** The names in the shown folder's rows, sorted. */
    private static List<String> names(BrowseArchiveActivity browse) {
        List<String> names = new ArrayList<String>();
        // Gives an empty list while the fragment or its view is not there yet, so polling can
        // start before the screen is ready.
        if (browse.getSupportFragmentManager().findFragmentById(R.id.browse_archive_fragment_container) instanceof BrowseArchiveFragment
                && fragment(browse).getView() != null) {
            ListView list = fragment(browse).getListView();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is built through the adapter rather than read from the ListView's
                // children, so rows outside the visible part count too.
                names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.node_browse_name)).getText().toString());
            }
        }
        // Sorted so the result can be compared with ROOT and list(...).
        Collections.sort(names);
        return names;
    }

    /** The shown update button of the row of the file in the shown folder, or null. */
    private static View updateButton(BrowseArchiveActivity browse, String name) {
        ListView list = fragment(browse).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            View update = row.findViewById(R.id.node_browse_update_button);
            // Needs an exact name match and a VISIBLE button; rows whose button is hidden are
            // skipped.
            if (name.equals(((TextView) row.findViewById(R.id.node_browse_name)).getText().toString()) && update.getVisibility() == View.VISIBLE) {
                return update;
            }
        }
        return null;
    }

    private void click(BrowseArchiveActivity browse, String name) {
        ListView list = fragment(browse).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.node_browse_name)).getText().toString())) {
                // performItemClick passes the built row, its position and id to the list's item
                // click handling, as a tap does.
                list.performItemClick(row, i, adapter.getItemId(i));
                // Lets the app handle the click before the test goes on.
                host.runUntil(() -> true, 0);
                return;
            }
        }
        // Fails the test and lists the rows that were present.
        throw new AssertionError("no row " + name + " in " + names(browse));
    }

    private File downloaded(String name) {
        // The folder is named after the app name with line breaks turned into spaces, on external
        // storage.
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name).replace('\n', ' ');
        return new File(new File(Environment.getExternalStorageDirectory(), app), name);
    }

    private static List<String> list(String... names) {
        // A mutable ArrayList, so equals compares it with the list names returns.
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, names);
        return list;
    }
}
