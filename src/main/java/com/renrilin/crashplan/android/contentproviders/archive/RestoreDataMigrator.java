/*
 * Moves download records from a legacy JSON file into the archive content provider and records a
 * persisted migration state on the application object. Work runs only when that state is
 * CHECK_NEEDED or FAILED, either on an AsyncTask or on the calling thread. Both paths store
 * IN_PROGRESS first and the result code last. The JSON array is parsed into legacy Nodes, and
 * Nodes that fail the sanity check or conversion are dropped. The rest are grouped by device;
 * those with no provider row are bulk-inserted, and existing rows with state 0 and no local path
 * are updated.
 */
package com.renrilin.crashplan.android.contentproviders.archive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Node;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single point of entry for migrating data over from the old Node data structure to the
 * new BrowseNode data structure.
 */
public class RestoreDataMigrator
{
    private static final String TAG = "RestoreDataMigrator";

    /*
     * A migration check is needed only in the CHECK_NEEDED and FAILED states.
     */
    public static final int LEGACY_DATA_STATE_MIGRATION_CHECK_NEEDED = 1;
    public static final int LEGACY_DATA_STATE_MIGRATION_IN_PROGRESS = 2;
    public static final int LEGACY_DATA_STATE_MIGRATION_COMPLETE = 3;
    /**
     * Stored when the JSON file is missing or yields no nodes.
     */
    public static final int LEGACY_DATA_STATE_MIGRATION_NO_JSON_DATA_FOUND = 4;
    public static final int LEGACY_DATA_STATE_MIGRATION_FAILED = 5;


    /**
     * Used both for the content resolver and for the application object that holds the migration
     * state.
     */
    private final Context ctx;

