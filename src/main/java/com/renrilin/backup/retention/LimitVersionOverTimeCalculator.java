/*
 * Decides which versions in one file's history to delete by thinning each time range to roughly
 * one version per configured interval. The constructor sets up four contiguous ranges, newest
 * first, anchored at the end of the given day. getVersionsToRemove walks the ascending history
 * from its newest entry and hands each version to the range it falls in; when the walk moves past
 * a range, that range reports its surplus. Each Range splits its span into interval-aligned slots:
 * the newest version in a slot is kept, and later arrivals become extras grouped in Slices. Extras
 * are added back round-robin only while the range has fewer kept versions than slots. Range
 * counters hold state between calls, so reset must run before each new history, and ranges
 * appended for very old histories stay in the list.
 */
package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.VersionData;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;
import java.util.TimeZone;

/**
 * Computes the versions to remove from a {@link FileHistory} using the {@link LimitVersionOverTimeRetentionPolicy}. See
 * {@link #getVersionsToRemove(ArrayList)}.
 */
public class LimitVersionOverTimeCalculator {

    private final static Logger log = Logger.getLogger(LimitVersionOverTimeCalculator.class.getName());

    /**
     * Ordered newest to oldest and read by index in getVersionsToRemove; addYearsIfNecessary only
     * appends, so older ranges stay at the end.
     */
    private final ArrayList<Range> ranges = new ArrayList<Range>();
    private final long endOfDay;
    private final long beginningOfPrevYear;

    /**
     * Intervals are in minutes; zero or a negative value makes that range unlimited, so none of
     * its versions are removed.
     */
    public LimitVersionOverTimeCalculator(Date date, TimeZone timeZone, int lastWeekInterval, int lastNinetyDaysInterval,
        int lastYearInterval, int prevYearInterval) {
        Date endOfDayDate = Time.getEndOfDayDatePart(date, false, timeZone);
        endOfDay = endOfDayDate.getTime();
        long beginningOfLastWeek = endOfDay - Duration.WEEK;
        long beginningOfLast90 = endOfDay - Duration.NINETY_DAYS;
        long beginningOfLastYear = endOfDay - Duration.YEAR;
        beginningOfPrevYear = endOfDay - Duration.YEAR * 2;

        // Only a range's beginning decides which versions it receives; the duration only sets its
        // slot count, so each duration is the gap up to the next newer range's beginning.
        Range lastWeek = new Range(beginningOfLastWeek, Duration.WEEK, lastWeekInterval);
        Range last90 = new Range(beginningOfLast90, Duration.NINETY_DAYS - Duration.WEEK, lastNinetyDaysInterval);
        Range lastYear = new Range(beginningOfLastYear, Duration.YEAR - Duration.NINETY_DAYS, lastYearInterval);
        Range prevYear = new Range(beginningOfPrevYear, Duration.YEAR, prevYearInterval);

        ranges.add(lastWeek);
        ranges.add(last90);
        ranges.add(lastYear);
        ranges.add(prevYear);

        log.info(msg("LimitVersionOverTimeCalculator(): date=" + date + ", endOfDayDate=" + endOfDayDate + ", timeZone="
            + timeZone.getDisplayName() + " (" + timeZone.getID() + ")"));
    }

    /**
     * @return The end of the current day (the latest time) specified for the calculator.
     */
    public long getEndOfDay() {
        return endOfDay;
    }

    /**
     * @return The start of the year before last year, two years before the end of the day.
     */
    public long getBeginningOfPrevYear() {
        return beginningOfPrevYear;
    }

    /**
     * Clears any cached versions.
     */
    public void reset() {
        // Clears only per-range counters and slices; ranges appended by addYearsIfNecessary remain
        // for later calls.
        for (Range range : ranges) {
            range.reset();
        }
    }

