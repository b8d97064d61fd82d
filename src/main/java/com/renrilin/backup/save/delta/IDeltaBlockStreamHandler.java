package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;

import java.io.IOException;

/**
 * Receives each block of a delta stream, either as the number of a block that already exists or as
 * new data.
 */
public interface IDeltaBlockStreamHandler {
    /**
     * Handles a block that already exists.
     */
    void handleExistingBlock(IDeltaBlocksContext context, long blocknum, long fileSize);

    /**
     * Handles a new block of data.
     * 
     * @param elemsToProcess The number of elements in the array that belong to the current block.
     */
    long handleNewBlock(IDeltaBlocksContext context, final byte[] data, int elemsToProcess, SourceBlock block)
        throws IOException, CryptoException;
}
