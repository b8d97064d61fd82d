package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A new source block, copied to shared memory, that its handler still has to compress, encrypt
 * and send.
 */
public class BackupDataTask extends Task {

	private final BackupHandler backupHandler;
	private final SharedMemoryBuffer sharedMem;
	private final SourceBlock sourceBlock;
	private final boolean specialData;

	public BackupDataTask(BackupHandler backupHandler, FileTodo fileTodo, SharedMemoryBuffer sharedMem,
			SourceBlock sourceBlock, boolean specialData) {
		super(fileTodo);
		this.backupHandler = backupHandler;
		this.sharedMem = sharedMem;
		this.sourceBlock = sourceBlock;
		this.specialData = specialData;
	}

	public BackupHandler getBackupHandler() {
		return backupHandler;
	}

	public SharedMemoryBuffer getSharedMem() {
		return sharedMem;
	}

	public SourceBlock getSourceBlock() {
		return sourceBlock;
	}

	/**
	 * True for a metadata block rather than file data.
	 */
	public boolean isSpecialData() {
		return specialData;
	}
}
