package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;

/**
 * A source block as stored in the archive: its source metadata plus where its backup bytes sit in
 * the block data file, how long they are and their checksum.
 */
public class BackupBlock extends SourceBlock {

	private final int backupLength;
	private final MD5Value backupChecksum;

	public BackupBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
			byte state, byte type, long bdfPosition, int backupLength, MD5Value backupChecksum) {
		super(blockNumber, bdfPosition, state, sourceLength, sourceWeakChecksum, sourceStrongChecksum, type);
		this.backupLength = backupLength;
		this.backupChecksum = backupChecksum;
	}

	public static BackupBlock newRemovedBlock(long blockNumber) throws IOException {
		return new BackupBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), BlockRecord.State.REMOVED, (byte) -1,
				BlockRecord.POSITION_REMOVED, 0, new MD5Value(MD5Value.NULL));
	}

	public int getBackupLength() {
		return backupLength;
	}

	public MD5Value getBackupChecksum() {
		return backupChecksum;
	}

	@Override
	public String toString() {
		return "BackupBlock[" + super.toString() + ", bdfPosition = " + getBdfPosition() + ", backupLength = "
				+ backupLength + ", backupChecksum = " + backupChecksum + "]";
	}

	/**
	 * The source record fields followed by bdfPosition, backupLength and backupChecksum.
	 */
	@Override
	public String toBMFRecordString() {
		return super.toBMFRecordString() + "," + getBdfPosition() + "," + backupLength + "," + backupChecksum;
	}
}
