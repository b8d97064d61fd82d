package com.renrilin.backup.manifest;

import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Block manifest interface. A block manifest contains blocks for backed up files. It provides methods to add, remove and verify block records.
 * <p>
 * See {@link IDataFile} for additional methods to configure, save and load block manifests.
 * 
 */
public interface IBlockManifest extends IDataFile {

	/**
	 * Populates the md5 digest with a checksum.
	 * 
	 * @param digest
	 *            The digest to populate.
	 * @throws IOException
	 */
	public void populateChecksum(MD5 digest) throws IOException;

	/**
	 * Calculates and returns a checksum for this block manifest.
	 * 
	 * @return The checksum bytes for this block manifest.
	 * @throws IOException
	 */
	public byte[] generateChecksum() throws IOException;

	/**
	 * Returns true if a block record for the specified block number exists.
	 * 
	 * @param blockNum
	 *            The number of the block to check for.
	 * @return True if a block record for the specified block number exists.
	 * @throws IOException
	 */
	public boolean containsBlock(long blockNum) throws IOException;

	/**
	 * Returns the record for the specified block number.
	 * 
	 * @param blockNum
	 *            The number of the block to retrieve.
	 * @return A BlockRecord for the specified block number otherwise null.
	 * @throws IOException
	 */
	public BlockRecord getBlockRecord(long blockNum) throws IOException;

	/**
	 * Adds the specified BlockRecord to the manifest. The block records should be added in block number order.
	 * 
	 * @param blockRecord
	 *            The record to add to the manifest.
	 * @throws IOException
	 */
	public void addBlockRecord(BlockRecord blockRecord) throws IOException;

	/**
	 * Adds the BlockRecord to the manifest if it doesn't exist yet on this target.
	 * @param blockRecord
	 * @throws IOException
	 */
	public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException;

	/**
	 * Removes the specified block record from the manifest.
	 * 
	 * @param blockNum
	 *            The number of the block to remove.
	 * @return True if the block record is removed from the block manifest.
	 * @throws IOException
	 */
	public boolean removeBlock(long blockNum) throws IOException;

	/**
	 * Gets the block record at the specified record number.
	 */
	public BlockRecord getBlockRecordForRecordNum(long recordNumber) throws IOException;

	/**
	 * Writes the block record at the record number.  This is very bad to use.  This exists only for the server to correlate 
	 * a block number keyed host2host's BMF's to this source block manifest's block number key (as if that wasn't confusing).  So, the 
	 * caller must make sure that the source block number is equal to the passed in block record block num, and that the
	 * compression and encryption match. 
	 * 
	 * @param blockRecord
	 * @param recordNumber
	 * @throws IOException
	 */
	public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNumber) throws IOException;

	/**
	 * Removes the block at the specified record number.
	 * 
	 * @return true if block is removed, false if it does not exist.
	 * @throws IOException
	 */
	public boolean removeBlockForRecordNumber(long recordNumber) throws IOException;

	/**
	 * Marks the block record corresponding to blockNum with keep.
	 * 
	 * @param blockNum
	 *            The number of the block to mark as kept.
	 * @param keepOrMirror
	 *            The keep byte to add, Keep.KEEP or Keep.ONLY_FOR_MIRROR
	 * @throws IOException
	 */
	public void markAsKeep(long blockNum, byte keepOrMirror) throws IOException;

	/**
	 * Clears entire manifest.
	 * 
	 * @throws IOException
	 */
	@Override
	public void clear() throws IOException;

	/**
	 * Resets the block manifest to its initialized state. Removes all trailing records.
	 * 
	 * @throws IOException
	 */
	public void reset() throws IOException;

	/**
	 * Returns the number of BlockRecords in the manifest. This is the same as the last block number +1.
	 * 
	 * @return The number of BlockRecords in the manifest.
	 */
	public long getNumRecords() throws IOException;

	/**
	 * Returns the number of block record slots in the manifest. Thsi does not guarantee that every slot has a non-null block record.
	 * @return
	 * @throws IOException
	 */
	public long getNumSlots() throws IOException;

	
	/**
	 * Returns the next available block number for this manifest.
	 * 
	 * @return The next available block number for this manifest.
	 * @throws IOException
	 */
	public long getNextBlockNum() throws IOException;

	/**
	 * Returns the last block number for this manifest, or 0
	 */
	public long getLastBlockNum() throws IOException;

	/**
	 * Returns the block record index (not block number) for this manifest.
	 * 
	 * @return The BlockRecord for the specified index.
	 * @throws IOException
	 */
	public BlockRecord getBlockRecordIndex(long index) throws IOException;

	/**
	 * This block number is returned when a lookup for a block number returns the block number has not yet been used in the manifest.
	 */
	static final public long BLOCK_NOT_FOUND = -1;

	/**
	 * Callback for block removals. The setModifiedHandler doc below says it exists so a block
	 * lookup cache can drop block numbers that are no longer in the manifest.
	 */
	public interface IBlockManifestHandler {
		/**
		 * Called when a block is removed from the manifest.
		 * @param num block number that is being removed
		 */
		public void blockRemoved(long num);
	}

	/**
	 * If blocks are removed from a Master Block Manager, those blocks need to get removed from the block lookup cache, so this handler is used
	 * to tell the cache what blocks are removed.
	 * @param h
	 */
	public void setModifiedHandler(IBlockManifestHandler h);

	/**
	 * Handy debugger method--dumps the entire contents of the BMF.
	 * @param logLevel level to dump at
	 * @throws IOException
	 */
	public void dumpBMF(long logLevel) throws IOException;

	/**
	 * Convenience method for serializing BMF contents to a specified file path.
	 * @param path path to serialize to
	 * @throws IOException if error occurs
	 */
	public void dumpBMF(String path) throws IOException;

	/**
	 * Adds header field info to the specified log and OutputStream
	 * @param log
	 * @param md5os
	 */
	public void dumpHeader(Logger log, OutputStream md5os) throws IOException;

	/**
	 * Takes a block number. Block numbers and record positions are separate keys, as
	 * getBlockRecordIndex notes, so do not pass a record index here.
	 */
	public void truncateAfterBlockNumber(long blockNum) throws IOException;

	/**
	 * The argument is a record position, not a block number, unlike truncateAfterBlockNumber
	 * above.
	 */
	public void truncateRecords(long to) throws IOException;
	
	/**
	 * May differ from getNumRecords and getNumSlots. Slots are not guaranteed to hold a non-null
	 * record, so a slot count can include empty entries.
	 */
	public long getNumberOfNonRemovedRecords() throws IOException;
	
	/**
	 * Runs under the supplied ProgressControl and returns a long result. The type byte picks which
	 * blocks are affected.
	 */
	public long removeReductionBlocks(byte type, ProgressControl progess) throws IOException;
	/**
	 * The fix flag decides whether problems found are repaired or only reported. Progress is
	 * reported through the supplied control.
	 */
	public long verify(boolean fix, ProgressControl progress) throws IOException;
}
