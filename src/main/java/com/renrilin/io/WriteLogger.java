package com.renrilin.io;

import com.renrilin.logging.Logger;

/**
 * A log of its own for the writes of state files, so they can be followed apart from the rest.
 */
public class WriteLogger {
	private static final Logger log = Logger.getLogger(WriteLogger.class.getName());

	public static void log(String message) {
		log.info("WRITE " + message);
	}
}
