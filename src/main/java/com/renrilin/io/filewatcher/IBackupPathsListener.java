package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * Told of every file and folder a scan selects for backup, so the watcher knows what to watch.
 */
public interface IBackupPathsListener {

	public void addBackupDirectory(File dir);

	public void addBackupFile(File file);

	/**
	 * False until a scan has handed over its paths.
	 */
	public boolean hasBackupPaths();
}
