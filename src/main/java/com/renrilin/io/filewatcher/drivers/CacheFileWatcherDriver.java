/*
 * Finds file changes by polling on one daemon thread. startWatching records each root, lists its
 * current tree straight into the cache as the baseline, and starts the checker thread if none is
 * running. Each pass lists every root into a fresh map. Entries missing from the cache are
 * reported as created, files whose state changed as modified, and cache entries now gone as
 * deleted; then finished is called and the fresh map becomes the cache. All shared state is
 * guarded by the instance monitor.
 */
package com.renrilin.io.filewatcher.drivers;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds changes by polling: every check interval it lists the watched paths, compares them with
 * what it cached on the last pass and reports the files created, modified (size, and last modified
 * time when recorded) and deleted.
 */
public class CacheFileWatcherDriver extends IFileWatcherDriver {

	private static final Logger log = Logger.getLogger(CacheFileWatcherDriver.class.getName());

	/**
	 * Milliseconds handed to wait between passes, 30000 by default.
	 */
	private long checkInterval = 30 * 1000L;
	private boolean recordLastModified;
	private FileWatcher fileWatcher;

	/** watched path -> watch sub directories */
	private final Map<File, Boolean> watched = new LinkedHashMap<File, Boolean>();
	/** path -> state seen on the last pass */
	private Map<String, long[]> cache = new HashMap<String, long[]>();
	/**
	 * Identifies the one live checker; a loop whose thread no longer matches returns, so stop ends
	 * it and a later startWatching starts a new one.
	 */
	private Thread checker;
	/**
	 * Set by wakeup so a notify that comes while check is running is not lost: the next loop skips
	 * the wait.
	 */
	private boolean wakeup;

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	public void setRecordLastModified(boolean recordLastModified) {
		this.recordLastModified = recordLastModified;
	}

	@Override
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	/**
	 * The paths' present state is the baseline; changes after it are reported.
	 */
	@Override
	public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
		for (File path : paths) {
			watched.put(path, watchSubDirs);
			// Listing into the cache rather than a new map means files present now are never
			// reported as created.
			list(path, watchSubDirs, cache);
		}
		if (checker == null) {
			checker = new Thread("CacheFileWatcher") {
				@Override
				public void run() {
					runChecks(this);
				}
			};
			checker.setDaemon(true);
			checker.start();
		}
	}

	@Override
	public synchronized void stopWatchingAll(Collection<File> paths) {
		for (File path : paths) {
			watched.remove(path);
		}
		Map<String, long[]> kept = new HashMap<String, long[]>();
		for (Map.Entry<String, long[]> e : cache.entrySet()) {
			// Index 0 of a cache entry is the directory flag, 1 the length (0 for directories), 2
			// the last modified time.
			if (covered(e.getKey(), e.getValue()[0] == 1)) {
				kept.put(e.getKey(), e.getValue());
			}
		}
		cache = kept;
	}

	private boolean covered(String key, boolean dir) {
		for (Map.Entry<File, Boolean> e : watched.entrySet()) {
			String root = e.getKey().getAbsolutePath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			if (key.equals(root)) {
				return true;
			}
			// Without sub directories, only direct non-directory children stay. For example, with
			// root /a, /a/f is kept but /a/d/f is dropped because its parent is /a/d.
			if (key.startsWith(prefix) && (e.getValue() || (!dir && root.equals(new File(key).getParent())))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void stop() {
		watched.clear();
		cache = new HashMap<String, long[]>();
		// The checker's loop sees checker != self and returns; notifyAll cuts its wait short.
		checker = null;
		notifyAll();
	}

	@Override
	public synchronized void wakeup() {
		wakeup = true;
		notifyAll();
	}

	private void runChecks(Thread self) {
		while (true) {
			synchronized (this) {
				if (checker != self) {
					return;
				}
				if (!wakeup) {
					try {
						// Waiting releases the monitor, so the synchronized methods can run
						// meanwhile.
						wait(checkInterval);
					} catch (InterruptedException e) {
						return;
					}
				}
				wakeup = false;
				// stop may have run during the wait.
				if (checker != self) {
					return;
				}
			}
			try {
				check();
			} catch (RuntimeException e) {
				log.warn("Exception checking watched paths, " + e, e);
			}
		}
	}

	/**
	 * One pass: compares the watched paths with the cache and reports the differences.
	 */
	synchronized void check() {
		Map<String, long[]> now = new HashMap<String, long[]>();
		for (Map.Entry<File, Boolean> e : watched.entrySet()) {
			list(e.getKey(), e.getValue(), now);
		}
		FileWatcher fw = fileWatcher;
		// With no FileWatcher, nothing is reported but the cache is still replaced.
		if (fw != null) {
			for (Map.Entry<String, long[]> e : now.entrySet()) {
				long[] before = cache.get(e.getKey());
				boolean dir = e.getValue()[0] == 1;
				if (before == null) {
					fw.fileCreated(e.getKey(), dir);
				} else if (!dir && (before[1] != e.getValue()[1] || (recordLastModified && before[2] != e.getValue()[2]))) {
					fw.fileModified(e.getKey(), dir);
				}
			}
			for (Map.Entry<String, long[]> e : new ArrayList<Map.Entry<String, long[]>>(cache.entrySet())) {
				if (!now.containsKey(e.getKey())) {
					fw.fileDeleted(e.getKey(), e.getValue()[0] == 1);
				}
			}
			fw.finished();
		}
		cache = now;
	}

	/**
	 * Adds the path, and when it is a directory its children (all levels when watchSubDirs).
	 */
	private static void list(File path, boolean watchSubDirs, Map<String, long[]> into) {
		if (!path.exists()) {
			return;
		}
		boolean dir = path.isDirectory();
		into.put(path.getAbsolutePath(), new long[] { dir ? 1 : 0, dir ? 0 : path.length(), path.lastModified() });
		if (dir) {
			File[] children = path.listFiles();
			// listFiles gives null when the directory cannot be read, which counts as no children.
			if (children != null) {
				for (File child : children) {
					// Without watchSubDirs, sub directories are not even listed themselves, so
					// their creation or deletion is not reported.
					if (watchSubDirs || !child.isDirectory()) {
						list(child, watchSubDirs, into);
					}
				}
			}
		}
	}
}
