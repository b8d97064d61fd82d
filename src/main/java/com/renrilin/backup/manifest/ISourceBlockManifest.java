package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * SourceBlockManifest interface.
 * 
 */
public interface ISourceBlockManifest extends IBlockManifest {
	/**
	 * Cache of block lookups for this manifest. IBlockManifest.setModifiedHandler describes a
	 * handler that tells such a cache which blocks were removed.
	 */
	void setBlockLookupCache(BlockLookupCache blockLookupCache);
	
	/**
	 * Returns the source block record for a specified block number.
	 * 
	 * @param blockNumber
	 *            The block number of the block to retrieve.
	 * @return SourceBlock for the specified block number otherwise null.
	 * @throws IOException
	 */
	public SourceBlock getSourceBlock(long blockNumber) throws IOException;

	/**
	 * Returns the new block number for this manifest.
	 * 
	 * @return The next block number to use for this manifest. Guarantees no two blocks
	 *         from any device will have the same block numbers.
	 * @throws IOException
	 * 
	 */
	public long getNewBlockNum() throws IOException;

	/**
	 * Resets the next block number for this manifest to the first block record number for
	 * this manifest. This should only be called to reset a manifest to be re-exported to a mirror.
	 * @throws IOException
	 */
	public void resetNewBlockNumber() throws IOException;

	/**
	 * Gets the source block record at the record number.
	 */
	public SourceBlock getSourceBlockForRecordNum(long recordNumber) throws IOException;

}
