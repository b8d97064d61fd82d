package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupClientMessage;

/**
 * Asks the server for the file paths of a related source's archive; the answer comes in
 * RelatedPathsDataMessages.
 */
public final class GetRelatedPathsMessage extends ASourceIdMessage implements IBackupClientMessage {

    private static final long serialVersionUID = -707467000216745117L;

    public GetRelatedPathsMessage() {
    }

    public GetRelatedPathsMessage(long sourceId) {
        super(sourceId);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
