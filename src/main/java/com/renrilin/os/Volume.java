/*
 * Holds a volume's name and root directory. Ordering, equality and hashing use only the root
 * directory, so two volumes with one root but different names are equal.
 */
package com.renrilin.os;

import java.io.File;

/**
 * A mounted volume: its name and root directory. Volumes order by root directory.
 */
public class Volume implements Comparable<Volume> {

	private final String name;
	private final File rootDir;

	public Volume(String name, File rootDir) {
		this.name = name;
		this.rootDir = rootDir;
	}

	public String getName() {
		return name;
	}

	public File getRootDir() {
		return rootDir;
	}

	@Override
	public int compareTo(Volume other) {
		// File.compareTo compares path names, so two spellings of one directory differ.
		return rootDir.compareTo(other.rootDir);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Volume && rootDir.equals(((Volume) obj).rootDir);
	}

	@Override
	public int hashCode() {
		return rootDir.hashCode();
	}

	@Override
	public String toString() {
		return "Volume[name=" + name + ", rootDir=" + rootDir + "]";
	}
}
