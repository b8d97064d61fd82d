package com.renrilin.io.filewatcher.events;

/**
 * A watched path was deleted.
 */
public class FileDeletedEvent extends AFileEvent {

	public FileDeletedEvent(Object source, String filepath, Boolean directory) {
		super(source, filepath, directory);
	}
}
