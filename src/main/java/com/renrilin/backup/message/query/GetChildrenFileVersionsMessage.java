/*
 * Client query message that carries only the BackupQueryData at slot 0; getRemoteId returns
 * serialVersionUID as the message id.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetChildrenFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -7224184821902220730L;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData query) {
        super(query);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
