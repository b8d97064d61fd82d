/*
 * Loads every archive-provider row whose state is between 1 and 7 and whose device is among those
 * the app currently knows, sorted by remote filename. The selection text is built once in the
 * constructor from the device list, so devices added later are not seen by this loader instance.
 * newFromCursor turns each row into a BrowseNode much as the browse loader does, but it does not
 * read the owner id or the children flag.
 */
package com.renrilin.crashplan.android.contentproviders.archive;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.io.path.FileId;

import java.util.Date;
import java.util.List;

public class DownloadsLoader
    extends CursorLoader
{
    /**
     * Includes every state from 1 to 7; 0 and anything above 7 are excluded.
     */
    static final String WHERE_CLAUSE = "(state IN (1, 2, 3, 4, 5, 7,6))";

    /**
     * Without LOWER(), ordering follows the column's collation, so case is not folded the way the
     * browse view folds it.
     */
    static final String SORT_ORDER = "remote_filename ASC";

    /**
     * owner_id and has_initialized_children are not read here, so those node fields keep whatever
     * BrowseNode gives them by default.
     */
    public static BrowseNode newFromCursor(Cursor cursor)
    {
        String remoteFilenamePath =
            cursor.getString(cursor.getColumnIndex("remote_safe_path"));
        FileId fileId = new FileId(FileId.fromHex((cursor.getString(cursor
            .getColumnIndex("file_id_hex")))));

        long devGuid = cursor.getLong(cursor.getColumnIndex("device_guid"));
        long destGuid = cursor.getLong(cursor.getColumnIndex("destination_guid"));
        int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        String localSavedAsLocation =
            cursor.getString(cursor.getColumnIndex("local_safe_path"));
        Date lastModified = new Date(cursor.getLong(cursor.getColumnIndex("last_backed_up")));
        long downloadedFileSizeBytes =
            cursor.getLong(cursor.getColumnIndex("file_size"));
        // Uses the same truncating fraction-to-percent conversion as the browse loader: 0.999
        // becomes 99.
        int progress = (int)(cursor.getFloat(cursor.getColumnIndex("download_progress"))*100);
        byte[] parentFileId = FileId.fromHex((cursor
            .getString(cursor.getColumnIndex("parent_file_id_hex"))));
        FileId parentFileIdFinal = new FileId(parentFileId);

        DestinationUsage destUsage = new DestinationUsage(devGuid, destGuid);

        BrowseNode node = new BrowseNode(
            fileId, destUsage, parentFileIdFinal, remoteFilenamePath, localSavedAsLocation, fileType, state,
            lastModified, downloadedFileSizeBytes);
        node.setDownloadProgress(progress);

        return node;
    }

    /**
     * No selection arguments are passed because the device GUIDs are written straight into the
     * selection text.
     */
    public DownloadsLoader(Context context)
    {
        super(context,
              ArchiveProviderContracts.Nodes.CONTENT_URI,
              ArchiveProviderContracts.Nodes.ALL_COLUMNS,
              buildWhereClause(context),
              null,
              SORT_ORDER);
    }

    private static String buildWhereClause(Context context)
    {
        // Joins the GUIDs with commas and no leading delimiter; devices with GUIDs 11 and 42 give
        // "11,42".
        List<Device> devices = DevicesManager.getAllDevices(context);
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (Device device : devices)
        {
            sb.append(delim).append(device.getGuid());
            delim = ",";
        }
        String guids = sb.toString();

        // The closing parenthesis of WHERE_CLAUSE sits directly before AND, so the result still
        // parses, e.g. (state IN (...))AND (device_guid IN (11,42)).
        String whereClause = WHERE_CLAUSE + "AND (device_guid IN (" + guids + "))";
        return whereClause;
    }
}
