package com.renrilin.backup.save.task;

import com.renrilin.backup.save.FileTodo;

/**
 * Work the backup queue's task worker does for one file todo after the todo worker prepared it.
 */
public abstract class Task {

	private final FileTodo fileTodo;

	protected Task(FileTodo fileTodo) {
		this.fileTodo = fileTodo;
	}

	public FileTodo getFileTodo() {
		return fileTodo;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fileTodo + "]";
	}
}
