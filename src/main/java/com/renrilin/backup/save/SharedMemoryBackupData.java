/*
 * Backup data whose buffer comes from a shared memory block, which it keeps for later use.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * Backup data whose bytes sit in shared memory, after the space reserved for the message header.
 */
public class SharedMemoryBackupData extends BackupData {

	private final SharedMemoryBuffer sharedMemoryBuffer;

	public SharedMemoryBackupData(SourceBlock sourceBlock, MD5Value backupChecksum,
			SharedMemoryBuffer sharedMemoryBuffer) {
		// The backup length is fixed from the bytes the buffer has remaining now, so its position
		// and limit must already frame the block bytes: position 64 and limit 4160 give 4096.
		super(sourceBlock.getBlockNumber(), sourceBlock.getSourceLength(), sourceBlock.getSourceWeakChecksum(),
				sourceBlock.getSourceStrongChecksum(), sourceBlock.getState(), sourceBlock.getType(), backupChecksum,
				sharedMemoryBuffer.getBuffer());
		this.sharedMemoryBuffer = sharedMemoryBuffer;
	}

	public SharedMemoryBuffer getSharedMemoryBuffer() {
		return sharedMemoryBuffer;
	}
}
