package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>
 * Limits the number of versions that are kept for a single file for a particular span of time. The time spans are
 * last week, last 90 days, last year and the year before last year. Versions older than that are limited in the same
 * way as the year before last year.
 * </p>
 */
public class LimitVersionOverTimeRetentionPolicy implements RetentionPolicy, Serializable, Cloneable, Comparable<LimitVersionOverTimeRetentionPolicy> {

    private static final long serialVersionUID = 6830033867218742428L;

    /**
     * Not serialized or cloned. initCalculater must run before getVersionsToRemove is given a
     * history with more than one version.
     */
    private transient LimitVersionOverTimeCalculator calculator;

    private long lastModified;

    private TimeZone timeZone = TimeZone.getDefault();
    private int backupFrequency = Default.LAST_WEEK;

    private int lastWeekInterval = Default.LAST_WEEK;
    private int lastNinetyDaysInterval = Default.LAST_NINETY_DAYS;
    private int lastYearInterval = Default.LAST_YEAR;
    private int prevYearInterval = Default.PREV_YEAR;

    private boolean keepDeleted = Default.KEEP_DELETED;
    private int keepDeletedInterval = Default.KEEP_DELETED_MINUTES;

    public LimitVersionOverTimeRetentionPolicy() {}

    /**
     * The copy has no calculator until initCalculater is called on it.
     */
    public Object clone() {
        LimitVersionOverTimeRetentionPolicy copy = new LimitVersionOverTimeRetentionPolicy();
        copy.timeZone = timeZone;
        copy.lastModified = lastModified;
        copy.backupFrequency = backupFrequency;
        copy.lastWeekInterval = lastWeekInterval;
        copy.lastNinetyDaysInterval = lastNinetyDaysInterval;
        copy.lastYearInterval = lastYearInterval;
        copy.prevYearInterval = prevYearInterval;
        copy.keepDeleted = keepDeleted;
        copy.keepDeletedInterval = keepDeletedInterval;
        return copy;
    }

