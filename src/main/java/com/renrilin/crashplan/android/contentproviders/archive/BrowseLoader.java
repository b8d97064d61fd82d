/*
 * Loads, off the main thread, the archive-provider rows that are the direct children of one folder
 * for a given device and destination. Folders come before files, and names are sorted
 * case-insensitively. The constructor turns its three keys into the query's selection arguments.
 * The static newFromCursor converts each row of the resulting cursor into a BrowseNode. The start
 * and stop hooks only add verbose logging around the standard CursorLoader behaviour.
 */
package com.renrilin.crashplan.android.contentproviders.archive;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.io.path.FileId;

import java.util.Date;

public class BrowseLoader
    extends CursorLoader
{

    /**
     * Uses the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Bundle keys under which callers can carry the constructor's device GUID, destination GUID
     * and folder FileId.
     */
    public static final String BUNDLE_DEVICE_GUID = "BUNDLE_DEVICE_GUID";
    public static final String BUNDLE_DESTINATION_GUID = "BUNDLE_DESTINATION_GUID";
    public static final String BUNDLE_FILE_ID = "BUNDLE_FILE_ID";

    /**
     * Filters on three columns, so the selection arguments built in the constructor must follow
     * this same order: device, destination, then parent file id.
     */
    static final String WHERE_CLAUSE = DBUtils.asWhereClause(
        "device_guid",
        "destination_guid",
        "parent_file_id_hex");

    /**
     * We always want the folders above the files, in alphabetical order
     */
    static final String SORT_ORDER = "file_type DESC , LOWER(remote_filename) ASC";

    /**
     * Copies of the query keys; fileId is also printed by the loading hooks.
     */
    private long deviceGuid;
    private long destinationGuid;
    private FileId fileId;

    /**
     * Matching parent_file_id_hex against the given fileId's hex form selects the folder's
     * immediate children rather than the folder itself. The GUIDs go in as decimal strings because
     * selection arguments are always strings.
     */
    public BrowseLoader(Context context, long deviceGuid, long destinationGuid, FileId fileId)
    {
        //@formatter:off
        super(context,
              ArchiveProviderContracts.Nodes.CONTENT_URI,
              ArchiveProviderContracts.Nodes.ALL_COLUMNS,
              WHERE_CLAUSE,
              new String[] {Long.toString(deviceGuid), Long.toString(destinationGuid), fileId.asHex()},
              SORT_ORDER);
        //@formatter:on
        this.deviceGuid = deviceGuid;
        this.destinationGuid = destinationGuid;
        this.fileId = fileId;
    }

    /**
     * Reads the row at the cursor's current position. Every column is looked up by name, so each
     * one named here must be present in the cursor's projection.
     */
    public static BrowseNode newFromCursor(Cursor c)
    {
        String filename = c.getString(c.getColumnIndex("remote_safe_path"));

        // The stored hex id is turned back into raw bytes before it is wrapped in a FileId.
        byte[] fileIdBytes = FileId.fromHex(c.getString(c.getColumnIndex("file_id_hex")));
        FileId fileId = new FileId(fileIdBytes);
        long devGuid = c.getLong(c.getColumnIndex("device_guid"));
        long destGuid = c.getLong(c.getColumnIndex("destination_guid"));
        int fileType = c.getInt(c.getColumnIndex("file_type"));
        int state = c.getInt(c.getColumnIndex("state"));
        String localSavedAsLocation = c.getString(c.getColumnIndex("local_safe_path"));
        // last_backed_up is read as epoch milliseconds, the unit Date expects.
        Date lastModified = new Date(c.getLong(c.getColumnIndex("last_backed_up")));
        long downloadedFileSizeBytes = c.getLong(c.getColumnIndex("file_size"));
        // download_progress is a fraction; scaling by 100 and casting truncates, so 0.456 becomes
        // 45.
        int progress = (int)(c.getFloat(c.getColumnIndex("download_progress")) * 100);
        byte[] parentFileIdBytes =
            FileId.fromHex(c.getString(c.getColumnIndex("parent_file_id_hex")));
        FileId parentFileId = new FileId(parentFileIdBytes);
        String ownerID = c.getString(c.getColumnIndex("owner_id"));
        // Only the value 1 counts as true; 0 or any other integer gives false.
        boolean initedChildren = c.getInt(c.getColumnIndex("has_initialized_children")) == 1;

        // The device and destination GUIDs travel together inside the node as one
        // DestinationUsage.
        DestinationUsage destUsage = new DestinationUsage(devGuid, destGuid);

        BrowseNode node =
            new BrowseNode(fileId, destUsage, parentFileId, filename, localSavedAsLocation, fileType, state,
                lastModified, downloadedFileSizeBytes);
        // Progress, owner and the children flag are not constructor arguments, so they are set
        // after construction.
        node.setDownloadProgress(progress);
        node.setOwnerId(ownerID);
        node.setInitializedChildren(initedChildren);

        return node;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
     */
    @Override
    protected void onStartLoading()
    {
        CPLog.v(TAG, "Entering onStartLoading() fileId=" + fileId);
        super.onStartLoading();
    }

    /**
     * @see android.support.v4.content.AsyncTaskLoader#onStopLoading()
     */
    @Override
    protected void onStopLoading()
    {
        CPLog.v(TAG, "Entering onStopLoading() fileId=" + fileId);

        super.onStopLoading();
    }
}
