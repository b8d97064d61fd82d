package com.renrilin.io.path;

import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A set of file paths that can be navigated to check security. Paths are sorted in a descending pattern where children
 * sort before their parents.
 */

public class SecurePathSet implements Serializable {
	private static final long serialVersionUID = -8317300220275558003L;
	/** The secure paths of the path set */
	private final TreeSet<SecurePath> paths;
	/** Transient caching of the top level (parent) paths */
	private transient List<SecurePath> topLevelPaths;

	/** Default constructor that uses a reverse comparator */
	public SecurePathSet() {
		// Descending order puts the longest matching prefix first, e.g. "/home/all/docs/" before
		// "/home/all/". For the same path, the unselected entry comes before the selected one.
		this.paths = new TreeSet<SecurePath>(new ReversePathComparator());
	}

	/** Adds a SecurePath directly to the set */
	public void addSecurePath(SecurePath path) {
		synchronized (paths) {
			paths.add(path);
			topLevelPaths = null;
		}
	}

	/** Determines whether the comparePath is either selected or a parent to selected paths */
	public boolean isSelectedOrParent(String comparePath, boolean directory) {
		synchronized (paths) {
			return isSelected(comparePath, directory) || isParentOfPathSet(comparePath, directory);
		}
	}

	/** Determines whether the comparePath is selected */
	public boolean isSelected(String comparePath, boolean directory) {
		synchronized (paths) {
			boolean selected = false;
			for (SecurePath path : paths) {
				// The first containing entry is the most specific one, so its selection decides.
				// If an unselected and a selected entry share that path, the unselected one wins.
				if (path.contains(comparePath)) {
					selected = path.isSelected();
					break;
				}
			}

			// A directory not selected by any ancestor still counts as selected if a selected
			// entry lies beneath it.
			if (!selected && directory) { // might not be explicitly selected, but does it have selected children
				selected = hasSelectedChildren(new SecurePath(comparePath, false));
			}

			return selected;
		}
	}

	private boolean hasSelectedChildren(SecurePath parent) {
		for (SecurePath path : paths) {
			if (path.isSelected() && parent.contains(path)) {
				return true;
			}
		}
		return false;
	}

	/** Determines whether the comparePath is a parent to any selected paths (ie /home/all is a parent to /home/all1) */
	public boolean isParentOfPathSet(String comparePath, boolean directory) {
		if (directory) {
			SecurePath parent = new SecurePath(comparePath, true);
			synchronized (paths) {
				loadTopLevelPaths();
				for (SecurePath topLevelPath : topLevelPaths) {
					if (parent.contains(topLevelPath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Gets all paths as a list. */
	public List<SecurePath> getAllPaths() {
		synchronized (paths) {
			ArrayList<SecurePath> copy = new ArrayList<SecurePath>(paths);
			// Reversing gives ascending order, so parents come before their children.
			Collections.reverse(copy);
			return copy;
		}
	}

	/**
	 * Gets the top level selected paths. This will be a copy of the path set in ascending order, with any unselected or
	 * nested paths removed.
	 */
	public Collection<SecurePath> getTopLevelPaths() {
		synchronized (paths) {
			loadTopLevelPaths();
			return new ArrayList<SecurePath>(topLevelPaths);
		}
	}

	private void loadTopLevelPaths() {
		synchronized (paths) {
			if (topLevelPaths == null) {
				// In ascending order a parent comes before its descendants. Comparing each path
				// with the last one kept drops the nested ones: +/a/, +/a/b/, -/c/, +/d/ keeps /a/
				// and /d/.
				topLevelPaths = new ArrayList<SecurePath>(paths);
				Collections.reverse(topLevelPaths);
				SecurePath previous = null;
				for (Iterator<SecurePath> iter = topLevelPaths.iterator(); iter.hasNext();) {
					SecurePath path = iter.next();
					if (path.isSelected()) {
						if (previous == null || !previous.contains(path)) {
							previous = path;
						} else {
							iter.remove();
						}
					} else {
						iter.remove();
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SecurePathSet[");
		b.append("paths = ").append(paths);
		b.append("]");
		return b.toString();
	}

	public static void main(String[] args) {
		File file = new File(
				"/backups/manifest/319745227537396381/cpbp");

		SecurePathSet s = (SecurePathSet) readObject(file);
		System.out.println("s: " + s);
	}

	private static Object readObject(File file) {
		Object result = null;
		FileInputStream in = null;
		try {
			if (file.length() > 0) {
				in = new FileInputStream(file);
				byte[] bytes = new byte[(int) file.length()];
				in.read(bytes);
				result = CompressUtilityWhitelist.uncompressObject(bytes);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOUtil.close(in);
		}

		return result;
	}

	/** Simple {@link SecurePath} comparator (not used currently) */
	@SuppressWarnings("unused")
	private static class SecurePathComparator implements Comparator<SecurePath>, Serializable {
		private static final long serialVersionUID = -4735236886541828535L;

		public int compare(SecurePath object1, SecurePath object2) {
			return object1.compareTo(object2);
		}
	}

	/** Reverse {@link SecurePath} comparator - children will sort before parents */
	private static class ReversePathComparator implements Comparator<SecurePath>, Serializable {
		private static final long serialVersionUID = -1455882158023623346L;

		public int compare(SecurePath object1, SecurePath object2) {
			// Arguments are swapped to invert SecurePath's natural order.
			return object2.compareTo(object1);
		}
	}
}
