/*
 * Carries a client request for the block manifest, made of a timestamp followed by the record
 * number to start from.
 */
package com.renrilin.backup.message.manifest.sync;

/**
 * Asks the server for its block manifest from a record number on.
 */
public final class GetBlockManifestMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = -6655129049567236911L;

    private static final int RECORD_NUMBER_INDEX = 1;

    public GetBlockManifestMessage() {
    }

    public GetBlockManifestMessage(long timestamp, long recordNumber) {
        super(new Object[] { Long.valueOf(timestamp), Long.valueOf(recordNumber) });
    }

    public long getRecordNumber() {
        // Reads position 1, where the constructor puts the record number; unboxing a null slot
        // throws NullPointerException.
        return ((Long) super.get(RECORD_NUMBER_INDEX)).longValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
