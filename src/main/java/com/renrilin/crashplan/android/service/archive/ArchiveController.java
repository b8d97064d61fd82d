package com.renrilin.crashplan.android.service.archive;

import android.content.ContentResolver;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crashplan.android.contentproviders.archive.RestoreDataMigrator;
import com.renrilin.crashplan.android.model.BaseNode;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.core.CommandMessages;
import com.google.protobuf.ByteString;
import com.twmacinta.util.MD5;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The controller for {@link com.renrilin.crashplan.android.service.peer.PeerService} handling network message exchange
 * associated with browsing and updating the local archive with remote data.
 * 
 */
public class ArchiveController {

    /**
     * Package-visible because ArchiveAgent passes it to CipherFactory.
     */
    final PeerService service;
    private final String TAG = getClass().getSimpleName();

    // One restore controller per peer session id
    private final Map<Long, PeerRestoreController> restoreControllers = new HashMap<Long, PeerRestoreController>();

    boolean validateRestoreFileChecksums = true; // convenience for toggling checksum checking

    public static final String FILES_DATA_RECEIVED_ACTION = "com.renrilin.peerfinder.service.ArchiveController.FILES_DATA_RECEIVED_ACTION";
    public static final String FILES_DATA_SOURCE_GUID = "filesDataSourceGuid";
    public static final String FILES_DATA_PAYLOAD = "filesData";

    public ArchiveController(PeerService service) {
        this.service = service;

        MD5.initNativeLibrary(true);

        // The map of restore controllers is empty at construction, so nodes still marked
        // downloading have no restore behind them and are cleared.
        RestoreDataMigrator.performMigrationIfNeeded(this.service, true);
        int nodesCleared = QueryHelper.clearDownloadingNodes(service.getContentResolver());
        CPLog.d(TAG, "Downloading Nodes Cleared:" + nodesCleared);

    }

    /**
     * find the children for everything
     * 
     * @param peer The peer to send the message to find the files for. If peer is not connected, nothing is sent. This
     *            failure can be detected if method {@link RemotePeer#isConnected()} returns false.
     * @param node See {@link UniqueNode}
     */
    public void findChildren(RemotePeer peer, UniqueNode node) {
        CPLog.v(TAG, "Entering findChildren for node: '" + node + "' -- on peer: " + peer);

        CommandMessages.FindChildrenRequest.Builder msgBuilder = CommandMessages.FindChildrenRequest.newBuilder()
                                                .setSourceGuid(node.deviceGuid)
                                                .setOriginationGuid(service.getLocalLocation().getPeerId());

        // The file id field is left unset for a null or root id.
        if (node.fileId != null && !"".equals(node.fileId) && node.fileId != FileId.ROOT_ID) {
            msgBuilder.setFileId(ByteString.copyFrom(node.fileId.array()));
        }
        CommandMessages.FindChildrenRequest msg = msgBuilder.build();

        boolean msgSent = false;
        if (peer.isConnected()) {
            CPLog.v(TAG, "sending message");
            msgSent = service.sendRequest(peer, (RequestProtoWrapper) ProtoFactory.WrapMessage(msg), node);
        }
        CPLog.d(TAG, "FindChildrenRequest send: " + (msgSent ? "SENT" : "NOT sent"));

        // If the msg wasn't sent, then we need to get the spinner out of its busy-state.
        if (!msgSent) {
            // A count of 0 makes ArchiveBlockingRequest waiters report
            // LOADING_COMPLETED_EMPTY_DIR.
            service.getEventBroadcaster().sendNodesDataLoadingComplete(node, 0);
        }
    }

    public void restoreFileStartSpinner(UniqueNode node) {
        // The caller must keep the node's earlier state and pass it to restoreFileCancelSpinner to
        // undo this.
        QueryHelper.updateNodeState(service.getContentResolver(), node, 1);
    }

    public void restoreFileCancelSpinner(UniqueNode node, int previousState) {
        QueryHelper.updateNodeState(service.getContentResolver(), node, previousState);
    }

    public void restoreFile(RemotePeer peer, RestoreRequestData request) throws PeerException {
        getRestoreController(peer).restoreFile(request);
    }

    /**
     * @param peer
     * @param node
     * @throws PeerException
     */
    public void cancelFileRestore(RemotePeer peer, UniqueNode node) throws PeerException {
        getRestoreController(peer).cancelRestore(node);
    }

    /**
     * Cancels whatever restore is currently running on this peer.
     * 
     * @param peer peer for which the running restore needs to be cancelled
     * @throws PeerException
     */
    public void cancelCurrentFileRestore(RemotePeer peer) throws PeerException {
        getRestoreController(peer).cancelCurrentRestore();
    }

    /**
     * Cancels any restore jobs that are running on any peers.
     */
    public void cancelAllRestores() {
        // Each controller cancels its own restores. Clearing the map makes the next call for any
        // session build a fresh controller.
        for (PeerRestoreController prc : restoreControllers.values()) {
            prc.cancelAllRestores();
        }
        restoreControllers.clear();
    }

    /**
     * @param node Gets data about the 'last backed up' and 'file size' from the database, then sends a broadcast
     *            to get the results.
     */

