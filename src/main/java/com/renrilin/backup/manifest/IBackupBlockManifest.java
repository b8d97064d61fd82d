package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * A block manifest whose records also say where each block's backup bytes are stored.
 */
public interface IBackupBlockManifest extends IBlockManifest {

	/**
	 * Null when there is no record for the block number.
	 */
	public BackupBlock getBackupBlock(long blockNum) throws IOException;

	public BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException;

	/**
	 * The source parts of numRecords records from startRecordNum on, as sent to a client that
	 * syncs its block manifest.
	 */
	public byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException;
}
