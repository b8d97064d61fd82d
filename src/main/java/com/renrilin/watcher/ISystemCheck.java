package com.renrilin.watcher;

/**
 * A check that the {@link SystemWatcher} runs again and again.
 */
public interface ISystemCheck {

	/** Time (ms) to wait, after the check is scheduled, before running it. */
	public long getDelay();

	/** Runs the check; true to have it scheduled again. */
	public boolean performCheck();
}
