package com.renrilin.backup.save.delta;

import com.renrilin.backup.save.Duration;
import com.renrilin.io.Control;

/**
 * The control a delta block stream checks (and may be throttled by) while it cuts a file into
 * blocks, and where it reports its time.
 */
public interface IDeltaBlocksContext extends Control {

	/**
	 * The item being saved, e.g. the file todo.
	 */
	public Object getData();

	public Duration getDeltaDuration();
}
