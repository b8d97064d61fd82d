/*
 * Callback through which event sources hand a CPEvent to a receiver.
 */
package com.renrilin.crashplan.android.event;

public interface CPEventListener {
	public void onEvent( CPEvent event );
}
