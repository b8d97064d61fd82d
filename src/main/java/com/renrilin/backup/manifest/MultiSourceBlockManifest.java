/*
 * Presents several source block manifest files, one per folder, as one manifest: each Pointer
 * holds a folder path, a starting block number and its own SourceBlockManifest. Block and record
 * lookups find the owning pointer and delegate, while new block numbers come only from the latest
 * pointer. An optional BlockLookupCache follows the manifest's lifecycle, being cleared on reset,
 * closed on close and deleted on delete after the base class has done its part.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * Source block manifest spread over multiple SourceBlockManifest manifest files.
 * 
 * 
 */
public final class MultiSourceBlockManifest extends MultiBlockManifest<ISourceBlockManifest> implements
        ISourceBlockManifest {

    /**
     * Optional; null until setBlockLookupCache is called, and every lifecycle method checks for
     * null before using it.
     */
    private BlockLookupCache blockLookupCache;

    /**
     * @param manifestPath manifest folder
     */
    public MultiSourceBlockManifest(String manifestPath) {
        // Passes -1L as the snapshot id to the base class.
        super(manifestPath, -1L);
    }

    @Override
    public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
        this.blockLookupCache = blockLookupCache;
    }

    @Override
    public final synchronized void reset() throws IOException {
        super.reset();
        if (blockLookupCache != null) {
            blockLookupCache.clear();
        }
    }

    @Override
    public final void close() {
        super.close();
        if (blockLookupCache != null) {
            blockLookupCache.close();
        }
    }

    @Override
    public final synchronized boolean delete() {
        // The result reflects only the base class deletion; the cache's deletion outcome is not
        // reported.
        boolean d = super.delete();
        if (blockLookupCache != null) {
            blockLookupCache.delete();
        }
        return d;
    }

    @Override
    protected final Pointer newPointer(long blockNumber, String path) {
        // Each pointer's manifest file is the cpbmf file inside its folder.
        ISourceBlockManifest bmf = new SourceBlockManifest(path + "/cpbmf", blockNumber);
        return new Pointer(path, blockNumber, bmf);
    }

    @Override
    public void resetNewBlockNumber() throws IOException {
        // Only the newest pointer hands out block numbers, so with no pointer there is nothing to
        // reset and a runtime exception is thrown.
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null) {
            throw new BlockManifestRuntimeException(
                    "BMF-ERROR: resetNewBlockNumber(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        pointer.blockManifest.resetNewBlockNumber();
    }

    @Override
    public final synchronized long getNewBlockNum() throws IOException {
        Pointer pointer = getOpenLatestPointer();
        if (pointer == null) {
            throw new BlockManifestRuntimeException(
                    "BMF-ERROR: getNewBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
        }
        return pointer.blockManifest.getNewBlockNum();
    }

    @Override
    public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
        SourceBlock sourceBlock = null;
        // Returns null after logging when no pointer covers the block number.
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            sourceBlock = pointer.blockManifest.getSourceBlock(blockNumber);
        } else {
            logNullPointer("getSourceBlock(): blockNumber=" + blockNumber);
        }
        return sourceBlock;
    }

    @Override
    public final synchronized SourceBlock getSourceBlockForRecordNum(long overallRecordNum) throws IOException {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    public final synchronized long getNumSkipped() throws IOException {
        Pointer[] pointers = getOpenCopyOfPointers();
        long numSkipped = 0;
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            // Only pointers backed by a SourceBlockManifest add to the total; any other
            // ISourceBlockManifest adds nothing.
            if (pointer.blockManifest instanceof SourceBlockManifest) {
                numSkipped += ((SourceBlockManifest) pointer.blockManifest).getNumSkipped();
            }
        }
        return numSkipped;
    }
}
