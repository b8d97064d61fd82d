package com.renrilin.crashplan.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.LoginActivity;
import com.renrilin.crashplan.android.activity.DownloadedFilesAsFragments;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.fragments.ServerConfigDialog;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.standin.StandInServer;
import com.renrilin.standin.StandInSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app logged in to the stand-in server, on its devices list, with files recorded as downloaded
 * the way the app records them: the node row browsing inserts, then state and local path as the
 * restore controller writes them when a download completes.
 */
public class LoggedInApp {
	public static final long BACKED_UP = 1765965600000L;
	public final AppHost host = new AppHost();
	private static final Map<Integer, String> SETTINGS = new HashMap<>();
	public StandInSettings settings;
	private Properties standIn;
	/** The stand-in; a test may stop it and put a new one here. */
	public StandInServer server;
	private Device device;
	private long destinationGuid;

	/** The stand-in's settings file on a free loopback port; each key=value overrides a setting. */
	public static Properties standIn(String... overrides) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(StandInSettings.DEFAULT_FILE)) {
			p.load(in);
		}
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			p.setProperty("port", Integer.toString(free.getLocalPort()));
		}
		for (String setting : overrides) {
			p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		return p;
	}

	/**
	 * Starts the stand-in (each key=value overrides a setting of stubs/standin.properties) and gives
	 * the app mounted storage and its own listening port, so app tests don't wait on the fixed one.
	 */
	public LoggedInApp serve(String... standInSettings) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		standIn = standIn(standInSettings);
		settings = new StandInSettings(standIn);
		server = new StandInServer(settings);
		server.start();
		try (ServerSocket free = new ServerSocket(0)) {
			setting(R.string.listen_port, Integer.toString(free.getLocalPort()));
		}
		return this;
	}

	/** Launches the app, gives the stand-in's address in the server settings and waits for the login button. */
	public LoginActivity reachLogin() {
		host.launch();
		assertTrue("no server settings", host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ServerConfigDialog, 20000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_serverconfig_address_entry)).setText("127.0.0.1:" + standIn.getProperty("port"));
		dialog.findViewById(R.id.dialog_serverconfig_submit_button).performClick();
		assertTrue("server address refused", host.runUntil(() -> !dialog.isShowing(), 20000));
		loginButton();
		return (LoginActivity) host.current();
	}

	/** The shown login screen's button, once the service it needs is bound. */
	private View loginButton() {
		View button = host.current().findViewById(R.id.login_button);
		assertTrue("service not ready", host.runUntil(() -> shadowOf(button).getOnClickListener() != null, 20000));
		return button;
	}

	/** Logs in on the shown login screen as the stand-in's user and waits for the devices list. */
	public void submitLogIn() {
		View button = loginButton();
		((EditText) host.current().findViewById(R.id.login_email)).setText(standIn.getProperty("user.email"));
		((EditText) host.current().findViewById(R.id.login_password)).setText(standIn.getProperty("user.password"));
		button.performClick();
		assertTrue("devices not listed", host.runUntil(() -> host.current() instanceof DevicesListAsFragments
				&& host.current().findViewById(R.id.computer_downloadedfiles_name) != null, 40000));
	}

	/** Starts the stand-in with these settings (key=value) and logs in to it from the app's start. */
	public LoggedInApp logIn(String... standInSettings) throws Exception {
		serve(standInSettings);
		reachLogin();
		submitLogIn();
		for (Device d : DevicesManager.getAllDevices(host.current())) {
			if (device == null && !d.getDestinations().isEmpty()) {
				device = d;
				Destination destination = d.getDestinations().get(0);
				destinationGuid = destination.getDestinationGuid() != 0L ? destination.getDestinationGuid() : destination.getGuid();
			}
		}
		return this;
	}

	/** Gives one of the app's settings (string resources AppConfig reads) another value. */
	public static void setting(int id, String value) {
		SETTINGS.put(id, value);
		Application app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return SETTINGS.containsKey(id) ? SETTINGS.get(id) : super.getString(id);
			}
		};
		AppConfig.initialize(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return changed;
			}
		});
	}

	public void stop() throws InterruptedException {
		host.quit();
		SETTINGS.clear();
		// the app's countdown to stop its unused service would otherwise stop the next test's
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("ServiceManager$Timer")) {
				t.interrupt();
				t.join(5000);
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	/** A file downloaded into the app's folder and recorded in the given state (4 done, 7 newer version backed up). */
	public BrowseNode download(String name, byte[] content, int state) throws Exception {
		File dir = Utils.findStorageDirForLocation(Utils.StorageLocation.REQUIRE_EXTERNAL);
		File file = new File(Utils.buildUniquePath(dir.getPath(), name));
		Files.write(file.toPath(), content);
		String remote = "/home/sam/" + name;
		BrowseNode node = new BrowseNode(FileId.getFileId(remote), new DestinationUsage(device.getGuid(), destinationGuid),
				FileId.getFileId("/home/sam"), remote, null, 0, 0, new Date(BACKED_UP), content.length);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.insert(ArchiveProviderContracts.Nodes.CONTENT_URI, node.toContentValues());
		QueryHelper.updateNodeState(resolver, node.toUniqueNode(), state);
		QueryHelper.updateLocalSafePath(resolver, node.toUniqueNode(), file.getPath());
		return QueryHelper.getBrowseNode(RuntimeEnvironment.getApplication(), node.toUniqueNode());
	}

	/** Opens the downloaded-files screen from the devices list's row and waits for its rows. */
	public ListView openDownloads(int rows) {
		((View) host.current().findViewById(R.id.computer_downloadedfiles_name).getParent().getParent()).performClick();
		return openDownloadsShown(rows);
	}

	/** Waits for the downloaded-files screen with its rows. */
	public ListView openDownloadsShown(int rows) {
		assertTrue("downloaded files not listed", host.runUntil(() -> host.current() instanceof DownloadedFilesAsFragments
				&& list() != null && list().getCount() == rows && list().getChildCount() == rows, 20000));
		return list();
	}

	public ListView list() {
		return (ListView) host.current().findViewById(android.R.id.list);
	}

	/** The names the list shows, in order. */
	public String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list().getChildCount(); i++) {
			names.append(names.length() == 0 ? "" : ",")
					.append(((TextView) list().getChildAt(i).findViewById(R.id.node_browse_name)).getText());
		}
		return names.toString();
	}

	/** Taps row i as a user would. */
	public void tap(int i) {
		shadowOf(list()).performItemClick(i);
		host.runUntil(() -> true, 1000);
	}

	public static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
