package com.renrilin.io.filewatcher;

import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;

/**
 * Where a driver reports what changed; each report goes out as an event to the publisher's
 * listeners.
 */
public class FileWatcher {

	private final Publisher publisher;

	public FileWatcher(Publisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * @param directory whether the path is a directory, null if unknown
	 */
	public void fileCreated(String filepath, Boolean directory) {
		publisher.send(new FileCreatedEvent(this, filepath, directory));
	}

	public void fileModified(String filepath, Boolean directory) {
		publisher.send(new FileModifiedEvent(this, filepath, directory));
	}

	public void fileDeleted(String filepath, Boolean directory) {
		publisher.send(new FileDeletedEvent(this, filepath, directory));
	}

	/**
	 * A pass over the watched paths is done.
	 */
	public void finished() {
		publisher.send(new FinishedEvent(this));
	}
}
