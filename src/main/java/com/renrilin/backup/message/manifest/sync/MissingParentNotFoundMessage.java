package com.renrilin.backup.message.manifest.sync;

import com.renrilin.io.path.FileId;

/**
 * Asks the server for the backup file of a child whose parent could not be found.
 */
public final class MissingParentNotFoundMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = -1915958300036929931L;

    private static final int CHILD_FILE_ID_INDEX = 1;

    public MissingParentNotFoundMessage() {
    }

    public MissingParentNotFoundMessage(long timestamp, FileId childFileId) {
        super(new Object[] { Long.valueOf(timestamp), childFileId });
    }

    public FileId getChildFileId() {
        return (FileId) super.get(CHILD_FILE_ID_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
