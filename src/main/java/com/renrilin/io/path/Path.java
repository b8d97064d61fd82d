package com.renrilin.io.path;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.io.Serializable;

/**
 * A file or directory path in a path set. The safe path has forward slashes and no trailing '/'
 * (except on a root such as "/" or "C:/"); the compare path adds a trailing '/' for directories.
 * A path is selected (included) or not (excluded), may be watched for changes, and is undetermined
 * while it is not known whether it is a directory. Paths order by compare path, and a selected path
 * sorts ahead of an unselected one at the same compare path.
 */
public class Path implements Serializable, Comparable<Path> {
	private static final long serialVersionUID = 2592164958069617237L;

	/** {@link #getType()} of a watched path. */
	public static final String TYPE_WATCH = "w";
	/** {@link #getType()} of a path that is not watched. */
	public static final String TYPE_NO_WATCH = "n";

	private final String safePath;
	private final boolean directory;
	private boolean selected = true;
	private boolean watch = true;
	private boolean undetermined;

	public Path(String path, boolean directory) {
		this.safePath = getSafePath(path);
		this.directory = directory;
	}

	/** A null directory flag makes an undetermined file path. */
	public Path(String path, Boolean directory) {
		this(path, directory != null && directory.booleanValue());
		this.undetermined = directory == null;
	}

	/** A file that does not exist gives an undetermined file path. */
	public Path(File file) {
		this(FileUtility.getSafePath(file), file.exists() ? Boolean.valueOf(FileUtility.isDirectory(file)) : null);
	}

	/** Forward slashes (backslashes become slashes on Windows), and no trailing '/' unless the path is a root. */
	public static String getSafePath(String path) {
		String s = FileUtility.fixSeparators(path);
		while (s != null && s.length() > 1 && s.endsWith(FileUtility.SEP) && !isRoot(s)) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** The safe path, with a trailing '/' when it is a directory. */
	public static String getComparePath(String path, boolean directory) {
		String s = getSafePath(path);
		return directory && !s.endsWith(FileUtility.SEP) ? s + FileUtility.SEP : s;
	}

	/** The compare path of the parent directory ("/a/" for "/a/b"), or null for a root or a bare name. */
	public static String getParentPath(String path) {
		String s = getSafePath(path);
		if (isRoot(s)) {
			return null;
		}
		int pos = s.lastIndexOf(FileUtility.SEP_CHAR);
		return pos < 0 ? null : s.substring(0, pos + 1);
	}

	/** "/", "C:/" and "C:" are roots. */
	private static boolean isRoot(String safePath) {
		return FileUtility.SEP.equals(safePath) || (safePath.length() <= 3 && safePath.length() > 1
				&& safePath.charAt(1) == FileUtility.COLON_CHAR && (safePath.length() == 2 || safePath.charAt(2) == FileUtility.SEP_CHAR));
	}

	public String getSafePath() {
		return safePath;
	}

	public String getComparePath() {
		return getComparePath(safePath, directory);
	}

	public String getParentPath() {
		return getParentPath(safePath);
	}

	/** The last name in the path; a root is its own name. */
	public String getName() {
		int pos = safePath.lastIndexOf(FileUtility.SEP_CHAR);
		return pos < 0 || isRoot(safePath) ? safePath : safePath.substring(pos + 1);
	}

	public FileId getFileId() {
		return FileId.getFileId(safePath);
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isSelected() {
		return selected;
	}

	public Path setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public boolean isWatch() {
		return watch;
	}

	public void setWatch(boolean watch) {
		this.watch = watch;
	}

	public String getType() {
		return watch ? TYPE_WATCH : TYPE_NO_WATCH;
	}

	public boolean isUndetermined() {
		return undetermined;
	}

	public void setUndetermined(boolean undetermined) {
		this.undetermined = undetermined;
	}

	/** True if the other path is this path or, when this is a directory, lies beneath it. */
	public boolean contains(Path other) {
		return contains(other.getComparePath());
	}

	/** True if the compare path is this path or, when this is a directory, lies beneath it. */
	public boolean contains(String comparePath) {
		String mine = getComparePath();
		return directory ? comparePath.startsWith(mine) : comparePath.equals(mine);
	}

	/** The selection and compare path, as summed up in a path set's checksum. */
	public String getChecksumString() {
		return toString();
	}

	@Override
	public int compareTo(Path another) {
		int compare = getComparePath().compareTo(another.getComparePath());
		if (compare == 0 && selected != another.selected) {
			compare = selected ? -1 : 1;
		}
		return compare;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Path && compareTo((Path) obj) == 0;
	}

	@Override
	public int hashCode() {
		return getComparePath().hashCode();
	}

	@Override
	public String toString() {
		return (selected ? "+" : "-") + getComparePath();
	}
}
