/*
 * Measures wall-clock milliseconds from construction or the last reset(). An elapsed value of -1
 * marks a running watch, so getElapsed() reads the live clock until stop() freezes the result.
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * A simple stopwatch utility. Instantiating the object starts the stopwatch.
 */
public class Stopwatch implements Serializable {

	private static final long serialVersionUID = 7858948392265953213L;

	private long start;
	private long stop;
	/**
	 * Holds -1 while running. stop() overwrites it with the measured span and reset() puts the -1
	 * back.
	 */
	private long elapsed = -1L;

	public Stopwatch() {
		reset();
	}

	public long reset() {
		start = System.currentTimeMillis();
		elapsed = -1L;
		// Always returns -1, because elapsed was just cleared.
		return elapsed;
	}

	/**
	 *
	 * @return the elapsed time in milliseconds for all time between start and this method call.
	 */
	public long stop() {
		stop = System.currentTimeMillis();
		// Each call measures again from the same start, so calling stop() twice gives the later,
		// larger span.
		elapsed = stop - start;
		return elapsed;
	}

	public long getElapsed() {
		// If start was 1000 and the clock now reads 2500, an unstopped watch returns 1500.
		return elapsed == -1L ? System.currentTimeMillis() - start : elapsed;
	}

	public long getElapsedInSeconds() {
		// Integer division truncates, so 1999 ms gives 1 second.
		return getElapsed() / 1000L;
	}

	@Override
	public String toString() {
		return Time.getLoggingElapsedTimeShortString(getElapsed());
	}

	public static void main(final String[] args) throws Exception {
		System.out.println("starting stop watch and sleeping for 1500ms");
		final Stopwatch stopw = new Stopwatch();
		Thread.sleep(1500);
		System.out.println("Total elapsed time is " + stopw.stop() + "ms");
		System.out.println("Friendly name test " + stopw);

		final Stopwatch stopw1 = new Stopwatch();
		System.out.println("starting stop watch and sleeping for 4500ms");
		Thread.sleep(4500);
		System.out.println("Total elapsed time is " + stopw1.stop() + "ms");
		System.out.println("Friendly name test " + stopw1);
	}
}
