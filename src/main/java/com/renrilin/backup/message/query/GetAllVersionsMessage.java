package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for every version of the queried file; the answer is GetAllVersionsResultMessage.
 */
public final class GetAllVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -5541337385094834390L;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData query) {
        super(query);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
