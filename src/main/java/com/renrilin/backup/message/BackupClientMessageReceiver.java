/*
 * Turns each server message into one call on the BackupClient it was built with, unpacking the
 * message's getters into arguments. Readiness, stats, manifest and restore messages become direct
 * client method calls. The four query answers are wrapped in events that carry the client and the
 * original query data, so listeners can match answers to requests. Every receiveMessage overload
 * is a one-line delegation with no state besides the client, so ordering and threading are those
 * of whoever calls these methods.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;

/**
 * Hands each message the backup server sends to the BackupClient method that handles it. A
 * MessageReceiverProxy finds the receiveMessage method by the message's class; query results go to
 * the client's listeners as events.
 */
public class BackupClientMessageReceiver {

    /**
     * The client every message is handed to; it is also the source of every event built here.
     */
    private final BackupClient client;

    public BackupClientMessageReceiver(BackupClient client) {
        this.client = client;
    }

    // ------------------------------------------------------------------------
    // Readiness, stats and manifest
    // ------------------------------------------------------------------------

    public void receiveMessage(BackupReadyMessage message) {
        // A ready message still carries a not-ready code, which is passed on unchanged.
        client.backupReady(message.getNotReadyCode());
    }

    public void receiveMessage(BackupNotReadyMessage message) {
        client.backupNotReady(message.getNotReadyCode());
    }

    public void receiveMessage(BackupServerStatsMessage message) {
        // Stats computed on the server are stored on the client as its remote stats.
        client.setRemoteBackupStats(message.getStats());
    }

    public void receiveMessage(OutOfSpaceMessage message) {
        // Null stats mean the server has space again.
        client.setOutOfSpace(message.getOutOfSpaceStats());
    }

    public void receiveMessage(ValidateManifestResultMessage message) {
        // The validation answer is spread into eight positional arguments: four validity flags for
        // transactions, block manifest, properties and paths, then the last block number, a
        // timestamp and the replace and cancel flags. The order must match validateManifestResult,
        // since swapped booleans would still compile.
        client.validateManifestResult(message.isTxValid(), message.isBmfValid(), message.isPropsValid(),
            message.isPathsValid(), message.getLastBlockNum(), message.getTimestamp(), message.isReplace(),
            message.isCancelValidating());
    }

    public void receiveMessage(ClearManifestResultMessage message) {
        client.clearManifestResult(message.isOk());
    }

    public void receiveMessage(RelatedPathsDataMessage message) {
        // Related paths data arrives in pieces for one source id; the done flag marks the last
        // piece.
        client.buildRelatedPathsFile(message.getSourceId(), message.getData(), message.isDone());
    }

    // ------------------------------------------------------------------------
    // Restore
    // ------------------------------------------------------------------------

    public void receiveMessage(RestoreStartedMessage message) {
        client.restoreStarted();
    }

    public void receiveMessage(RestoreNotReadyMessage message) {
        client.restoreNotReady();
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        // Completion and error are separate flags, passed with the session timestamp.
        client.restoreStopped(message.isCompleted(), message.isError(), message.getSessionTimestamp());
    }

    public void receiveMessage(FileRestoreStartedMessage message) {
        // Starts one file's restore with its version, handler id, number of blocks and restore
        // metadata.
        client.fileRestoreStarted(message.getFileVersion(), message.getHandlerId(), message.getNumberOfBlocks(),
            message.getRestoreMetadata());
    }

    public void receiveMessage(RestoreBackupDataMessage message) {
        client.restoreBackupData(message.getBackupData());
    }

    public void receiveMessage(FileRestoreFailedMessage message) {
        client.fileRestoreFailed(message.getFileVersion());
    }

    // ------------------------------------------------------------------------
    // Query results
    // ------------------------------------------------------------------------

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        // The message's done flag becomes the event's, so listeners know whether more batches of
        // children follow.
        client.sendEvent(new ChildrenFileVersionsEvent(client, message.getBackupQueryData(),
            message.getFileVersionSet(), message.isDone()));
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        // The all-versions answer arrives whole, so its event has no done flag.
        client.sendEvent(new AllVersionsEvent(client, message.getBackupQueryData(), message.getVersionSet()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        client.sendEvent(new FileContentsEvent(client, message.getBackupQueryData(), message.getFileContents()));
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        // As with children, done marks the last search batch.
        client.sendEvent(new SearchFileVersionsEvent(client, message.getBackupQueryData(),
            message.getFileVersionSet(), message.isDone()));
    }

    @Override
    public String toString() {
        // Yields, for example, BackupClientMessageReceiver[ followed by the client's own string
        // and ].
        return getClass().getSimpleName() + "[" + client + "]";
    }
}
