/*
 * Carries one server batch of block manifest records as a positional object array, with the
 * timestamp first, then the record bytes, the last block number, the done flag, the first record
 * number and the total record count.
 */
package com.renrilin.backup.message.manifest.sync;

/**
 * One batch of block manifest records from the server, starting at a record number.
 */
public final class BlockManifestDataMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {
    private static final long serialVersionUID = 5000683478617990003L;

    /**
     * Each getter reads its slot through these positions, so they and the order of the array built
     * by the full constructor must change together.
     */
    private static final int DATA_INDEX = 1;
    private static final int LAST_BLOCK_NUMBER_INDEX = 2;
    private static final int DONE_INDEX = 3;
    private static final int FIRST_RECORD_NUM_INDEX = 4;
    private static final int TOTAL_RECORDS_INDEX = 5;

    public BlockManifestDataMessage() {
    }

    public BlockManifestDataMessage(long timestamp, byte[] data, long lastBlockNumber, boolean done,
            long firstRecordNum, long totalNumberRecords) {
        super(new Object[] { Long.valueOf(timestamp), data, Long.valueOf(lastBlockNumber), Boolean.valueOf(done),
                Long.valueOf(firstRecordNum), Long.valueOf(totalNumberRecords) });
    }

    public byte[] getData() {
        return (byte[]) super.get(DATA_INDEX);
    }

    public long getLastBlockNumber() {
        // Unboxing throws NullPointerException if the slot holds null.
        return ((Long) super.get(LAST_BLOCK_NUMBER_INDEX)).longValue();
    }

    public boolean isDone() {
        return ((Boolean) super.get(DONE_INDEX)).booleanValue();
    }

    public long getFirstRecordNum() {
        return ((Long) super.get(FIRST_RECORD_NUM_INDEX)).longValue();
    }

    public long getTotalNumberRecords() {
        return ((Long) super.get(TOTAL_RECORDS_INDEX)).longValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
