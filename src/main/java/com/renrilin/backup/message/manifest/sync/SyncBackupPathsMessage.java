/*
 * Sync message whose constructor packs a timestamp, a last-modified sum, backup path sets and a
 * retention policy into slots 0 to 3 of the base object array. Each getter casts its slot back,
 * and getRemoteId returns serialVersionUID as the message id.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;

import java.util.Collection;

public final class SyncBackupPathsMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 1681039057963872300L;

    /**
     * Each index must match the position of its argument in the constructor's array; slot 0 holds
     * the timestamp.
     */
    private static final int LAST_MODIFIED_SUM_INDEX = 1;
    private static final int PATH_SET_INDEX = 2;
    private static final int RETENTION_POLICY_INDEX = 3;

    public SyncBackupPathsMessage() {
    }

    public SyncBackupPathsMessage(long timestamp, Long lastModifiedSum, Collection<SecurePathSet> backupPaths,
            RetentionPolicy retentionPolicy) {
        super(new Object[] { new Long(timestamp), lastModifiedSum, backupPaths, retentionPolicy });
    }

    public Long getLastModifiedSum() {
        // Kept boxed, so a null sum given to the constructor comes back as null instead of failing
        // on unboxing.
        return (Long)super.get(LAST_MODIFIED_SUM_INDEX);
    }

    public Collection<SecurePathSet> getBackupPaths() {
        // Unchecked cast: element types are not verified until elements are used.
        return (Collection<SecurePathSet>)super.get(PATH_SET_INDEX);
    }

    public RetentionPolicy getRetentionPolicy() {
        return (RetentionPolicy)super.get(RETENTION_POLICY_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
