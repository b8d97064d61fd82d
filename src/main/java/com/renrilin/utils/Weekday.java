/*
 * Maps the seven days to java.util.Calendar's DAY_OF_WEEK numbers (1 for Sunday through 7 for
 * Saturday), groups them into fixed sets and converts a set of days to and from a seven-character
 * string. getDay scans ALL for a matching number. isScheduledForToday passes it the current
 * calendar day and checks the schedule. toWeekString writes one letter or '_' per day starting
 * from Sunday, and fromWeekString reads the string back by position.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

public enum Weekday
{
    /**
     * getDay and isScheduledForToday rely on these numbers matching Calendar.DAY_OF_WEEK, so
     * changing them would break both.
     */
    SUNDAY(1), MONDAY(2), TUESDAY(3), WEDNESDAY(4), THURSDAY(5), FRIDAY(6), SATURDAY(7);

    private final int value;

    Weekday(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public final boolean isDay(int dayIdx)
    {
        return (this.value == dayIdx);
    }

    public final boolean isDay(Weekday day)
    {
        return (this.value == day.value);
    }

    public final boolean isWorkday()
    {
        return WORKDAYS.contains(this);
    }

    public final boolean isWeekend()
    {
        return WEEKEND.contains(this);
    }

    /**
     * Returns null for any number outside 1..7, such as 0 or 8, because no constant matches it.
     */
    public static Weekday getDay(int dayIdx)
    {
        Weekday day;
        for (Weekday aDay : ALL)
        {
            if (aDay.isDay(dayIdx))
            {
                day = aDay;
                return day;
            }
        }

        day = null;
        return day;
    }

    public static boolean isScheduledForToday(EnumSet<Weekday> schedule)
    {
        // The current day comes from Calendar.getInstance(), so it follows the default time zone.
        return isScheduledForToday(schedule, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * If day is outside 1..7, today is null and EnumSet.contains(null) returns false, so the
     * method returns false.
     */
    protected static boolean isScheduledForToday(EnumSet<Weekday> schedule, int day)
    {
        Weekday today = getDay(day);
        return schedule.contains(today);
    }

    public static final EnumSet<Weekday> WORKDAYS = EnumSet.of(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY);
    public static final EnumSet<Weekday> ALL = EnumSet.allOf(Weekday.class);
    public static final EnumSet<Weekday> WEEKEND = EnumSet.of(SATURDAY, SUNDAY);
    public static final EnumSet<Weekday> NONE = EnumSet.noneOf(Weekday.class);

    /**
     * Creates a concise string representation of the days of the week.  Allows easy encoding of what days of the week
     * a schedule is enabled
     *
     * @param days The days of the week to encode into the returned string
     */
    public static String toWeekString(EnumSet<Weekday> days)
    {
        // Example: {MONDAY, FRIDAY} gives "_M___F_". Sunday and Saturday both use 'S', so only the
        // position tells them apart.
        StringBuilder b = new StringBuilder();
        if (days.contains(SUNDAY))
        { b.append('S'); } else b.append('_');
        if (days.contains(MONDAY))
        { b.append('M'); } else b.append('_');
        if (days.contains(TUESDAY))
        { b.append('T'); } else b.append('_');
        if (days.contains(WEDNESDAY))
        { b.append('W'); } else b.append('_');
        if (days.contains(THURSDAY))
        { b.append('H'); } else b.append('_');
        if (days.contains(FRIDAY))
        { b.append('F'); } else b.append('_');
        if (days.contains(SATURDAY))
        { b.append('S'); } else b.append('_');
        return b.toString();
    }

    public static EnumSet<Weekday> fromWeekString(String weekString)
    {
        EnumSet<Weekday> days;
        // A null string yields a new empty set, not the shared NONE set.
        if (weekString == null)
            days = EnumSet.noneOf(Weekday.class);
        else
        {
            List<Weekday> included = new ArrayList<Weekday>();
            int len = LangUtils.length(weekString);
            // A string of any length other than seven throws, so "SMTW" is rejected rather than
            // padded.
            if (len != ALL.size()) throw new RuntimeException("Unable to parse week string, " + weekString);

            // Any character other than '_' marks a day as present, so "XXXXXXX" parses to all
            // seven days.
            if (weekString.charAt(0) != '_') included.add(SUNDAY);
            if (weekString.charAt(1) != '_') included.add(MONDAY);
            if (weekString.charAt(2) != '_') included.add(TUESDAY);
            if (weekString.charAt(3) != '_') included.add(WEDNESDAY);
            if (weekString.charAt(4) != '_') included.add(THURSDAY);
            if (weekString.charAt(5) != '_') included.add(FRIDAY);
            if (weekString.charAt(6) != '_') included.add(SATURDAY);
            // EnumSet.copyOf throws on an empty collection, which is why "_______" needs the
            // separate noneOf branch.
            days = included.isEmpty() ? EnumSet.noneOf(Weekday.class) : EnumSet.copyOf(included);
        }
        return days;
    }
}
