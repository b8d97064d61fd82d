/*
 * A transaction record of type 0x03 that carries a keep-block state byte and an hour-based execute
 * timestamp. When built from values it is always tied to the root file id. When parsed, the
 * superclass reads its part of the buffer first, then this class reads its fields in the same
 * order toByteBuffer writes them. Both text forms add the two fields after the superclass text.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VersionReductionCompleted extends Transaction implements IVersionReductionTransaction {

	public static final byte TYPE = 0x03;

	/**
	 * Eight zero bytes that toByteBuffer writes after the fields and the reading constructor steps
	 * over; the two counts must change together, or every later read from a shared buffer goes out
	 * of step.
	 */
	private static final int FILLER_SIZE = 8;
	static final private byte[] FILLER = new byte[FILLER_SIZE];
	private static final long serialVersionUID = 5225813608374050257L;

	private final byte keepBlockState;
	private final int executeTimestampInHours;

	public VersionReductionCompleted(long timestamp, byte keepBlockState, int executeTimestampInHours) {
		super(timestamp, FileId.ROOT_ID);
		this.keepBlockState = keepBlockState;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionCompleted(final byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads keepBlockState and then the reduced-int timestamp, the order toByteBuffer writes them,
	 * then moves past the filler. The position is set through the Buffer type so the call binds to
	 * the Buffer method on every Java version.
	 */
	public VersionReductionCompleted(final ByteBuffer buf) {
		super(buf);

		this.keepBlockState = buf.get();
		this.executeTimestampInHours = com.renrilin.io.Byte.fromReducedInt(buf);

		// skip the filler bytes
		int pos = buf.position();
		((Buffer) buf).position(pos + FILLER_SIZE);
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
	 * The write order here is the contract the buffer constructor relies on: state byte,
	 * reduced-int timestamp, filler.
	 */
	@Override
	protected void toByteBuffer(final ByteBuffer buf) {
		buf.put(keepBlockState);
		buf.put(com.renrilin.io.Byte.toReducedInt(executeTimestampInHours));
		buf.put(FILLER);
	}

	/**
	 * A trailing comma before the closing bracket leaves an empty last column in the record.
	 */
	@Override
	public String toTLRecordString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append(super.toTLRecordString());
		buffer.append(",").append(keepBlockState);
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
		buffer.append(", executeTimestampInHours = ").append(executeTimestampInHours);

		buffer.append("]");
		return buffer.toString();
	}

}
