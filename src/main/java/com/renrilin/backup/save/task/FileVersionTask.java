package com.renrilin.backup.save.task;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodo;

/**
 * A task that records a file version in the manifest and sends it to the destination.
 */
public abstract class FileVersionTask extends Task {

	protected FileVersionTask(FileTodo fileTodo) {
		super(fileTodo);
	}

	public abstract FileVersion getFileVersion();
}
