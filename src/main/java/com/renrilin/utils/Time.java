package com.renrilin.utils;

import com.renrilin.logging.Logger;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Static date helpers plus a shared pool of SimpleDateFormat instances. Each pooled formatter is
 * used by one caller at a time, between getSdfInstance and returnSdf.
 */
public class Time {
	private static final Logger log = Logger.getLogger(Time.class.getName());

	private static final Time self = new Time();
	
	public static final String FORMAT_ISO_8601_DATE = "yyyy-MM-dd";
	public static final String FORMAT_ISO_8601_ONE_FIELD = "yyyy-MM-dd'T'HH:mm:ss:SSS";
	public static final String FORMAT_ISO_8601_ONE_FIELD_SHORT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String FORMAT_ISO_8601_ONE_FIELD_W_TZ = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
    public static final String FORMAT_ISO_8601_DATETIME = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_ISO_8601_LONG = "yyyy-MM-dd HH:mm:ss:SSS";

	
	/**
	 * These products are computed in int arithmetic. WEEK is 604800000, which still fits an int; a
	 * larger product needs the L suffix, as YEAR uses.
	 */
	public static final long WEEK = 7 * 24 * 60 * 60 * 1000;
	public static final long DAY = 24 * 60 * 60 * 1000;
	public static final long HOUR = 60 * 60 * 1000;
	public static final long MINUTE = 60 * 1000;
	public static final long SECOND = 1000;
	public static final long YEAR = 365L * 24 * 60 * 60 * 1000;

	/**
	 * These values are the keys looked up in the labels Properties passed to getElapsedTimeString.
	 * The English words there are only the fallbacks when a key is absent.
	 */
	public interface DurationLabelProperty {
	    public static final String LESS_THAN_ONE_MINUTE = "<1min";
	    public static final String MINUTE = "min";
	    public static final String MINUTES = "mins";
	    public static final String HOUR = "hr";
	    public static final String HOURS = "hrs";
	    public static final String DAY = "day";
	    public static final String DAYS = "days";
	    public static final String MONTH = "mon";
	    public static final String MONTHS = "mons";
	    public static final String YEAR = "yr";
	    public static final String YEARS = "yrs";
	}
	
	/**
	 * Captured once at class load, so a later TimeZone.setDefault does not change what these
	 * helpers treat as the default zone.
	 */
	private static final TimeZone defaultTz = TimeZone.getDefault();

	/**
	 * Guarded by synchronizing on sdfPool itself, so an isEmpty check and the following pop happen
	 * as one step.
	 */
	private final Stack sdfPool = new Stack();
	private int maxPoolSize = 10;

	private Time() {
		init();
	}

	/**
	 * Values below 1 are rejected. The pool is emptied and refilled with fresh instances.
	 */
	public static void setMaxPoolSize(int size) {
		if (size < 1) {
			throw new RuntimeException("Time SDF pool must be at least 1!");
		}

		self.setPoolSize(size);
	}

	/**
	 * Formatters borrowed before the resize are dropped on return if the new pool is already full.
	 */
	private void setPoolSize(int size) {
		synchronized (sdfPool) {
			sdfPool.clear();
			maxPoolSize = size;
			init();
		}
	}

	/**
	 * Fills the pool up to maxPoolSize.
	 */
	private void init() {
		synchronized (sdfPool) {
			for (int i = 0; i < maxPoolSize; i++) {
				sdfPool.push(new SimpleDateFormat());
			}
		}
	}

	public static long calculateDelay(long frequency) {
		return calculateDelay(frequency, Calendar.getInstance().getTime());
	}

	/**
	 * Calculate the delay, in milliseconds, to wait for the next specified frequency (in milliseconds.) I.e., if you
	 * specify 3600000 (1 hour), the delay will be calculated for the next top of the hour.
	 * 
	 * @param frequency
	 * @param d -
	 *            date to use to calculate from
	 * @return
	 */
	public static long calculateDelay(long frequency, Date d) {

		// how long since the beginning of the day (12am)?
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		// This arithmetic is done in int and tops out near 86400000, well within range. Fields
		// come from the default time zone, so cycles are anchored to local midnight.
		long ticksToday = c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + c.get(Calendar.MINUTE) * 60 * 1000
				+ c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);

