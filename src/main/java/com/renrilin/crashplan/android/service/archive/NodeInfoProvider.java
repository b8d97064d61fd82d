package com.renrilin.crashplan.android.service.archive;

import android.content.Context;
import android.database.Cursor;

import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.io.path.FileId;

/**
 * Builds NodeInfo from ArchiveProvider rows for a node and its children.
 */
public class NodeInfoProvider {
  private static final String TAG = NodeInfoProvider.class.getSimpleName();
  private Context context;

  public NodeInfoProvider(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }
    this.context = context;
  }

  /**
   * Queries the ArchiveProvider for the children of a node.
   *
   * @param node the node to look up
   * @return info about the node's children
   */
  public NodeInfo getNodeInfo(UniqueNode node) {
    if (node == null) {
      throw new IllegalArgumentException("node is null");
    }

    NodeInfo.Builder nodeInfo = null;

    // With no parent row and no child rows, the node counts as uninitialized. With no parent row
    // but existing child rows, it falls through and is treated as initialized.
    BrowseNode browseNode = QueryHelper.getBrowseNode(context, node);
    if (browseNode == null) {
      // Never anything known about this node
      Cursor cursor = queryChildNodes(node);
      try {
        if (cursor != null) {
          if (cursor.getCount() == 0) {
            nodeInfo = new NodeInfo.Builder().hasInitializedChildren(false);
          }
          // otherwise we have children but don't have metadata for the parent,
          // which is handled by the detailed query below
        } else {
          // Unexpected error when querying for children
          throw new RuntimeException(String.format("Error querying for info for node: %s", node));
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } else if (!browseNode.hasInitializedChildren()) {
      // We already know this node wasn't initialized yet
      nodeInfo = new NodeInfo.Builder().hasInitializedChildren(false);
    }

    if (nodeInfo == null) {

      // We have more detailed query logic to handle
      // cases where we know node is initialized or haven't
      // determined it's initialization status yet.

      Cursor cursor = queryChildNodes(node);
      int childNodeCount = cursor.getCount();
      CPLog.d(TAG, childNodeCount + " child nodes found for " + node);
      if (childNodeCount == 0) {
        nodeInfo = new NodeInfo.Builder().hasInitializedChildren(true).childNodeCount(0);
      } else {
        // The first child is whatever row the provider returns first, since no sort order is
        // requested.
        cursor.moveToFirst();
        String hex = cursor.getString(cursor.getColumnIndex("file_id_hex"));
        FileId firstChildFileId = new FileId(FileId.fromHex(hex));
        // file type 1 is a directory
        boolean isDir = cursor.getInt(cursor.getColumnIndex("file_type")) == 1;
        nodeInfo = new NodeInfo.Builder().hasInitializedChildren(true).childNodeCount(childNodeCount).firstChildFileId(firstChildFileId).firstChildIsDirectory(isDir);
      }
      cursor.close();
    }

    // Every branch above sets nodeInfo, so it is non-null here.
    return nodeInfo.build();
  }

  private Cursor queryChildNodes(UniqueNode node) {
    String whereClause = DBUtils.asWhereClause("device_guid", "destination_guid", "parent_file_id_hex");
    // node.fileId must be non-null. The values follow the column order of the where clause above.
    String[] whereValues = new String[] { String.valueOf(node.deviceGuid), String.valueOf(node.destinationGuid), node.fileId.asHex() };
    String[] columnsToReturn = new String[] { "file_id_hex", "file_type" };
    Cursor cursor = context.getContentResolver().query(ArchiveProviderContracts.Nodes.CONTENT_URI, columnsToReturn, whereClause, whereValues, null);
    return cursor;
  }
}
