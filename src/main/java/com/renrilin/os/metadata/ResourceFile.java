package com.renrilin.os.metadata;

import java.io.File;
import java.net.URI;

/**
 * A File that names extra data kept beside a file (a Windows named stream, a Mac resource fork)
 * rather than a file of its own. {@link #getActualFile()} is the file the data belongs to.
 */
public abstract class ResourceFile extends File {
	private static final long serialVersionUID = -2004950357001934331L;

	public ResourceFile(String pathname) {
		super(pathname);
	}

	public ResourceFile(File parent, String child) {
		super(parent, child);
	}

	public ResourceFile(String parent, String child) {
		super(parent, child);
	}

	public ResourceFile(URI uri) {
		super(uri);
	}

	/** The file the extra data belongs to. */
	public abstract File getActualFile();
}