    /**
     * See {@link LimitVersionOverTimeRetentionPolicy#getVersionsToRemove(FileHistory)};
     *
     * @param versionDatas The history of the file, which must be sorted in ascending order (oldest to newest).
     * @return The list of versions to remove.
     */
    public Collection<VersionData> getVersionsToRemove(ArrayList<VersionData> versionDatas) {
        ArrayList<VersionData> toRemove = new ArrayList<VersionData>();

        // Extends the ranges back far enough to cover the oldest version, so the walk below
        // normally finds a range for every version.
        addYearsIfNecessary(versionDatas);

        int rangeIndex = 0;
        Range current = ranges.get(rangeIndex);
        versions:
        for (ListIterator<VersionData> it = versionDatas.listIterator(versionDatas.size()); it.hasPrevious();) {
            VersionData version = it.previous();
            long timestamp = version.getTimestamp();
            if (timestamp < current.getBeginningOfRange()) {
                // appendVersionsToRemove also resets the range; a range with no extras has nothing
                // to report.
                if (current.getNumExtraVersions() > 0) {
                    current.appendVersionsToRemove(toRemove);
                }
                // Loops rather than stepping once, so a range that holds no versions is skipped,
                // for example going straight from the last week to the last year.
                do {
                    rangeIndex++;
                    if (rangeIndex >= ranges.size()) {
                        log.warn(msg("Range index greater than #ranges! rangeIndex=" + rangeIndex));
                        // No range left for the older versions; stop processing.
                        break versions;
                    }
                    current = ranges.get(rangeIndex);
                } while (timestamp < current.getBeginningOfRange());
            }
            current.addVersion(version);
        }

        // The last range reached is never passed by a later version, so its surplus is collected
        // here.
        if (current.getNumExtraVersions() > 0) {
            current.appendVersionsToRemove(toRemove);
        }

        return toRemove;
    }

    /**
     * Requires a non-empty, ascending list, because get(0) must return the oldest version.
     */
    private void addYearsIfNecessary(ArrayList<VersionData> versionDatas) {
        VersionData oldestVersion = versionDatas.get(0);
        long timestamp = oldestVersion.getTimestamp();
        Range lastRange = ranges.get(ranges.size() - 1);
        if (timestamp < lastRange.getBeginningOfRange()) {
            // Rounds up to whole years, for example a gap of 1.5 years adds 2 ranges.
            int numToAdd = (int) Math.ceil((lastRange.getBeginningOfRange() - timestamp) / (double) Duration.YEAR);
            for (int i = 0; i < numToAdd; i++) {
                // Each added year is measured back from the range that was last before this call,
                // and it copies that range's interval and slot count.
                long beginningOfYear = lastRange.getBeginningOfRange() - ((i + 1) * Duration.YEAR);
                Range prevYear = new Range(beginningOfYear, lastRange);
                ranges.add(prevYear);
            }
        }
    }

    private String msg(String message) {
        return "LVOT:: " + message + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LangUtils.getClassShortName(getClass())).append("[ ");
        builder.append("endOfDay=").append(tod(endOfDay));
        builder.append(", ranges=(").append(ranges.size()).append(")").append(ranges);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Date.toString formats in the JVM default time zone, not the calculator's time zone.
     */
    private static String tod(long timestamp) {
        return new Date(timestamp).toString();
    }

    /** A slice of versions that occur within a range / interval mod (time % interval) for a given version */
    private class Slice extends ArrayList<VersionData> {

        private static final long serialVersionUID = 6602875557903635500L;

        private int numToKeep;

        public int getNumToKeep() {
            return numToKeep;
        }

        public void incrementNumToKeep() {
            this.numToKeep++;
        }

        /**
         * numToKeep never exceeds size, because distributeExtras increments it only when this
         * returns true.
         */
        public boolean hasMoreAvailableVersions() {
            return size() > numToKeep;
        }

        public String toString() {
            return "Slice [numToKeep=" + numToKeep + ", " + super.toString() + "]";
        }
    }

    /** A time range governed by an interval. */
    private class Range {
        private final long beginningOfRange;
        private final long interval;
        private final long numVersionsToKeep;

