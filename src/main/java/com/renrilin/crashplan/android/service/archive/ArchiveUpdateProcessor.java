package com.renrilin.crashplan.android.service.archive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.model.BaseNode;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.utils.Time;

import java.util.HashSet;
import java.util.Set;

/**
 * Reconciles a batch of node updates against the rows stored in ArchiveProvider. Each update
 * becomes an insert, a browse-data update or a downloads update. Stored rows left without a match
 * may become deletes.
 */
class ArchiveUpdateProcessor {
    private static final String TAG = "ArchiveUpdateProcessor";

    public void processArchiveUpdate(BaseNode[] nodeUpdates, DestinationUsage usage, Context context) {
        processUpdate(nodeUpdates, usage, null, context);
    }

    public void processArchiveDirectoryUpdate(BaseNode[] nodeUpdates, DestinationUsage usage, UniqueNode parentDirForNodes, Context context) {
        processUpdate(nodeUpdates, usage, parentDirForNodes, context);
    }

    /**
     * A null parentNode means a whole-source update. In that case no rows are ever deleted,
     * because sortArchiveChanges only marks deletes when a parent with a file id is given.
     */
    private void processUpdate(BaseNode[] nodeUpdates, DestinationUsage usage, UniqueNode parentNode, Context context) {
        long startTime = Time.getNowInMillis();
        CPLog.d(TAG, "ArchiveUpdateProcessor.processUpdate() started");
        ContentResolver resolver = context.getContentResolver();

        // Step 1:  Query all current nodes for cloud source which may potentially impacted by the node updates
        Set<BaseNode> existing;
        if (parentNode == null) {
            existing = getAllExistingNodesForSource(resolver, usage);
        } else {
            existing = getExistingChildNodes(resolver, parentNode);
        }

        // Step 2:  Determine action for all nodes
        ArchiveChanges changes = sortArchiveChanges(nodeUpdates, existing, parentNode);

        // Step 3:  Insert new nodes
        if (changes.toInsert.size() > 0) {
            performInserts(resolver, changes.toInsert);
        }
        if (parentNode != null) {
            // Runs only after the inserts are written, also when the batch inserted no row (an
            // empty directory, or children already stored).
            QueryHelper.markChildrenInitialized(resolver, parentNode);
            CPLog.d(TAG, "Marked children initialized on parent node.");
        }

        // Step 4:  Update browse data of existing nodes
        if (changes.browseDataToUpdate.size() > 0) {
            performBrowseDataUpdates(resolver, changes.browseDataToUpdate);
        }

        // Step 5:  Update downloads
        if (changes.downloadsToUpdate.size() > 0) {
            performDownloadsUpdates(resolver, changes.downloadsToUpdate);
        }

        // Step 6: Delete nodes which no longer exist
        if (changes.toDelete.size() > 0) {
            int deleted = QueryHelper.deleteNodes(resolver, usage, changes.toDelete);
            CPLog.d(TAG, String.format("Node records removed - deleted %d rows", deleted));
        }

        long totalTime = Time.getNowInMillis() - startTime;
        CPLog.d(TAG, "ArchiveUpdateProcessor.processUpdate() processing complete in " + totalTime + "ms");
    }

    private void performDownloadsUpdates(ContentResolver resolver, Set<BaseNode> downloadedFilesToUpdate) {
        // Work on a copy so nodes can be removed while the original set is iterated. Nodes deleted
        // on the source are left out of the downloads update.
        Set<BaseNode> toUpdate = new HashSet<BaseNode>(downloadedFilesToUpdate);
        for (BaseNode n : downloadedFilesToUpdate) {
            if (n.isDeletedOnSource()) {
                toUpdate.remove(n);
            }
        }
        int updated = QueryHelper.markDownloadedFilesAsUpdated(resolver, toUpdate);
        CPLog.d(TAG, String.format("Downloads updated - modified %d rows", updated));
    }

    /**
     * Loads every stored node for the destination usage as a BrowseNode. The cursor is closed
     * after all rows are read.
     */
    private static Set<BaseNode> getAllExistingNodesForSource(ContentResolver resolver, DestinationUsage usage) {
        String[] columnsToReturn = ArchiveProviderContracts.Nodes.ALL_COLUMNS;
        Cursor cursor = resolver.query(
                ArchiveProviderContracts.Nodes.CONTENT_URI,
                columnsToReturn,
                DBUtils.DESTINATION_USAGE_WHERE_CLAUSE,
                DBUtils.asWhereValues(usage),
                null);

        Set<BaseNode> existingNodes = new HashSet<BaseNode>();
        while (cursor.moveToNext()) {
            BrowseNode bn = QueryHelper.buildBrowseNodeFromAllColumns(cursor);
            existingNodes.add(bn);
        }
        cursor.close();
        return existingNodes;
    }

