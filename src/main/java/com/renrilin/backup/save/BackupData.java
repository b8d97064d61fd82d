package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A backup block with its backup bytes (compressed and/or encrypted source bytes). The backup
 * length is the number of bytes remaining in the buffer when it is handed in.
 */
public class BackupData extends BackupBlock {

	private final ByteBuffer dataBuffer;

	public BackupData(BackupBlock block, ByteBuffer dataBuffer) {
		this(block.getBlockNumber(), block.getSourceLength(), block.getSourceWeakChecksum(),
				block.getSourceStrongChecksum(), block.getState(), block.getType(), block.getBdfPosition(),
				block.getBackupChecksum(), dataBuffer);
	}

	public BackupData(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
			byte state, byte type, MD5Value backupChecksum, ByteBuffer dataBuffer) {
		this(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type,
				BlockRecord.POSITION_UNSPECIFIED, backupChecksum, dataBuffer);
	}

	private BackupData(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
			byte state, byte type, long bdfPosition, MD5Value backupChecksum, ByteBuffer dataBuffer) {
		super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type, bdfPosition,
				dataBuffer != null ? dataBuffer.remaining() : 0, backupChecksum);
		this.dataBuffer = dataBuffer;
	}

	public static BackupData newRemovedBlock(long blockNumber) throws IOException {
		return new BackupData(BackupBlock.newRemovedBlock(blockNumber), null);
	}

	/**
	 * The buffer itself, not a copy: reading it moves its position.
	 */
	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}

	@Override
	public String toString() {
		return "BackupData[" + super.toString() + "]";
	}
}
