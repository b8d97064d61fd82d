package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Watches paths for changes and reports them to its FileWatcher. It also keeps the backup paths a
 * scan hands over.
 */
public abstract class IFileWatcherDriver implements IBackupPathsListener {

	private final Set<File> backupPaths = new HashSet<File>();

	public abstract void setFileWatcher(FileWatcher fileWatcher);

	public abstract void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception;

	public abstract void stopWatchingAll(Collection<File> paths);

	public abstract void stop();

	/**
	 * Asks the driver to look for changes now.
	 */
	public abstract void wakeup();

	@Override
	public void addBackupDirectory(File dir) {
		synchronized (backupPaths) {
			backupPaths.add(dir);
		}
	}

	@Override
	public void addBackupFile(File file) {
		synchronized (backupPaths) {
			backupPaths.add(file);
		}
	}

	@Override
	public boolean hasBackupPaths() {
		synchronized (backupPaths) {
			return !backupPaths.isEmpty();
		}
	}
}
