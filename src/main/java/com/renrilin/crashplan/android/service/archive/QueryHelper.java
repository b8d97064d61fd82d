/*
 * Static helpers that read and write the archive node table through a ContentResolver at
 * ArchiveProviderContracts.Nodes.CONTENT_URI, building selection strings and ordered argument
 * arrays with DBUtils. A single node is found through a UniqueNode, turned into
 * DBUtils.UNIQUE_NODE_WHERE_CLAUSE and its values, and each single-node write goes through
 * updateNode. Bulk helpers filter on state groups from the contract, such as IS_LOCAL_STATES and
 * IS_DOWNLOADING_STATES, or on the device GUIDs DevicesManager reports. Helpers that return a
 * value close their own cursor, while queryForUniqueNode and queryAllNodes hand the open cursor to
 * the caller, who must close it.
 */
package com.renrilin.crashplan.android.service.archive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.contentproviders.archive.BrowseLoader;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.model.BaseNode;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.model.DownloadTotals;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/*
 * This class is intended for clients to use if they wish to query the archive's db.
 */
public class QueryHelper {

    /**
     * Maps the row the caller has already positioned the cursor on onto a BrowseNode, looking up
     * each column by name, so the cursor must contain every column read here. Hex ids are parsed
     * back into FileIds, and last_backed_up is passed to Date as epoch milliseconds.
     */
    public static BrowseNode buildBrowseNodeFromAllColumns(Cursor cursor) {
        BrowseNode n;
        FileId fileId = new FileId(FileId.fromHex(cursor
                .getString(cursor.getColumnIndex("file_id_hex"))));
        String remoteSafePath = cursor.getString(cursor
                .getColumnIndex("remote_safe_path"));
        FileId parentFileId = new FileId(FileId.fromHex(cursor
                .getString(cursor.getColumnIndex("parent_file_id_hex"))));
        long deviceGuid = cursor.getLong(cursor.getColumnIndex("device_guid"));
        int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        String localSafePath = cursor.getString(cursor.getColumnIndex("local_safe_path"));
        Date lastBackedUp = new Date(cursor.getLong(cursor
                .getColumnIndex("last_backed_up")));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        // The stored progress is a fraction, scaled to a whole percent and truncated: 0.456
        // becomes 45.6 and then 45.
        int percentDownloaded = (int) (cursor.getFloat(cursor
                .getColumnIndex("download_progress")) * 100f);
        long destinationGuid = cursor
                .getLong(cursor.getColumnIndex("destination_guid"));
        // Only a stored 1 counts as initialized; 0 or any other value gives false.
        boolean initedChildren = 1 == cursor.getInt(cursor
                .getColumnIndex("has_initialized_children"));

        n = new BrowseNode(fileId, new DestinationUsage(deviceGuid, destinationGuid), parentFileId, remoteSafePath,
                localSafePath, fileType, state, lastBackedUp, fileSize);
        n.setDownloadProgress(percentDownloaded);
        n.setInitializedChildren(initedChildren);
        return n;
    }

    /**
     * Returns the first matching row, built by BrowseLoader.newFromCursor, or null when no row
     * matches; the cursor is closed in both cases.
     */
    public static BrowseNode getBrowseNode(Context context, UniqueNode uniqueNode) {
        BrowseNode n = null;
        Cursor cursor = queryForUniqueNode(context.getContentResolver(), uniqueNode,
                ArchiveProviderContracts.Nodes.ALL_COLUMNS);
        if (cursor.moveToNext()) {
            n = BrowseLoader.newFromCursor(cursor);
        }
        cursor.close();
        return n;
    }

    /**
     * Returns the number of rows the resolver reports as updated.
     */
    public static int updateNodeState(ContentResolver resolver, UniqueNode uniqueNode, int newState) {
        ContentValues values = new ContentValues();
        values.put("state", newState);
        return updateNode(resolver, uniqueNode, values);
    }

    /**
     * Resets state to 0 on every row whose state is in IS_LOCAL_STATES, across all devices and
     * destinations, and returns how many rows changed.
     */
    public static int removeAllDownloads(ContentResolver resolver) {
        DBUtils.SqlIn in = DBUtils.in("state",
                ArchiveProviderContracts.Nodes.IS_LOCAL_STATES);
        ContentValues values = new ContentValues();
        values.put("state", 0);
        return resolver.update(ArchiveProviderContracts.Nodes.CONTENT_URI, values, in.inClause, in.inValues);
    }