        /**
         * Counts one version per occupied slot, plus any extras given back by distributeExtras.
         */
        private int numVersionsKept;
        private int numExtraVersions;
        /**
         * Long.MAX_VALUE ensures the first version added after a reset always opens a new slot.
         */
        private long startOfSlice = Long.MAX_VALUE;
        /**
         * Slice for the current slot; null until that slot gets its first extra, so slots without
         * extras add no Slice.
         */
        private Slice slice;
        private ArrayList<Slice> slices;

        public Range(long beginningOfRange, long duration, int intervalMinutes) {
            this.beginningOfRange = beginningOfRange;
            // Multiplying by a long literal keeps the product from overflowing int. For example,
            // 1440 minutes becomes 86,400,000 ms.
            this.interval = intervalMinutes * 60000L;
            if (interval > 0) {
                long quotient = duration / interval;
                // Ceiling of duration / interval. For example, an 82-day span with a 1-day
                // interval gives 82 slots, and a 15-minute interval over 8 days gives 768.
                this.numVersionsToKeep = quotient + (duration % interval > 0 ? 1 : 0);
            } else {
                this.numVersionsToKeep = Long.MAX_VALUE;
            }
            // Also creates the slices list, which toString and the other methods read.
            reset();
        }

        public Range(long beginningOfRange, Range other) {
            this.beginningOfRange = beginningOfRange;
            this.interval = other.interval;
            this.numVersionsToKeep = other.numVersionsToKeep;
            reset();
        }

        public long getBeginningOfRange() {
            return beginningOfRange;
        }

        public int getNumExtraVersions() {
            return numExtraVersions;
        }

        public void reset() {
            slices = new ArrayList<Slice>();
            numVersionsKept = numExtraVersions = 0;
            startOfSlice = Long.MAX_VALUE;
            slice = null;
        }

