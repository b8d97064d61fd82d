/*
 * Sync result message that packs a timestamp, the last transaction's MD5 checksum, a transaction
 * list, secure path sets, a retention policy and a done flag into slots 0 to 5 of the base object
 * array. Getters cast each slot back through the index constants, so the constants and the
 * constructor's array order must stay in step.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;
import java.util.List;

public final class SyncTransactionLogResultMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {
    private static final long serialVersionUID = 1610870625828946442L;

    /**
     * Slot 0 holds the timestamp, passed first to the constructor.
     */
    private static final int LAST_TX_CHECKSUM_INDEX = 1;
    private static final int TXS_INDEX = 2;
    private static final int SECURE_PATH_SET_INDEX = 3;
    private static final int RETENTION_POLICY_INDEX = 4;
    private static final int DONE_INDEX = 5;

    public SyncTransactionLogResultMessage() {
    }

    public SyncTransactionLogResultMessage(long timestamp, MD5Value lastTxChecksum, List<ITransaction> transactions, Collection<SecurePathSet> securePathSet,
            RetentionPolicy retentionPolicy, boolean done) {
        super(new Object[] { new Long(timestamp), lastTxChecksum, transactions, securePathSet, retentionPolicy, Boolean.valueOf(done) });
    }

    public MD5Value getLastTxChecksum() {
        return (MD5Value)super.get(LAST_TX_CHECKSUM_INDEX);
    }

    public List<ITransaction> getTransactions() {
        // Unchecked cast; list element types are not checked here.
        return (List<ITransaction>)super.get(TXS_INDEX);
    }

    public Collection<SecurePathSet> getSecurePathSet() {
        return (Collection<SecurePathSet>)super.get(SECURE_PATH_SET_INDEX);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy)super.get(RETENTION_POLICY_INDEX);
    }

    public boolean isDone() {
        // The flag is stored as a Boolean; unboxing throws NullPointerException if the slot holds
        // null.
        return ((Boolean)super.get(DONE_INDEX)).booleanValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
