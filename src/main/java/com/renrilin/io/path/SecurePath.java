package com.renrilin.io.path;

import java.io.Serializable;

/**
 * Ordered by path string, with a selected path ahead of an unselected one at the same path.
 */
public class SecurePath implements Serializable, Comparable<SecurePath> {
	private static final long serialVersionUID = -1669116084083850665L;
	/** Indicates if this path is specifically selected */
	private boolean selected = true;
	/** The path including forward slashes and a trailing '/' for directories */
	private final String path;

	public SecurePath(String path, boolean selected) {
		this.path = path;
		this.selected = selected;
	}

	/** Gets the path */
	public String getPath() {
		return this.path;
	}

	/** Gets whether this is a directory */
	public boolean isDirectory() {
		return this.path.endsWith("/");
	}

	/** Gets whether this path is selected */
	public boolean isSelected() {
		return selected;
	}

	/** Gets whether this path is an actual child (as opposed to a sibling or parent) of the parent path. */
	public boolean isNested(SecurePath parent) {
		return isNested(parent.path, parent.isDirectory());
	}

	/** Gets whether this path is an actual child (as opposed to a sibling or parent) of the parent path. */
	boolean isNested(String parentPath, boolean directory) {
		// Only a directory can have nested paths. An equal path is never nested, e.g. "/a/" is not
		// nested in "/a/".
		return directory && path.length() > parentPath.length() && path.startsWith(parentPath);
	}

	public boolean contains(SecurePath child) {
		return contains(child.path);
	}

	/**
	 * Determines if this path is the parent or the same as the given child path. Note that this will also return true if
	 * the child path merely starts with this path without being nested inside it (e.g. /home/all and /home/all1).
	 */
	boolean contains(String childPath) {
		return path.length() <= childPath.length() && childPath.startsWith(path);
	}

	/**
	 * Compares based on the path. Where paths are equivalent, the selected paths will sort first.
	 */
	public int compareTo(SecurePath another) {
		int compare = path.compareTo(another.path);
		if (compare == 0) {
			if (selected == another.selected) {
				compare = 0;
			} else {
				// For example "+/a/" sorts before "-/a/".
				compare = selected ? -1 : 1;
			}
		}
		return compare;
	}

	@Override
	public boolean equals(Object obj) {
		// "+/a/" and "-/a/" are unequal but share a hash code, since hashCode uses only the path.
		return obj != null && obj instanceof SecurePath && compareTo((SecurePath) obj) == 0;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return (selected ? "+" : "-") + path;
	}
}
