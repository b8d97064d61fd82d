package com.renrilin.backup.save.task;

import com.renrilin.backup.save.FileTodo;

/**
 * Removes a file tree from the archive.
 */
public class RemoveTask extends Task {

	public RemoveTask(FileTodo fileTodo) {
		super(fileTodo);
	}
}
