package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * Says whether a changed file belongs to a backup selection.
 */
public interface IBackupPathsRules {

	public boolean isSelected(File file);
}
