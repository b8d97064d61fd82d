package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Simple set of 0 or more {@link Path} objects.
 */
public final class PathSet implements Serializable, Cloneable {
    private static final long serialVersionUID = -8317300220275558003L;
    private static final Logger log = Logger.getLogger(PathSet.class.getName());

    /** The operating system context in which this path set is applied. */
    private Os os;

    /** The base set of paths. */
    private final TreeSet<Path> paths = new TreeSet<Path>(new ReversePathComparator());

    /**
     * Flag indicating if this PathSet has been cleared and that if checksummed, the cleared flag should also be
     * included.
     */
    private boolean cleared = false;

    /** The top level selected paths. @see {@link #loadTopLevelPaths()} */
    private transient List<Path> topLevelPaths;

    /**
     * Falls back to the local system's OS the first time it is read while unset, and keeps that
     * value from then on.
     */
    public Os getOs() {
        if (os == null) {
            os = SystemProperties.getOs();
        }
        return os;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    /**
     * Sets the OS on this path set and checks all paths within it for validity. The path must be valid on the defined
     * operating system in order to stay selected. Any invalid paths are removed.
     *
     * @param os The OS.
     */
    public void setOsAndPruneInvalidPaths(Os os) {
        // Validity is judged against the given OS, not the local one. Variable entries are skipped
        // because they are not real paths until replaced. No redundancy pruning is done here.
        setOs(os);

        // Check all applicable paths for validity. Remove the invalid ones.
        synchronized (paths) {
            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                if (!PathSetVariables.isPathSetVariable(path)) {
                    boolean valid = FileUtility.isSafePathAValidPath(path.getSafePath(), os);
                    if (!valid) {
                        log.info("Removing invalid path=" + path);
                        iter.remove();
                        topLevelPaths = null;
                    }
                }
            }
        }
    }

