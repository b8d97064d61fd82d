/*
 * Takes each decoded client message and calls the matching BackupServer method with the message's
 * fields. The readiness, manifest, backup and restore handlers only forward and send nothing from
 * here. The four query handlers build a result message from the same BackupQueryData and send it
 * back through the server. An IOException while answering a query is logged and flagged on the
 * query as IO_EXCEPTION, and the handler still sends a result, using an empty set. The file
 * contents count runs on its own FileContentsThread, which sends its results from that thread.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.logging.Logger;

import java.io.IOException;

/**
 * Hands each message a backup client sends to the BackupServer method that handles it. A
 * MessageReceiverProxy finds the receiveMessage method by the message's class; queries are answered
 * with their result message.
 */
public class BackupServerMessageReceiver {
    /**
     * Used only by queryFailed.
     */
    private static final Logger log = Logger.getLogger(BackupServerMessageReceiver.class.getName());

    /**
     * Every handler calls into this server, result messages go out through it, and it is the one
     * closed when a send fails.
     */
    private final BackupServer server;

    public BackupServerMessageReceiver(BackupServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------------
    // Readiness and manifest
    // ------------------------------------------------------------------------

    public void receiveMessage(BackupReadyCheckMessage message) {
        server.checkBackupReadiness(message.getNotReadyCode());
    }

    public void receiveMessage(ValidateManifestMessage message) {
        // The five values are passed in the order the server method takes them; any reply comes
        // from the server, not from here.
        server.validateManifest(message.getTxChecksum(), message.getLastBlockNum(), message.getPropertiesChecksum(),
            message.getPathsLastModifiedSum(), message.isSelectedForBackup());
    }

    public void receiveMessage(ClearManifestMessage message) {
        // The message's source id is not passed on.
        server.clearManifest();
    }

    public void receiveMessage(DataKeyChangedMessage message) {
        server.dataKeyChanged(message.getDataKeyChecksum());
    }

    public void receiveMessage(MaintainArchiveMessage message) {
        server.maintainArchive(message.isRequired());
    }

    public void receiveMessage(MigrateManifestMessage message) {
        // As with clear, the message's source id is not passed on.
        server.migrateManifest();
    }

    public void receiveMessage(GetRelatedPathsMessage message) {
        // Unlike clear and migrate, the source id is passed, because the paths asked for belong to
        // the source the client names.
        server.sendRelatedPaths(message.getSourceId());
    }

    // ------------------------------------------------------------------------
    // Backup
    // ------------------------------------------------------------------------

    public void receiveMessage(BackupStartedMessage message) {
        // The server's backup is not tied to one of the client's backup sets.
        server.backupStarted(null);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        // The null stands for the backup set, as in backupStarted; the stop reason and both
        // timestamps come from the message.
        server.backupStopped(null, message.getStopReasonCode(), message.getLastBackupTimestamp(),
            message.getLastCompletedBackupTimestamp());
    }

    public void receiveMessage(BackupUsageStatsMessage message) {
        server.setBackupUsageStats(message.getUsageStats());
    }

    public void receiveMessage(SaveBackupDataMessage message) {
        server.saveBackupData(message.getBackupData());
    }

    public void receiveMessage(SaveBackupFileMessage message) {
        // Both the file version and its data go to the server in one call.
        server.saveBackupFile(message.getFileVersion(), message.getVersionData());
    }

    public void receiveMessage(DeleteBackupFileMessage message) {
        server.deleteBackupFile(message.getFileVersion());
    }

    public void receiveMessage(RemoveBackupFileMessage message) {
        // Removal is keyed by the file id and a timestamp rather than by a full file version.
        server.removeBackupFile(message.getFileId(), message.getTimestamp());
    }

    // ------------------------------------------------------------------------
    // Restore
    // ------------------------------------------------------------------------

    public void receiveMessage(StartRestoreMessage message) {
        server.startRemoteRestore(message.getRestoreJob());
    }

    public void receiveMessage(StopRestoreMessage message) {
        server.stopRemoteRestore(message.isCanceled());
    }

    public void receiveMessage(RestoreHardlinkedMessage message) {
        server.remoteRestoreFileHardlinked(message.getFileId());
    }

    // ------------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------------

    public void receiveMessage(GetChildrenFileVersionsMessage message) {
        // The batch starts after the query's last file id and is capped at its batch size; whether
        // the server marked it done travels back in the result.
        BackupQueryData query = message.getBackupQueryData();
        FileVersionSetBatch batch = new FileVersionSetBatch(query.getBatchLastFileId(), query.getBatchSize());
        SecureFileVersionSet set;
        try {
            set = server.getChildrenFileVersions(query, batch);
        } catch (IOException e) {
            set = queryFailed(query, e);
            // A failed query has no further batches, so done is set and the result tells the
            // client to stop asking.
            batch.setDone(true);
        }
        send(new GetChildrenFileVersionsResultMessage(query, set, batch.isDone()));
    }

    public void receiveMessage(GetAllVersionsMessage message) {
        BackupQueryData query = message.getBackupQueryData();
        VersionSet versionSet;
        try {
            versionSet = server.getAllVersions(query);
        } catch (IOException e) {
            // queryFailed's empty SecureFileVersionSet is discarded because this result needs a
            // VersionSet; its log line and error code still apply.
            queryFailed(query, e);
            versionSet = new VersionSet();
        }
        send(new GetAllVersionsResultMessage(query, versionSet));
    }

    /**
     * The client found the file ids by searching its copy of the related source's paths; the
     * answer is the closest version of each.
     */
    public void receiveMessage(SearchFileVersionsMessage message) {
        BackupQueryData query = message.getBackupQueryData();
        SecureFileVersionSet set;
        try {
            set = server.getClosestFileVersionForAll(query, message.getFileIds());
        } catch (IOException e) {
            set = queryFailed(query, e);
        }
        // Done is echoed from the request, not worked out here.
        send(new SearchFileVersionsResultMessage(query, set, message.isDone()));
    }

    /**
     * Counts on a background thread, like the client does for its own manifest, and sends the
     * progress and the final count. A query flagged for interrupt stops a running count.
     */
    public void receiveMessage(GetFileContentsMessage message) {
        final BackupQueryData query = message.getBackupQueryData();
        // If a count for this query is already running, the message is dropped and the running
        // thread goes on sending its own results.
        if (!FileContentsThread.isProcessing(query)) {
            FileContentsThread thread = new FileContentsThread(query) {
                @Override
                protected void sendResults(FileContents contents) {
                    // This runs on the counting thread, so results go out off the receiving
                    // thread, and send handles its own failures.
                    send(new GetFileContentsResultMessage(query, contents));
                }

                @Override
                protected FileContents countFileContents() throws IOException {
                    // The thread itself goes to the server along with the query.
                    return server.getFileContents(query, this);
                }
            };
            thread.start();
        }
    }

    /**
     * The query is marked IO_EXCEPTION, and because each result message is built from that same
     * query object, the error reaches the client together with this empty set.
     */
    private SecureFileVersionSet queryFailed(BackupQueryData query, IOException e) {
        log.warn("IOException answering query - backupQueryData=" + query + ", " + server, e);
        query.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
        return new SecureFileVersionSet();
    }

    private void send(IBackupMessage message) {
        try {
            // Any Throwable, not only IOException, is caught and closes the connection via
            // logAndClose, so no send failure propagates into the receiving or counting thread.
            server.sendMessage(message);
        } catch (Throwable e) {
            server.logAndClose("Exception sending query result! " + message, e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + server + "]";
    }
}
