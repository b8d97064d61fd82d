package com.renrilin.io.filewatcher;

import com.renrilin.event.Publisher;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Publishes the file changes a driver finds to the listeners added here.
 */
public class FileChangePublisher extends Publisher {

	private final IFileWatcherDriver driver;

	public FileChangePublisher(IFileWatcherDriver driver) {
		this.driver = driver;
		driver.setFileWatcher(new FileWatcher(this));
	}

	/**
	 * Watches the paths and everything below them.
	 */
	public void startWatching(Collection<File> paths) throws Exception {
		driver.startWatching(paths, true);
	}

	public void startWatching(File path, boolean watchSubDirs) throws Exception {
		driver.startWatching(Collections.singleton(path), watchSubDirs);
	}

	public void stopWatchingAll(Collection<File> paths) {
		driver.stopWatchingAll(paths);
	}

	public void stop() {
		driver.stop();
	}
}