    public void getFileMetadata(UniqueNode node) {
        ContentResolver cr = service.getContentResolver();
        String lastBackedUpStr = QueryHelper.queryLastBackedUp(cr, node);
        String fileSizeStr = QueryHelper.queryFileSize(cr, node);
        // A value that fails Utils.truthy is sent as -1. Non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        long lastBackedUp = Utils.truthy(lastBackedUpStr) ? Long.valueOf(lastBackedUpStr) : -1;
        long fileSize = Utils.truthy(fileSizeStr) ? Long.valueOf(fileSizeStr) : -1;
        service.getEventBroadcaster().sendFileMetadataReceived(node, fileSize, lastBackedUp);
    }

    public void updateDownloadsMetadata(RemotePeer peer, DestinationUsage usage) {
        List<NodeMetadata> downloadsMetadata = QueryHelper.queryDownloadedFilesData(service.getContentResolver(), usage);
        CommandMessages.GetFileMetadataRequest.Builder builder = CommandMessages.GetFileMetadataRequest.newBuilder();

        builder.setSourceGuid(usage.deviceGuid);
        builder.setOriginationGuid(service.getLocalLocation().getPeerId());

        for (NodeMetadata meta : downloadsMetadata) {
            builder.addFileId(ByteString.copyFrom(meta.fileId.array()));
        }

        CommandMessages.GetFileMetadataRequest msg = builder.build();
        // When the peer is not connected nothing is sent and, unlike findChildren, no broadcast
        // follows.
        if (peer.isConnected()) {
            service.sendRequest(peer, (RequestProtoWrapper) ProtoFactory.WrapMessage(msg), usage);
        }
    }

    /**
     * starts a retoreJob
     * 
     * @param peer
     * @param numberOfBlocks
     * @param fileId
     * @param sourceStrongChecksum
     * @throws PeerException
     */
    void startRestoreJob(RemotePeer peer, int numberOfBlocks, FileId fileId, MD5Value sourceStrongChecksum) throws PeerException {
        // The checksum flag is read at job start, so changing it only affects jobs started
        // afterwards.
        getRestoreController(peer).startRestoreJob(numberOfBlocks, fileId, sourceStrongChecksum, validateRestoreFileChecksums);
    }

    /**
     * adds file chunk to restore queue
     * 
     * @param peer
     * @param backupData
     * @throws PeerException
     */
    void receiveBackupBlock(RemotePeer peer, BackupData backupData) throws PeerException {
        CPLog.d(TAG, "Received BackupData");
        getRestoreController(peer).receiveRestoreBlock(backupData);
    }

    void restoreStopped(RemotePeer peer, boolean isComplete, boolean hasError) throws PeerException {
        getRestoreController(peer).restoreStopped(isComplete, hasError);
    }

    void receiveNodeUpdatesForUsage(DestinationUsage usage, BaseNode[] nodes) {
        receiveNodeUpdates(usage, nodes, null);
    }

    /**
     * Performs the update when new nodes are received from the server
     * 
     * @param parentNode The node whose children were selected.
     * @param nodes New nodes to be added to the database.
     */
    void receiveChildNodes(UniqueNode parentNode, BrowseNode[] nodes) {
        // Nodes are stored only for a known device; an empty directory is stored too, so that it
        // counts as loaded. The completion broadcast below is sent either way, so waiters are
        // always released.
        if (Utils.all(parentNode.deviceGuid)) {
            receiveNodeUpdates(new DestinationUsage(parentNode.deviceGuid, parentNode.destinationGuid), nodes, parentNode);
        }

        // Request complete, send a broadcast to notify anyone who cares
        CPLog.d(TAG, "Sending 'nodes data loading complete' broadcast.");
        // Waiters use this count: above 0 is LOADING_COMPLETED, 0 is LOADING_COMPLETED_EMPTY_DIR.
        service.getEventBroadcaster().sendNodesDataLoadingComplete(parentNode, nodes.length);
    }

    void onReceiveError(ArchiveError errorType, Exception e) {
        CPLog.d(TAG, "Error [" + errorType + "] while receiving archive message.", e);
        // Only the exception message is broadcast; the stack trace goes only to the debug log.
        service.getEventBroadcaster().sendArchiveError(errorType, e.getMessage());
    }

    /**
     * Controllers are keyed by session id. A new session for the same peer gets a new controller,
     * and the old one stays in the map until cancelAllRestores.
     */
    private PeerRestoreController getRestoreController(RemotePeer peer) throws PeerException {
        if (peer == null || peer.getSession() == null) { // Cannot key a restore controller without a session
            throw new PeerException("Peer is in invalid state:" + peer);
        }

        // Get or build restore controller from map
        PeerRestoreController restoreController = restoreControllers.get(peer.getSession().getSessionId());

        if (restoreController == null) {
            restoreController = HACK_buildPeerRestoreController(peer);
            restoreControllers.put(peer.getSession().getSessionId(), restoreController);
        }

        return restoreController;
    }

    private PeerRestoreController HACK_buildPeerRestoreController(RemotePeer peer) {
        RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(true, true);
        // Every session's controller gets its own StreamFactory and block handler.
        return new PeerRestoreController(peer, service, new StreamFactory(0), blockHandler);
    }

    private void receiveNodeUpdates(DestinationUsage usage, BaseNode[] nodes, UniqueNode parentNode) {
        ArchiveUpdateProcessor updater = new ArchiveUpdateProcessor();
        // A null parent means version updates for stored nodes. Otherwise the nodes are the
        // children of a browsed directory.
        if (parentNode == null) {
            updater.processArchiveUpdate(nodes, usage, service);
        } else {
            updater.processArchiveDirectoryUpdate(nodes, usage, parentNode, service);
        }
    }
}
