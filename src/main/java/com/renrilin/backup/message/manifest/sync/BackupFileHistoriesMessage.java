/*
 * Sends one batch of the server's file histories for a sync, as five slots of an
 * ObjectArrayMessage. Slot 0 holds the sync timestamp read by the base class, followed by the raw
 * history bytes, the entry number, the saved file count and a done flag. Each getter casts its
 * slot back and unboxes the numbers.
 */
package com.renrilin.backup.message.manifest.sync;

import java.util.Collection;

/**
 * One batch of the server's file histories, read from the file manifest up to an entry number.
 */
public final class BackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {
    private static final long serialVersionUID = -4203342498577616387L;

    /**
     * The indexes start at 1 because slot 0 holds the sync timestamp.
     */
    private static final int HISTORIES_INDEX = 1;
    private static final int ENTRY_NUMBER_INDEX = 2;
    private static final int NUM_SAVED_FILES_INDEX = 3;
    private static final int DONE_INDEX = 4;

    public BackupFileHistoriesMessage() {
    }

    public BackupFileHistoriesMessage(long timestamp, Collection<byte[]> backupFileHistories, int entryNumber,
            int numSavedFiles, boolean done) {
        // The order of this array must match the index constants, or the getters cast the wrong
        // slots.
        super(new Object[] { Long.valueOf(timestamp), backupFileHistories,
                Integer.valueOf(entryNumber), Integer.valueOf(numSavedFiles), Boolean.valueOf(done) });
    }

    @SuppressWarnings("unchecked")
    public Collection<byte[]> getBackupFileHistories() {
        // The unchecked cast holds because the constructor stores the given Collection of byte
        // arrays.
        return (Collection<byte[]>) super.get(HISTORIES_INDEX);
    }

    public int getEntryNumber() {
        return ((Integer) super.get(ENTRY_NUMBER_INDEX)).intValue();
    }

    public int getNumSavedFiles() {
        return ((Integer) super.get(NUM_SAVED_FILES_INDEX)).intValue();
    }

    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    /**
     * The remote id is the same number as serialVersionUID.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
