package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupClientMessage;

/**
 * Asks the server to migrate the source's archive to the current manifest format.
 */
public final class MigrateManifestMessage extends ASourceIdMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 3464412409452935245L;

    public MigrateManifestMessage() {
    }

    public MigrateManifestMessage(long sourceId) {
        super(sourceId);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
