/*
 * A transaction record of type 0x02 that stores a starting entry number, an entry count, a
 * keep-block state byte and an hour-based execute timestamp against a file id the caller supplies.
 * It is built from values or parsed from bytes, and the buffer constructor reads the fields in
 * exactly the order toByteBuffer writes them. Unlike the started and completed records, it writes
 * no filler bytes.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionReductionPoint extends Transaction implements IVersionReductionTransaction {

	public static final byte TYPE = 0x02;

	private static final long serialVersionUID = -2074243497775318196L;

	private final int startingEntryNumber;
	private final int numberOfEntries;
	private final byte keepBlockState;
	private final int executeTimestampInHours;

	/**
	 * Unlike the other reduction records, the file id comes from the caller rather than being
	 * fixed to the root id.
	 */
	public VersionReductionPoint(final long timestamp, final FileId lastFileId, final int startingEntryNumber, final int numberOfEntries, final byte keepBlockState, int executeTimestampInHours) {
		super(timestamp, lastFileId);

		this.startingEntryNumber = startingEntryNumber;
		this.numberOfEntries = numberOfEntries;
		this.keepBlockState = keepBlockState;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionPoint(final byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads two ints, one byte and a reduced int, in write order; super(buf) must already have
	 * read the superclass fields so the buffer sits at startingEntryNumber.
	 */
	public VersionReductionPoint(final ByteBuffer buf) {
		super(buf);

		this.startingEntryNumber = buf.getInt();
		this.numberOfEntries = buf.getInt();
		this.keepBlockState = buf.get();
		this.executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);
	}

	public int getStartingEntryNumber() {
		return startingEntryNumber;
	}

	public int getNumberOfEntries() {
		return numberOfEntries;
	}

	@Override
	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public int getExecuteTimestampInHours() {
		return executeTimestampInHours;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	/**
	 * No filler follows the timestamp, so nothing in the reading constructor skips bytes after it.
	 */
	@Override
	protected void toByteBuffer(final ByteBuffer buf) {
		buf.putInt(startingEntryNumber);
		buf.putInt(numberOfEntries);
		buf.put(keepBlockState);
		buf.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
	}

	/**
	 * Closes without the empty trailing column that the completed and started records add.
	 */
	@Override
	public String toTLRecordString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(super.toTLRecordString());
		buffer.append(",").append(startingEntryNumber);
		buffer.append(",").append(numberOfEntries);
		buffer.append(",").append(keepBlockState);
		buffer.append(",").append(executeTimestampInHours);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * The prefix is a fixed class name rather than the short-name-and-hash form the other
	 * reduction records use.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("VersionReductionPoint[");

		buffer.append(super.toString());
		buffer.append(", startingEntryNumber = ").append(startingEntryNumber);
		buffer.append(", numberOfEntries = ").append(numberOfEntries);
		buffer.append(", keepBlockState = ").append(keepBlockState);
		buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);

		buffer.append("]");
		return buffer.toString();
	}
}
