package com.renrilin.backup.save;

import com.renrilin.io.Byte;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;

/**
 * <p>
 * Represents a duration (both time in milliseconds and bytes).
 * </p>
 */
public final class Duration implements Serializable {
	private static final long serialVersionUID = -1033919848985250152L;

	//=========================================================================
	// Attributes
	//=========================================================================

	// time in milliseconds
	private long time;
	/**
	 * Neither add method rejects negative values, so time and bytes are not kept non-negative.
	 */
	private long bytes;

	//=========================================================================
	// Methods
	//=========================================================================

	public final void reset() {
		time = 0;
		bytes = 0;
	}

	/**
	 * Number of milliseconds.
	 */
	public final long getTime() {
		return time;
	}

	public final void addTime(long time) {
		this.time += time;
	}

	/**
	 * Number of bytes.
	 */
	public final long getBytes() {
		return bytes;
	}

	public final void addBytes(long bytes) {
		this.bytes += bytes;
	}

	/**
	 * Adds both in one call, so time and bytes stay paired for getRate.
	 */
	public final void addTimeAndBytes(long time, long bytes) {
		this.time += time;
		this.bytes += bytes;
	}

	/**
	 * Calculates the rate the bytes were transferred over the time.
	 */
	public final double getRate() {
		return MathUtils.getRate(bytes, time);
	}

	/**
	 * Display time, bytes and rate for easy understanding.
	 */
	@Override
	public final String toString() {
		// The rate is cast to long, dropping any fraction, and then shown in bits with decimal
		// units and a "ps" suffix.
		return time + " ms; " + Formatter.getSizeString(bytes, Byte.Type.Decimal, true) + " (" + Formatter.getSizeStringAsBits((long) getRate(), Byte.Type.Decimal, true) + "ps)";
	}
}
