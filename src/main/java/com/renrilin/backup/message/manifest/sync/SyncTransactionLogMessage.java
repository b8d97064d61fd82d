package com.renrilin.backup.message.manifest.sync;

import com.renrilin.crypto.MD5Value;

/**
 * Asks the server for its transactions after the one with the given checksum; the answer is
 * SyncTransactionLogResultMessage.
 */
public final class SyncTransactionLogMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 4409960618385718046L;

    private static final int LAST_TX_CHECKSUM_INDEX = 1;

    public SyncTransactionLogMessage() {
    }

    public SyncTransactionLogMessage(long timestamp, MD5Value lastTxChecksum) {
        super(new Object[] { Long.valueOf(timestamp), lastTxChecksum });
    }

    public MD5Value getLastTxChecksum() {
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
