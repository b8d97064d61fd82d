/*
 * Holds one restored block's number, data bytes, source MD5 checksum and one-byte block type, and
 * converts them to and from a BackupMessages.RestoreMetadata protobuf message. toProtobuf always
 * writes the block number and type but writes data and checksum only when they are non-null.
 * fromProtobuf reads each field only if the message has it, so absent fields keep their earlier
 * values.
 */
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class RestoreMetadata implements Serializable, IProtobufSerializable {

	private static final long serialVersionUID = -7824222575154565349L;

	private long blockNumber;
	private byte[] data;
	private MD5Value sourceStrongChecksum;
	private byte blockType;

	/**
	 * Keeps the caller's array reference as given; later changes to that array show through
	 * getData.
	 */
	public RestoreMetadata(long blockNumber, byte[] data, MD5Value sourceStrongChecksum, byte blockType) {
		this.blockNumber = blockNumber;
		this.data = data;
		this.sourceStrongChecksum = sourceStrongChecksum;
		this.blockType = blockType;
	}

	/**
	 * Leaves every field at its default so fromProtobuf can fill in whatever the message carries.
	 */
	public RestoreMetadata() {
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	public byte[] getData() {
		return data;
	}

	public MD5Value getSourceStrongChecksum() {
		return sourceStrongChecksum;
	}

	public byte getBlockType() {
		return blockType;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("RestoreMetadata[");
		buffer.append("blockNumber = ").append(this.blockNumber);
		// A null data array is shown as length 0.
		buffer.append(", data.length = ").append(this.data == null ? 0 : this.data.length);
		buffer.append(", sourceStrongChecksum = ").append(this.sourceStrongChecksum);
		buffer.append(", blockType = ").append(this.blockType);
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// A null message or one of another type is rejected before any field is changed.
		if (message == null || !(message instanceof BackupMessages.RestoreMetadata)) {
			throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
		}
		BackupMessages.RestoreMetadata protoMessage = (BackupMessages.RestoreMetadata) message;
		if (protoMessage.hasBlockNumber()) {
			this.blockNumber = protoMessage.getBlockNumber();
		}
		if (protoMessage.hasData()) {
			this.data = protoMessage.getData().toByteArray();
		}
		if (protoMessage.hasSourceStrongChecksum()) {
			this.sourceStrongChecksum = new MD5Value(protoMessage.getSourceStrongChecksum().toByteArray());
		}
		// The type travels as a byte string; only its first byte is used, and an empty string
		// leaves blockType unchanged.
		if (protoMessage.hasBlockType() && protoMessage.getBlockType().size() > 0) {
			this.blockType = protoMessage.getBlockType().byteAt(0);
		}
	}

	@Override
	public Message toProtobuf() {
		BackupMessages.RestoreMetadata.Builder builder = BackupMessages.RestoreMetadata.newBuilder();

		builder.setBlockNumber(this.blockNumber);

		if (this.data != null) {
			builder.setData(ByteString.copyFrom(this.data));
		}
		if (this.sourceStrongChecksum != null) {
			builder.setSourceStrongChecksum(ByteString.copyFrom(this.sourceStrongChecksum.array()));
		}

		// Wraps the single byte, e.g. blockType 5 becomes a one-byte string holding 5, which
		// fromProtobuf reads back with byteAt(0).
		builder.setBlockType(ByteString.copyFrom(new byte[]{this.blockType}));

		assert builder.isInitialized();
		return builder.build();
	}
}