    public RestoreDataMigrator(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Returns true only for 1 and 5; IN_PROGRESS (2), COMPLETE (3) and NO_JSON_DATA_FOUND (4) all
     * skip the work.
     */
    public static boolean isMigrationNeeded(int currentState)
    {
        // states that indicate a check for legacy JSON data is needed:
        CPLog.d(TAG, "Current migration state: " + currentState);
        return (
                currentState == LEGACY_DATA_STATE_MIGRATION_CHECK_NEEDED
                || currentState == LEGACY_DATA_STATE_MIGRATION_FAILED
        );
    }

    /**
     * 
     * @param ctx App context
     * @param async If true, the data conversion is done in the background using an AsyncTask.
     * If false, the data conversion blocks the calling thread.
     */
    public static void performMigrationIfNeeded(Context ctx, boolean async)
    {
        CrashPlanApplication cpa = Utils.getCpa(ctx);
        int currentState = cpa.getLegacyJsonDownloadDataConversionState();
        if (isMigrationNeeded(currentState))
        {
            // The legacy file is the app-private files directory plus ".metadata".
            Path legacyDataPath = new Path(ctx.getFilesDir().getAbsolutePath() + File.separator + ".metadata", false);
            CPLog.d(TAG, "Beginning migration process using file: " + legacyDataPath);
            RestoreDataMigrator migrator = new RestoreDataMigrator(ctx);
            // In the async case this method returns before the work finishes, and the state
            // changes happen in the task's callbacks; AsyncTask.execute has to be called from the
            // main thread.
            if (async)
            {
                // onPreExecute sets migration status to in progress,
                // onPostExecute sets the final migration status
                migrator.new MigrateDataTask().execute(legacyDataPath);
            }
            else
            {
                // no UI operations are performed here, so it can be called from any thread
                migrator.performBlockingMigration(legacyDataPath);
            }
        }
        else
        {
            CPLog.d(TAG, "JSON data migration check performed, but migration does not appear to be needed.  Current state: "
                    + currentState);
        }
    }

    /**
     * Node validation, database insertion, etc.
     * @param jsonPath Location of the old JSON file
     * @return The appropriate migration state constant
     */
    int performMigration(Path jsonPath)
    {
        // Starts at FAILED; every path below either overwrites it or returns FAILED directly.
        int result = LEGACY_DATA_STATE_MIGRATION_FAILED;
        Set<Node> legacyNodes = null;
        try
        {
            // A failure to read or parse the whole file, as opposed to one bad array item, lands
            // in the catch below.
            legacyNodes = buildDownloadsNodeSetFromDisk(jsonPath);
        }
        catch (Exception ex)
        {
            CPLog.e(TAG, "Exception when trying to load up JSON downloads data: ", ex);
            return LEGACY_DATA_STATE_MIGRATION_FAILED;
        }

        // if the file was missing or empty, end this migration attempt
        if (!Utils.truthy(legacyNodes))
        {
            CPLog.i(TAG, "Found no JSON downloads data or file was empty - marking status as 'data not found' and exiting");
            result = LEGACY_DATA_STATE_MIGRATION_NO_JSON_DATA_FOUND;
        }
        else
        {
            // COMPLETE is returned once migrateNodes returns, however many nodes it skipped; only
            // an exception thrown out of it becomes FAILED, in the callers.
            migrateNodes(legacyNodes);
            result = LEGACY_DATA_STATE_MIGRATION_COMPLETE;
            CPLog.d(TAG, "Migration complete!");
        }

        return result;
    }

    /**
     * Set the migration status pref to IN_PROGRESS, perform the blocking migration
     * operation and set the pref to the resulting state, or
     * LEGACY_DATA_STATE_MIGRATION_FAILED upon an exception.
     * 
     * @param jsonPath
     */
    private void performBlockingMigration(Path jsonPath)
    {
        // Storing IN_PROGRESS first means a second call to performMigrationIfNeeded sees a state
        // that isMigrationNeeded rejects.
        setMigrationStatusPref(ctx, LEGACY_DATA_STATE_MIGRATION_IN_PROGRESS);
        int returnCode;
        try
        {
            // Load errors are caught inside performMigration, so this catch covers exceptions from
            // the provider queries, inserts and updates in migrateNodes.
            returnCode = performMigration(jsonPath);
        }
        catch (Exception ex)
        {
            CPLog.d(TAG, "Error ocurred while migrating legacy downloads data: ", ex);
            returnCode = LEGACY_DATA_STATE_MIGRATION_FAILED;
        }
        finishMigration(returnCode);
    }

    private void migrateNodes(Set<Node> legacyNodes)
    {
        // For each device, the nodes are split against existing provider rows; new ones go in with
        // one bulkInsert per device, while matching rows are updated individually.
        Map<Long, Set<BrowseNode>> legacyBrowseNodes = buildGuidToNodesMap(legacyNodes);
        for (long deviceGuid : legacyBrowseNodes.keySet())
        {
            UpdateInsertNodeSets nodeSets = splitUpdatesAndInserts(deviceGuid, legacyBrowseNodes.get(deviceGuid));

            // insert all new nodes at once
            insertLegacyNodes(nodeSets.toInsert);

            // now do update one-by-one
            for (BrowseNode n : nodeSets.toUpdate)
            {
                int rowsUpdated = updateNodeFromLegacyData(n);
                // The update matches on device GUID and file id, so any count other than 1 means
                // no row or several rows shared that key.
                if (rowsUpdated != 1)
                {
                    CPLog.wtf(TAG, "Tried updating ONE node from legacy file, but # rows modified was " + rowsUpdated + "??");
                }
                else
                {
                    CPLog.d(TAG, "Migrated JSON downloaded file info to ArchiveProvider:"
                                + n);
                }
            }
        }
    }

    private void finishMigration(int resultCode)
    {
        setMigrationStatusPref(ctx, resultCode);
    }

    /**
     * Groups converted nodes by device GUID, creating each device's set the first time that GUID
     * appears. Nodes that fail isNodeSane or throw during conversion are logged and left out, so
     * one bad record does not abort the batch.
     */
    private Map<Long, Set<BrowseNode>> buildGuidToNodesMap(Set<Node> legacyNodes)
    {
        Map<Long, Set<BrowseNode>> legacyBrowseNodes = new HashMap<Long, Set<BrowseNode>>();
        for (Node oldNode : legacyNodes)
        {
            if (! isNodeSane(oldNode))
            {
                CPLog.d(TAG, "Node failed sanity check!  Not converting: " + oldNode);
                continue;
            }

            BrowseNode convertedNode;
            try
            {
                convertedNode = legacyNodeToBrowseNode(oldNode);
            }
            catch (Exception e)
            {
                CPLog.e(TAG, "Unable to convert Node to BrowseNode - skipping Node " + oldNode);
                continue;
            }

            Long guid = convertedNode.getDeviceGuid();
            if (! legacyBrowseNodes.containsKey(guid))
            {
                legacyBrowseNodes.put(guid, new HashSet<BrowseNode>());
            }

            legacyBrowseNodes.get(guid).add(convertedNode);
        }
        return legacyBrowseNodes;
    }

    /**
     * Container splitting converted legacy BrowseNodes into those that have no database
     * record yet (to insert) and those whose existing record should get the legacy local
     * path (to update).
     */
    private class UpdateInsertNodeSets
    {
        public final Set<BrowseNode> toInsert = new HashSet<BrowseNode>();
        public final Set<BrowseNode> toUpdate = new HashSet<BrowseNode>();
    }

    /**
     * Queries the provider once per node by its unique node key. Nodes whose row exists but has a
     * non-zero state or a recorded local path end up in neither set and are left untouched.
     */
    private UpdateInsertNodeSets splitUpdatesAndInserts(long deviceGuid, Set<BrowseNode> convertedNodes)
    {
        UpdateInsertNodeSets nodeSets = new UpdateInsertNodeSets();

        for (BrowseNode legacyNodeData : convertedNodes)
        {
            BrowseNode existingNode = QueryHelper.getBrowseNode(ctx, legacyNodeData.toUniqueNode());
            // no corresponding record in the ArchiveProvider yet, so insert it
            if (existingNode == null)
            {
                nodeSets.toInsert.add(legacyNodeData);
            }
            else
            {
                // the existing record has state 0 and no local path recorded,
                // so store the legacy local path so the download isn't lost
                if (existingNode.getState() == 0 && !Utils.truthy(existingNode.getLocalSafePath()))
                {
                    nodeSets.toUpdate.add(legacyNodeData);
                }
            }
        }
        return nodeSets;
    }

    /**
     * Returns the count reported by bulkInsert, or 0 without calling the provider when the set is
     * empty.
     */
    private int insertLegacyNodes(Set<BrowseNode> legacyNodes)
    {
        List<android.content.ContentValues> newRowData = new ArrayList<ContentValues>();
        for (BrowseNode node : legacyNodes)
        {
            newRowData.add(node.toContentValues());
        }

        int inserted = 0;
        if (newRowData.size() > 0)
        {
            ContentResolver cr = ctx.getContentResolver();
            inserted = cr.bulkInsert(ArchiveProviderContracts.Nodes.CONTENT_URI,
                                     newRowData.toArray(new ContentValues[newRowData.size()]));
            CPLog.i(TAG, String.format("Inserted %d new nodes from legacy node data",
                                       inserted));
        }
        return inserted;
    }

    /**
     * Only state and local_safe_path are overwritten; all other columns keep their current
     * provider values.
     */
    private int updateNodeFromLegacyData(BrowseNode node)
    {
        ContentResolver cr = ctx.getContentResolver();
        // The row is identified by device GUID and hex file id, both passed as string arguments.
        String whereClause = "((device_guid = ?) AND (file_id_hex = ?))";
        String[] whereValues = {
            String.valueOf(node.getDeviceGuid()),
            node.getFileId().asHex()
        };

        ContentValues updateValues = new ContentValues();
        // same state as converted legacy nodes
        updateValues.put("state", 4);
        // place the legacy local path back into the db
        updateValues.put("local_safe_path", node.getLocalSafePath());

        return cr.update(ArchiveProviderContracts.Nodes.CONTENT_URI, updateValues, whereClause, whereValues);
    }

    /**
     * Class for performing migration calls for/to data layer in background
     *
     */
    private class MigrateDataTask extends AsyncTask<Path, Void, Integer>
    {
        /**
         * Runs on the main thread before doInBackground, so IN_PROGRESS is stored before any work
         * starts.
         */
        @Override
        protected void onPreExecute()
        {
            setMigrationStatusPref(ctx, LEGACY_DATA_STATE_MIGRATION_IN_PROGRESS);
        }

        @Override
        protected Integer doInBackground(Path... jsonDataFullPath)
        {
            Integer result;
            try
            {
                // Only the first path is used; performMigrationIfNeeded passes exactly one.
                int returnCode = performMigration(jsonDataFullPath[0]);
                result = returnCode;
            }
            catch (Exception ex)
            {
                CPLog.d(TAG, "Error ocurred while migrating legacy downloads data: ", ex);
                result = LEGACY_DATA_STATE_MIGRATION_FAILED;
            }
            return result;
        }

        /**
         * Runs on the main thread after doInBackground and stores whatever code it returned,
         * FAILED included.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            finishMigration(result);
        }
    }

    /**
     * Persists the state on the application object, where performMigrationIfNeeded reads it on its
     * next call.
     */
    private void setMigrationStatusPref(Context ctx, int newState)
    {
        CrashPlanApplication cpa = Utils.getCpa(ctx);
        cpa.setLegacyJsonDownloadDataConversionState(newState);
    }

    /**
     * An unreadable array item is logged and skipped rather than failing the whole set; Nodes that
     * are equal by Node's equals are kept once by the HashSet.
     */
    private Set<Node> buildDownloadsNodeSetFromDisk(Path jsonPath) throws Exception {
        Set<Node> resultNodes = new HashSet<Node>();
        JSONArray nodesJSON = readFromDownloadHistoryFile(jsonPath);
        String filename = null;
        for (int i = 0; i < nodesJSON.length(); i++) {
            try {
                JSONObject obj = nodesJSON.getJSONObject(i);
                // filename is read first only so the error log can name the item.
                filename = obj.getString("filename");
                resultNodes.add(new Node(
                        obj,
                        obj.getString("guid"),
                        obj.getString("ownerId")
                ));
            } catch (JSONException e) {
                CPLog.e(TAG, "Could not read item in download history file: " + filename, e);
            }
        }
        return resultNodes;
    }

    /**
     * A missing file yields an empty array rather than an error, which leads to an empty node set.
     */
    private JSONArray readFromDownloadHistoryFile(Path jsonPath) throws Exception {
        CPLog.d(TAG, "Attempting to read download history...");

        JSONArray nodesJSON = new JSONArray();
        File f = new File(jsonPath.getSafePath());
        if (f.exists()) {
            CPLog.d(TAG, "Found legacy JSON downloads metadata at: " + f.getAbsolutePath());

            BufferedReader read = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = read.readLine()) != null) {
                // Lines are joined without newlines, which JSON does not need between tokens.
                sb.append(line);
            }
            read.close();
            nodesJSON = new JSONArray(sb.toString());
        } else {
            CPLog.d(TAG, "No JSON metadata file found - not migration to perform.");
        }
        return nodesJSON;
    }

