/*
 * Each test logs in through LoggedInApp, puts files into the app with download, opens the
 * downloaded-files screen and taps a row. It then drives an action, mostly through the options
 * menu, and checks the list, the files on disk, the toasts, the dialogs, the viewer pane or the
 * intents the host caught for other apps. menu() clicks an item and lets the host run once.
 * sentThroughChooser takes the last outgoing intent and unwraps its chooser. pane() returns the
 * single view inside the viewer wrapper.
 */
package com.renrilin.crashplan.android;

import static com.renrilin.crashplan.android.LoggedInApp.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrilin.crashplan.android.activity.DownloadedFilesAsFragments;
import com.renrilin.crashplan.android.activity.VideoViewerActivity;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.ui.imageviewer.TouchImageView;
import com.renrilin.crashplan.android.util.Formatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * What the downloaded-files screen of a full-size tablet (list beside the viewer pane) does with a
 * selected file: delete, save, share, open with, details, view in the pane, play a video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DownloadedFileActionsTest {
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

	/**
	 * One host pass after the click delivers the activities started and intents sent before the
	 * test checks them.
	 */
	private void menu(int id) {
		shadowOf(app.host.current()).clickMenuItem(id);
		app.host.runUntil(() -> true, 1000);
	}

	@Test
	public void deleteOneThenAllAfterConfirming() throws Exception {
		BrowseNode a = app.download("a.txt", "a".getBytes(), 4);
		BrowseNode b = app.download("b.txt", "b".getBytes(), 4);
		app.download("c.txt", "c".getBytes(), 7);
		app.openDownloads(3);
		// Tapping the second row selects b.txt, which the delete then removes, leaving a.txt and
		// c.txt.
		app.tap(1);
		menu(R.id.downloaded_files_item_menu_delete);
		// The deletion may take more than one pass, so the host runs until only two rows remain.
		assertTrue(app.host.runUntil(() -> app.list().getChildCount() == 2, 10000));
		assertEquals("a.txt,c.txt", app.names());
		assertFalse(new File(b.getLocalSafePath()).exists());

		// Delete-all asks first, with the are-you-sure message in an alert dialog.
		menu(R.id.menu_deleteall);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.are_you_sure), shadowOf(confirm).getMessage().toString());
		// Cancelling the dialog leaves both remaining files listed.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.host.runUntil(() -> true, 1000);
		assertEquals(2, app.list().getCount());

		menu(R.id.menu_deleteall);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(app.host.runUntil(() -> app.list().getCount() == 0, 10000));
		assertFalse(new File(a.getLocalSafePath()).exists());
		// Afterwards the folder that held the downloads is entirely empty, not just missing the
		// listed files.
		assertEquals(0, new File(a.getLocalSafePath()).getParentFile().list().length);
	}

	@Test
	public void saveToDownloadsShareAndOpenWith() throws Exception {
		BrowseNode notes = app.download("notes.txt", "hello".getBytes(), 4);
		app.openDownloads(1);
		app.tap(0);
		File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		menu(R.id.downloaded_files_item_menu_save_to_downloads);
		// Saving the same file again does not overwrite it: the second copy is named notes (1).txt
		// beside the first.
		menu(R.id.downloaded_files_item_menu_save_to_downloads);
		assertEquals(str(R.string.saveToEditingToast, "notes.txt"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(downloads, "notes.txt").toPath()));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(downloads, "notes (1).txt").toPath()));

		// Share and open-with both hand out the downloaded file's own location as a file URI.
		Uri file = Uri.fromFile(new File(notes.getLocalSafePath()));
		menu(R.id.downloaded_files_item_menu_share);
		Intent send = sentThroughChooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

		menu(R.id.downloaded_files_item_menu_open_with);
		Intent view = sentThroughChooser();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file, view.getData());
	}

	/**
	 * The chooser is the newest outgoing intent; removing it keeps later checks from seeing it
	 * again, and its EXTRA_INTENT holds the actual send or view intent.
	 */
	private Intent sentThroughChooser() {
		Intent chooser = app.host.toOtherApps.remove(app.host.toOtherApps.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void fileDetailsShowSizeAndLastBackup() throws Exception {
		// 2048 zero bytes, so the details show whatever size string Formatter gives for 2048.
		app.download("data.txt", new byte[2048], 4);
		app.openDownloads(1);
		app.tap(0);
		menu(R.id.downloaded_files_item_menu_file_details);
		// The details dialog may appear only after several passes, so the test waits for it.
		assertTrue(app.host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		ShadowAlertDialog details = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(str(R.string.metadata_for_file, "data.txt"), details.getTitle().toString());
		// The size line and the last-backup line are joined by a newline. The backup time is
		// LoggedInApp.BACKED_UP in the default date-time format.
		assertEquals(str(R.string.file_size, Formatter.getFileSizeString(2048L)) + "\n"
				+ str(R.string.last_backed_up, DateFormat.getDateTimeInstance().format(new Date(LoggedInApp.BACKED_UP))),
				details.getMessage().toString());
	}

	@Test
	public void viewerPaneShowsImageTurnedByExifTextAndUnsupported() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40 by 20 JPEG, encoded with ImageIO on the JVM.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		BrowseNode photo = app.download("photo.jpg", jpeg.toByteArray(), 4);
		ExifInterface exif = new ExifInterface(photo.getLocalSafePath());
		// Marking the photo as rotated 90 degrees means the viewer must turn it, so the 40 by 20
		// image is shown 20 wide and 40 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		BrowseNode readme = app.download("readme.txt", "text".getBytes(), 4);
		app.download("report.pdf", "%PDF".getBytes(), 4);
		app.openDownloads(3);

		app.tap(0);
		Bitmap shown = ((BitmapDrawable) ((TouchImageView) pane()).getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		// A text file is loaded into a WebView through its file URI.
		app.tap(1);
		assertEquals(Uri.fromFile(new File(readme.getLocalSafePath())).toString(),
				shadowOf((WebView) pane()).getLastLoadedUrl());
		// A PDF gets the not-supported panel showing its name, and nothing is sent to another app
		// to open it.
		app.tap(2);
		assertEquals("report.pdf", ((TextView) pane().findViewById(R.id.not_supported_name)).getText().toString());
		assertTrue(app.host.toOtherApps.isEmpty());
	}

	/**
	 * This test alone runs in Robolectric's native graphics mode, so the PNG's real 30-pixel width
	 * is what the shown bitmap must report.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewerPaneShowsAPng() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		app.download("plan.png", png.toByteArray(), 4);
		app.openDownloads(1);
		app.tap(0);
		assertEquals(30, ((BitmapDrawable) ((TouchImageView) pane()).getDrawable()).getBitmap().getWidth());
	}

	private android.view.View pane() {
		// The wrapper must hold exactly one child, the view for the selected file; a leftover view
		// from an earlier selection fails the test.
		ViewGroup wrapper = (ViewGroup) app.host.current().findViewById(R.id.media_view_wrapper);
		assertEquals(1, wrapper.getChildCount());
		return wrapper.getChildAt(0);
	}

	@Test
	public void videoPlaysInVideoScreenWithItsMenu() throws Exception {
		// The bytes are never played here; only the path handed to the VideoView is checked.
		BrowseNode clip = app.download("clip.mp4", new byte[64], 4);
		app.openDownloads(1);
		app.tap(0);
		// Tapping a video starts a separate activity instead of filling the pane.
		assertTrue(app.host.runUntil(() -> app.host.current() instanceof VideoViewerActivity, 10000));
		VideoView video = (VideoView) app.host.current().findViewById(R.id.videoView);
		assertEquals(clip.getLocalSafePath(), shadowOf(video).getVideoPath());

		// The video screen has its own share item, which goes out through a chooser like the
		// list's does.
		menu(R.id.video_share);
		Intent send = sentThroughChooser();
		assertEquals(Uri.fromFile(new File(clip.getLocalSafePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The video screen's downloaded-files item leads back to the list screen.
		menu(R.id.menu_downloaded_files);
		assertTrue(app.host.runUntil(() -> app.host.current() instanceof DownloadedFilesAsFragments, 10000));
	}
}
