package com.renrilin.event;

/**
 * An event that carries only its source; its class tells what happened.
 */
public class Event implements IEvent {

	private final Object source;

	public Event(Object source) {
		this.source = source;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return getName() + "[ source=" + source + " ]";
	}
}