    /**
     * Writes the same state 0 that removeAllDownloads writes in bulk, but only to this node's row.
     */
    public static int removeDownloadedFile(ContentResolver resolver, UniqueNode uniqueNode) {
        ContentValues values = new ContentValues();
        values.put("state", 0);
        return updateNode(resolver, uniqueNode, values);
    }

    /**
     * Deletes every row whose state is not one of IS_LOCAL_STATES and returns the deleted count.
     */
    public static int clearNodesCache(ContentResolver resolver) {
        // Basically, only keep local files
        String whereClause = "state NOT IN ("
                + StringUtils.repeat("?", ",", ArchiveProviderContracts.Nodes.IS_LOCAL_STATES.size()) + ")";
        // The states are joined into one comma string and split again to get a String[] with one
        // value per state, matching the placeholder count above; this holds only while no state's
        // text contains a comma.
        String states[] = StringUtils.join(ArchiveProviderContracts.Nodes.IS_LOCAL_STATES, ",").split(",");
        return resolver.delete(ArchiveProviderContracts.Nodes.CONTENT_URI, whereClause, states);
    }

    /**
     * Counts rows in state 7 that belong to a device DevicesManager still reports; only
     * file_id_hex is selected because just the row count is used.
     */
    public static int queryDownloadUpdateTotals(Context context) {
        final ContentResolver resolver = context.getContentResolver();

        String whereClause = DBUtils.asWhereClause("state");
        String[] whereValues = new String[] { String.valueOf(7) };
        String[] columnsToReturn = { "file_id_hex" };

        List<Long> deviceGuids = DevicesManager.getExistingGuids(context);
        DBUtils.SqlIn deviceGuidsClause = DBUtils.in("device_guid", deviceGuids);

        whereClause = whereClause + " AND " + deviceGuidsClause.inClause;
        // The state value comes first and the device GUIDs follow, matching the order of
        // placeholders in the joined clause.
        whereValues = (String[]) ArrayUtils.addAll(whereValues, deviceGuidsClause.inValues);

        Cursor cursor = resolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToReturn, whereClause,
                whereValues, null);
        int totalResults = cursor.getCount();
        cursor.close();
        return totalResults;
    }

    /**
     * Sums file_size over rows in a local state for devices DevicesManager still reports; rows of
     * 100, 200 and 50 bytes give 3 files and 350 bytes, and no rows give zero for both.
     */
    public static DownloadTotals queryDownloadTotals(Context context) {
        final ContentResolver resolver = context.getContentResolver();

        DBUtils.SqlIn localFilesClause = DBUtils.in("state",
                ArchiveProviderContracts.Nodes.IS_LOCAL_STATES);
        List<Long> deviceGuids = DevicesManager.getExistingGuids(context);
        DBUtils.SqlIn deviceGuidsClause = DBUtils.in("device_guid", deviceGuids);
        String whereClause = localFilesClause.inClause + " AND " + deviceGuidsClause.inClause;
        // Arguments must follow the clause order: state values first, then device GUIDs.
        String[] whereValues = (String[]) ArrayUtils.addAll(localFilesClause.inValues, deviceGuidsClause.inValues);

        String[] columnsToReturn = { "file_size" };
        Cursor cursor = resolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToReturn, whereClause,
                whereValues, null);

        long totalNumFiles = 0L;
        long totalSizeInBytes = 0L;
        while (cursor.moveToNext()) {
            totalSizeInBytes += cursor.getLong(0);
            totalNumFiles++;
        }
        cursor.close();
        return new DownloadTotals(totalNumFiles, totalSizeInBytes);
    }

    /**
     * Collects each device and destination pair that has at least one row in a local state, across
     * all devices; repeated pairs collapse through DestinationUsage's equals and hashCode.
     */
    public static Set<DestinationUsage> queryAllDevicesWithDownloadedFiles(ContentResolver resolver) {
        DBUtils.SqlIn localFilesClause = DBUtils.in("state",
                ArchiveProviderContracts.Nodes.IS_LOCAL_STATES);
        String[] columnsToReturn = { "device_guid",
                "destination_guid" };

        Cursor cursor = resolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToReturn,
                localFilesClause.inClause, localFilesClause.inValues, null);

        Set<DestinationUsage> deviceGuids = new HashSet<DestinationUsage>();
        while (cursor.moveToNext()) {
            long deviceGuid = cursor.getLong(0);
            long destinationGuid = cursor.getLong(1);
            deviceGuids.add(new DestinationUsage(deviceGuid, destinationGuid));
        }
        cursor.close();
        return deviceGuids;
    }

    /**
     * Returns the node's last_backed_up column as text, or null when no row matches; only the
     * first row is read.
     */
    public static String queryLastBackedUp(ContentResolver resolver, UniqueNode uniqueNode) {
        Cursor cursor = queryForUniqueNode(resolver, uniqueNode, "last_backed_up");

        String lastBackedUp = null;
        if (cursor.moveToNext()) {
            lastBackedUp = cursor.getString(0);
        }
        cursor.close();
        return lastBackedUp;
    }

    /**
     * Works like queryLastBackedUp but reads file_size, also returned as text.
     */
    public static String queryFileSize(ContentResolver resolver, UniqueNode uniqueNode) {
        Cursor cursor = queryForUniqueNode(resolver, uniqueNode, "file_size");

        String fileSize = null;
        if (cursor.moveToNext()) {
            fileSize = cursor.getString(0);
        }
        cursor.close();
        return fileSize;
    }

    /**
     * Matching the parent's values against parent_file_id_hex selects the children of
     * parentDirNode; each child's hex id is parsed back into a FileId, and an empty list means no
     * child rows are stored.
     */
    public static List<FileId> queryExistingNodeFileIdsForParent(ContentResolver resolver,
            UniqueNode parentDirNode) {
        // The where values follow asWhereValues' order: device, file id, destination.
        String whereClause = DBUtils.asWhereClause("device_guid", "parent_file_id_hex", "destination_guid");
        Cursor cursor = resolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, new String[] { "file_id_hex" },
                whereClause, DBUtils.asWhereValues(parentDirNode), null);

        List<FileId> existingIds = new ArrayList<FileId>();
        while (cursor.moveToNext()) {
            String asHex = cursor.getString(0);
            FileId id = new FileId(FileId.fromHex(asHex));
            existingIds.add(id);
        }
        cursor.close();
        return existingIds;
    }

    /**
     * Lists rows of the given device in state 4 or 7 as NodeMetadata; rows are selected by device
     * alone, and each entry takes its device GUID from usage rather than from the cursor.
     */
    public static List<NodeMetadata> queryDownloadedFilesData(ContentResolver resolver, DestinationUsage usage) {
        List<String> states = Utils.typedList(new String[] { String.valueOf(4), String.valueOf(7) });
        DBUtils.SqlIn downloadedAndUpdatedClause = DBUtils.in("state",
                states.toArray());

        // Also select only nodes for this specific device
        String whereClause = "(" + downloadedAndUpdatedClause.inClause + " AND " + DBUtils.asWhereClause(
                "device_guid") + ")";
        // Appended after the states because the device placeholder comes last in the clause,
        // giving arguments in the order state, state, device.
        states.add(String.valueOf(usage.deviceGuid));
        String[] whereValues = states.toArray(new String[]{});

        // This column order fixes the indexes 0 to 4 read in the loop below.
        String[] columnsToReturn = { "file_id_hex",
                "last_backed_up",
                "remote_safe_path",
                "local_safe_path",
                "state" };
        Cursor cursor = resolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToReturn,
                whereClause, whereValues, null);

        List<NodeMetadata> downloadedsData = new ArrayList<NodeMetadata>();
        while (cursor.moveToNext()) {
            String asHex = cursor.getString(0);
            FileId id = new FileId(FileId.fromHex(asHex));
            long dateInSeconds = cursor.getLong(1);
            Date lastBackup = new Date(dateInSeconds);
            String remoteSafePath = cursor.getString(2);
            String localSafePath = cursor.getString(3);
            int type = cursor.getInt(4);
            downloadedsData.add(new NodeMetadata(id, lastBackup, usage.deviceGuid, new Path(remoteSafePath, false),
                    new Path(localSafePath, false), type));
        }
        cursor.close();
        return downloadedsData;
    }

    /**
     * Writes each node's last-backed-up time in milliseconds together with state 7, and returns
     * the total rows updated, which is 0 for an empty set.
     */
    public static int markDownloadedFilesAsUpdated(ContentResolver resolver, Set<BaseNode> downloadsWithUpdates) {
        ContentValues updateData = new ContentValues();
        int sum = 0;
        for (BaseNode n : downloadsWithUpdates) {
            updateData.put("last_backed_up", n.getLastBackedUp().getTime());
            updateData.put("state", 7);
            sum += updateNode(resolver, n.toUniqueNode(), updateData);
            // A single ContentValues is reused, so it is cleared before the next node to carry no
            // values over from the previous one.
            updateData.clear();
        }
        return sum;
    }

    /**
     * Resets to state 0 every row whose state is in IS_DOWNLOADING_STATES and returns the count.
     */
    public static int clearDownloadingNodes(ContentResolver resolver) {
        DBUtils.SqlIn in = DBUtils.in("state",
                ArchiveProviderContracts.Nodes.IS_DOWNLOADING_STATES);
        ContentValues values = new ContentValues();
        values.put("state", 0);
        return resolver.update(ArchiveProviderContracts.Nodes.CONTENT_URI, values, in.inClause, in.inValues);
    }

    /**
     * Stores the value as given; buildBrowseNodeFromAllColumns multiplies it by 100 when reading,
     * so it is treated as a fraction and 0.5 reads back as 50.
     */
    public static int updateNodeProgress(ContentResolver resolver, UniqueNode uniqueNode, float percentComplete) {
        ContentValues values = new ContentValues();
        values.put("download_progress", percentComplete);
        return updateNode(resolver, uniqueNode, values);
    }

    public static int updateLocalSafePath(ContentResolver resolver, final UniqueNode uniqueNode,
            String localSafePath) {
        ContentValues cv = new ContentValues();
        cv.put("local_safe_path", localSafePath);
        return updateNode(resolver, uniqueNode, cv);
    }

    /**
     * Applies updateData to the rows matching the node's unique where clause and returns the
     * updated count; every single-node write above goes through here, so changing how nodes are
     * matched changes them all.
     */
    public static int updateNode(ContentResolver resolver, final UniqueNode uniqueNode,
            ContentValues updateData) {
        String whereClause = DBUtils.UNIQUE_NODE_WHERE_CLAUSE;
        String[] whereValues = DBUtils.asWhereValues(uniqueNode);
        return resolver.update(ArchiveProviderContracts.Nodes.CONTENT_URI, updateData, whereClause,
                whereValues);
    }

    /**
     * Deletes the listed nodes of usage's device by hex file id, binding only usage.deviceGuid;
     * for two nodes the clause is (device_guid = ?) AND (file_id_hex IN (?,?)) with values device,
     * hex1, hex2.
     */
    public static int deleteNodes(ContentResolver resolver, final DestinationUsage usage,
            Set<BaseNode> toDelete) {
        String in = "(" + StringUtils.repeat("?", ",", toDelete.size()) + ")";
        String whereClause = "(device_guid = ?)" + " AND ("
                + "file_id_hex IN " + in + ")";
        // One slot for the device GUID plus one per node, filled in the set's iteration order.
        String[] whereValues = new String[toDelete.size() + 1];
        int currentPosition = 0;
        whereValues[currentPosition] = String.valueOf(usage.deviceGuid);
        currentPosition++;

        for (BaseNode n : toDelete) {
            whereValues[currentPosition] = n.getFileId().asHex();
            currentPosition++;
        }

        int deleted = resolver.delete(ArchiveProviderContracts.Nodes.CONTENT_URI, whereClause,
                whereValues);
        return deleted;
    }

    /**
     * Returns the open cursor over the node's rows with the chosen columns; the caller must close
     * it.
     */
    public static Cursor queryForUniqueNode(ContentResolver resolver, UniqueNode uniqueNode,
            String... columnsToSelect) {
        String whereClause = DBUtils.UNIQUE_NODE_WHERE_CLAUSE;
        String[] whereValues = DBUtils.asWhereValues(uniqueNode);
        return resolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToSelect, whereClause,
                whereValues, null);
    }

    /**
     * Sets the flag that buildBrowseNodeFromAllColumns reads back as true.
     */
    public static int markChildrenInitialized(ContentResolver resolver, UniqueNode parentNode) {
        ContentValues cv = new ContentValues();
        cv.put("has_initialized_children", 1);
        return updateNode(resolver, parentNode, cv);
    }

    /**
     * Rejects null arguments up front, then returns an open cursor of _id values for every row of
     * the device and destination in usage; the caller must close it.
     */
    public static Cursor queryAllNodes(ContentResolver contentResolver, DestinationUsage usage) {
        if (contentResolver == null) {
            throw new IllegalArgumentException("contentResolver is null");
        }
        if (usage == null) {
            throw new IllegalArgumentException("usage is null");
        }
        String[] columnsToReturn = {"_id"};
        return contentResolver.query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToReturn,
                DBUtils.DESTINATION_USAGE_WHERE_CLAUSE, DBUtils.asWhereValues(usage), null);
    }
}
