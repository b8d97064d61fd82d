package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * A change of one watched path.
 */
public abstract class AFileEvent extends Event {

	private final String filepath;
	private final Boolean directory;

	protected AFileEvent(Object source, String filepath, Boolean directory) {
		super(source);
		this.filepath = filepath;
		this.directory = directory;
	}

	public String getFilepath() {
		return filepath;
	}

	/**
	 * Whether the path is a directory, null if unknown.
	 */
	public Boolean getDirectory() {
		return directory;
	}

	@Override
	public String toString() {
		return getName() + "[" + filepath + (Boolean.TRUE.equals(directory) ? "/" : "") + "]";
	}
}
