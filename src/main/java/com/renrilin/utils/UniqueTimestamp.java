package com.renrilin.utils;

/**
 * Hands out timestamps (ms) that always increase: the current time, or one more than the last one
 * handed out when the clock has not moved on.
 */
public class UniqueTimestamp {

	private long last;

	public synchronized long getNextTimestamp() {
		long now = System.currentTimeMillis();
		last = now > last ? now : last + 1;
		return last;
	}
}