    /**
     * Orders by the interval and deleted-file settings only. timeZone and lastModified are
     * ignored, so policies differing only in those compare as 0.
     */
    public int compareTo(LimitVersionOverTimeRetentionPolicy other) {
        int result;

        result = new Integer(backupFrequency).compareTo(other.backupFrequency);
        if (result == 0) {
            result = new Integer(lastWeekInterval).compareTo(other.lastWeekInterval);
            if (result == 0) {
                result = new Integer(lastNinetyDaysInterval).compareTo(other.lastNinetyDaysInterval);
                if (result == 0) {
                    result = new Integer(lastYearInterval).compareTo(other.lastYearInterval);
                    if (result == 0) {
                        result = new Integer(prevYearInterval).compareTo(other.prevYearInterval);
                        if (result == 0) {
                            result = new Boolean(keepDeleted).compareTo(other.keepDeleted);
                            if (result == 0) {
                                result = new Integer(keepDeletedInterval).compareTo(other.keepDeletedInterval);
                                result = (result != 0) ? result : 0;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (obj != this) {
            if (obj instanceof LimitVersionOverTimeRetentionPolicy) {
                LimitVersionOverTimeRetentionPolicy policy = (LimitVersionOverTimeRetentionPolicy) obj;
                // Equality follows compareTo, so it also ignores timeZone and lastModified.
                int compare = compareTo(policy);
                if (compare != 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = backupFrequency;
        hash = 31 * hash + lastWeekInterval;
        hash = 31 * hash + lastNinetyDaysInterval;
        hash = 31 * hash + lastYearInterval;
        hash = 31 * hash + prevYearInterval;
        hash = 31 * hash + (keepDeleted ? 1 : 0);
        hash = 31 * hash + keepDeletedInterval;
        return hash;
    }

    /**
     * Initializes the cached calculator with the new date and the interval settings from the instance. If you change
     * the interval settings (e.g. call {@link #setLastWeekInterval}), you will need to call this method in order to
     * have those changes go into effect.
     */
    public void initCalculater(Date date) {
        // A new calculator also discards any older-year ranges added by the previous one.
        calculator = new LimitVersionOverTimeCalculator(date, timeZone, lastWeekInterval, lastNinetyDaysInterval,
            lastYearInterval, prevYearInterval);
    }

    /**
     * @return The end of the current day (the latest time) specified for the {@link RetentionPolicy}. The end of the day
     *         changes based on the date passed into {@link #initCalculater(Date)}.
     * @see LimitVersionOverTimeCalculator#getEndOfDay()
     */
    public long getEndOfDay() {
        // 0 means initCalculater has not been called.
        return calculator != null ? calculator.getEndOfDay() : 0L;
    }

    /**
     * @return The start of the year before last year, two years before the end of the day, or 0 when the calculator
     *         has not been initialized.
     */
    public long getBeginningOfPrevYear() {
        return calculator != null ? calculator.getBeginningOfPrevYear() : 0L;
    }

    /**
     * <p>
     * Limits the number of versions that are kept for a single file for a particular span of time. The time spans are
     * last week, last 90 days, last year and the year before last year; older versions are limited like the year
     * before last year.
     * </p>
     * <ul>
     * <li>Within the last 7 days, the file keeps a version every last week interval.</li>
     * <li>From 7 days to 90 days ago, the file keeps a version every last ninety days interval.</li>
     * <li>From 90 days to one year ago, the file keeps a version every last year interval.</li>
     * <li>Before one year ago, the file keeps a version every previous year interval.</li>
     * </ul>
     * Files with at most one version have nothing removed.
     */
    public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory) {
        Collection<VersionData> collection;
        // This guard keeps an empty history away from the calculator, which reads the first
        // version unconditionally.
        if (fileHistory.getNumVersions() <= 1) {
            collection = Collections.emptyList();
        } else {
            // Clears slice state left by the previous file's history.
            calculator.reset();
            ArrayList<VersionData> versionDatas = fileHistory.getAllVersionDatas();
            collection = calculator.getVersionsToRemove(versionDatas);
        }
        return collection;
    }

    @Override
    public boolean shouldRemovedDeletedFile(SecureFileVersion secureFileVersion) {
        Version version = secureFileVersion.getVersion();
        // Deleted files are only removed when keepDeleted is false and the delete is at least
        // keepDeletedInterval minutes old by the current clock, not the calculator's date.
        if (version.isDeleted() && !keepDeleted) {
            long timestamp = version.getTimestamp();
            long duration = System.currentTimeMillis() - timestamp;
            // For example, a delete 7 days ago is 10080 minutes old, which meets the default
            // interval. A timestamp in the future gives a negative age and is kept.
            double durationInMinutes = duration / 1000.0 / 60.0;
            if (durationInMinutes >= keepDeletedInterval) {
                return true;
            }
        }
        return false;
    }

    // Properties
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getBackupFrequency() {
        return backupFrequency;
    }

    public void setBackupFrequency(int backupFrequency) {
        this.backupFrequency = backupFrequency;
    }

    public void setLastWeekInterval(int lastWeekLimit) {
        this.lastWeekInterval = lastWeekLimit;
    }

    public int getLastWeekInterval() {
        return lastWeekInterval;
    }

    public void setLastNinetyDaysInterval(int last90DaysLimit) {
        this.lastNinetyDaysInterval = last90DaysLimit;
    }

    public int getLastNinetyDaysInterval() {
        return lastNinetyDaysInterval;
    }

    public void setLastYearInterval(int lastYearLimit) {
        this.lastYearInterval = lastYearLimit;
    }

    public int getLastYearInterval() {
        return lastYearInterval;
    }

    public void setPrevYearInterval(int prevYearLimit) {
        this.prevYearInterval = prevYearLimit;
    }

    public int getPrevYearInterval() {
        return prevYearInterval;
    }

    public boolean isKeepDeleted() {
        return keepDeleted;
    }

    public void setKeepDeleted(boolean keepDeleted) {
        this.keepDeleted = keepDeleted;
    }

    public int getKeepDeletedInterval() {
        return keepDeletedInterval;
    }

    public void setKeepDeletedInterval(int keepDeletedMinutes) {
        this.keepDeletedInterval = keepDeletedMinutes;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LimitVersionOverTimeRetentionPolicy [");
        builder.append("timeZone=");
        builder.append(timeZone != null ? (timeZone.getDisplayName() + " (" + timeZone.getID() + ")") : null);
        builder.append(", lastModified=");
        builder.append(lastModified);
        builder.append(", keepDeleted=");
        builder.append(keepDeleted);
        builder.append(", keepDeletedInterval=");
        builder.append(keepDeletedInterval);
        builder.append(", last90DaysInterval=");
        builder.append(lastNinetyDaysInterval);
        builder.append(", lastWeekInterval=");
        builder.append(lastWeekInterval);
        builder.append(", lastYearInterval=");
        builder.append(lastYearInterval);
        builder.append(", prevYearInterval=");
        builder.append(prevYearInterval);
        builder.append(", backupFrequency=");
        builder.append(backupFrequency);
        builder.append("]");
        return builder.toString();
    }

    /**
     * The intervals are minutes: 15 minutes, 1 day, 7 days and 30 days.
     */
    public static interface Default {
        public static final int LAST_WEEK = 15;
        public static final int LAST_NINETY_DAYS = 1440;
        public static final int LAST_YEAR = 10080 * 1;
        public static final int PREV_YEAR = 43200;

        public static final boolean KEEP_DELETED = true;

        public static final int KEEP_DELETED_MINUTES = 10080;
    }
}
