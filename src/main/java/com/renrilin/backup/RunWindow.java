package com.renrilin.backup;

import com.renrilin.utils.Weekday;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

/**
 * When a backup set may run: always, or on the given days between a start and an end time of day
 * ("HH:mm"). An end before the start means the window runs past midnight.
 */
public class RunWindow implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean alwaysRun = true;
	private String startTimeOfDay;
	private String endTimeOfDay;
	private EnumSet<Weekday> days = Weekday.ALL;

	public RunWindow() {
	}

	public boolean isAlwaysRun() {
		return alwaysRun;
	}

	public void setAlwaysRun(boolean alwaysRun) {
		this.alwaysRun = alwaysRun;
	}

	public String getStartTimeOfDay() {
		return startTimeOfDay;
	}

	public void setStartTimeOfDay(String startTimeOfDay) {
		this.startTimeOfDay = startTimeOfDay;
	}

	public String getEndTimeOfDay() {
		return endTimeOfDay;
	}

	public void setEndTimeOfDay(String endTimeOfDay) {
		this.endTimeOfDay = endTimeOfDay;
	}

	public EnumSet<Weekday> getDays() {
		return days;
	}

	public void setDays(EnumSet<Weekday> days) {
		this.days = days;
	}

	/**
	 * True when now is inside the window: always, or on a scheduled day within the times.
	 */
	public boolean within() throws ParseException {
		if (alwaysRun) {
			return true;
		}
		return Weekday.isScheduledForToday(days) && withinStartAndEndTime(new Date());
	}

	/**
	 * True when the time of day of the date lies between the start (inclusive) and the end
	 * (exclusive); a window whose end is before its start runs past midnight.
	 */
	public boolean withinStartAndEndTime(Date date) throws ParseException {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int start = toMinuteOfDay(startTimeOfDay);
		int end = toMinuteOfDay(endTimeOfDay);
		if (start <= end) {
			return minute >= start && minute < end;
		}
		return minute >= start || minute < end;
	}

	private static int toMinuteOfDay(String timeOfDay) throws ParseException {
		if (timeOfDay == null) {
			throw new ParseException("No time of day", 0);
		}
		int colon = timeOfDay.indexOf(':');
		try {
			int h = Integer.parseInt(timeOfDay.substring(0, colon).trim());
			int m = Integer.parseInt(timeOfDay.substring(colon + 1).trim());
			if (h >= 0 && h <= 24 && m >= 0 && m < 60) {
				return h * 60 + m;
			}
		} catch (RuntimeException e) {
			// falls through to the ParseException below
		}
		throw new ParseException("Invalid time of day: " + timeOfDay, Math.max(colon, 0));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RunWindow)) {
			return false;
		}
		RunWindow o = (RunWindow) obj;
		return alwaysRun == o.alwaysRun && equal(startTimeOfDay, o.startTimeOfDay)
				&& equal(endTimeOfDay, o.endTimeOfDay) && equal(days, o.days);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (alwaysRun ? 1 : 0) + 31 * (startTimeOfDay + "-" + endTimeOfDay + days).hashCode();
	}

	@Override
	public String toString() {
		return "RunWindow[alwaysRun=" + alwaysRun + ", " + startTimeOfDay + "-" + endTimeOfDay + ", days="
				+ Weekday.toWeekString(days) + "]";
	}
}