		// With frequency 3600000 at 10:15:00.000, ticksToday is 36900000 and the result is 2700000
		// (45 minutes). Exactly on a boundary, the result is the full frequency, not 0. A
		// frequency of 0 throws ArithmeticException.
		long ticksToSleep = frequency - (ticksToday % frequency);

		return ticksToSleep;

	}
	

    public static String getCurrentTimeString(String format) {
        return getTimeString(getNow(), format);
    }

    public static String getTimeString(Date date, String format) {
        return getTimeString(date, format, defaultTz);
    }

	public static String getTimeString(Date date, String format, TimeZone timeZone) {
		// Every borrower sets its own pattern and zone, because a pooled instance keeps whatever
		// the previous caller left.
		SimpleDateFormat sdf = getSdfInstance();
		sdf.setTimeZone(timeZone == null ? defaultTz : timeZone);
		sdf.applyPattern(format);
		String timeString = sdf.format(date).toString();
		sdf.setTimeZone(defaultTz); // reset it
		returnSdf(sdf);
		return timeString;
	}

	public static String getTimeString(long timestamp) {
		// Values of 0 or below are returned as the bare number, e.g. -5 becomes "-5".
		return timestamp > 0 ? getTimeString(new Date(timestamp)) : "" + timestamp;
	}

	public static String getTimeString(Date date) {
		return getTimeString(date, FORMAT_ISO_8601_ONE_FIELD);
	}

	//ISO8601 - uses the "T"
	public static Date parseDateFromString(String dateAsString) throws ParseException {
		return parseDateFromString(FORMAT_ISO_8601_ONE_FIELD, dateAsString);
	}
	
	/**
	 * @param format - The format specified here has the same restrictions as SimpleDateFormat.applyPattern
	 * @param dateAsString - The string formatted dictated by format
	 * @return The date parsed from the string
	 * @throws ParseException
	 */
	public static Date parseDateFromString(String format, String dateAsString) throws ParseException {
        // use a sdf from the pool
        SimpleDateFormat sdf = getSdfInstance();
        // No zone is set here. This relies on getTimeString resetting every returned formatter to
        // defaultTz.
        sdf.applyPattern(format);
        // If parse throws, this formatter is never returned; getSdfInstance creates a new one
        // whenever the pool runs empty.
        Date date = sdf.parse(dateAsString);
        returnSdf(sdf);// put it back in the pool
        return date;
	}

    public static Date getYesterday() {

        Calendar cal = Calendar.getInstance();

        cal.setTime(getToday());
        cal.add(Calendar.DAY_OF_MONTH, -1);

        return(cal.getTime());

    }

    public static Date getTomorrow() {

        Calendar cal = Calendar.getInstance();

        cal.setTime(getToday());
        cal.add(Calendar.DAY_OF_MONTH, 1);

        return(cal.getTime());

    }

    /**
     * Returns today at timeOfDay, pushed forward by whole days when otherDate is later than it.
     */
    public static Date getFutureDate(String timeOfDay, Date otherDate)
            throws ParseException {

        Date futureDate = getTodayAtTimeOfDay(timeOfDay);

        if (otherDate.after(futureDate)) {
            // getLengthInDays counts both ends. For example, an otherDate later on the same day
            // yields 1, so one DAY is added.
            futureDate.setTime(futureDate.getTime()
                    + DAY * getLengthInDays(futureDate.getTime(), otherDate.getTime()));
        }
        return futureDate;

    }

    public static Date getTodayAtTimeOfDay(String timeOfDay) throws ParseException {
        // timeOfDay becomes part of the format pattern. Digits and ':' pass through literally,
        // giving today's date followed by e.g. " 14:30", which is then parsed as HH:mm. Letters
        // would be read as pattern letters.
        return parseDateFromString(FORMAT_ISO_8601_DATETIME,
                getCurrentTimeString(FORMAT_ISO_8601_DATE + " " + timeOfDay.trim()));
    }
    
    public static Date getDateAtTimeOfDay(String timeOfDay, Date date) throws ParseException {
        return parseDateFromString(FORMAT_ISO_8601_DATETIME,
                getTimeString(date, FORMAT_ISO_8601_DATE + " " + timeOfDay.trim()));
    }

	public static Date getNow() {
		return new Date(getNowInMillis());
	}

	/**
	 * The overrides apply only outside production. A non-zero offset takes precedence over a fixed
	 * time. An unparsable fixed time is logged and the real clock is used.
	 */
	public static long getNowInMillis() {
		long now = System.currentTimeMillis();

		if (!SystemProperties.isPrdEnv()) {
			long offset = SystemProperties.getOptionalLong("c42.system.time.offset", 0);
			if (offset != 0) {
				now = System.currentTimeMillis() + offset;
			} else {
				String nowValue = SystemProperties.getOptional("c42.system.now");

				// if we got a value back, parse it.
				if (LangUtils.hasValue(nowValue) && !"c42.system.now".equals(nowValue)) {
					try {
						now = new SimpleDateFormat(FORMAT_ISO_8601_LONG).parse(nowValue).getTime();
					} catch (ParseException e) {
						log.warn("Invalid date/time format for NOW; format=" + FORMAT_ISO_8601_LONG + ", now="
								+ nowValue);
					}
				}
			}
		}
		return now;
	}

	/**
	 * Set the offset of the current time. offset > 0 is future; offset < 0 is past
	 *
	 * @param millis
	 */
	public static void setOffset(long millis) {
		if (!SystemProperties.isPrdEnv()) {
			// Both overrides are cleared first, so an offset and a fixed time are never active
			// together. An offset of 0 simply leaves the real clock.
			resetNow();

			if (millis != 0) {
				System.setProperty("c42.system.time.offset", String.valueOf(millis));
				log.info("CURRENT TIME offset is now {} {}", millis < 0 ? "negative" : "positive",
						getElapsedTimeString(Math.abs(millis)));
			}
		}
	}

	/**
	 * @param newDate set the offset of "now" to reflect the date
	 */
	public static void setOffset(Date newDate) {
		// A null date gives an offset of 0, which only clears the overrides.
		setOffset(newDate == null ? 0 : newDate.getTime() - System.currentTimeMillis());
	}

	/**
	 * @param now - set NOW on the system
	 */
	public static void setNow(Date now) {
		if (!SystemProperties.isPrdEnv()) {
			resetNow();
			if (now != null) {
				// Stored as text with millisecond precision, in the format getNowInMillis parses
				// back.
				System.setProperty("c42.system.now", new SimpleDateFormat(FORMAT_ISO_8601_LONG)
						.format(now));
				log.info("CURRENT TIME changed to " + now.toString());
			} else {
				log.info("CURRENT TIME changed to NOW");
			}
		}
	}

	/** System time set to actual time from System.currentTimeMillis() */
	public static void setNow() {
		// This freezes "now" at the current instant; getNowInMillis keeps returning that value
		// until resetNow or another setter runs.
		setNow(new Date());
	}
	
	/**
	 * Check to see if the time has been overriden and if this system is monitoring the current time.
	 * @return true if System time is NOW, false, otherwise.
	 */
	public static boolean isNow() {
		// Reads the properties directly, without checking the production flag.
		return SystemProperties.getOptional("c42.system.time.offset") == null && SystemProperties.getOptional("c42.system.now") == null;
	}

	/** System time changed to NOW - removes any overriden times set on the system */
	public static void resetNow() {
		System.clearProperty("c42.system.time.offset");
		System.clearProperty("c42.system.now");
	}

	/**
	 * @return current date at midnight
	 * 
	 */
	public static Date getToday() {
		// Uses the real clock, not getNow, so offsets and fixed times do not affect it.
		return getDatePart(new Date());
	}

	public static int getCurrentYear() {
		return getYear(getToday());
	}

	/**
	 * @return the last millisecond before today's midnight
	 * 
	 */
	public static Date getTodayExclusive() {
		// Today's midnight minus 1 ms, i.e. 23:59:59.999 of yesterday.
		return getDatePart(new Date(), true, false, null);
	}

	/**
	 * Shifts a whole calendar day earlier and keeps the time of day; nothing is truncated.
	 */
	public static Timestamp getInclusiveStartDate(Timestamp startDate) {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTime(startDate);
		tmpCal.add(Calendar.DAY_OF_MONTH, -1);

		return new Timestamp(tmpCal.getTime().getTime());
	}

	public static Timestamp getInclusiveEndDate(Timestamp endDate) {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTime(endDate);
		tmpCal.add(Calendar.DAY_OF_MONTH, 1);

		return new Timestamp(tmpCal.getTime().getTime());
	}

	/**
	 * @return a new Date(or Timestamp) object set to 00:00:00 of the passed in date.
	 */
	public static Date getDatePart(Date date) {
		return getDatePart(date, true, true, null);
	}

	/**
	 * @return a new Date(or Timestamp) object set to 00:00:00 of the passed in date
	 *         in the given time zone.
	 */
	public static Date getDatePart(Date date, TimeZone timeZone) {
		return getDatePart(date, true, true, timeZone);
	}

	/**
	 * @return a new Date(or Timestamp) object with the time erased. If
	 *         inclusive is set to true, then the time will set 00:00:00 of the
	 *         passed in date, and if inclusive is set to false, then the time
	 *         will be set to the last millisecond of the previous day.
	 */
	public static Date getStartOfDayDatePart(Date date, boolean inclusive) {
		return getDatePart(date, true, inclusive, null);
	}

	/**
	 * @return a new Date(or Timestamp) object with the time erased. If
	 *         inclusive is set to true, then the time will set 00:00:00 of the
	 *         passed in date, and if inclusive is set to false, then the time
	 *         will be set to the last millisecond of the previous day.
	 */
	public static Date getStartOfDayDatePart(Date date, boolean inclusive, TimeZone timeZone) {
		return getDatePart(date, true, inclusive, timeZone);
	}

	/**
	 * @return a new Date(or Timestamp) object at the end of the passed in date. If
	 *         inclusive is set to true, then the time will be the last millisecond
	 *         of the day, and if inclusive is set to false, then the time
	 *         will be set to the beginning of the next day.
	 */
	public static Date getEndOfDayDatePart(Date date, boolean inclusive) {
		return getDatePart(date, false, inclusive, null);
	}

	/**
	 * @return a new Date(or Timestamp) object at the end of the passed in date. If
	 *         inclusive is set to true, then the time will be the last millisecond
	 *         of the day, and if inclusive is set to false, then the time
	 *         will be set to the beginning of the next day.
	 */
	public static Date getEndOfDayDatePart(Date date, boolean inclusive, TimeZone timeZone) {
		return getDatePart(date, false, inclusive, timeZone);
	}

	/**
	 * Counts calendar days in the default zone, including both start and end; the same day gives
	 * 1.
	 */
	public static int getLengthInDays(long start, long end) {

        int yearLength = 1;

        GregorianCalendar gCal = new GregorianCalendar();

        gCal.setTimeInMillis(end);

        int endDay = gCal.get(Calendar.DAY_OF_YEAR);

        gCal.setTimeInMillis(start);

        int startDay = gCal.get(Calendar.DAY_OF_YEAR);

        // An end day-of-year below the start's is taken to be in the following year. It is shifted
        // by 365 or 366 according to whether start's year is a leap year.
        if (endDay < startDay) {
            if(!gCal.isLeapYear(gCal.get(Calendar.YEAR))) {
                yearLength = 0;
            }

            yearLength += 365;

            endDay += yearLength;

        }

        // Start on day 365 of a non-leap year and end on day 2 gives 2 + 365 - 365 + 1 = 3.
        return endDay - startDay + 1;
    }

	public static Date getFirstOfTheWeek(Date date) {
		return getFirstOfTheWeek(date, false);
	}

	/**
	 * Get the first day of the week for the passed in date.
	 * @param currentDisplayDate
	 * @param eliminateThePast
	 * @return
	 */
	public static Date getFirstOfTheWeek(Date currentDisplayDate, boolean eliminateThePast) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime(currentDisplayDate);
		// DAY_OF_WEEK 1 is Sunday, so this moves back to Sunday and keeps the time of day.
		int offset = 1 - displayCalendar.get(Calendar.DAY_OF_WEEK);
		displayCalendar.add(Calendar.DAY_OF_WEEK, offset);

		Calendar currentCal = Calendar.getInstance();
		// Clamps to the real current instant, not getNow, and then keeps that instant's time of
		// day.
		if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
			// don't go back before today
			displayCalendar.setTime(currentCal.getTime());
		}
		return displayCalendar.getTime();
	}

	public static Date getFirstOfTheMonth(Date date) {
		return getFirstOfTheMonth(date, false);
	}

	/**
	 * Get the first day of the month for the passed in date.
	 * @param currentDisplayDate
	 * @param eliminateThePast
	 * @return
	 */
	public static Date getFirstOfTheMonth(Date currentDisplayDate, boolean eliminateThePast) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime(currentDisplayDate);
		// Moves to day 1 of the month and keeps the time of day.
		int offset = 1 - displayCalendar.get(Calendar.DATE);
		displayCalendar.add(Calendar.DATE, offset);

		Calendar currentCal = Calendar.getInstance();
		if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
			// don't go back before today
			displayCalendar.setTime(currentCal.getTime());
		}
		return displayCalendar.getTime();
	}

	public static Date getFirstOfTheYear(Date date) {
		return getFirstOfTheYear(date, false);
	}

	/**
	 * Get the first day of the year for the passed in date.
	 * @param currentDisplayDate
	 * @param eliminateThePast
	 * @return
	 */
	public static Date getFirstOfTheYear(Date currentDisplayDate, boolean eliminateThePast) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime(currentDisplayDate);
		int offset = 1 - displayCalendar.get(Calendar.DAY_OF_YEAR);
		displayCalendar.add(Calendar.DAY_OF_YEAR, offset);

		Calendar currentCal = Calendar.getInstance();
		if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
			// don't go back before today
			displayCalendar.setTime(currentCal.getTime());
		}
		return displayCalendar.getTime();
	}

	public static Date getLastOfTheMonth(Date currentDisplayDate) {
		Calendar displayCalendar = Calendar.getInstance();
		displayCalendar.setTime(currentDisplayDate);
		int dayOfMonth = displayCalendar.get(Calendar.DATE);
		// Moves to the month's last day, accounting for month length and leap years; the time of
		// day is kept.
		int daysInMonth = displayCalendar.getActualMaximum(Calendar.DATE);
		int offset = daysInMonth - dayOfMonth;
		displayCalendar.add(Calendar.DATE, offset);

		return displayCalendar.getTime();

	}

    /**
     * @param dateTime -- may be java.sql.Timestamp
     * @param atStartOfDay - <b>true</b> puts it at the beginning of the day, <b>false</b> puts it at the end
     * @param inclusive - <b>true</b> means that the time will set to the first millisecond of the day or last of the day, depending on atStartOfDay 
     * <b>false</b> will do the best to maximize the period.  For <b>atStartOfDay</b>, this is the last millisecond
     * of the previous day; for <b>false</b> it will be the first millisecond of the next day.
     * @param timeZone -- if not null, will put the user in that timezone to do the time manipulations and return a new date that is in that timezone.
     * @return a new Date, or a Timestamp if dateTime is a Timestamp, with the time adjusted as described above.
     **/
    private static Date getDatePart(Date dateTime, boolean atStartOfDay, boolean inclusive, TimeZone timeZone) {
        Calendar tmpCal;
        if (timeZone != null) {
            tmpCal = Calendar.getInstance(timeZone);
        } else {
            tmpCal = Calendar.getInstance();
        }
        tmpCal.setTime(dateTime);

        // just keep the date portion
        Calendar calendar = new GregorianCalendar(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal
                .get(Calendar.DAY_OF_MONTH));

        // The zone is applied before any add, so the day boundaries are computed in timeZone
        // rather than in the default zone.
        if (timeZone != null) {
            calendar.setTimeZone(timeZone);
        }

        if (atStartOfDay) {
            // exclusive means: just barely before this day
            if (!inclusive)
                calendar.add(Calendar.MILLISECOND, -1);
        } else {
            // exclusive means: the beginning of the next day
            if (inclusive) {
                // Start of the next day minus 1 ms gives 23:59:59.999 of this day.
                calendar.add(Calendar.DATE, 1);
                calendar.add(Calendar.MILLISECOND, -1);
            } else {
                calendar.add(Calendar.DATE, 1);
            }
        }

        // Preserves the Timestamp type for callers, but the result carries only millisecond
        // precision.
        if (dateTime instanceof java.sql.Timestamp) {
            return new java.sql.Timestamp(calendar.getTimeInMillis());
        } else {
            return new Date(calendar.getTimeInMillis());
        }
    }
   
    /**
     * @param d1
     * @param d2
     * @return true if d1 and d2 are the same day (compare day, month, and year)
     */
    public static boolean isSameDay(Date d1, Date d2) {
        // Both dates are compared at midnight in the default zone.
        return getDatePart(d1).getTime() == getDatePart(d2).getTime();
    }
   
    /**
     * @param d1
     * @return true if d1 is last day of month.
     */
    public static boolean isLastDayOfMonth(Date d1) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);
    }
    
    public static Date getDayOfWeekDate(Date date, int dayOfWeekValue) {
        return getDayOfWeekDate(date, dayOfWeekValue, false);
    }

    public static Date getPreviousDayOfWeekDate(Date date, int dayOfWeekValue) {
        return getDayOfWeekDate(date, dayOfWeekValue, true);
    }

    private static Date getDayOfWeekDate(Date date, int dayOfWeekValue, boolean previous) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // diff lies in -6..6 within the Sunday-based week. From Wednesday (4), Friday (6) gives
        // +2; a matching day gives 0, i.e. the same date.
        int diff = -(dayOfWeek - dayOfWeekValue);
        // This forces the result onto or before date: from Wednesday, Friday becomes 2 - 7 = -5.
        if (previous && diff > 0) {
            diff = diff - 7;
        }
        cal.add(Calendar.DATE, diff);
        return cal.getTime();
    }
    
    public static Date addMonth(final Date date, final int amount) {
        return add(date, Calendar.MONTH, amount);
    }
       
    public static Date add(final Date date, final int field, final int amount) {
        if (date == null) {
            return null;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
    
    public static Date set(final Date date, final int field, final int amount) {
        if (date == null) {
            return null;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(field, amount);
        return cal.getTime();
    }
    
    public static int getYear(final Date date) {
        return getCalendarField(date, Calendar.YEAR);
    }
    
    public static int getMonth(final Date date) {
        return getCalendarField(date, Calendar.MONTH);
    }
    
    public static int getDayOfMonth(final Date date) {
        return getCalendarField(date, Calendar.DAY_OF_MONTH);
    }
    
    public static int getDayOfWeek(final Date date) {
        return getCalendarField(date, Calendar.DAY_OF_WEEK);
    }
    
    public static int getHour(final Date date) {
        return getCalendarField(date, Calendar.HOUR);
    }
    
    public static int getHourOfDay(final Date date) {
        return getCalendarField(date, Calendar.HOUR_OF_DAY);
    }
    
    public static int getMinute(final Date date) {
        return getCalendarField(date, Calendar.MINUTE);
    }
    
    public static int getAmPm(final Date date) {
        return getCalendarField(date, Calendar.AM_PM);
    }
    
    public static int getCalendarField(final Date date, final int field) {
        // A null date gives -1. MONTH values are Calendar's zero-based ones.
        if (date == null) {
            return -1;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    public static String getDateRangeString(Date startDate, Date endDate, String dateFormat, String timeOnlyFormat) {

        if (startDate == null) {
            return null;
        }

        String dateString;

        dateString = getTimeString(startDate, dateFormat);

        if (endDate != null) {

            // If both fall on the same calendar day, only the end's time is shown using
            // timeOnlyFormat.
            if (isSameDay(startDate, endDate)) {
                dateString += " - " + getTimeString(endDate, timeOnlyFormat);
            } else {
                dateString += " - " + getTimeString(endDate, dateFormat);
            }
        }

        return dateString;
    }

    public static String getElapsedTimeString(Date date) {
        return getElapsedTimeString(date, false);
    }
    
    public static String getElapsedTimeString(Date date, boolean round) {
        // Uses the absolute distance from getNow, so past and future dates read alike.
        return (date == null ? null : getElapsedTimeString(Math.abs(getNowInMillis() - date.getTime()), round));
    }

    public static String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    public static String getElapsedTimeString(long millis, boolean round) {
        return getElapsedTimeString(millis, round, new Properties());
    }

    /**
     * Tiers are: under 1 minute, under 60 minutes, under 24 hours, under 90 days, under 360 days,
     * then years. Negative input falls into the first tier.
     */
    public static String getElapsedTimeString(long millis, boolean round, Properties labels) {
        
        final DecimalFormat df = new DecimalFormat("###,##0.#");
        
        String result;
        
        // round never lifts a value below 1, so 59 seconds stays "less than a minute".
        if (getElapsedTimeValue(millis, Time.MINUTE, round) < 1) {
            // Elapsed time is less than a minute
            result = labels.getProperty(DurationLabelProperty.LESS_THAN_ONE_MINUTE, "less than a minute");
        } else {
            String number;
            String label;
            
            if (getElapsedTimeValue(millis, Time.MINUTE, round) < 60) {
                double measurement = getElapsedTimeValue(millis, Time.MINUTE, round);
                // Minutes are shown as whole numbers, while hours, days, months and years keep one
                // decimal.
                number = NumberFormat.getIntegerInstance().format(measurement);
                // The singular label is used only when the formatted text is exactly "1"; 1.5
                // hours reads "1.5 hours".
                if (number.equals("1")) {
                    label = labels.getProperty(DurationLabelProperty.MINUTE,"minute");
                } else {
                    label = labels.getProperty(DurationLabelProperty.MINUTES,"minutes");
                }
            } else if (getElapsedTimeValue(millis, Time.HOUR, round) < 24) {
                double measurement = getElapsedTimeValue(millis, Time.HOUR, round);
                number = df.format(measurement);
                if (number.equals("1")) {
                    label = labels.getProperty(DurationLabelProperty.HOUR,"hour");
                } else {
                    label = labels.getProperty(DurationLabelProperty.HOURS,"hours");
                }
            } else if (getElapsedTimeValue(millis, Time.DAY, round) < 90) {
                double measurement = getElapsedTimeValue(millis, Time.DAY, round);
                number = df.format(measurement);
                if (number.equals("1")) {
                    label = labels.getProperty(DurationLabelProperty.DAY,"day");
                } else {
                    label = labels.getProperty(DurationLabelProperty.DAYS,"days");
                }
            } else if (getElapsedTimeValue(millis, Time.DAY, round) < 360) {
                // 30-day months
                double measurement = getElapsedTimeValue(millis, 2592000000L, false);
                // 2592000000 is 30 × DAY. Months and years ignore round and always show one
                // decimal.
                number = df.format(measurement);
                if (number.equals("1")) {
                    label = labels.getProperty(DurationLabelProperty.MONTH,"month");
                } else {
                    label = labels.getProperty(DurationLabelProperty.MONTHS,"months");
                }
            } else {
                double measurement = getElapsedTimeValue(millis, Time.YEAR, false);
                number = df.format(measurement);
                if (number.equals("1")) {
                    label = labels.getProperty(DurationLabelProperty.YEAR,"year");
                } else {
                    label = labels.getProperty(DurationLabelProperty.YEARS, "years");
                }
            }
            result = number + " " + label;
        }
        return result;
    }
    
    private static double getElapsedTimeValue(long millis, long factor, boolean round) {
        double measurement = (double)millis / factor;
        // Values below 1 are never rounded, so fractions of the unit survive.
        if (round && measurement >= 1) {
            measurement = Math.round(measurement);
        }
        return measurement;
    }
    
    /**
     * Format elapsed time for logging. much shorter than getElapsedTimeString(). no rounding. no spaces.
     * @param millis
     * @return
     */
    public static String getLoggingElapsedTimeShortString(long millis) {

        String s;

        // Units are truncated, not rounded: 3723000 ms gives "1hr 2min".
        if (millis < 1000) {
            s = millis + "ms";
        } else if (millis < 60000) {
            s = (millis / 1000) + "sec";
        } else if (millis < (60000 * 60)) {
            long sec = (millis / 1000);
            s = (sec / 60) + "min " + sec % 60 + "sec";
        } else if (millis < (60000 * 60 * 24)) {
            long totalMin = millis / 60000;
            s = (totalMin / 60) + "hr " + totalMin % 60 + "min";
        } else {
            long totalHours = millis / (60000 * 60);
            // 90061000 ms gives 25 total hours, so "1day 1hr".
            s = (totalHours / 24) + "day " + totalHours % 24 + "hr";
        }
        return s;
    }

    /**
     * format elapsed time for logging. slightly longer string than the short version 
     * @param millis
     * @return
     */
    public static String getLoggingElapsedTimeLongString(long millis) {

        String s;

        if (millis < 1000) {
            s = millis + " ms";
        } else if (millis < 10000) {
            DecimalFormat format = new DecimalFormat("0.0");
            // Between 1 and 10 seconds one decimal is shown, e.g. 2345 ms gives "2.3 sec".
            double seconds = ((float)millis) / 1000;
            s = format.format(seconds) + " sec";
        } else if (millis < 60000) {
            int seconds = (int)(millis / 1000);
            s = seconds + " sec";
        } else if (millis < (60000 * 60)) {
            DecimalFormat format = new DecimalFormat("0.0");
            double minutes = ((float)millis) / 60000;
            s = format.format(minutes) + " min";
        } else {
            long totalMin = millis / 60000;
            // Hours are not folded into days: 90000000 ms gives "25 hr 0 min".
            s = (totalMin / 60) + " hr " + totalMin % 60 + " min";
        }
        return s;
    }

	/**
	 * Truncate the Date based on the specified field (Calendar.*). Works for
	 * second, minute, hour, date, month, year. Any fields smaller it has
	 * specified will be set to the minimum allowed value for that field. ex:
	 * day -> hour = 0; minute = 0 second = 0; milli = 0
	 * 
	 * @param date
	 * @param field
	 * @return
	 */
	public static Date truncateTo(Date date, final int field) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		boolean validField = false;

		// The fall-through is required: each case clears its own next field and every smaller one.
		// For example, MONTH resets the date, hour, minute, second and millisecond.
		switch (field) {
		case Calendar.YEAR:
			cal.set(Calendar.MONTH, 0);
		case Calendar.MONTH:
			cal.set(Calendar.DATE, 1);
		case Calendar.DATE:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case Calendar.HOUR_OF_DAY:
			cal.set(Calendar.MINUTE, 0);
		case Calendar.MINUTE:
			cal.set(Calendar.SECOND, 0);
		case Calendar.SECOND:
			cal.set(Calendar.MILLISECOND, 0);
			validField = true;
		}

		// Any other field, including HOUR or week fields, is rejected. DAY_OF_MONTH has the same
		// value as DATE and is accepted.
		if (!validField) {
			throw new IllegalArgumentException("Time.truncateTo did not understand field argument: " + field);
		}

		return cal.getTime();
	}

	
	public static boolean isLeapYear() {
		return isLeapYear(new Date());
	}
	
	/**
	 * Gregorian calendar leap year algorithm.
	 * 
	 * @param date date to determine
	 * @return <b>true</b> if the date is a leap year otherwise <b>false</b>
	 */
	public static boolean isLeapYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		// The year is taken in the default zone. 1900 is not a leap year; 2000 is.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}
	
	private static SimpleDateFormat getSdfInstance() {
		synchronized(self.sdfPool) {
			// An empty pool never blocks; a new formatter is created instead.
			return (self.sdfPool.isEmpty()) ? new SimpleDateFormat() : (SimpleDateFormat) self.sdfPool.pop();
		}
	}

	private static void returnSdf(SimpleDateFormat sdf) {
		synchronized(self.sdfPool) {
			// Formatters beyond maxPoolSize are discarded, so the pool never grows past its limit.
			if (self.sdfPool.size() < self.maxPoolSize) {
				self.sdfPool.push(sdf);
			}
		}
	}

	public static void main(String[] args) throws Exception {

	 	String d = "2012-03-27T00:00:01:321";

	 	Date date = parseDateFromString(d);

	 	System.out.println(date+": "+date.getTime());


	}
}
