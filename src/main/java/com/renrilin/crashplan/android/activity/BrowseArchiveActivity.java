/*
 * Lets the user browse a backup archive as a stack of directory listings. The start node and names
 * come from saved state or, on a fresh start, from the launching intent. A progress fragment fills
 * the container until the peer service connects. Then onPeerServiceReady either loads that node
 * or, for a root node, first runs FindInterestingRootTask to pick the starting folder. Directory
 * clicks push a new BrowseArchiveFragment, and file clicks view, cancel or restore the file. The
 * inner ActionBarTitleHelper keeps the title in step with the directory, the selected file and
 * full-screen state.
 */
package com.renrilin.crashplan.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItem;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.fragments.BrowseArchiveFragment;
import com.renrilin.crashplan.android.fragments.CPListFragment;
import com.renrilin.crashplan.android.fragments.MediaViewer;
import com.renrilin.crashplan.android.fragments.ProgressFragment;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.task.FindInterestingRootTask;
import com.renrilin.crashplan.android.ui.CPResInfo;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;

import java.util.Arrays;
import java.util.List;

public class BrowseArchiveActivity extends CPFragmentActivity implements
		CPListFragment.CPFilesListHandler,
		BrowseArchiveFragment.BrowseArchiveFragmentCallback,
		FindInterestingRootTask.OnFindInterestingRootTaskCompleteListener {

	/**
	 * Keys shared by the launching intent extras and the saved instance state bundle.
	 */
	public static final String		EXTRA_UNIQUE_NODE			= "EXTRA_UNIQUE_NODE";
	public static final String		EXTRA_DEVICE_NAME			= "EXTRA_DEVICE_NAME";
	public static final String		EXTRA_DESTINATION_NAME		= "EXTRA_DESTINATION_NAME";

	/**
	 * Node the browse starts from; it stays null until it is read from saved state or the intent.
	 */
	private UniqueNode				initialNode;
	private String					deviceName;
	private String					destinationName;
	private ActionBarTitleHelper	actionBarTitleHelper;

	/**
	 * Running root-search task, held so onStop can cancel it; null when none is running.
	 */
	private FindInterestingRootTask	findInterestingRootTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBarTitleHelper = new ActionBarTitleHelper();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Retrieve our initial values
		if (savedInstanceState != null) {
			initialNode = savedInstanceState.getParcelable(EXTRA_UNIQUE_NODE);
			deviceName = savedInstanceState.getString(EXTRA_DEVICE_NAME);
			destinationName = savedInstanceState.getString(EXTRA_DESTINATION_NAME);
			// The helper reads the device name from the same bundle to set the first title.
			actionBarTitleHelper.onActivityCreate(savedInstanceState);
		}

		// If on the fresh start, get it from the intent.
		if (initialNode == null) {
			initialNode = getIntent().getParcelableExtra(EXTRA_UNIQUE_NODE);
			deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
			destinationName = getIntent().getStringExtra(EXTRA_DESTINATION_NAME);
			actionBarTitleHelper.onActivityCreate(getIntent().getExtras());
		}

		// A spinner fills the container until onPeerServiceReady swaps in a listing.
		addInitialProgressFragment();
	}

	private void addInitialProgressFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ProgressFragment progress = new ProgressFragment();
		ft.replace(R.id.browse_archive_fragment_container, progress);
		ft.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBarTitleHelper.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		// Cancelling and dropping the task ties the search to the visible lifetime. After the next
		// bind, onPeerServiceReady starts a fresh one if the container still holds no listing.
		if (findInterestingRootTask != null) {
			findInterestingRootTask.cancel(true);
			findInterestingRootTask = null;
		}
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The title is reset to the current directory's name before the base class handles
				// Up.
				actionBarTitleHelper.onHomeButtonClicked();
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.menu_refresh:
				// Refreshes only once the container holds a BrowseArchiveFragment.
				Fragment browseArchiveFragment = getSupportFragmentManager().
						findFragmentById(R.id.browse_archive_fragment_container);
				if (browseArchiveFragment instanceof BrowseArchiveFragment) {
					((BrowseArchiveFragment) browseArchiveFragment).refresh();
				}
				break;
			case R.id.menu_downloaded_files:
				// CLEAR_TOP reuses a downloaded-files activity already in the task instead of
				// stacking a second copy.
				Intent di = new Intent(this, DownloadedFilesAsFragments.class);
				di.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(di);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	CPResInfo getLayoutAndMenuResourceIds() {
		return new CPResInfo(R.layout.activity_browse_archive, Utils.typedList(new Integer[] { R.menu.browse_menu }));
	}

	@Override
	int getListFragmentId() {
		return R.id.browse_archive_fragment_container;
	}

	@Override
	public void onPeerServiceReady() {
		super.onPeerServiceReady();
		Fragment listFragment = getSupportFragmentManager().
				findFragmentById(R.id.browse_archive_fragment_container);

		// If the container already shows a listing the call does nothing, so a service reconnect
		// after stop and start does not reload it.
		if (!(listFragment instanceof BrowseArchiveFragment)) {
			// A root node is first resolved to a start folder by the task, which reports back
			// through onFindInterestingRootTaskComplete.
			if (UniqueNode.isRoot(initialNode)) {
				findInterestingRootTask = new FindInterestingRootTask(getPeerService(), this);
				findInterestingRootTask.execute(new UniqueNode[] { initialNode });
			} else {
				loadNodeChildrenInNewFragment(initialNode, deviceName);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved until a start node is known, so a restore without it falls back to the
		// intent extras.
		if (outState != null && initialNode != null) {
			outState.putParcelable(EXTRA_UNIQUE_NODE, initialNode);
			outState.putString(EXTRA_DEVICE_NAME, deviceName);
			outState.putString(EXTRA_DESTINATION_NAME, destinationName);
		}
	}

	@Override
	protected List<String> getInterestingActions() {
		// Only service errors are requested here; onBroadcastReceived narrows them further to
		// restore failures.
		return Arrays.asList(new String[] { "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SERVICE_ERROR" });
	}

	@Override
	public void onBroadcastReceived(Intent intent) {
		if (intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SERVICE_ERROR")) {
			final String errorCode = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_CODE");
			// Other error codes are ignored. A restore failure is toasted with the message sent
			// with the broadcast, or with the resource text when none came.
			if (errorCode != null && errorCode.equals(ServiceError.RESTORE_FAILED.toString())) {
				String errorMsg = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_MESSAGE");
				if (errorMsg == null){
					errorMsg = getString(R.string.RESTORE_FAILED);
				}
				Toaster.l(this, errorMsg);
			}
		}
	}

	@Override
	public void onBackgroundLoadInProgress(boolean isInProgress) {
		Utils.displayHeaderWorkingSpinner(this, isInProgress);
	}

	@Override
	public void onNodeClicked(BrowseNode node) {
		// A directory opens as a new listing titled with its file name; anything else is handled
		// as a file.
		if (node.isDirectory()) {
			loadNodeChildrenInNewFragment(node.toUniqueNode(), node.getFileName());
		} else {
			handleFileClick(node);
		}

		actionBarTitleHelper.onNodeClicked(node);
	}

	private void handleFileClick(BrowseNode file) {
		// Three cases are handled. A file already on the device is shown in the media viewer, one
		// still downloading is cancelled by the tap, and any other is requested for restore.
		if (file.isLocal()) {
			viewNode(file);

			MediaViewer viewer = (MediaViewer) Utils.findFragment(this, R.id.media_viewer_fragment);
			// Full-screen viewing applies only to supported files on full-size tablets held in
			// portrait.
			if (viewer != null && !viewer.isNotSupportedFile()) {
				if (Utils.isFullSizeTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					setContentFullScreen(true);
				}
			}

		} else if (file.isInDownloadingState()) {
			getPeerService().cancelDownload(file.toUniqueNode());
		} else {
			restoreFile(file);
		}
	}

	private void restoreFile(BrowseNode file) {
		// Without a network connection no restore is requested and the user gets a toast instead.
		if (cpa.isNetworkConnected()) {
			getPeerService().restoreFile(file.toUniqueNode());
		} else {
			Toaster.l(this, getString(R.string.no_connection_toast));
		}
	}

	@Override
	public void onFindInterestingRootTaskComplete(UniqueNode interestingRoot) {
		// Opens the folder the search picked, titled with the device name as for a direct start.
		loadNodeChildrenInNewFragment(interestingRoot, deviceName);
	}

	private void loadNodeChildrenInNewFragment(UniqueNode parentNode, String parentName) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.browse_archive_fragment_container);
		BrowseArchiveFragment newBrowseFragment = BrowseArchiveFragment.newInstance(parentNode, parentName);

		// The first listing replaces the progress placeholder without a back-stack entry, so Back
		// never returns to the spinner. Later listings slide in and are added to the back stack,
		// so Back pops to the parent directory.
		if (!(listFragment instanceof BrowseArchiveFragment)) {
			ft.replace(R.id.browse_archive_fragment_container, newBrowseFragment);
		} else {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
			ft.replace(R.id.browse_archive_fragment_container, newBrowseFragment);
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	@Override
	public void onCurrentDirectoryNodeChanged(UniqueNode newNode, String newName) {
		actionBarTitleHelper.onCurrentDirectoryNameChanged(newName);
	}

	@Override
	public void onBackPressed() {
		// While a file fills the screen, Back only leaves full-screen mode. Otherwise the viewer
		// is reset and the default handling pops a directory or closes the activity.
		if (isContentFullScreen) {
			setContentFullScreen(false);
			actionBarTitleHelper.onExitFullScreen();
		} else {
			MediaViewer viewer = (MediaViewer) Utils.findFragment(this, R.id.media_viewer_fragment);
			if (viewer != null) {
				viewer.resetViewer();
			}
			super.onBackPressed();
		}
	}

	/**
	 * Decides the action bar title for each event, choosing among the device name, the directory
	 * name and the selected file name.
	 */
	public class ActionBarTitleHelper {

		/**
		 * Computed once in the constructor; title changes driven by the media viewer apply only
		 * when it is true.
		 */
		boolean isFullSizeTablet = false;

		public ActionBarTitleHelper() {
			isFullSizeTablet = Utils.isFullSizeTablet(BrowseArchiveActivity.this);
		}

		public void onActivityCreate(Bundle extras) {
			// The first title is the device name from the given bundle, which must not be null.
			setActionBarTitle(extras.getString(EXTRA_DEVICE_NAME));
		}

		public void onConfigurationChanged(Configuration newConfig) {
			if (isFullSizeTablet) {
				MediaViewer viewer = getViewer();
				if (viewer != null && !viewer.isNotSupportedFile()) {
					String title = getTitleOnConfigurationChange(getListFragment());
					if (title != null) {
						setActionBarTitle(title);
					}
				}
			}
		}

		public void onHomeButtonClicked() {
			BrowseArchiveFragment fragment = getListFragment();
			if (fragment != null) {
				setActionBarTitle(fragment.getCurrentDirectoryName());
			}
		}

		public void onNodeClicked(BrowseNode node) {
			if (node.isDirectory()) {
				setActionBarTitle(node.getFileName());
			} else if (isFullSizeTablet) {
				// On a full-size tablet a local file's name becomes the title only in portrait
				// with a supported viewer, matching the full-screen rule in handleFileClick.
				if (node.isLocal() && isPortrait()) {
					MediaViewer viewer = getViewer();
					if (viewer != null && !viewer.isNotSupportedFile()) {
						setActionBarTitle(node.getFileName());
					}
				}
			}
		}

		public void onCurrentDirectoryNameChanged(String newName) {
			setActionBarTitle(newName);
		}

		public void onExitFullScreen() {
			BrowseArchiveFragment fragment = getListFragment();
			if (fragment != null) {
				setActionBarTitle(fragment.getCurrentDirectoryName());
			}
		}

		private void setActionBarTitle(String nodeName) {
			// Null becomes a single space, which passes the next check unchanged, while an empty
			// name shows as "/". For example, null gives " ", "" gives "/" and "Photos" stays
			// "Photos".
			if (nodeName == null) {
				nodeName = " ";
			}
			if (nodeName.equalsIgnoreCase("")) {
				nodeName = "/";
			}
			BrowseArchiveActivity.this.getSupportActionBar().setTitle(nodeName);
		}

		private String getTitleOnConfigurationChange(BrowseArchiveFragment frag) {
			String title = null;
			// Portrait with full-screen content uses the selected file's name, and every other
			// case with a listing uses the current directory's name. With no listing the method
			// returns null, so the caller leaves the title alone.
			if (isPortrait()) {
				if (frag != null) {
					if (isContentFullScreen) {
						title = frag.getSelectedNode().getFileName();
					} else {
						title = frag.getCurrentDirectoryName();
					}
				}
			} else if (frag != null) {
				title = frag.getCurrentDirectoryName();
			}
			return title;
		}

		private boolean isPortrait() {
			return BrowseArchiveActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}

		private BrowseArchiveFragment getListFragment() {
			Object fragment = Utils.findFragment(BrowseArchiveActivity.this, R.id.browse_archive_fragment_container);
			// Null while the container still holds the progress placeholder, so callers must
			// check.
			return fragment instanceof BrowseArchiveFragment ? (BrowseArchiveFragment) fragment : null;
		}

		private MediaViewer getViewer() {
			return (MediaViewer) Utils.findFragment(BrowseArchiveActivity.this, R.id.media_viewer_fragment);
		}

	}

}
