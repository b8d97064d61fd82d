/*
 * Sends one batch of file path data for a source as three slots: the data, a boxed done flag and a
 * boxed source id. Each getter casts its slot back and unboxes the two flags.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One batch of a related source's file paths; done marks the last batch.
 */
public final class RelatedPathsDataMessage extends ObjectArrayMessage implements ISecureBackupServerMessage {

    private static final long serialVersionUID = -1227316003524811556L;

    private static final int DATA_INDEX = 0;
    private static final int DONE_INDEX = 1;
    /**
     * These indexes must match the order of the array built in the constructor.
     */
    private static final int SOURCE_ID_INDEX = 2;

    public RelatedPathsDataMessage() {
    }

    public RelatedPathsDataMessage(Collection<SecureBackupFilePaths.BackupFilePathData> data, boolean done,
        long sourceId) {
        // The sender clears and refills its collection for the next batch, so the batch is copied.
        super(new Object[] { new ArrayList<SecureBackupFilePaths.BackupFilePathData>(data), Boolean.valueOf(done),
            Long.valueOf(sourceId) });
    }

    @SuppressWarnings("unchecked")
    public Collection<SecureBackupFilePaths.BackupFilePathData> getData() {
        // The unchecked cast holds because the constructor always stores an ArrayList of this
        // element type.
        return (Collection<SecureBackupFilePaths.BackupFilePathData>) super.get(DATA_INDEX);
    }

    public boolean isDone() {
        // The constructor always fills this slot, so unboxing does not meet null for a message
        // built here.
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    public long getSourceId() {
        // Returns the source id given to the constructor.
        return ((Long) super.get(SOURCE_ID_INDEX)).longValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