    /**
     * Scans for all undetermined paths and checks to see if they now exist. If they do, their undetermined flag is
     * removed.
     *
     * @return True of any entries were changed as a result of the operation?
     */
    public boolean resolveUndeterminedPaths() {
        // Entries are only removed through the iterator inside the loop. Re-adds are collected and
        // applied afterwards, since adding to the TreeSet while iterating it would break the
        // iterator.
        synchronized (paths) {
            boolean changed = false;

            List<Path> toReAdd = new ArrayList<Path>();

            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                boolean und = path.isUndetermined();
                if (und && !PathSetVariables.isPathSetVariable(path)) {
                    File file = new File(path.getComparePath());
                    if (file.exists()) {
                        // Counts as a change even when only the undetermined flag is cleared and
                        // the entry keeps its place in the set.
                        changed = true;
                        path.setUndetermined(false);
                        if (!path.isDirectory() && FileUtility.isDirectory(file)) {
                            // The path is now known to be a directory. In order for it to take
                            // effect it needs to be removed/re-added in the TreeSet.
                            log.debug("Resolving undetermined path to a directory. " + path);
                            iter.remove();
                            // The replacement copies only the selected state. It is built with the
                            // directory flag set, and that flag is what changes its place in the
                            // set.
                            Path newPath = new Path(path.getSafePath(), true);
                            newPath.setSelected(path.isSelected());
                            toReAdd.add(newPath);
                        }
                    }
                }
            }

            if (toReAdd.size() > 0) {
                topLevelPaths = null;
                for (Path p : toReAdd) {
                    paths.add(p);
                }
                // A new directory entry can make entries beneath it with the same selected state
                // redundant, so the set is pruned again.
                prune();
            }

            return changed;
        }
    }

    /**
     * Adds the specified file as a selected entry into this PathSet.
     *
     * @param file
     *            The file.
     * @return False if the PathSet already contains an equivalent entry, true otherwise.
     */
    public boolean addPath(File file) {
        return addPath(new Path(file));
    }

    /**
     * Adds the path into this PathSet.
     *
     * @return Whether the add was successful. If the path already exists it was not an add, just return false.
     */
    public boolean addPath(Path path) {
    	synchronized(paths) {
    		// The cached top-level list is dropped before any change, so the next read rebuilds
    		// it.
    		topLevelPaths=null;
    		// Equivalence here is the set's comparator, not equals. An existing equivalent entry
    		// leaves the set untouched and returns false.
    		boolean added = !paths.contains(path);
    		
    		if (added) {
    			// Entries the new path contains are dropped first, so a newly added directory
    			// replaces whatever was recorded beneath it before pruning runs.
    			removeMatches(path);
    			paths.add(path);
    			prune();
    		}
    		return added;
    	}
    }

    /**
     * Adds all entries to this PathSet.
     *
     * @param paths Collection of paths to add.
     */
    public void addPaths(Collection<Path> paths) {
        // The lock is held for the whole batch, so other synchronized readers see none or all of
        // these additions. addPath re-enters the same lock.
        synchronized (this.paths) {
            for (Path path : paths) {
                addPath(path);
            }
        }
    }

    /**
     * Removes the specified file which by default can be a file, directory or volume, from this PathSet by adding an
     * identical but deselected entry (this is how inverse paths are represented).
     *
     * @param file
     *            The file.
     * @return False if the PathSet already contains an equivalent entry, true otherwise.
     */
    public boolean removePath(File file) {
        Path path = new Path(file);
        return removePath(path);
    }

    /**
     * Removes the specified path by deselecting it and adding it as a deselected entry.
     *
     * @param path The path to remove.
     * @return False if the PathSet already contains an equivalent entry, true otherwise.
     */
    public boolean removePath(Path path) {
        // The caller's Path is changed in place, and its selected flag stays false after this
        // call.
        path.setSelected(false);
        return addPath(path);
    }

    /**
     * Callers must already hold the paths lock; this method does not take it.
     */
    private void removeMatches(Path parent) {
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            if (parent.contains(path)) {
                iter.remove();
            }
        }
    }

    @Override
    public Object clone() {
        try {
            // This is a deep copy by serialization. topLevelPaths is transient, so the copy
            // rebuilds it on first use. Any failure, including errors, is rethrown unchecked.
            Object copy = Serializer.copy(this);
            return copy;
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PathSet.", e);
        }
    }

    /**
     * Prunes any redundant paths such as selected children and deselected paths that don't match anything. A path has a
     * redundant mate (on its parent) if any parent selected state is a direct contrast. <br/>
     * <br/>
     * Deselected PathSet variables are never pruned.
     */
    private void prune() {
        // Callers must hold the paths lock. An entry whose state equals what the rest of the set
        // says about its parent adds nothing. For example, a selected file inside a selected
        // directory is dropped, while a deselected file inside it stays as an exclusion.
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();

            boolean selected = path.isSelected();

            // Deselected variables are exempt so that replacement can later turn them into
            // deselected entries for the paths they match.
            if (selected || !PathSetVariables.isPathSetVariable(path)) {
                // if the path has no parent, then it's selection state stands.
                String parentPath = path.getParentPath();
                if (parentPath != null) {
    	            // If the parent paths match the children, remove the entry because it doesn't have an impact.
    	            boolean parentSelected = isSelected(parentPath);
    	            if ((selected && parentSelected) || (!selected && !parentSelected)) {
    	                iter.remove();
    	            }
                } else {
                    // A root-level deselected entry excludes nothing, since uncovered paths
                    // already read as deselected.
                    if (!selected) {
                        // remove paths that are deselected that don't match any higher order path
                        iter.remove();
                    }
                }
            }
        }

        // After a prune, cleared simply tracks emptiness, and getChecksum includes it.
        cleared = paths.isEmpty();
    }

    /** Clears all paths. */
    public void clear() {
        synchronized (paths) {
        	paths.clear();
        	topLevelPaths=null;
            // Marked cleared so that getChecksum tells this set apart from an empty set whose flag
            // is false.
            cleared = true;
        }
    }

    /**
     * Returns the cleared flag.
     *
     * @return The cleared flag.
     */
    public boolean isCleared() {
        return cleared;
    }

    /**
     * Sets the cleared flag.
     *
     * @param cleared
     *            The cleared flag.
     */
    public void setCleared(boolean cleared) {
        // Only the flag changes. No entries are touched, and the next prune overwrites it.
        this.cleared = cleared;
    }

    /**
     * Returns the top level selected paths that don't have a selected parent.
     *
     * @return The top level paths.
     */
    public Collection<Path> getTopLevelPaths() {
        synchronized (paths) {
            loadTopLevelPaths();
            // A copy is returned so callers cannot alter the cached list.
            return new ArrayList<Path>(topLevelPaths);
        }
    }

    /** Loads the top level paths from the given set of paths. */
    private void loadTopLevelPaths() {
        synchronized (paths) {
            // The cache is reset by every method that changes the entries.
            if (topLevelPaths == null) {
                topLevelPaths = new ArrayList<Path>(paths);
                // Reversed set order. Each selected path is checked only against the last kept
                // one, so this relies on that order placing a directory's contents directly after
                // it.
                Collections.reverse(topLevelPaths);

                Path previous = null;
                Iterator<Path> iter = topLevelPaths.iterator();
                while (iter.hasNext()) {
                    Path path = iter.next();
                    if (path.isSelected()) {
                        if (previous != null) {
                            // If the previous path is selected and a directory and it contains the
                            // current selected file, skip it as it's value is rendered redundant.
                            if (previous.isDirectory() && previous.contains(path)) {
                                iter.remove();
                            } else {
                                previous = path;
                            }
                        } else {
                            previous = path;
                        }
                    } else {
                        // Remove deselected. No reason to keep them now since they also don't have
                        // any selected matches.
                        iter.remove();
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns a list of FileIds for the top-level set of paths.
     *
     * @return A list of FileIds.
     */
    public List<FileId> getTopLevelFileIds() {
        Collection<Path> selected = getTopLevelPaths();
        List<FileId> fileIds = new ArrayList<FileId>(selected.size());
        for (Path path : selected) {
            FileId fileId = path.getFileId();
            fileIds.add(fileId);
        }
        return fileIds;
    }

    /**
     * Is the given path a parent to any selected file in this PathSet's set.
     *
     * @param path The path.
     * @return True if matched, false otherwise.
     */
    public boolean isParentOfPathSet(String path, boolean directory) {
        if (directory) {
            // Only directories can be parents, so a file argument always gives false. For example,
            // the directory '/a/' is true for a selection of '/a/b/c'.
            Path parent = new Path(path, directory);
            synchronized (paths) {
                loadTopLevelPaths();
                for (Iterator<Path> iter = topLevelPaths.iterator(); iter.hasNext();) {
                    Path topLevelPath = iter.next();
                    if (parent.contains(topLevelPath)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Path is a parent of the path set - path=" + path);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Is the given file selected.
     *
     * @param file The file.
     * @return True if selected, false otherwise.
     */
    public boolean isSelected(File file) {
        return isSelected(new Path(file));
    }

    /**
     * Is the given File selected.
     *
     * @param path The file to test.
     * @return True if selected, false otherwise.
     */
    public boolean isSelected(Path path) {
        return isSelected(path.getComparePath());
    }

    /**
     * Matches the given path to all Path objects in this PathSet to see if it matches. If so, its selected state is
     * returned. Volumes, and "/Volumes/" on Mac OSX, only match an equal entry.
     *
     * @param comparePath The file path to test.
     * @return True if selected, false otherwise.
     */
    boolean isSelected(String comparePath) {
        synchronized (paths) {
            // This reads the os field rather than getOs(), so with no OS set the '/Volumes/' rule
            // does not apply.
            if (FileUtility.isSafePathAVolume(comparePath) || (Os.Macintosh.equals(os) && "/Volumes/".equals(comparePath))) {
                // Volumes are matched by equality rather than containment.
                Path volumePath = new Path(comparePath, true);
                for (Path path : paths) {
                    if (path.equals(volumePath)) {
                        return path.isSelected();
                    }
                }
            } else {
                // The first containing entry in set order decides, so that order picks which of
                // several nested entries wins.
                for (Path path : paths) {
                    if (path.contains(comparePath)) {
                        return path.isSelected();
                    }
                }
            }
            // A path that no entry covers counts as deselected.
            return false;
        }
    }

    
    /**
     * Determines if the given FileId is selected in this PathSet.
     *
     * @param id The FileId.
     * @return True if selected, false otherwise.
     */
    public boolean isSelected(FileId id) {
        synchronized (paths) {
            for (Path filePath : paths) {
                // Only an exact FileId match counts. Unlike the String form, containment by a
                // parent directory is not considered.
                if (filePath.getFileId().equals(id)) {
                    return filePath.isSelected();
                }
            }
            return false;
        }
    }

    /**
     * Does the given FileId exist in this PathSet? This looks at both selected and deselected paths.
     *
     * @param id The FileId.
     * @return True if exists, false otherwise.
     */
    public boolean exists(FileId id) {
        synchronized (paths) {
            for (Path filePath : paths) {
                if (filePath.getFileId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Performs an equivalence evaluation against this PathSet and another Object.
     *
     * @param obj The object in question.
     * @return True if this PathSet is equal to the other object, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is by checksum, so two sets are equal when their entries and cleared flag
        // produce the same checksum string.
        return (obj instanceof PathSet) ? matches((PathSet) obj) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getChecksum().hashCode();
    }

    /** Returns the paths as a String. */
    @Override
    public String toString() {
        return "" + paths + (cleared ? "cleared" : "");
    }

    // ************************************************************************************************
    // Access
    // ************************************************************************************************

    /**
     * Does the checksums of this PathSet match the checksum of the given PathSet?
     *
     * @param another The other PathSet.
     * @return True if checksum match, false otherwise.
     */
    public boolean matches(PathSet another) {
        return getChecksum().equals(another.getChecksum());
    }

    /**
     * Generates a checksum for this PathSet based on its contents.
     *
     * @return A checksum for this instance.
     */
    public MD5Value getChecksum() {
        synchronized (paths) {
            StringBuffer buffer = new StringBuffer();
            // The flag is appended only when true, so an uncleared set hashes just its entries.
            // Entries follow comparator order, so changing Path ordering or checksum strings
            // changes every checksum.
            if (cleared) {
                buffer.append(cleared);
            }
            for (Path path : paths) {
                buffer.append(path.getChecksumString());
            }
            return new MD5Value(MD5.generateChecksum(buffer.toString()));
        }
    }

    /**
     * Returns a copy of all paths, in reversed set order.
     *
     * @return All paths.
     */
    public Collection<Path> getAllPaths() {
        synchronized (paths) {
            List<Path> copy = new ArrayList<Path>(paths);
            // Reversed from the set's own iteration order. The list is a fresh copy, so callers
            // may edit it or call mutators while iterating it.
            Collections.reverse(copy);
            return copy;
        }
    }

    /**
     * Returns a copy of all selected paths, in reversed set order.
     *
     * @return All selected paths.
     */
    public Collection<Path> getAllSelectedPaths() {
        synchronized (paths) {
            Collection<Path> copy = getAllPaths();

            for (Iterator<Path> iter = copy.iterator(); iter.hasNext();) {
                Path path = iter.next();
                if (!path.isSelected()) {
                    iter.remove();
                }
            }

            return copy;
        }
    }

    // ************************************************************************************************
    // Merge Methods
    // ************************************************************************************************

    /**
     * Only removes the specified entry. Does not remove any child entries.
     *
     * @param path The path to remove.
     */
    void removeEntry(Path path) {
        synchronized (paths) {
            // Only this entry goes. Children and the cleared flag are left as they are; the cached
            // top-level list is dropped.
            paths.remove(path);
            topLevelPaths = null;
        }
    }

    

    /**
     * Builds and returns a delta list representing the differences between this PathSet instance and the given path
     * set. Once the deltas are built, the {@link #merge(DeltaList)} method may be applied to one of the sets to make
     * them exactly equal.
     *
     * @param other The other PathSet instance.
     * @return The generated deltas placed in a DeltaList.
     */
    public DeltaList<Path> buildDeltaList(PathSet other) {
        DeltaList<Path> pd = new DeltaList<Path>();

        // Applying the result to other makes other match this set: every entry here is re-added,
        // and entries only other has are removed. contains on these lists uses Path.equals, not
        // the set's comparator.
        Collection<Path> thisAllPaths = getAllPaths();
        Collection<Path> otherAllPaths = other.getAllPaths();

        pd.getAdditions().addAll(thisAllPaths);
        for (Path path : otherAllPaths) {
            if (!thisAllPaths.contains(path)) {
                pd.getRemovals().add(path);
            }
        }

        return pd;
    }

    /**
     * Merge the deltas into this instance. Removal entries are removed, then additions are added.
     *
     * @param deltas
     *            The deltas to merge into this instance.
     */
    public void merge(DeltaList<Path> deltas) {
        List<Path> additions = deltas.getAdditions();
        List<Path> removals = deltas.getRemovals();

        // Removals go first, so an entry that is both removed and added ends up present.
        for (Iterator<Path> iter = removals.iterator(); iter.hasNext();) {
            Path removal = iter.next();
            removeEntry(removal);
        }

        for (Iterator<Path> iter = additions.iterator(); iter.hasNext();) {
            Path addition = iter.next();
            addPath(addition);
        }

        // Find any selected removals that are PathSet Variables and add them back as deselected entries.
        for (Iterator<Path> iter = removals.iterator(); iter.hasNext();) {
            Path removal = iter.next();
            // prune never drops deselected variables, so this keeps the removal recorded as an
            // exclusion. The Path objects in the delta list are changed in place.
            if (removal.isSelected() && PathSetVariables.isPathSetVariable(removal)) {
                removal.setSelected(false);
                addPath(removal);
            }
        }
    }

    /**
     * Return true if this PathSet has no paths, else return false.
     *
     * @return Nothing backed up?
     */
    public boolean isEmpty() {
        // This is based on top-level selected paths, so a set holding only deselected entries is
        // empty.
        return !LangUtils.hasElements(getTopLevelPaths());
    }

    /** Simple comparator for sorting a set of Items in reverse order. */
    public static class ReversePathComparator implements Comparator<Path>, Serializable {

        private static final long serialVersionUID = 710183028279463309L;

        @Override
        public int compare(Path first, Path second) {
            // The arguments are swapped to invert Path's natural order. The comparator is
            // Serializable because the TreeSet serializes it during clone and PathSet
            // serialization.
            return second.compareTo(first);
        }

    }

}
