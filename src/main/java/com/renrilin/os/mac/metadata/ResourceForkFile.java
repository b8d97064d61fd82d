package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * The resource fork of a Mac file, named as Mac OS X names it: "file/..namedfork/rsrc". Off a Mac
 * the fork is written to a safe output file beside the file, "file_rsrc".
 */
public class ResourceForkFile extends ResourceFile {
	private static final long serialVersionUID = 8131307962460541658L;

	public static final String FORK_SUFFIX = "/..namedfork/rsrc";
	public static final String SAFE_SUFFIX = "_rsrc";

	public ResourceForkFile(String pathname) {
		super(pathname);
	}

	/** The file whose fork this is. */
	@Override
	public File getActualFile() {
		String path = getPath().replace(File.separatorChar, '/');
		return path.endsWith(FORK_SUFFIX) ? new File(path.substring(0, path.length() - FORK_SUFFIX.length())) : new File(path);
	}

	/** Where the fork is written off a Mac. */
	public File getSafeOutputFile() {
		return new File(getActualFile().getPath() + SAFE_SUFFIX);
	}

	/** The file a safe output file holds the fork of, or null if the name is no safe output name or that file is gone. */
	public static File getActualFileFromSafeOutputFile(File safeOutputFile) {
		String path = safeOutputFile.getPath();
		if (!path.endsWith(SAFE_SUFFIX)) {
			return null;
		}
		File actual = new File(path.substring(0, path.length() - SAFE_SUFFIX.length()));
		return actual.exists() ? actual : null;
	}
}
