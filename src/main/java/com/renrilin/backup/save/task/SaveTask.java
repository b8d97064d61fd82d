package com.renrilin.backup.save.task;

import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.delta.DeltaBlockStats;

/**
 * Saves the new version of a file or folder once its blocks are queued.
 */
public class SaveTask extends FileVersionTask {

	private final BackupHandler handler;
	private final FileVersion fileVersion;
	private final VersionData versionData;
	private final DeltaBlockStats deltaStats;

	public SaveTask(BackupHandler handler, FileTodo fileTodo, FileVersion fileVersion, VersionData versionData,
			DeltaBlockStats deltaStats) {
		super(fileTodo);
		this.handler = handler;
		this.fileVersion = fileVersion;
		this.versionData = versionData;
		this.deltaStats = deltaStats;
	}

	@Override
	public FileVersion getFileVersion() {
		return fileVersion;
	}

	public VersionData getVersionData() {
		return versionData;
	}

	public DeltaBlockStats getDeltaStats() {
		return deltaStats;
	}

	/**
	 * Closes the handler of a task that is dropped before it ran.
	 */
	public void closeHandler() {
		handler.close();
	}
}
