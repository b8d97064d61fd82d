package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for the count of files under the queried folder; the answers are GetFileContentsResultMessages.
 */
public final class GetFileContentsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = 3179963380839102702L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData query) {
        super(query);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