        /**
         * Expects versions newest first with timestamps at or after beginningOfRange.
         */
        public void addVersion(VersionData version) {
            if (interval <= 0) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("Version skipped, UNLIMITED: " + version));
                }
                return;
            }
            boolean first = false;
            long timestamp = version.getTimestamp();
            // A version older than the current slot's start opens a new slot and is kept. With a
            // 15-minute interval, and times measured from the range's beginning, 0:40 opens slot
            // 0:30 and is kept, 0:35 becomes an extra, and 0:20 opens slot 0:15.
            if (timestamp < startOfSlice) {
                first = true;
                long numIntervals = (timestamp - beginningOfRange) / interval;
                startOfSlice = beginningOfRange + (interval * numIntervals);
                slice = null;
                numVersionsKept++;
            } else {
                if (slice == null) {
                    slice = new Slice();
                    slices.add(slice);
                    if (log.isTraceEnabled()) {
                        log.trace(msg("New slice: " + tod(timestamp) + "; " + version));
                    }
                }
                slice.add(version);
                numExtraVersions++;
            }
            if (log.isTraceEnabled()) {
                log.trace(msg("Version added: " + (first ? "first" : (slice != null ? slice.size() : "na")) + ", "
                    + tod(timestamp) + "; " + version));
            }
        }

        public void appendVersionsToRemove(ArrayList<VersionData> toRemove) {
            try {
                if (interval <= 0) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("AppendToRemove: UNLIMITED"));
                    }
                    return;
                }
                // If every version fits under the slot count, nothing is removed, for example 5
                // kept plus 3 extras against 8 slots.
                if (numVersionsKept + numExtraVersions <= numVersionsToKeep) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("AppendToRemove: NO EXTRA"));
                    }
                    return;
                }
                // Every allowed slot is already filled by a kept version, so all extras go.
                if (numVersionsKept >= numVersionsToKeep) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("AppendToRemove: AT LIMIT"));
                    }
                    int numSlices = slices.size();
                    for (int i = 0; i < numSlices; i++) {
                        Slice slice = slices.get(i);
                        toRemove.addAll(slice);
                    }
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("AppendToRemove: ROOM FOR MORE"));
                    }
                    distributeExtras(toRemove);
                }
            } finally {
                // Runs on every return path, so the range is empty for the next version run or the
                // next call.
                reset();
            }
        }

        /**
         * Gives back numVersionsToKeep minus numVersionsKept extras, then removes the rest from
         * each slice.
         */
        private void distributeExtras(ArrayList<VersionData> toRemove) {
            boolean extrasRemain = false;
            Slice slice;
            int i;
            int numSlices = slices.size();

            // Add back any remaining versions from the inner most slices first.
            for (i = 0; i < numSlices; i++) {
                if (numVersionsKept >= numVersionsToKeep) {
                    break;
                }
                slice = slices.get(i);
                boolean hasMore = slice.hasMoreAvailableVersions();
                if (hasMore) {
                    extrasRemain = true;
                    slice.incrementNumToKeep();
                    numVersionsKept++;

                }
                // A pass that gave nothing back ends the loop; otherwise i = -1 becomes 0 after
                // the increment and a new pass starts.
                if ((i == numSlices - 1)) {
                    if (extrasRemain) {
                        // Only reset i (and extrasRemain), when there are still extras that can be added back.
                        extrasRemain = false;
                        i = -1;
                    } else {
                        break;
                    }
                }
            }

            // Now remove the versions that are left over, spreading the kept ones evenly over each slice. A slice
            // keeping a single version keeps its newest one.
            for (i = 0; i < numSlices; i++) {
                slice = slices.get(i);
                int totalNumExtraVersions = slice.size();
                int numToKeep = slice.getNumToKeep();
                if (numToKeep == 0) {
                    toRemove.addAll(slice);
                } else if (numToKeep == 1 && totalNumExtraVersions > 1) {
                    // Removes all but the final entry. Because entries are added newest first, the
                    // one kept is the oldest extra in that slot.
                    for (int j = 0; j < totalNumExtraVersions - 1; j++) {
                        VersionData version = slice.get(j);
                        toRemove.add(version);
                    }
                } else {
                    int numToRemove = totalNumExtraVersions - numToKeep;
                    if (numToRemove > 0) {
                        int numLeft = totalNumExtraVersions;
                        int numLeftToKeep = numToKeep;
                        int count = 0;
                        // Spaces the kept entries by the remaining count divided by the remaining
                        // kept. For size 5 and keep 2, the step starts at 2: index 1 is kept, the
                        // step becomes 3, and index 4 is kept, so 0, 2 and 3 are removed.
                        int nextVersionNum = numLeft / numLeftToKeep;
                        for (int j = 0; j < totalNumExtraVersions; j++) {
                            VersionData version = slice.get(j);
                            count++;
                            numLeft--;
                            // The numLeftToKeep guard stops further keeps once the quota is used,
                            // so every later entry is removed.
                            if (count >= nextVersionNum && numLeftToKeep > 0) {
                                numLeftToKeep--;
                                count = 0;
                                if (numLeftToKeep > 0) {
                                    nextVersionNum = numLeft / numLeftToKeep;
                                }
                            } else {
                                toRemove.add(version);
                            }
                        }
                    }
                }
            }
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Range[ ");
            builder.append("beginningOfRange=").append(tod(beginningOfRange));
            builder.append(", interval=").append(interval);
            builder.append(", numVersionsToKeep=").append(numVersionsToKeep);
            builder.append(", numVersionsKept=").append(numVersionsKept);
            builder.append(", numExtraVersions=").append(numExtraVersions);
            builder.append(", startOfSlice=").append(startOfSlice == Long.MAX_VALUE ? "NA" : tod(startOfSlice));
            builder.append(", #slices=").append(slices.size());
            builder.append("]");
            return builder.toString();
        }

        /**
         * Inside Range this hides the outer msg, so trace lines carry the range's own state.
         */
        private String msg(String message) {
            return "LVOT:: " + message + "; " + this;
        }
    }

    private static interface Duration {
        /**
         * The int products (31,536,000 seconds for a year) stay in range before the long literal
         * widens them to milliseconds.
         */
        public static final long YEAR = 365 * 24 * 60 * 60 * 1000L;
        /**
         * Spans eight days, so the newest range reaches eight days back from the end of the day.
         */
        public static final long WEEK = 8 * 24 * 60 * 60 * 1000L;
        public static final long NINETY_DAYS = 90 * 24 * 60 * 60 * 1000L;
    }
}
