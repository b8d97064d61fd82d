package com.renrilin.backup.manifest;

/**
 * How many blocks of an archive are live and how many removed ones compaction would reclaim.
 */
public class BlockArchiveCompactInfo {

    private final long numNonRemoved;
    private final long numToCompact;

    public BlockArchiveCompactInfo(long numNonRemoved, long numToCompact) {
        this.numNonRemoved = numNonRemoved;
        this.numToCompact = numToCompact;
    }

    public long getNumNonRemoved() {
        return numNonRemoved;
    }

    public long getNumToCompact() {
        return numToCompact;
    }

    /**
     * The share (0 to 1) of the blocks that compaction would reclaim; 0 when there are none.
     */
    public double getPercentScrap() {
        long total = numNonRemoved + numToCompact;
        return total > 0 ? (double) numToCompact / total : 0;
    }
}
