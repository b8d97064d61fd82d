/*
 * Holds a backup set's RunWindow as a config item. The four-argument constructor builds the window
 * from its separate parts.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.utils.Weekday;

import java.util.EnumSet;

/**
 * A backup set's run window in the config.
 */
public class RunWindowConfigItem extends ConfigItem<RunWindow> {

	private static final long serialVersionUID = 1L;

	public RunWindowConfigItem() {
	}

	public RunWindowConfigItem(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay, EnumSet<Weekday> days) {
		super(newRunWindow(alwaysRun, startTimeOfDay, endTimeOfDay, days));
	}

	/**
	 * Sets every field, including days, so a null days argument replaces the Weekday.ALL default.
	 * The times are stored as given and parsed only when the window is checked, so a malformed
	 * "HH:mm" is not caught here.
	 */
	private static RunWindow newRunWindow(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay,
			EnumSet<Weekday> days) {
		RunWindow rw = new RunWindow();
		rw.setAlwaysRun(alwaysRun);
		rw.setStartTimeOfDay(startTimeOfDay);
		rw.setEndTimeOfDay(endTimeOfDay);
		rw.setDays(days);
		return rw;
	}
}
