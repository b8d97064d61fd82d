/*
 * Stores each source block as a fixed 26-byte record (length, weak checksum, 16-byte strong
 * checksum, state, type) in the file-backed manifest inherited from BlockManifest. The block
 * number is not stored in the record; it is derived from the record's position through
 * getBlockNumberFromRecordNumber. fillRecord serializes a SourceBlock into the shared write
 * buffer, and getBlockRecordForRecordNum decodes the same bytes in the same order, so the two must
 * change together with the column constants. Removal and state changes rewrite only the single
 * state byte in place. New block numbers come from an in-memory counter seeded lazily from the
 * last stored block.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SourceBlockManifest extends BlockManifest implements ISourceBlockManifest {
	private static final int ALLOCATE_SIZE = 260000;

	public static final int RECORD_SIZE = (4 + // sourceLength (int)
	        4 + // weak checksum (int)
	        16 + // strong checksum (byte[])
	        1 + // state (byte)
	        1); // type (byte)

	/**
	 * Byte offsets inside one record: weak checksum at 4, MD5 at 8, state at 24, type at 25; they
	 * must match the put order in fillRecord and the get order when decoding.
	 */
	private static final int SOURCE_LENGTH_COL = 0;
	private static final int SOURCE_LENGTH_SIZE = 4;
	private static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
	private static final int SOURCE_WEAK_SIZE = 4;
	private static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
	private static final int SOURCE_MD5_SIZE = 16;
	private static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
	private static final int STATE_SIZE = 1;
	private static final int TYPE_COL = STATE_COL + STATE_SIZE;
	private static final int TYPE_SIZE = 1;

	/**
	 * -1 means not yet seeded; getNewBlockNum then reads the last block number from the manifest.
	 */
	private long newBlockNumber = -1;

	private BlockLookupCache blockLookupCache;

	public SourceBlockManifest(String path, long initialBlockNumber) {
		super(path, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
	}

	@Override
	public void setBlockLookupCache(BlockLookupCache blc) {
		this.blockLookupCache = blc;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		this.resetNewBlockNumber();
		if (this.blockLookupCache != null) {
			this.blockLookupCache.clear();
			this.blockLookupCache.delete();
		}
	}

	@Override
	public synchronized void resetNewBlockNumber() throws IOException {
		this.newBlockNumber = -1;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		if (this.blockLookupCache != null) {
			this.blockLookupCache.close();
		}
	}

	@Override
	public boolean delete() {
		boolean superDeleted = super.delete();
		if (this.blockLookupCache != null) {
			this.blockLookupCache.delete();
		}
		return superDeleted;
	}

	@Override
	public final synchronized long getNewBlockNum() throws IOException {
		// Example: an empty manifest gives -1, so the counter starts at 0 and the first call
		// returns 1; if the last block is 7, calls return 8, then 9.
		if (this.newBlockNumber == -1) {
			long lastBlockNum = getLastBlockNum();
			if (lastBlockNum == -1) {
				this.newBlockNumber = 0;
			} else {
				this.newBlockNumber = lastBlockNum;
			}
		}
		this.newBlockNumber++;
		return this.newBlockNumber;
	}

	@Override
	protected void fillRecord(BlockRecord blockRecord) {
		SourceBlock sourceBlock = (SourceBlock) blockRecord;
		((Buffer) this.writeRecordBuffer).clear();
		this.writeRecordBuffer.putInt(sourceBlock.getSourceLength());
		this.writeRecordBuffer.putInt(sourceBlock.getSourceWeakChecksum());
		this.writeRecordBuffer.put(sourceBlock.getSourceStrongChecksum().array());
		this.writeRecordBuffer.put(sourceBlock.getState());
		this.writeRecordBuffer.put(sourceBlock.getType());
		((Buffer) this.writeRecordBuffer).flip();
	}

	@Override
	protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
		return SourceBlock.newRemovedBlock(blockNumber);
	}

	@Override
	public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
		return (SourceBlock) super.getBlockRecord(blockNumber);
	}

	@Override
	public final synchronized SourceBlock getSourceBlockForRecordNum(long recordNumber) throws IOException {
		return (SourceBlock) getBlockRecordForRecordNum(recordNumber);
	}

	@Override
	public final BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		SourceBlock block = null;
		// Out-of-range record numbers return null rather than throwing.
		if ((recordNum >= 0) && (recordNum < this.numRecords)) {
			ByteBuffer record = this.getRecord(recordNum);
			int sourceLen = record.getInt();
			int sourceWeak = record.getInt();
			byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
			record.get(sourceMD5);
			byte state = record.get();
			byte type = record.get();

			long blockNumber = getBlockNumberFromRecordNumber(recordNum);
			block = new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
			// -2 marks a removed record
			if (state == -2) {
				block.removed();
			}
		}
		return block;
	}

	@Override
	protected final synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
		if ((recordNum >= 0) && (recordNum < this.numRecords)) {
			long recordPosition = this.getRecordPosition(recordNum);
			if (recordPosition > -1) {
				// Only the state byte at offset 24 is overwritten; the rest of the record is left
				// as it was.
				super.write(recordPosition + STATE_COL, state);
				return true;
			}
		}
		return false;
	}

	@Override
	protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
		if ((recordNum >= 0) && (recordNum < this.numRecords)) {
			long recordPosition = this.getRecordPosition(recordNum);
			if (recordPosition > -1) {
				return super.get(recordPosition + STATE_COL);
			}
		}
		// Invalid record numbers read as state 0, which cannot be told apart from a stored state
		// of 0.
		return 0;
	}

	@Override
	protected boolean remove(long recordNum) throws IOException {
		return setStateForRecordNumber(recordNum, (byte) -2);
	}

	@Override
	public final void dumpHeader(Logger log, OutputStream to) throws IOException {
		dump(log, to, "blockNumber,sourceLength,sourceWeak,sourceMD5,state");
	}

	@Override
	public String toString() {
		return super.toString() + "]";
	}

}
