/*
 * A transaction record of type 0x09 carrying a keep-block state, a verify-blocks flag and an
 * hour-based execute timestamp; when built from values it is always tied to the root file id.
 * Writing and parsing follow one field order: state byte, flag byte, reduced-int timestamp, then
 * zero filler. Both text forms list the three fields after the superclass text.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VersionReductionStarted extends Transaction implements IVersionReductionTransaction {

	public static final byte TYPE = 0x09;

	/**
	 * The one flag byte plus seven filler bytes total 8, the same number of bytes the completed
	 * record spends on filler alone.
	 */
	private static final int FILLER_SIZE = 7;
	static final private byte[] FILLER = new byte[FILLER_SIZE];
	private static final long serialVersionUID = 5225813608374050257L;

	private final byte keepBlockState;
	private final boolean verifyBlocks;
	private final int executeTimestampInHours;

	public VersionReductionStarted(long timestamp, byte keepBlockState, boolean verifyBlocks, int executeTimestampInHours) {
		super(timestamp, FileId.ROOT_ID);
		this.keepBlockState = keepBlockState;
		this.verifyBlocks = verifyBlocks;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionStarted(final byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	/**
	 * Must mirror toByteBuffer: state byte, flag byte decoded by toBoolean, reduced-int timestamp,
	 * then the filler is skipped by moving the position through the Buffer type.
	 */
	public VersionReductionStarted(final ByteBuffer buf) {
		super(buf);

		this.keepBlockState = buf.get();
		// A single get() reads the flag, matching the one byte that fromBoolean writes.
		this.verifyBlocks = com.renrilin.io.Byte.toBoolean(buf.get());
		this.executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);

		// skip the filler bytes
		int pos = buf.position();
		((Buffer) buf).position(pos + FILLER_SIZE);
	}

	@Override
	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public boolean isVerifyBlocks() {
		return verifyBlocks;
	}

	public int getExecuteTimestampInHours() {
		return executeTimestampInHours;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	/**
	 * Changing this order or the filler size breaks parsing of records already written in this
	 * layout.
	 */
	@Override
	protected void toByteBuffer(final ByteBuffer buf) {
		buf.put(keepBlockState);
		buf.put(com.renrilin.io.Byte.fromBoolean(verifyBlocks));
		buf.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
		buf.put(FILLER);
	}

	/**
	 * Ends with an empty column before the bracket, as the completed record does.
	 */
	@Override
	public String toTLRecordString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(super.toTLRecordString());
		buffer.append(",").append(keepBlockState);
		buffer.append(",").append(verifyBlocks);
		buffer.append(",").append(executeTimestampInHours);
		buffer.append(",");
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");

		buffer.append(super.toString());
		buffer.append(", keepBlockState = ").append(keepBlockState);
		buffer.append(", verifyBlocks = ").append(verifyBlocks);
		buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);

		buffer.append("]");
		return buffer.toString();
	}

}
