package com.renrilin.io.filewatcher.events;

/**
 * A watched path was modified.
 */
public class FileModifiedEvent extends AFileEvent {

	public FileModifiedEvent(Object source, String filepath, Boolean directory) {
		super(source, filepath, directory);
	}
}
