package com.renrilin.io.filewatcher.events;

/**
 * A watched path was created.
 */
public class FileCreatedEvent extends AFileEvent {

	public FileCreatedEvent(Object source, String filepath, Boolean directory) {
		super(source, filepath, directory);
	}
}
