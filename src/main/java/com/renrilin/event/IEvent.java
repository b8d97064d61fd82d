/*
 * Minimal event contract: a name and the object that raised it.
 */
package com.renrilin.event;

public interface IEvent {
	public String getName();
	public Object getSource();
}
