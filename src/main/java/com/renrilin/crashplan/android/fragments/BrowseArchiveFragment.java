/*
 * Shows one archive directory as a list: on activity creation it starts a loader, keyed by the
 * node's uid, for the cursor of children, and in parallel a FindChildrenTask that fetches them.
 * The task's result only sets error text and reveals the list on failure; on success the list
 * appears when onLoadFinished gets at least one row. The hosting activity must implement
 * CPFilesListHandler and BrowseArchiveFragmentCallback and is told when background loading starts
 * and stops. Menus act on the checked row or the long-pressed row, and downloads go through the
 * peer service.
 */
package com.renrilin.crashplan.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.SupportActivity;
import android.support.v4.content.Loader;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveCursorAdapter;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.service.archive.ArchiveBlockingRequest;
import com.renrilin.crashplan.android.task.FindChildrenTask;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;

/**
 * Extension of {@link com.renrilin.crashplan.android.fragments.CPListFragment}:
 * displays archive files and directories, loads a directory's children on demand, and supports downloads
 * from the long-click menu of file rows.
 */
public class BrowseArchiveFragment extends CPListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		FindChildrenTask.OnFindChildrenTaskCompleteListener {

	/**
	 * Argument keys under which newInstance stores the directory node and its display name for
	 * onCreate to read back.
	 */
	private static final String KEY_UNIQUE_NODE = "KEY_UNIQUE_NODE";
	private static final String KEY_NODE_NAME = "KEY_NODE_NAME";
	

	/**
	 * The running child lookup, or null; killTasks cancels and clears it before a new one starts,
	 * when the fragment stops and when a lookup completes.
	 */
	private FindChildrenTask findNodeChildrenTask;
	/**
	 * Set only by refresh so that a failed lookup also shows a toast besides the empty text;
	 * cleared once such a toast is shown.
	 */
	private volatile boolean isForceRefresh;
	private UniqueNode currentNode;
	private BrowseArchiveFragmentCallback fragmentCallback;
	private String currentNodeName;

