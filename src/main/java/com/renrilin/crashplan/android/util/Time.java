/*
 * Turns a duration in milliseconds into a rough phrase such as "3 minutes" or "1.5 years".
 * getElapsedTimeString picks the unit by testing the duration against minutes, hours, days and
 * months in turn. Each test calls getElapsedTimeValue, which divides by the unit length and may
 * round.
 */
package com.renrilin.crashplan.android.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Time {

    public static final long SECOND = 1000L;
    public static final long MINUTE = 60000L;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long WEEK = 7 * DAY;
    public static final long YEAR = 365 * DAY;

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
    };

    /**
     * Given a number of milliseconds this will return a string appropriate as a UI for an
     * approximate amount of time duration.
     *
     * Such as:
     * less than a minute, 3 minutes, 6 hours, 4 days, 5 months, 2 years
     *
     * @param millis the duration in milliseconds. e.g. 14400000
     * @param round how to round values (e.g. 1.53 hours can = 2 hours)
     */
    public static String getElapsedTimeString(long millis, boolean round) {

        DecimalFormat df = new DecimalFormat("###,##0.#");

        String durationSize = "";
        double size = 0.0;

        // Values under 1 are never rounded, so 59999 ms gives 0.99 and reads "less than a minute"
        // whether or not round is set.
        if (getElapsedTimeValue(millis, MINUTE, round) < 1) {
            durationSize = "less than a minute";
        } else {
            // Each threshold is checked before the next unit is tried. For example, 3576000 ms is
            // 59.6 minutes, or 60 when rounding, so it drops to the hours branch as 0.993, which
            // the one-decimal format shows as "1 hour".
            if (getElapsedTimeValue(millis, MINUTE, round) < 60) {
                size = getElapsedTimeValue(millis, MINUTE, round);
                durationSize = NumberFormat.getIntegerInstance().format(size);
                // The singular is chosen from the formatted text, not the number, so 1.04
                // formatted as "1" reads "1 minute".
                durationSize += durationSize.equals("1") ? " minute" : " minutes";
            } else if (getElapsedTimeValue(millis, HOUR, round) < 24) {
                size = getElapsedTimeValue(millis, HOUR, round);
                durationSize = df.format(size);
                durationSize += durationSize.equals("1") ? " hour" : " hours";
            } else if (getElapsedTimeValue(millis, DAY, round) < 90) {
                size = getElapsedTimeValue(millis, DAY, round);
                durationSize = df.format(size);
                durationSize += durationSize.equals("1") ? " day" : " days";
            } else if (getElapsedTimeValue(millis, DAY, round) < 360) {
                // a month is counted as 30 days
                size = getElapsedTimeValue(millis, 2592000000L, false);
                durationSize = df.format(size);
                durationSize += durationSize.equals("1") ? " month" : " months";
            } else {
                // A year is counted as 365 days, so 400 days reads "1.1 years".
                size = getElapsedTimeValue(millis, YEAR, false);
                durationSize = df.format(size);
                durationSize += durationSize.equals("1") ? " year" : " years";
            }
        }
        return durationSize;
    }

    /**
     * Divides millis by factor. When round is set, it rounds to the nearest whole unit only at 1
     * or above, e.g. 90000 ms over MINUTE is 1.5, which becomes 2.
     */
    private static double getElapsedTimeValue(long millis, long factor, boolean round) {
        double measurement = (double) millis / (double) factor;

        if (round) {
            if (measurement >= 1) {
                measurement = Math.round(measurement);
            }
        }

        return measurement;
    }
}