    /**
     * All five fields are passed to Utils.all; a node that fails it is not converted.
     */
    private boolean isNodeSane(Node legacyNode)
    {
        return Utils.all(legacyNode.getId(),
                         legacyNode.getDeviceGuid(),
                         legacyNode.getFilename(),
                         legacyNode.getPath(),
                         legacyNode.getSavedAsPath());
    }

    private BrowseNode legacyNodeToBrowseNode(Node legacyNode)
    {
        Node old = legacyNode;
        // The legacy id is a hex string, decoded the same way the loaders decode file_id_hex.
        FileId fileId = new FileId(FileId.fromHex(old.getId()));
        long deviceGuid = Long.valueOf(old.getDeviceGuid());
        // Legacy records carry no destination, so -1 is used as the destination GUID.
        DestinationUsage usage = new DestinationUsage(deviceGuid, -1L);

        // NOTE: legacy nodes do not provide backup set information.
        File asFile = new File(old.getPath());
        // The parent id comes from the remote path's parent directory; for /a/b/c.txt that is the
        // id of /a/b.
        FileId parentFileId = FileId.getFileId(asFile.getParent());

        String remotePath = old.getPath();
        String localPath = old.getSavedAsPath();
        // Only the exact string "directory" maps to type 1, which the browse sort puts before
        // files; anything else, null included, becomes 0.
        int type = "directory".equals(old.getType()) ? 1 : 0;
        // Converted nodes get state 4, the same value updateNodeFromLegacyData writes into
        // existing rows.
        int state = 4;
        Date lastBackedUp = new Date(old.getLastModified());
        long fileSizeInBytes = old.getDownloadSizeBytes();

        BrowseNode bn = new BrowseNode(fileId, usage, parentFileId, remotePath, localPath, type, state, lastBackedUp, fileSizeInBytes);
        String ownerId = old.getOwnerId();
        bn.setOwnerId(ownerId);

        return bn;
    }

}
