package com.renrilin.event;

/**
 * Receives the events a {@link Publisher} sends for the event classes it listens to.
 */
public interface IListener {

	public void handleEvent(IEvent event);
}
