package com.renrilin.io;

/**
 * Checked by long running work between steps; throws when the work must stop.
 */
public interface Control {

	public void check() throws ControlException;
}
