/*
 * Renders rows of the nodes table into a file-browser list and turns a tap on the update button
 * into an update request. newView inflates node_browse_row, and bindView reads the node's columns
 * by name, sets its name and icon, and shows the status views that fit its STATE value. When the
 * update button is tapped with a network connection, validateAndUpdateFile asks for the device's
 * data key if one is required. Only after that does it pass the node to the peer service from the
 * CPFilesListHandler.
 */
package com.renrilin.crashplan.android.contentproviders.archive;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts.Nodes;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.fragments.CPListFragment;
import com.renrilin.crashplan.android.fragments.DatakeyDialog;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;

public class ArchiveCursorAdapter extends CursorAdapter {
    /**
     * Supplies the peer service that update requests go to.
     */
    CPListFragment.CPFilesListHandler handler;

    public ArchiveCursorAdapter(Context context, CPListFragment.CPFilesListHandler handler) {
        // Starts with no cursor and flags of 0, so no content observer is registered and rows
        // appear only once a cursor is given to the adapter.
        super(context, null, 0);
        this.handler = handler;
    }


    @Override
    public void bindView(View row, final Context context, Cursor cursor) {
        // Cursor column indexes, used to get values from cursor:
        final long deviceGuid = cursor.getLong(cursor.getColumnIndex(Nodes.DEVICE_GUID));
        // The hex text from file_id_hex is parsed back into a FileId. Together with the device and
        // destination guids, it identifies the node for an update request.
        final FileId fileId = new FileId(FileId.fromHex(cursor.getString(cursor.getColumnIndex(Nodes.FILE_ID_HEX))));
        String remoteFilename = cursor.getString(cursor.getColumnIndex(Nodes.REMOTE_FILENAME));
        int fileType = cursor.getInt(cursor.getColumnIndex(Nodes.FILE_TYPE));
        int state = cursor.getInt(cursor.getColumnIndex(Nodes.STATE));
        // The stored progress is scaled by 100 and truncated, so 0.375 becomes 37.
        int downloadProgress = (int) (cursor.getFloat(cursor.getColumnIndex(Nodes.DOWNLOAD_PROGRESS)) * 100.0F);
        final long destinationGuid = cursor.getLong(cursor.getColumnIndex(Nodes.DESTINATION_GUID));

        TextView file = Utils.setTypeface(row, R.id.node_browse_name, Utils.getCpa(row.getContext()).boldTypeface);
        // A node with an empty filename is shown as "/".
        file.setText("".equals(remoteFilename) ? "/" : remoteFilename);

        ImageView icon = (ImageView) row.findViewById(R.id.node_browse_icon);
        icon.setImageResource(Utils.iconForNode(remoteFilename, (fileType == Nodes.TYPE_DIRECTORY)));

        // Setting progress bar
        ProgressBar pb = (ProgressBar) row.findViewById(R.id.node_browse_progress);
        ProgressBar pbw = (ProgressBar) row.findViewById(R.id.node_browse_progress_waiting);
        ImageView statusIcon = (ImageView) row.findViewById(R.id.node_browse_statusicon);
        Button update = (Button) row.findViewById(R.id.node_browse_update_button);
        ImageView alert = (ImageView) row.findViewById(R.id.node_browse_alert_badge);


        // default starting visibilities for the views, will change according to states below
        pb.setVisibility(View.GONE);
        // Rows are recycled, so every status view is hidden first. Otherwise a view shown for a
        // row's earlier state would stay visible after the state changes.
        pbw.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        update.setVisibility(View.GONE);
        alert.setVisibility(View.GONE);


        switch (state) {
            case Nodes.STATE_DOWNLOAD_COMPLETED:
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.completed);
                break;

            case Nodes.STATE_DOWNLOAD_QUEUED:
                pbw.setVisibility(View.VISIBLE);
                break;

            case Nodes.STATE_DOWNLOAD_WORKING:
                pb.setIndeterminate(false);
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(downloadProgress);
                break;

            case Nodes.STATE_DOWNLOAD_PREPARING:
                pb.setIndeterminate(true);
                pb.setProgress(0);
                pb.setVisibility(View.VISIBLE);
                break;

            case Nodes.STATE_UPDATE_AVAILABLE:
                update.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind, capturing this row's guids and file id,
                // so a recycled button acts on the node it currently shows.
                update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked when the button is tapped. Without a connection,
                        // only a toast is shown and nothing is sent.
                        CrashPlanApplication cpa = Utils.getCpa(context);

                        if (cpa.isNetworkConnected()) {
                            validateAndUpdateFile(context, new UniqueNode(deviceGuid, fileId, destinationGuid));
                        } else {
                            Toaster.l(context, cpa.getString(R.string.no_connection_toast));
                        }
                    }
                });
                break;

            case Nodes.STATE_DOWNLOAD_FAILED:
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.ic_delete);
                break;

            case Nodes.STATE_DOWNLOAD_MISSING:
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.retry);
                // A missing download shows the retry icon together with the alert badge.
                alert.setVisibility(View.VISIBLE);
                break;

            // Other states, such as STATE_NOT_DOWNLOADED, show none of the status views.
            default:
                pb.setVisibility(View.GONE);
                pbw.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                update.setVisibility(View.GONE);
                alert.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the device for the node's guid. If a data key must be entered for that device, the
     * update runs only from the dialog's execute callback; otherwise it runs at once.
     */
    private void validateAndUpdateFile(final Context context, final UniqueNode node) {
        Device device = DevicesManager.getDevice(context, node.deviceGuid);
        if (Utils.requiresDataKeyEntry(context, device.getGuid())) {
            new DatakeyDialog(context, device, new DatakeyDialog.ValidatedCommand() {
                @Override
                public void execute() {
                    updateFile(node);
                }
            }).show();
        } else {
            updateFile(node);
        }
    }

    private void updateFile(UniqueNode node) {
        // Uses the peer service the handler returns at the moment of the request.
        handler.getPeerService().updateFile(node);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned row itself.
        return LayoutInflater.from(context).inflate(R.layout.node_browse_row, parent, false);
    }
}
