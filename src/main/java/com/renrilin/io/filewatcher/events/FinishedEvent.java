package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

/**
 * A driver finished a pass over its watched paths.
 */
public class FinishedEvent extends Event {

	public FinishedEvent(Object source) {
		super(source);
	}
}
