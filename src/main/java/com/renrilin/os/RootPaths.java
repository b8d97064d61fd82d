/*
 * Keeps a list of root paths for mounted volumes and answers whether a given path lies under one
 * of them. The list is filled from volumes at construction or by a VolumeWatcher through the
 * handler callbacks. initialVolumes replaces the whole list, while changedVolumes adds or removes
 * single entries. Every read and write synchronizes on the list itself, and readers get copies.
 * Static helpers build sorted root volumes from File.listRoots. main attaches an empty instance to
 * a watcher so volume changes show up in the debug log.
 */
package com.renrilin.os;

import com.renrilin.io.path.Path;
import com.renrilin.logging.Layout42;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootPaths implements VolumeWatcher.IVolumeHandler {

	private final static Logger log   = LoggerFactory.getLogger(RootPaths.class.getName());
	private final List<Path> roots = new ArrayList<Path>();

	public RootPaths() {
	}

	public RootPaths(Collection<Volume> rootFiles) {
		init(rootFiles);
	}

	/**
	 * Clearing first makes a second initialization replace the roots rather than extend them.
	 */
	private void init(Collection<Volume> rootFiles) {
		synchronized (roots) {
			roots.clear();
			for (Volume v : rootFiles) {
				roots.add(newPath(v));
			}
		}
	}

	public boolean hasRoot(Path child) {
		synchronized (roots) {
			for (Path root : roots) {
				// On macOS the "/" root would contain every path under /Volumes, so it is skipped
				// for such children, which then match only against the other roots.
				if (SystemProperties.isOs(Os.Macintosh) && root.getComparePath().equals("/")
						&& child.getComparePath().indexOf("/Volumes/") > -1) {
					continue; // macVolume == rootVolume works for /Applications but not /Volumes/dmgApp/Applications
				}
				if (root.contains(child))
					return true;
			}
			return false;
		}
	}

	public List<Path> getPaths() {
		synchronized (roots) {
			return new ArrayList<Path>(roots);
		}
	}

	public void initialVolumes(Collection<Volume> volumes) {
		init(volumes);
		log.debug("Volumes initialized: roots=" + getPaths());
	}

	public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		for (Volume addedVolume : added) {
			volumeAdded(addedVolume);
		}
		for (Volume removedVolume : removed) {
			volumeRemoved(removedVolume);
		}
	}

	private void volumeAdded(Volume volume) {
		synchronized (roots) {
			Path path = newPath(volume);
			roots.add(path);
		}
		log.debug("Volume added: volume=" + volume + ", roots=" + getPaths());
	}

	private void volumeRemoved(Volume volume) {
		synchronized (roots) {
			Path path = newPath(volume);
			// List.remove matches by equals against a freshly built Path; if no entry matches, the
			// list is left unchanged.
			roots.remove(path);
		}
		log.debug("Volume removed: volume=" + volume + ", roots=" + getPaths());
	}

	private static final Path newPath(Volume volume) {
		return new Path(volume.getRootDir().getAbsolutePath(), true);
	}

	public static RootPaths getRootPaths() {
		return new RootPaths(getRootFiles());
	}

	public static RootPaths getFixedRootPaths() {
		return new RootPaths(getFixedRootFiles());
	}

	public static List<Volume> getFixedRootFiles() {
		List<Volume> rootFiles = getRootFiles();
		Iterator<Volume> iterator = rootFiles.iterator();
		while (iterator.hasNext()) {
			Volume volume = iterator.next();
		}
		return rootFiles;
	}

	public static List<Volume> getRootFiles() {
		// Each call lists the roots afresh; every root from File.listRoots passes isValidRoot and
		// becomes a Volume named by File.getName, and the list is then sorted in Volume's natural
		// order.
		List<Volume> roots = new ArrayList<Volume>();
		if (roots.isEmpty()) {
			File[] fileRoots = File.listRoots();
			if (log.isTraceEnabled()) {
				log.trace("File.listRoots() = " + Arrays.asList(fileRoots).toString());
			}
			for (File f : fileRoots) {
				if (isValidRoot(f)) {
					Volume v = new Volume(f.getName(), f);
					roots.add(v);

					if (log.isTraceEnabled()) {
						log.trace("Include: " + v);
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("Exclude: " + f);
					}
				}
			}
		}
		Collections.sort(roots);
		if (log.isTraceEnabled()) {
			log.trace("RootFiles = " + roots);
		}
		return roots;
	}

	private static boolean isValidRoot(File file) {
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("RootPaths[");
		b.append("roots = ").append(getPaths());
		b.append("]");
		return b.toString();
	}

	public static void main(String[] args) {
		try {
			Layout42.configureConsoleOnly(Level.DEBUG);

			// Each Enter on standard input advances to the next step: first the watcher is
			// restarted, then it is stopped.
			RootPaths roots = new RootPaths();
			VolumeWatcher watcher = new VolumeWatcher();
			watcher.addHandler(roots);
			watcher.start();
			waitForInput();
			log.info("Restarting watcher!");
			watcher.stop();
			watcher.start();
			waitForInput();
			log.info("Stopping watcher");
			watcher.stop();

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until a line, or end of input, is read from standard input.
	 */
	private static void waitForInput() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		in.readLine();
	}
}
