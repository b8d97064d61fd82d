/*
 * Stores an archive's manifest settings as string key/value pairs in a properties data file, with
 * typed getters and setters over fixed keys: manifest version, backup timestamps, location, size,
 * a maintenance group sharing the "maintenance" prefix, and compaction report figures. Reads go
 * through the inherited utils helper with a default passed for each key. reset() runs
 * initDefaults() and then clear(), and clear() ends with store(), so subclasses that override
 * either hook get their values written in that same store. storePeriodically() limits writes to at
 * most one per 30 seconds by comparing against the time of the last store().
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.PropertiesDataFile;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class BackupArchiveProperties extends PropertiesDataFile {
    /**
     * MINIMUM_MANIFEST_VERSION and MANIFEST_VERSION bound the inclusive range that
     * validateManifestVersion accepts, 4 through 7; MANIFEST_VERSION is also the value
     * initDefaults writes and the target isMigrationNeeded compares against.
     */
    public static final int MINIMUM_MANIFEST_VERSION = ArchiveVersion.FOUR;
    public static final int MANIFEST_VERSION = ArchiveVersion.SEVEN;
    private static final long serialVersionUID = 6623377768622758968L;
    private static final Logger log = Logger.getLogger(BackupArchiveProperties.class.getName());
    /**
     * Wall-clock millis of the last store() on this instance; transient, so a deserialized copy
     * starts at 0 and its first storePeriodically() call always writes.
     */
    private transient long lastStoredTs = 0;

    /**
     * Loads from the given file and records the file's parent directory as the location property.
     */
    public BackupArchiveProperties(File propsFile) {
        super(propsFile, false);
        log.info("BackupArchiveProperties CONSTRUCTED. " + this);
        setLocation(getPath().getParentFile().getAbsolutePath());
    }

    public BackupArchiveProperties(Properties props) {
        super(props);
        log.info("BackupArchiveProperties CONSTRUCTED. " + this);
    }

    /**
     * Resets the maintenance counters and flags, stamps both maintenance timestamps with the
     * current time, sets the reduce state to OFF, and then persists with store(); subclasses set
     * their own fields before calling super so that this closing store() writes them too.
     */
    @Override
    public void clear() {
        this.setLastMaintenanceTimestamp(System.currentTimeMillis());
        this.setLastVerifyBlocksTimestamp(System.currentTimeMillis());
        this.setStartEntryNum(0);
        this.setReduceState(ReduceState.OFF);
        this.setVerifySourceLength(false);
        this.setNumNotSelected(0);
        this.setNumDeleted(0);
        this.setNumWithVersionsRemoved(0);
        this.setNumBadFiles(0);
        this.setNumBlocksFailedVerify(0L);
        store();
    }

    /**
     * clear() performs the only store() here, so the defaults and the cleared counters reach the
     * file in one write.
     */
    public BackupArchiveProperties reset() {
        log.info("BEFORE: Resetting BackupArchiveProperties: " + this);
        initDefaults();
        clear();
        log.info("AFTER: Resetting BackupArchiveProperties: " + this);
        return this;
    }

    /**
     * Hook for default values; overrides call super first. It runs before clear(), which sets both
     * maintenance timestamps again right afterwards.
     */
    protected void initDefaults() {
        this.setManifestVersion(MANIFEST_VERSION);
        this.setLastMaintenanceTimestamp(System.currentTimeMillis());
        this.setLastVerifyBlocksTimestamp(System.currentTimeMillis());
        this.setFmfRepairNeeded(false);
    }

    /**
     * MANIFEST_VERSION is passed as the default for a missing key; a stored value outside the
     * accepted range makes this getter throw DebugRuntimeException, for example a file holding 3.
     */
    public final int getManifestVersion() {
        int value = utils.getOptionalInt(Keys.manifestVersion, MANIFEST_VERSION);
        validateManifestVersion(value);
        return value;
    }

    public final BackupArchiveProperties setManifestVersion(int value) {
        validateManifestVersion(value);
        setProperty(Keys.manifestVersion, String.valueOf(value));
        return this;
    }

    /**
     * Used on both read and write, so an out-of-range version can neither be stored nor read back
     * without an exception.
     */
    private void validateManifestVersion(int value) {
        if (value < MINIMUM_MANIFEST_VERSION || value > MANIFEST_VERSION) {
            throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + value + ", " + this);
        }
    }

    /**
     * True only for the stored versions 4, 5 or 6; an out-of-range value throws from
     * getManifestVersion instead of returning.
     */
    public boolean isMigrationNeeded() {
        return getManifestVersion() != MANIFEST_VERSION;
    }

    /**
     * -1L is passed as the default for a missing key; subclasses keep per-set values under
     * suffixed keys built from this base name.
     */
    public final long getLastBackupTimestamp() {
        return utils.getTimeFromDate(Keys.lastBackupTimestamp, -1L);
    }

    public final BackupArchiveProperties setLastBackupTimestamp(long value) {
        utils.setDateFromTime(Keys.lastBackupTimestamp, value);
        return this;
    }

    public final long getLastCompletedBackupTimestamp() {
        return utils.getTimeFromDate(Keys.lastCompletedBackupTimestamp, -1L);
    }

    public final BackupArchiveProperties setLastCompletedBackupTimestamp(long value) {
        utils.setDateFromTime(Keys.lastCompletedBackupTimestamp, value);
        return this;
    }

    /**
     * Fills in only the maintenance timestamps that are absent and does not store; a caller must
     * store() to persist. The verify timestamp is seeded from the maintenance timestamp, so a
     * fresh file starts with both equal.
     */
    public final void initMaintenanceTimestamps() {
        long now = System.currentTimeMillis();
        if (!containsKey(Keys.Maintenance.lastMaintenanceTimestamp)) {
            setLastMaintenanceTimestamp(now);
        }
        if (!containsKey(Keys.Maintenance.lastVerifyBlocksTimestamp)) {
            long lastMaintenanceTimestamp = getLastMaintenanceTimestamp();
            // Guards against a stored zero or negative maintenance time; the getter's current-time
            // default only covers an absent key.
            if (lastMaintenanceTimestamp <= 0) {
                lastMaintenanceTimestamp = now;
            }
            setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp);
        } else {
            long lastVerifyBlocksTimestamp = getLastVerifyBlocksTimestamp();

            // A verify timestamp inside this fixed range is replaced by the last maintenance timestamp
            if (lastVerifyBlocksTimestamp > 1312866000000L && lastVerifyBlocksTimestamp < 1313038800000L) {
                // Same fallback as in the absent-key branch: a non-positive maintenance time is
                // swapped for now.
                long lastMaintenanceTimestamp = getLastMaintenanceTimestamp();
                if (lastMaintenanceTimestamp <= 0) {
                    lastMaintenanceTimestamp = now;
                }
                setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp);
            }
        }
    }

    /**
     * Collects every String key that begins with the maintenance prefix, including
     * "maintenance.verifyBlocks" added by BackupClientProperties; the prefix has no trailing dot,
     * so a key such as "maintenanceX" would match as well. The result is a new HashMap filled from
     * getProperty, so editing it does not change the stored properties.
     */
    public Map<String, String> getMaintenanceProps() {
        Map<String, String> maintenanceProps = new HashMap<String, String>();
        Iterator<?> iter = utils.keySet().iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof String) {
                String key = (String) object;
                if (key.startsWith(Keys.Maintenance._prefix)) {
                    String value = this.getProperty(key);
                    maintenanceProps.put(key, value);
                }
            }
        }
        return maintenanceProps;
    }

    /**
     * Unlike the other timestamp getters, this passes the current time rather than -1 as the
     * default, so a missing key cannot be told apart from a timestamp of now through this method.
     */
    public final long getLastMaintenanceTimestamp() {
        return utils.getTimeFromDate(Keys.Maintenance.lastMaintenanceTimestamp, System.currentTimeMillis());
    }

    public final BackupArchiveProperties setLastMaintenanceTimestamp(long value) {
        log.info("Setting LAST MAINT TS to " + value + ", " + getPath());
        utils.setDateFromTime(Keys.Maintenance.lastMaintenanceTimestamp, value);
        return this;
    }

    public final long getLastVerifyBlocksTimestamp() {
        return utils.getTimeFromDate(Keys.Maintenance.lastVerifyBlocksTimestamp, -1L);
    }

    public final BackupArchiveProperties setLastVerifyBlocksTimestamp(long value) {
        log.info("Setting LAST VERIFY BLOCKS TS to " + value + ", " + getPath());
        utils.setDateFromTime(Keys.Maintenance.lastVerifyBlocksTimestamp, value);
        return this;
    }

    public final long getRunDuration() {
        return utils.getOptionalLong(Keys.Maintenance.runDuration, 0);
    }

    public final BackupArchiveProperties setRunDuration(long value) {
        setProperty(Keys.Maintenance.runDuration, String.valueOf(value));
        return this;
    }

    public final int getStartEntryNum() {
        return utils.getOptionalInt(Keys.Maintenance.startEntryNum, 0);
    }

    public final BackupArchiveProperties setStartEntryNum(int value) {
        setProperty(Keys.Maintenance.startEntryNum, String.valueOf(value));
        return this;
    }

    /**
     * Every state other than OFF, QUEUED included, counts as reducing.
     */
    public final boolean isReducing() {
        return getReduceState() != ReduceState.OFF;
    }

    /**
     * A missing or empty value, the literal text "null", or a name matching no enum constant all
     * read as OFF; only the last case logs a warning.
     */
    public final ReduceState getReduceState() {
        String value = getProperty(Keys.Maintenance.reduceState);
        if (LangUtils.hasValue(value) && !"null".equals(value)) {
            try {
                return ReduceState.valueOf(value);
            }
            catch (Exception e) {
                DebugException d = new DebugException("Exception getting reduce state! " + e + "; " + this, e);
                log.warn(d.getMessage(), d);
            }
        }
        return ReduceState.OFF;
    }

    /**
     * Stores the constant's name(), so renaming a ReduceState constant makes older files read as
     * OFF. Passing null removes the key, which also reads back as OFF.
     */
    public final BackupArchiveProperties setReduceState(ReduceState value) {
        if (value != null) {
            log.info("Setting REDUCE state to " + value + ", " + getPath());
            setProperty(Keys.Maintenance.reduceState, value.name());
        } else {
            remove(Keys.Maintenance.reduceState);
        }

        return this;
    }

    /**
     * Accepts 0, 1 or 2; any other value logs a warning and reads as 0. The int is narrowed to
     * byte before the check, so 258 becomes 2 and passes, while 128 becomes -128 and is rejected.
     */
    public final byte getKeepBlockState() {
        int value = utils.getOptionalInt(Keys.Maintenance.keepBlockState, 0);
        byte state = (byte) value;
        if (state < 0 || state > 2) {
            log.warn("Invalid keep block state! value=" + value + ", state=" + (int) state);
            state = 0;
        }
        return state;
    }

    /**
     * No range check on write; an out-of-range byte is stored as is and only replaced by 0 when
     * read.
     */
    public final BackupArchiveProperties setKeepBlockState(byte value) {
        log.info("Setting KEEP BLOCK STATE to " + (int) value + ", " + getPath());
        setProperty(Keys.Maintenance.keepBlockState, String.valueOf(value));
        return this;
    }

    public final boolean isVerifySourceLength() {
        return utils.getOptionalBoolean(Keys.Maintenance.verifySourceLength, false);
    }

    public final BackupArchiveProperties setVerifySourceLength(boolean value) {
        setProperty(Keys.Maintenance.verifySourceLength, String.valueOf(value));
        return this;
    }

    /**
     * The maintenance counters below each pass 0 as the default for a missing key.
     */
    public final int getNumBadFiles() {
        return utils.getOptionalInt(Keys.Maintenance.numBadFiles, 0);
    }

    public final BackupArchiveProperties setNumBadFiles(int value) {
        setProperty(Keys.Maintenance.numBadFiles, String.valueOf(value));
        return this;
    }

    public final long getNumBlocksFailedVerify() {
        return utils.getOptionalLong(Keys.Maintenance.numBlocksFailedVerify, 0L);
    }

    public final BackupArchiveProperties setNumBlocksFailedVerify(long value) {
        setProperty(Keys.Maintenance.numBlocksFailedVerify, String.valueOf(value));
        return this;
    }

    public final int getNumNotSelected() {
        return utils.getOptionalInt(Keys.Maintenance.numNotSelected, 0);
    }

    public final BackupArchiveProperties setNumNotSelected(int value) {
        setProperty(Keys.Maintenance.numNotSelected, String.valueOf(value));
        return this;
    }

    public final int getNumDeleted() {
        return utils.getOptionalInt(Keys.Maintenance.numDeleted, 0);
    }

    public final BackupArchiveProperties setNumDeleted(int value) {
        setProperty(Keys.Maintenance.numDeleted, String.valueOf(value));
        return this;
    }

    public final int getNumWithVersionsRemoved() {
        return utils.getOptionalInt(Keys.Maintenance.numWithVersionsRemoved, 0);
    }

    public final BackupArchiveProperties setNumWithVersionsRemoved(int value) {
        setProperty(Keys.Maintenance.numWithVersionsRemoved, String.valueOf(value));
        return this;
    }

    public final boolean isUserRequested() {
        return utils.getOptionalBoolean(Keys.Maintenance.userRequested, false);
    }

    public final BackupArchiveProperties setUserRequested(boolean value) {
        setProperty(Keys.Maintenance.userRequested, String.valueOf(value));
        return this;
    }

    public final boolean isFmfRepairNeeded() {
        return utils.getOptionalBoolean(Keys.Maintenance.fmfRepairNeeded, false);
    }

    public final BackupArchiveProperties setFmfRepairNeeded(boolean value) {
        log.info("Setting FMF REPAIR NEEDED to " + value + ", " + getPath());
        setProperty(Keys.Maintenance.fmfRepairNeeded, String.valueOf(value));
        return this;
    }

    public final boolean isCorruptionEmailSent() {
        return utils.getOptionalBoolean(Keys.Maintenance.corruptionEmailSent, false);
    }

    public final BackupArchiveProperties setCorruptionEmailSent(boolean value) {
        setProperty(Keys.Maintenance.corruptionEmailSent, String.valueOf(value));
        return this;
    }

    /**
     * Writes each figure under the report.compact keys, the timestamp through the date helper; a
     * null stats argument throws a NullPointerException on the first getter call.
     */
    public final BackupArchiveProperties setReportCompactStats(CompactStats stats) {
        utils.setDateFromTime(Keys.ReportCompact.lastCompactTimestamp, stats.getLastCompactTimestamp());
        setProperty(Keys.ReportCompact.numBlocks, String.valueOf(stats.getNumBlocks()));
        setProperty(Keys.ReportCompact.numBlocksToCompact, String.valueOf(stats.getNumBlocksToCompact()));
        setProperty(Keys.ReportCompact.numBlocksCompacted, String.valueOf(stats.getNumBlocksCompacted()));
        setProperty(Keys.ReportCompact.numBlocksFailedChecksum, String.valueOf(stats.getNumBlocksFailedChecksum()));
        setProperty(Keys.ReportCompact.bytesRemoved, String.valueOf(stats.getBytesRemoved()));
        setProperty(Keys.ReportCompact.totalBytes, String.valueOf(stats.getTotalBytes()));
        return this;
    }

    public final long getSize() {
        return utils.getOptionalLong(Keys.size, 0L);
    }

    public final BackupArchiveProperties setSize(long size) {
        setProperty(Keys.size, String.valueOf(size));
        return this;
    }

    /**
     * Rebuilds a CompactStats from the report.compact keys, each read with 0 as its default; the
     * last constructor argument is the constant 0L, which is not kept in the file.
     */
    public final CompactStats getReportCompactStats() {
        long lastCompactTs = utils.getTimeFromDate(Keys.ReportCompact.lastCompactTimestamp, 0);
        long numBlocks = utils.getOptionalLong(Keys.ReportCompact.numBlocks, 0);
        long numBlocksToCompact = utils.getOptionalLong(Keys.ReportCompact.numBlocksToCompact, 0);
        long numBlocksCompacted = utils.getOptionalLong(Keys.ReportCompact.numBlocksCompacted, 0);
        long numBlocksFailedChecksum = utils.getOptionalLong(Keys.ReportCompact.numBlocksFailedChecksum, 0);
        long bytesRemoved = utils.getOptionalLong(Keys.ReportCompact.bytesRemoved, 0);
        long totalBytes = utils.getOptionalLong(Keys.ReportCompact.totalBytes, 0);
        return new CompactStats(lastCompactTs, numBlocks, numBlocks, numBlocksToCompact, numBlocksCompacted, numBlocksFailedChecksum,
                bytesRemoved, totalBytes, 0L);
    }

    /**
     * Null until set; the File constructor and every store() set it to the parent directory of the
     * backing file.
     */
    public final String getLocation() {
        return getProperty(Keys.location);
    }

    public final BackupArchiveProperties setLocation(String value) {
        this.setProperty(Keys.location, value);
        return this;
    }

    /**
     * A null value is logged with a stack trace and skipped, leaving any existing entry untouched
     * and returning null; otherwise the call goes to the inherited setProperty and returns its
     * result.
     */
    protected final Object setNotNullProperty(String key, String value) {
        Object object;
        if (value == null) {
            DebugException e = new DebugException("Null ArchiveProperties value for key=" + key + ", " + this);
            log.warn(e.getMessage(), e);
            object = null;
        } else {
            object = super.setProperty(key, value);
        }

        return object;
    }

    /**
     * Removes through the key-set iterator, so entries can be dropped during the loop without a
     * ConcurrentModificationException. Matching is a plain prefix test: "lastBackupTimestamp"
     * removes the base key and every "lastBackupTimestamp_<id>" key, but not
     * "lastCompletedBackupTimestamp". Nothing is stored here.
     */
    protected final void clearAllStartingWith(final String startsWith) {
        Set<Object> keys = utils.getProperties().keySet();
        Iterator<Object> it = keys.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof String) {
                String key = (String) obj;
                if (key.startsWith(startsWith)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Writes only when more than 30 seconds have passed since the last store(); after a store at
     * t, a call at t+20s is skipped and one at t+31s writes. The method is synchronized so two
     * callers cannot both pass the check and write, but store() itself is not synchronized.
     */
    public synchronized void storePeriodically() {
        if ((System.currentTimeMillis() - lastStoredTs) > 30 * 1000) {
            store();
        }
    }

    @Override
    public void store() {
        // Refreshes location from the backing file's directory on every write, so the stored value
        // follows the file if its directory changes.
        setLocation(getPath().getParentFile().getAbsolutePath());
        super.store();
        // Set after the write, so the 30-second window in storePeriodically starts when the write
        // finishes.
        lastStoredTs = System.currentTimeMillis();
        if (log.isTraceEnabled()) {
            WriteLogger.log("BackupArchiveProperties: " + getPath());
        }
    }

    @SuppressWarnings("nls")
    public static void main(String[] args) throws Exception {
        Date d = Time.parseDateFromString("yyyy-MM-dd", "2011-08-11");
        System.out.println(d + ": " + d.getTime());
    }

    /**
     * Within this class only FOUR and SEVEN are used, as the bounds of the accepted manifest
     * versions.
     */
    public interface ArchiveVersion {
        int ZERO = 0;
        int ONE = 1;
        int TWO = 2;
        int THREE = 3;
        int FOUR = 4;
        int FIVE = 5;
        int SIX = 6;
        int SEVEN = 7;
    }

    /**
     * Property names exactly as written to the file; changing a string makes existing files read
     * that value as missing.
     */
    protected interface Keys {
        String lastBackupTimestamp = "lastBackupTimestamp";
        String manifestVersion = "manifestVersion";
        String location = "location";
        String lastCompletedBackupTimestamp = "lastCompletedBackupTimestamp";
        String size = "size";

        /**
         * All keys share the "maintenance" prefix that getMaintenanceProps filters on.
         */
        public interface Maintenance {
            String _prefix = "maintenance";
            String lastMaintenanceTimestamp = _prefix + ".lastMaintenanceTimestamp";
            String lastVerifyBlocksTimestamp = _prefix + ".lastVerifyBlocksTimestamp";
            String runDuration = _prefix + ".runDuration";
            String startEntryNum = _prefix + ".startEntryNum";
            String reduceState = _prefix + ".reduceState";
            String keepBlockState = _prefix + ".keepBlockState";
            String verifySourceLength = _prefix + ".verifySourceLength";
            String numBadFiles = _prefix + ".numBadFiles";
            String numBlocksFailedVerify = _prefix + ".numBlocksFailedVerify";
            String numNotSelected = _prefix + ".numNotSelected";
            String numDeleted = _prefix + ".numDeleted";
            String numWithVersionsRemoved = _prefix + ".numWithVersionsRemoved";
            String fmfRepairNeeded = _prefix + ".fmfRepairNeeded";
            String corruptionEmailSent = _prefix + ".corruptionEmailSent";
            String userRequested = _prefix + ".userRequested";
        }

        /**
         * These keys lie outside the maintenance prefix, so getMaintenanceProps never returns
         * compaction figures.
         */
        public interface ReportCompact {
            String lastCompactTimestamp = "report.compact.lastCompactTimestamp";
            String numBlocks = "report.compact.numBlocks";
            String numBlocksToCompact = "report.compact.numBlocksToCompact";
            String numBlocksCompacted = "report.compact.numBlocksCompacted";
            String numBlocksFailedChecksum = "report.compact.numBlocksFailedChecksum";
            String bytesRemoved = "report.compact.bytesRemoved";
            String totalBytes = "report.compact.totalBytes";
        }
    }

    /**
     * Persisted by constant name; setReduceState shows the effect of renaming a constant.
     */
    public enum ReduceState {
        OFF,
        QUEUED,
        STEP_1_PRUNE_FILES,
        STEP_2_PRUNE_BLOCKS,
        STEP_3_COMPACT_FILES,
        STEP_4_COMPACT_BLOCKS,
        STEP_5_VERIFY_FILES;
    }
}
