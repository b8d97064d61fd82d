package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;

import java.io.IOException;
import java.util.Arrays;

/**
 * Walks the block list of the previous version of a file and looks up the matching existing blocks in a
 * {@link BlockLookupCache}. Blocks are loaded into the cache in batches as the walk moves through the list.
 */
public final class ExistingBlocks {
    /**
     * Number of existing blocks to load per batch.
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * Index where the walk resumes once the expected block arrives: two past the last match. -1
     * when none is held.
     */
    private int tempIndex = -1;

    /**
     * Block number that follows the last match in the list. -1 means no expectation is held.
     */
    private long expectedBlockNum = -1;

    /**
     * Index at which the next batch must be loaded, e.g. 5000 after a full first batch from index
     * 0. Stays 0 for an empty list.
     */
    private int nextLoadIndex = 0;

    /**
     * Cache in which existing blocks are looked up by block number.
     */
    private final BlockLookupCache blockLookupCache;

    /**
     * Block numbers of the previous version of the file, in order.
     */
    private final long[] previousBlockList;

    public ExistingBlocks(final BlockLookupCache blockLookupCache, final long[] latestBlockList) throws IOException {
        super();
        this.blockLookupCache = blockLookupCache;
        this.previousBlockList = latestBlockList;

        // Field initializers have already run here, so the first batch starts at index 0 even
        // though index is declared further down.
        loadBatch();
    }

    /**
     * Loads the next batch of existing blocks into the cache, starting at the current index, and records the index at
     * which the following batch has to be loaded.
     * 
     * @throws IOException If loading the blocks fails.
     */
    private void loadBatch() throws IOException {
        // An empty list loads nothing and leaves nextLoadIndex at 0.
        if (previousBlockList.length > 0) {
            int numLoaded = blockLookupCache.loadExistingBlocks(previousBlockList, index, BATCH_SIZE);
            nextLoadIndex = index + numLoaded;
        }
    }

    /**
     * @return True if there are elements in the {@link #previousBlockList} array.
     */
    public final boolean hasExistingBlocks() {
        return previousBlockList.length > 0;
    }

    /**
     * If the given block number is not the expected one, scans the previous block list for it and, on a match,
     * remembers the block number that follows it as the expected one; null is returned in that case. If the given
     * block number is the expected one, the walk continues after it and the next existing block is returned.
     * 
     * @param blockNum The current block number
     * @return the next existing block, or null.
     * @throws IOException If loading the blocks fails.
     */
    final BlockLookupCache.ExistingBlock getNextBlock(final long blockNum) throws IOException {
        BlockLookupCache.ExistingBlock block = null;

        // When the expected block arrives, the scan is skipped and index jumps to tempIndex. The
        // block returned is then the one after the expected block: a match at 7 followed by the
        // expected block gives the entry at 9.
        if (expectedBlockNum != blockNum) {
            // Scan the rest of the list for the block
            long[] prev = previousBlockList;
            int len = prev.length;
            // The scan starts at index without moving it, so repeated misses rescan the same
            // range. A miss leaves any earlier expectation in place.
            for (int i = index; i < len; i++) {
                long existingBlockNumber = prev[i];
                if (existingBlockNumber == blockNum) {
                    // Remember where to continue and which block to expect next.
                    tempIndex = i + 2;
                    int nextInd = i + 1;
                    if (len > nextInd) {
                        expectedBlockNum = prev[nextInd];
                    }
                    return block;
                }
            }
            // On fall-through return original null
        } else {
            // We're moving in line. Just find the block
            index = tempIndex;
            // Clear cached expectation
            tempIndex = -1;
            expectedBlockNum = -1;
            block = getNextBlock();
        }
        return block;
    }

    private int index = 0;

    /**
     * Takes the next block number from {@link #previousBlockList}, loading the next batch when needed, and looks it up
     * in the cache.
     * 
     * @return The existing block for the next entry of the list, or null when the end of the list is reached.
     * @throws IOException If loading the blocks fails.
     */
    final BlockLookupCache.ExistingBlock getNextBlock() throws IOException {
        BlockLookupCache.ExistingBlock existingBlock;

        if (previousBlockList.length > index) {
            long blockNum = previousBlockList[index++];
            // The next batch is loaded as soon as index reaches the end of the loaded range,
            // before the entry just taken is looked up.
            if (index >= nextLoadIndex) {
                loadBatch();
            }
            existingBlock = blockLookupCache.getExistingBlock(blockNum);
        } else {
            existingBlock = null;
        }
        return existingBlock;
    }

    @Override
    public String toString() {
        return "ExistingBlocks [blockLookupCache=" + blockLookupCache
            + ", expectedBlockNum="
            + expectedBlockNum
            + ", index="
            + index
            + ", previousBlockList="
            + Arrays.toString(previousBlockList)
            + ", tempIndex="
            + tempIndex
            + ", nextLoadIndex="
            + nextLoadIndex
            + "]";
    }
}
