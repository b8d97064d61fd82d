package com.renrilin.io;

import com.renrilin.logging.Logger;

import java.io.Closeable;

/**
 * Quiet close of streams, channels and readers.
 */
public class IOUtil {
	private static final Logger log = Logger.getLogger(IOUtil.class.getName());

	/** Closes the given resource if not null; an error while closing is only logged. */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				log.trace("Exception closing " + c + ", e=" + e, e);
			}
		}
	}
}
