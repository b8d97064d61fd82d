package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown by a {@link Control} when the work it watches over must stop. An IOException, so that
 * stream copies checking a control stop like any failed read or write.
 */
public class ControlException extends IOException {
	private static final long serialVersionUID = 4370263405219093301L;

	public ControlException() {
		super();
	}
}
