/*
 * Lists downloaded files from a cursor loader and routes list taps, the options menu and the
 * long-press context menu to actions on the peer service: cancel, restore, view, share, save and
 * delete. onActivityCreated builds a cursor adapter and hides the list. initLoader starts the
 * loader, and onLoadFinished swaps its cursor into the adapter and shows the list. Options-menu
 * actions act on the node returned by getSelectedNode, while context-menu actions act on the
 * long-pressed row. Restores go through validateAndRestoreFile, which may first ask for a data
 * key.
 */
package com.renrilin.crashplan.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.DownloadedFilesAsFragments;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveCursorAdapter;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

/**
 * The Class DownloadedFilesList.
 */
public class DownloadedFilesList extends CPListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Builds an adapter whose rows hide their status icon when the cursor's state column holds 4.
     * Other rows keep ArchiveCursorAdapter's own binding.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ArchiveCursorAdapter(getActivity(), getHandler()) {
            @Override
            public void bindView(View row, Context context, Cursor cursor) {
                super.bindView(row, context, cursor);
                ImageView statusIcon = (ImageView) row.findViewById(R.id.node_browse_statusicon);
                if (cursor.getInt(cursor.getColumnIndex("state")) == 4) {
                    statusIcon.setVisibility(View.GONE);
                }
            }
        };
        setListAdapter(adapter);
        // Keeps the list hidden until the first cursor arrives and onLoadFinished calls showList.
        setListShown(false);
    }

    /**
     * Inflates the long-press menu and enables entries from the pressed row's node. Get-latest
     * follows canStartDownload, while open-with, share and save-to-downloads need a local file.
     * Entries not set here keep the state the menu resource gives them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.downloaded_files_long_click_menu, menu);
        int itemIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        BrowseNode node = getNode(itemIndex);
        menu.findItem(R.id.downloaded_files_item_menu_get_latest).setEnabled(node.canStartDownload());
        menu.findItem(R.id.downloaded_files_item_menu_open_with).setEnabled(node.isLocal());
        menu.findItem(R.id.downloaded_files_item_menu_share).setEnabled(node.isLocal());
        menu.findItem(R.id.downloaded_files_item_menu_save_to_downloads).setEnabled(node.isLocal());
    }

    /**
     * Runs at creation and again on each prepare below, so item visibility follows the current
     * selection after invalidateOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        updateNodeVisibility(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateNodeVisibility(menu);
    }

    /**
     * Shows the five per-file items only when the fragment is visible and the selected node is
     * local, and hides them when nothing is selected. The five are changed together, and only when
     * Utils.all returns true for them.
     */
    private void updateNodeVisibility(Menu menu) {
        if (isVisible()) {
            MenuItem share = menu.findItem(R.id.downloaded_files_item_menu_share);
            MenuItem openWith = menu.findItem(R.id.downloaded_files_item_menu_open_with);
            MenuItem delete = menu.findItem(R.id.downloaded_files_item_menu_delete);
            MenuItem saveToDownloads = menu.findItem(R.id.downloaded_files_item_menu_save_to_downloads);
            MenuItem fileDetails = menu.findItem(R.id.downloaded_files_item_menu_file_details);
            BrowseNode node = getSelectedNode();
            boolean visible = node != null && node.isLocal();
            if (Utils.all(share, openWith, delete, saveToDownloads, fileDetails)) {
                share.setVisible(visible);
                openWith.setVisible(visible);
                saveToDownloads.setVisible(visible);
                delete.setVisible(visible);
                fileDetails.setVisible(visible);
            }
        }
    }

    /**
     * Per-file items act on the selected node. With no selection they do nothing but still return
     * true, so the click counts as handled. Update-all and delete-all cover every download and
     * need no selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BrowseNode node = getSelectedNode();
        boolean handled;
        switch (item.getItemId()) {
            case R.id.downloaded_files_item_menu_open_with:
                handled = node != null ? onMenuOpenWithClicked(node) : true;
                break;
            case R.id.downloaded_files_item_menu_share:
                handled = node != null ? onMenuShareClicked(node) : true;
                break;
            case R.id.downloaded_files_item_menu_save_to_downloads:
                handled = node != null ? onMenuSaveToDownloadsFolder(node) : true;
                break;
            case R.id.downloaded_files_item_menu_delete:
                if (node != null) {
                    getHandler().getPeerService().deleteDownloadedFile(node.toUniqueNode());
                    /* 
                     * unselect any deleted item so that the menu item does 
                     * not attempt to act on delete node. 
                     */
                    getListView().setItemChecked(getListView().getCheckedItemPosition(), false);

                    /* 
                     * force an invalidate of the options menu.
                     */
                    getSupportActivity().invalidateOptionsMenu();
                }
                handled = true;
                break;
            case R.id.menu_update_all:
                // The count comes from the peer service. Zero or less only shows an up-to-date
                // toast. Any positive count hands off to the host activity, which this cast
                // requires to be DownloadedFilesAsFragments.
                int total = getHandler().getPeerService().getUpdatesAvailableCount();
                if (total < 1) {
                    Toaster.l(getActivity(), getString(R.string.files_upto_date));
                } else {
                    ((DownloadedFilesAsFragments) getActivity()).updateAllDownloads();
                }
                handled = true;
                break;
            case R.id.menu_deleteall:
                // Delete-all asks for confirmation first: only the yes button calls
                // deleteAllDownloads, and no just closes the dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.delete_all);
                alertDialog.setMessage(R.string.are_you_sure);
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getHandler().getPeerService().deleteAllDownloads();
                    }
                });
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                handled = true;
                break;
            case R.id.downloaded_files_item_menu_file_details:
                handled = node != null ? onFileDetailsMenuClicked(node) : true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Acts on the long-pressed row found through the menu info position, not on the checked row.
     * handled starts true, so get-latest reports handled even when it only shows a toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        BrowseNode node = getNode(info.position);
        switch (item.getItemId()) {
            case R.id.downloaded_files_item_menu_get_latest:
                // A restore needs a network; without one only a toast is shown.
                if (Utils.getCpa(this).isNetworkConnected())
                    validateAndRestoreFile(node);
                else
                    Toaster.l(getActivity(), getString(R.string.no_connection_toast));
                break;
            case R.id.downloaded_files_item_menu_open_with:
                if (node != null) {
                    handled = onMenuOpenWithClicked(node);
                }
                break;
            case R.id.downloaded_files_item_menu_share:
                handled = onMenuShareClicked(node);
                break;
            case R.id.downloaded_files_item_menu_save_to_downloads:
                handled = onMenuSaveToDownloadsFolder(node);
                break;
            case R.id.donloaded_files_item_menu_file_details:
                handled = onFileDetailsMenuClicked(node);
                break;
            case R.id.downloaded_files_item_menu_delete:
                // Same delete sequence as in the options menu, but the node comes from the pressed
                // row rather than the selection.
                getHandler().getPeerService().deleteDownloadedFile(node.toUniqueNode());
                /* 
                 * unselect any deleted item so that the menu item does 
                 * not attempt to act on delete node. 
                 */
                getListView().setItemChecked(getListView().getCheckedItemPosition(), false);

                /* 
                 * force an invalidate of the options menu.
                 */
                getSupportActivity().invalidateOptionsMenu();
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Chooses an action from the node's state. A node in downloading state has its download
     * cancelled. State 6 or 5 starts a restore when a network is present. Any other state
     * highlights the row, opens the node through the handler, and goes full screen if the media
     * viewer fragment shows a supported file.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // get the file, check to see what its state is and then take appropriate action...
        BrowseNode node = getNode(position);
        if (node.isInDownloadingState()) {
            // Here lets stop the download, for this item
            clearListViewHighlight();
            CPLog.d(TAG, "IN DOWNLOADS LIST -- FOUND EXITING DOWNLOADING/QUEUED FILE");
            getHandler().getPeerService().cancelDownload(node.toUniqueNode());
        } else if (Utils.typedList(new Integer[]{6, 5}).contains(node.getState())) {
            // here download the latest version....
            clearListViewHighlight();
            if (Utils.getCpa(this).isNetworkConnected())
                validateAndRestoreFile(node);
            else
                Toaster.l(view.getContext(), getString(R.string.no_connection_toast));
        } else {
            highlightItem(position);
            getHandler().viewNode(node);
            // The viewer fragment may be missing from the layout, hence the null check. A
            // NotSupportedViewer in it also leaves the screen as it is.
            MediaViewer viewer = (MediaViewer) Utils.findFragment(getSupportActivity(), R.id.media_viewer_fragment);
            if (viewer != null && !viewer.isNotSupportedFile()) {
                displayFullScreenIfPortrait();
            }
        }
    }

    /**
     * Looks up the node's device by its guid. If that device needs its data key entered, the
     * restore runs only from the dialog's execute callback after validation; otherwise it runs at
     * once.
     */
    private void validateAndRestoreFile(final BrowseNode node) {
        Device device = DevicesManager.getDevice(getActivity(), node.getDeviceGuid());
        if (Utils.requiresDataKeyEntry(getActivity(), device.getGuid())) {
            new DatakeyDialog(getActivity(), device, new DatakeyDialog.ValidatedCommand() {
                @Override
                public void execute() {
                    restoreFile(node);
                }
            }).show();
        } else {
            restoreFile(node);
        }
    }

    /**
     * Sends the node's unique form to the peer service, which carries out the restore.
     */
    private void restoreFile(final BrowseNode node) {
        getHandler().getPeerService().restoreFile(node.toUniqueNode());
    }

    /**
     * Starts or reuses the loader with id -1, an empty bundle and this fragment as callbacks.
     * onCreateLoader passes both id and bundle on to the peer service.
     */
    public void initLoader() {
        Bundle args = new Bundle();
        getSupportActivity().getSupportLoaderManager().initLoader(-1, args, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it, so closing stays with the
        // loader. The row count is logged and the list replaces the progress indicator.
        adapter.swapCursor(data);
        CPLog.d(TAG, data.getCount() + " rows returned from loader");
        showList();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getHandler().getPeerService().createDownloadsLoader(id, args);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it keeps no reference to data the loader is releasing.
        adapter.swapCursor(null);
    }
}
