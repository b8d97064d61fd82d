package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;

/**
 * metadata of a source block (sourceLength, weak and strong checksums, state and type)
 */
public class SourceBlock extends BlockRecord {
	public static final int DATA_SIZE = 34;
	/**
	 * A block whose number equals this counts as removed even when its removed flag was never set.
	 */
	public static final long REMOVED_BLOCK_NUMBER = -2;

	// tells us what type of block this is; -1 when unset
	private byte type = -1;

	/**
	 * the length in bytes of the source block
	 */
	private final int sourceLength;

	/**
	 * a weak checksum of the source block
	 */
	private final int sourceWeakChecksum;

	/**
	 * a strong checksum of the source block
	 */
	private final MD5Value sourceStrongChecksum;

	protected SourceBlock(long blockNumber, long bdfPosition, byte state, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum, byte type) {
		super(blockNumber, bdfPosition, state);
		this.sourceLength = sourceLength;
		this.sourceWeakChecksum = sourceWeakChecksum;
		this.sourceStrongChecksum = sourceStrongChecksum;
		this.type = type;
	}

	/**
	 * generates a SourceBlock from a new block of source data
	 */
	public SourceBlock(int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum) {
		// A new block has no number yet (-1), state 0 and an unset type (-1).
		this(-1L, sourceLength, sourceWeakChecksum, sourceStrongChecksum, (byte) 0, (byte) -1);
	}

	/**
	 * generates a SourceBlock from an existing block of source data
	 */
	public SourceBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum, byte state, byte type) {
		// Blocks built from source data carry no position (-1).
		this(blockNumber, -1L, state, sourceLength, sourceWeakChecksum, sourceStrongChecksum, type);
	}

	@Override
	public boolean isRemoved() {
		// A block counts as removed if it was flagged, or if it carries the sentinel block number.
		return super.isRemoved() || getBlockNumber() == REMOVED_BLOCK_NUMBER;
	}

	public int getSourceLength() {
		return this.sourceLength;
	}

	public int getSourceWeakChecksum() {
		return this.sourceWeakChecksum;
	}

	public MD5Value getSourceStrongChecksum() {
		return this.sourceStrongChecksum;
	}

	public byte getType() {
		return this.type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public static SourceBlock newRemovedBlock(long blockNumber) throws IOException {
		// State -2 is the value the manifest reads back as removed. Calling removed() makes the
		// returned block report removed without a reload.
		SourceBlock block = new SourceBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), (byte) -2, (byte) -1);
		block.removed();
		return block;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SourceBlock[");
		sb.append(super.toString());
		sb.append(", sourceLength = ").append(this.sourceLength);
		sb.append(", sourceWeakChecksum = ").append(this.sourceWeakChecksum);
		sb.append(", sourceStrongChecksum = ").append(this.sourceStrongChecksum);
		sb.append(", type = ").append(this.type);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public String toBMFRecordString() {
		// Field order: blockNumber, sourceLength, weak, strong, state, type, all comma-separated.
		StringBuilder sb = new StringBuilder();
		sb.append(this.getBlockNumber());
		sb.append(",").append(this.sourceLength);
		sb.append(",").append(this.sourceWeakChecksum);
		sb.append(",").append(this.sourceStrongChecksum);
		sb.append(",").append(this.getState());
		sb.append(",").append(this.type);
		return sb.toString();
	}
}