    /**
     * The where values come from asWhereValues(node). SQL binds them by position, so they must
     * line up with the column order given here.
     */
    private static Set<BaseNode> getExistingChildNodes(ContentResolver resolver, UniqueNode node) {
        String whereClause = DBUtils.asWhereClause("device_guid", "parent_file_id_hex", "destination_guid");
        String[] whereValues = DBUtils.asWhereValues(node);
        String[] columnsToReturn = ArchiveProviderContracts.Nodes.ALL_COLUMNS;

        Cursor cursor = resolver.query(
                ArchiveProviderContracts.Nodes.CONTENT_URI,
                columnsToReturn,
                whereClause,
                whereValues,
                null);

        Set<BaseNode> existingNodes = new HashSet<BaseNode>();
        while (cursor.moveToNext()) {
            BrowseNode bn = QueryHelper.buildBrowseNodeFromAllColumns(cursor);
            existingNodes.add(bn);
        }
        cursor.close();
        return existingNodes;
    }

    /**
     * Matches updates to stored nodes by file id, which is quadratic in the two set sizes. Matched
     * stored nodes are removed from existingNodes, so the caller's set is changed. Whatever is
     * left afterwards is the set of deletion candidates.
     */
    private static ArchiveChanges sortArchiveChanges(BaseNode[] nodeUpdates, Set<BaseNode> existingNodes, UniqueNode parentNode) {
        CPLog.d(TAG, "Received BrowseNode updates - nodeUpdates.length == " + nodeUpdates.length);
        // Build empty object for keeping track of changes
        ArchiveChanges nodeChanges = new ArchiveChanges();

        for (BaseNode nodeUpdate : nodeUpdates) {
            BaseNode matchingNode = null;

            // Compare the received node to the exiting node, if it exists
            for (BaseNode existing : existingNodes) {
                // The loop does not stop at the first match. If several stored nodes share a file
                // id, the last one is the match that gets removed below.
                if (nodeUpdate.getFileId().equals(existing.getFileId())) {
                    matchingNode = existing;

                    // If the newly received entry is newer than the stored node then
                    // it needs to be updated according to it's properties - i.e. downloads or browse
                    if (!existing.isInDownloadingState() && nodeUpdate.getLastBackedUp().after(existing.getLastBackedUp())) {
                        // If the existing note was previously indicated as locally available
                        // then it is treated as a downloads update
                        if (existing.isLocal()) {
                            nodeChanges.downloadsToUpdate.add(nodeUpdate);
                        } else {
                            nodeChanges.browseDataToUpdate.add(nodeUpdate);
                        }
                    }
                }
            }

            // If we didn't find a match for the updated node
            // then insert it as a new record
            if (matchingNode != null) {
                existingNodes.remove(matchingNode);
            } else {
                // Unmatched updates must be BrowseNode instances, or this cast throws
                // ClassCastException.
                nodeChanges.toInsert.add((BrowseNode)nodeUpdate);
            }
        }

        // Find all nodes which are no longer present in the update, and mark them for deletion
        if (parentNode != null && parentNode.fileId != null) {
            // Local nodes are never deleted here. Only remote children of this exact parent are,
            // so rows elsewhere in the source survive a directory update.
            for (BaseNode remainingNode : existingNodes) {
                // Only mark remote nodes under the parent for deletion
                if (!remainingNode.isLocal() && remainingNode.getParentFileId().equals(parentNode.fileId)) {
                    nodeChanges.toDelete.add(remainingNode);
                }
            }
        }

        return nodeChanges;
    }

    /**
     * Performs inserts of new metadata to ArchiveProvider.
     */
    private static int performInserts(ContentResolver resolver, Set<BrowseNode> toInsert) {
        // Rows with identical ContentValues collapse into one insert.
        Set<ContentValues> updateValues = new HashSet<ContentValues>();
        for (BrowseNode nodeToInsert : toInsert) {
            updateValues.add(nodeToInsert.toContentValues());
        }

        ContentValues[] values = updateValues.toArray(new ContentValues[updateValues.size()]);
        int inserted = resolver.bulkInsert(ArchiveProviderContracts.Nodes.CONTENT_URI, values);
        CPLog.d(TAG, String.format("Inserted %d nodes records into ArchiveProvider", inserted));
        return inserted;
    }

    /**
     * Performs updates of browse data for some nodes.
     */
    private static int performBrowseDataUpdates(ContentResolver resolver, Set<BaseNode> toUpdate) {
        // One ContentValues is reused and cleared after each node. Each update is keyed by the
        // node's unique id.
        ContentValues updateData = new ContentValues();
        int modifiedRows = 0;
        for (BaseNode n : toUpdate) {
            updateData.put("file_type", n.getFileType());
            updateData.put("file_size", n.getFileSizeInBytes());
            // Stored as epoch milliseconds.
            updateData.put("last_backed_up", n.getLastBackedUp().getTime());
            modifiedRows += QueryHelper.updateNode(resolver, n.toUniqueNode(), updateData);
            updateData.clear();
        }
        CPLog.d(TAG, String.format("Updated browse data for %d nodes.", modifiedRows));
        return modifiedRows;
    }

    private static class ArchiveChanges {
        public final Set<BrowseNode> toInsert = new HashSet<BrowseNode>();
        public final Set<BaseNode> browseDataToUpdate = new HashSet<BaseNode>();
        public final Set<BaseNode> downloadsToUpdate = new HashSet<BaseNode>();
        public final Set<BaseNode> toDelete = new HashSet<BaseNode>();
    }
}
