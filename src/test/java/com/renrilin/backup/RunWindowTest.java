/*
 * Checks that a run window whose end time of day is earlier than its start wraps past midnight.
 * Times after the start or before the end fall inside it, and the end time itself falls outside.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class RunWindowTest {

	@Test
	public void windowEndingBeforeItStartsRunsPastMidnight() throws Exception {
		RunWindow rw = new RunWindow();
		rw.setAlwaysRun(false);
		rw.setStartTimeOfDay("22:00");
		rw.setEndTimeOfDay("06:00");
		// Parsing with only hours and minutes gives instants on the same epoch day, so only the
		// time of day differs between the checked values.
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");

		assertTrue(rw.withinStartAndEndTime(hm.parse("23:30")));
		assertTrue(rw.withinStartAndEndTime(hm.parse("05:59")));
		assertFalse(rw.withinStartAndEndTime(hm.parse("06:00")));
		assertFalse(rw.withinStartAndEndTime(hm.parse("12:00")));
	}
}
