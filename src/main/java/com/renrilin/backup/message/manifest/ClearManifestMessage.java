package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupClientMessage;

/**
 * Asks the server to clear the source's archive; the answer is ClearManifestResultMessage.
 */
public final class ClearManifestMessage extends ASourceIdMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 5378004949421986633L;

    public ClearManifestMessage() {
    }

    public ClearManifestMessage(long sourceId) {
        super(sourceId);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
