package com.renrilin.crashplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.fragments.ServerConfigDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start of the app: from the launcher, with no server running, it reaches the login screen
 * and its server-settings dialog. Also saves a screenshot (build folder, app-start.png) and prints
 * where it is, so `mvn test -Dtest=AppStartTest` runs the app the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherReachesLoginWithServerSettings() throws IOException {
		AppHost host = new AppHost();
		host.launch();

		assertTrue("login screen with server settings not reached",
				host.runUntil(() -> host.current() instanceof LoginActivity
						&& ShadowDialog.getLatestDialog() instanceof ServerConfigDialog, 20000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		File shot = new File(System.getProperty("build.dir", "target"), "app-start.png");
		save(host.current(), dialog, shot);
		System.out.println("App reached " + host.current().getClass().getSimpleName() + " showing "
				+ dialog.getClass().getSimpleName() + "; screenshot: " + shot.getAbsolutePath());
		assertEquals(LoginActivity.class, host.current().getClass());
	}

	/** Draws the screen and the dialog above it into a PNG. */
	private static void save(Activity activity, Dialog dialog, File file) throws IOException {
		View screen = activity.getWindow().getDecorView();
		View box = dialog.getWindow().getDecorView();
		// lay the dialog out at its own size, as a dialog window would be
		box.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
		box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		canvas.drawARGB(0x80, 0, 0, 0);
		canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
		box.draw(canvas);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
