package com.renrilin.io.path;

import com.renrilin.utils.IPatternList;

import java.io.File;
import java.util.Collection;

/**
 * Decides what a backup set backs up: a path is selected when its path set selects it and neither
 * the user's nor the system's exclude patterns match its compare path.
 */
public class PathSelectionRules {

	private final PathSet pathSet;
	private final IPatternList userExcludes;
	private final IPatternList systemExcludes;

	public PathSelectionRules(PathSet pathSet, IPatternList userExcludes, IPatternList systemExcludes) {
		this.pathSet = pathSet;
		this.userExcludes = userExcludes;
		this.systemExcludes = systemExcludes;
	}

	public Collection<Path> getTopLevelPaths() {
		return pathSet.getTopLevelPaths();
	}

	public Collection<Path> getAllSelectedPaths() {
		return pathSet.getAllSelectedPaths();
	}

	public boolean isEmpty() {
		return pathSet.isEmpty();
	}

	/** Selected by the path set, whatever the excludes say. */
	public boolean isWithinPathSet(Path path) {
		return pathSet.isSelected(path);
	}

	/** Matched by a user or system exclude pattern. */
	public boolean isExcluded(Path path) {
		String comparePath = path.getComparePath();
		return (userExcludes != null && userExcludes.match(comparePath))
				|| (systemExcludes != null && systemExcludes.match(comparePath));
	}

	public boolean isSelected(Path path) {
		return isWithinPathSet(path) && !isExcluded(path);
	}

	public boolean isSelected(File file) {
		return isSelected(new Path(file));
	}

	public boolean isSelected(String safePath, boolean directory) {
		return isSelected(new Path(safePath, directory));
	}
}
