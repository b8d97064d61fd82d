package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * Marks a file as deleted: its last version, already marked deleted by the queue.
 */
public class DeleteTask extends FileVersionTask {

	public DeleteTask(FileTodo fileTodo) {
		super(fileTodo);
	}

	@Override
	public FileVersion getFileVersion() {
		return new FileVersion(getFileTodo().getBackupFile(), getFileTodo().getLastVersion());
	}
}