	/**
	 * Implemented by the hosting activity; onAttach rejects an activity that does not implement
	 * it.
	 */
	public interface BrowseArchiveFragmentCallback {
		void onNodeClicked(BrowseNode node);
		void onCurrentDirectoryNodeChanged(UniqueNode node, String name);
		void onBackgroundLoadInProgress(boolean isLoading);		
	}

	
	/**
	 * Passes the node and name as arguments so they are kept when the fragment is recreated and
	 * read back in onCreate.
	 */
	public static BrowseArchiveFragment newInstance(UniqueNode uniqueNode, String nodeName) {
		BrowseArchiveFragment fragment = new BrowseArchiveFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_UNIQUE_NODE, uniqueNode);
		args.putString(KEY_NODE_NAME, nodeName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(SupportActivity activity) {
		super.onAttach(activity);
		// Both host types are checked here, so a wrong host fails at attach time with a clear
		// exception instead of a ClassCastException later.
		if (!(activity instanceof CPFilesListHandler)) {
			throw new RuntimeException("Activity must be an instance of CPFilesListHandler!");
		}
		
		this.setHandler((CPFilesListHandler) activity);
		
		if (!(activity instanceof BrowseArchiveFragmentCallback)) {
			throw new RuntimeException("Activity must implement OnLoadingListener!");
		}
		
		this.fragmentCallback = (BrowseArchiveFragmentCallback) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read from the arguments set by newInstance; onStart and refresh check these for null.
		currentNode = getArguments().getParcelable(KEY_UNIQUE_NODE);
		currentNodeName = getArguments().getString(KEY_NODE_NAME);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across activity recreation, so fields such as currentNode survive
		// it.
		setRetainInstance(true);
				
		/* get destination name, if available, and update the empty text of the list view with a string containing
		 * that information */
		String destinationName = getActivity().getIntent().getExtras().getString("EXTRA_DESTINATION_NAME");
		// Falls back to the product's cloud name when the launching intent gives no destination
		// name.
		if (destinationName == null) destinationName = getString(R.string.product_cloud_name);
		setEmptyText("(" + getString(R.string.archive_no_files_found, destinationName) + ")");
		
		setHasOptionsMenu(true);
		
		// initialize the adapter
		adapter = new ArchiveCursorAdapter(getActivity(), getHandler());
		
		setListAdapter(adapter);
		// The list stays hidden until showList is called from onLoadFinished or
		// onFindNodeChildrenTaskComplete.
		setListShown(false);
		
		loadChildren(currentNode);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Reports the shown directory to the host on every start, so a host recreated around the
		// retained fragment learns it again.
		if( this.currentNode != null && this.currentNodeName != null ) {
			fragmentCallback.onCurrentDirectoryNodeChanged(currentNode, currentNodeName);
		}
	}
	
	@Override
	public void onStop() {
		// A lookup cut off by stopping is not resumed on restart; only loadChildren or refresh
		// starts a new one.
		killTasks();
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Only the checked row counts; with nothing checked (position below zero) the three file
		// actions do nothing yet still return handled.
		int selectedRowPosition = getListView().getCheckedItemPosition();
		BrowseNode selectedNode = (selectedRowPosition < 0) ? null : getSelectedNode();
		
		switch (item.getItemId()) {
		
			case R.id.browse_share:
				if (selectedNode == null) break;
				handled = onMenuShareClicked(selectedNode);
				break;
		
			case R.id.browse_open_with:
				if (selectedNode == null) break;
				handled = onMenuOpenWithClicked(selectedNode);
				break;
			
			case R.id.browse_file_details:
				if (selectedNode == null) break;
				handled = onFileDetailsMenuClicked(selectedNode);
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	// The long-pressed row, taken from the context menu info rather than from the checked row.
    	BrowseNode folderNode = getNode(menuInfo.position);
		
		switch (item.getItemId()) {
		
			case R.id.browse_share:
				handled = onMenuShareClicked(folderNode);
				break;
			
			case R.id.browse_file_details:
				handled = onFileDetailsMenuClicked(folderNode);
				break;
			
			case R.id.browse_menu_context_get_latest:
				// Leaves handled true; onCreateContextMenu enables this item only for regular
				// files that can start a download.
				downloadNode(folderNode);
				break;
			
			case R.id.browse_menu_context_open_with:
				if (folderNode == null) break;
				handled = onMenuOpenWithClicked(folderNode);
				break;
	
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		
		return  handled;
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		CPLog.d( TAG, "Creating BrowseList context menu" );
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.browse_row_long_click_menu, menu);
		
		final int itemIndex = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		BrowseNode node = getNode(itemIndex);
		
		// file type 0 is a regular file
		boolean enable;
		// Download is offered only when the node can start one and is a regular file.
		enable = (node.canStartDownload() && node.getFileType() == 0);
		menu.findItem(R.id.browse_menu_context_get_latest).setEnabled(enable);
		
		// Share and open-with also need the regular file to be local already; any other file type
		// disables all three items.
		enable = (node.isLocal() && node.getFileType() == 0);
		menu.findItem(R.id.browse_share).setEnabled(enable);
		menu.findItem(R.id.browse_menu_context_open_with).setEnabled(enable);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Called from both create and prepare so the items match the row selected when the menu is
		// shown; onListItemClick invalidates the menu to trigger this.
		updateNodeVisibility(menu);
	}
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	updateNodeVisibility(menu);
	}
	
    private void updateNodeVisibility(Menu menu) {
    	// While hidden the items are left as they were.
    	if (!isVisible()) {
    		return;
    	}
    	
    	// file actions are only shown for a selected node in state 4
    	BrowseNode selectedNode = getSelectedNode();
		boolean visible = (selectedNode != null && selectedNode.getState() == 4);

		MenuItem share = menu.findItem(R.id.browse_share);
		MenuItem openWith = menu.findItem(R.id.browse_open_with);
		MenuItem fileDetails = menu.findItem(R.id.browse_file_details);
		if (Utils.all( share, openWith, fileDetails )){
			share.setVisible(visible);
			openWith.setVisible(visible);
			fileDetails.setVisible(visible);
		}

    	// Re-reports an unfinished lookup to the host each time the menu is built.
    	if (findNodeChildrenTask != null && !findNodeChildrenTask.isCancelled()) {
    		fragmentCallback.onBackgroundLoadInProgress(true);
    	}
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		getSupportActivity().invalidateOptionsMenu();
		BrowseNode node = getNode(position);
		
		// Only local files stay highlighted; directories and remote files clear any highlight, and
		// every click still goes to the host.
		if (!node.isDirectory() && node.isLocal()) {
			highlightItem(position);
		}
		else {
			clearListViewHighlight();
		}
		
		fragmentCallback.onNodeClicked(node);
	}

	/**
	 * Refreshes the current directory
	 */
	public void refresh() {
		if(this.currentNode != null) {
			isForceRefresh = true;
			// Same node again: initLoader with an id already in use reuses that loader, so in
			// effect only the lookup task runs anew.
			loadChildren(this.currentNode);
		}
	}
	
	/**
	 * Load the children of the specified node; this occurs on an {@link AsyncTask}
	 * 
	 * @param node node whose children should be loaded
	 */
	private void loadChildren(UniqueNode node) {
		
		this.currentNode = node;

		// The loader id is node.getUid(), so each directory has its own loader and revisiting one
		// reuses its last result.
		initializeLoader(node);
		
		// assume a background load will occur
		fragmentCallback.onBackgroundLoadInProgress(true);		
		
		// Cancels any earlier lookup first so at most one task is tracked at a time.
		killTasks();
		findNodeChildrenTask = new FindChildrenTask(((CPFragmentActivity) getActivity()), this);
		findNodeChildrenTask.execute(node);
	}
	
	/**
	 * Initializes a {@link Loader} which loads the children of a node
	 * 
	 * @param node node for which children should be loaded
	 */
	private void initializeLoader(UniqueNode node) {
		Bundle args = new Bundle();
		// These keys reach the peer service's createBrowseLoader through onCreateLoader.
		args.putSerializable("BUNDLE_FILE_ID", node.fileId);
		args.putLong("BUNDLE_DEVICE_GUID", node.deviceGuid);
		args.putLong("BUNDLE_DESTINATION_GUID", node.destinationGuid);
		
		int loaderId = node.getUid();
		// Without an attached activity no loader is started.
		if (getSupportActivity() != null) {
			getSupportActivity().getSupportLoaderManager().initLoader(loaderId, args, this);
		}
	}
	
	public String getCurrentDirectoryName() {
		return this.currentNodeName;
	}

	@Override
	public void onFindNodeChildrenTaskComplete(ArchiveBlockingRequest.UnblockedCause result) {
		CPLog.d(TAG, String.format("Entering onFindNodeChildrenTaskComplete(), fragment: %s", this.toString()));
		// Clears the finished task so updateNodeVisibility no longer reports loading.
		killTasks();

		// Example: OFFLINE after refresh sets the no-connection text, shows a toast and resets
		// isForceRefresh; OFFLINE on a normal load only changes the text.
		if (result == ArchiveBlockingRequest.UnblockedCause.OFFLINE) {
			setEmptyText(getString(R.string.no_connection_parens));
			if (isForceRefresh) {
				Toaster.l(getActivity(), getString(R.string.no_connection_toast));				
				isForceRefresh = false;
			}
		}
		else if (result == ArchiveBlockingRequest.UnblockedCause.TIMED_OUT
				|| result == ArchiveBlockingRequest.UnblockedCause.NOT_AUTHORIZED) {
			setEmptyText(getString(R.string.error_connecting_to_server_parens));			
			if (isForceRefresh) {
				Toaster.l(getActivity(), getString(R.string.error_connecting_to_server_toast));
				isForceRefresh = false;
			}
		}
		
		/* if the task completed with no errors, the list is shown once the loader delivers results */
		if (result != ArchiveBlockingRequest.UnblockedCause.LOADING_COMPLETED) {
			showList();
		}

		// Always sent whatever the result, ending the loading state set true in loadChildren.
		fragmentCallback.onBackgroundLoadInProgress(false);
	}
	
	/**
	 * Utility method which cancels any running {@link AsyncTask}s of {@link FindChildrenTask} type
	 */
	private void killTasks() {
		if (findNodeChildrenTask != null) {
			// cancel(true) also interrupts the task's thread if it is already running.
			findNodeChildrenTask.cancel(true);
			findNodeChildrenTask = null;
		}
	}
	
	private void downloadNode(BrowseNode toDownload) {
		UniqueNode node = toDownload.toUniqueNode();
				
		// state 7 is updated, any other state is restored
		if (toDownload.getState() == 7) {
			getHandler().getPeerService().updateFile(node);
		}
		else {
			getHandler().getPeerService().restoreFile(node);
		}
	}
	
	@Override
	public void setHandler(CPFilesListHandler handler){
		this.handler = handler;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {		
		// The loader comes from the peer service, so onAttach must already have set the handler.
		return getHandler().getPeerService().createBrowseLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// The loader closes the cursor it delivered before, so the adapter always takes the new
		// one; results that come while hidden or being removed are only not shown.
		adapter.swapCursor(data);
		if( isVisible() && !isRemoving() ){ 
			CPLog.d(TAG, String.format("Entering onLoadFinished(), fragment: %s", this.toString()));
			// An empty cursor does not reveal the list here; onFindNodeChildrenTaskComplete shows
			// it only after a failed lookup.
			if (data.getCount() >= 1) {
				CPLog.d(TAG, "Received " + data.getCount() + " nodes from loader - displaying list");
				showList();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor the loader is about to invalidate.
		adapter.swapCursor(null);
	}
}
