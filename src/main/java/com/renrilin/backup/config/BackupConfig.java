package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * The backup configuration.
 */
public final class BackupConfig implements IConfigComponent {
	/**
	 * Keep this value fixed; Java serialization rejects previously serialized instances whose
	 * value differs.
	 */
	private static final long serialVersionUID = 4268375048797713245L;

	/** The allowed version intervals, in minutes. **/
	public static final int[] VERSION_INTERVALS = new int[] { 0, 1, 5, 10, 15, 30,
		60 /* 1 hour */, 60 * 2, 60 * 3, 60 * 4, 60 * 6, 60 * 8, 60 * 12, 60 * 24 /* 1 day */,
		60 * 24 * 2 /* 2 days */, 60 * 24 * 4 /* 4 days */, 60 * 24 * 7 /* 7 days */, 60 * 24 * 14 /* 2 weeks */,
		60 * 24 * 30 /* 30 days */, 60 * 24 * 90 /* 90 days */, 10080 * 26 /* 26 weeks */, 60 * 24 * 365 /* 365 days */,
	};

	/**
	 * Public so the default active throttle rate can be referenced outside this class;
	 * activeThrottleRate starts from it.
	 */
	public static final int DEFAULT_ACTIVE_THROTTLE_RATE = 20;

	/**
	 * Pattern for time-of-day strings such as the scanTime default "03:00"; getTimeFormat produces
	 * the same shape.
	 */
	public static final String TIME_FORMAT = "HH:mm";

	/** The backup sets. */
	@ConfigCollectionId(id = "backupSets", childId = "backupSet")
	public BackupSetsConfigMap backupSets = new BackupSetsConfigMap();

	/** The block cache. */
	@ConfigClientOnly
	@ConfigIgnoreDefaults
	@ConfigId("cachePath")
	public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

	/** The location to store archive manifests and other metadata. */
	@ConfigIgnoreDefaults
	@ConfigId("manifestPath")
	public ConfigItem<String> manifestPath = new ConfigItem<String>("backupArchives");

	/** Indicates whether deleted files and folders should be removed from the next backup version's directory tree. */
	@ConfigId("softDeleteOfFiles")
	public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(false);

	/** The number of bytes in a 'small' block. */
	@ConfigId("smallBlockSize")
	public ConfigItem<Integer> smallBlockSize = new ConfigItem<Integer>(32768 / 8);

	/** The number of bytes in a standard block. */
	@ConfigId("blockSize")
	public ConfigItem<Integer> blockSize = new ConfigItem<Integer>(32768);

	/** The number of bytes in a 'large' block. */
	@ConfigId("largeBlockSize")
	public ConfigItem<Integer> largeBlockSize = new ConfigItem<Integer>(32768 * 4);

	/** The number of bytes in a 'very large' block. */
	@ConfigId("veryLargeBlockSize")
	public ConfigItem<Integer> veryLargeBlockSize = new ConfigItem<Integer>(32768 * 16);

	/** The block size to use for non-compressible data. */
	@ConfigId("noCompressBlockSize")
	public ConfigItem<Integer> noCompressBlockSize = new ConfigItem<Integer>(32768 * 16);

	/** The minimum file size required for a 'large' file. */
	@ConfigId("largeFileBytes")
	public ConfigItem<Long> largeFileBytes = new ConfigItem<Long>(10 * 1000 * 1000L);

	/** The minimum file size required for a 'very large' file. */
	@ConfigId("veryLargeFileBytes")
	public ConfigItem<Long> veryLargeFileBytes = new ConfigItem<Long>(1000 * 1000 * 1000L);

	/** DEPRECATED. The minimum time in ms that should elapse on an inactive watcher before it is cleaned up. */
	@Deprecated
	@ConfigId("watcherNoActivityInterval")
	public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(1000 * 60 * 15L);

	/** DEPRECATED. Indicates whether deleted files/folders should remain in the current directory tree. */
	@Deprecated
	@ConfigId("keepDeleted")
	public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(true);

	/** DEPRECATED. The number of minutes keepDeleted should be kept set if true */
	@Deprecated
	@ConfigId("keepDeletedMinutes")
	public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(10080);

	/**
	 * DEPRECATED. Version retention intervals.
	 */
	@Deprecated
	@ConfigId("versionLastWeekInterval")
	public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(15);
	/**
	 * Like the 15 of versionLastWeekInterval, this default is an entry of VERSION_INTERVALS: 1440
	 * is 60 * 24, one day in minutes.
	 */
	@Deprecated
	@ConfigId("versionLastNinetyDaysInterval")
	public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(1440);
	/**
	 * 10080 is 60 * 24 * 7, the seven-day entry of VERSION_INTERVALS.
	 */
	@Deprecated
	@ConfigId("versionLastYearInterval")
	public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(10080);
	/**
	 * 43200 is 60 * 24 * 30, the thirty-day entry of VERSION_INTERVALS.
	 */
	@Deprecated
	@ConfigId("versionPrevYearsInterval")
	public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(43200);

	/** DEPRECATED. Last time the retention policy was updated. */
	@Deprecated
	@ConfigId("retentionPolicyLastModified")
	public ConfigItem<Long> retentionPolicyLastModified = new ConfigItem<Long>(System.currentTimeMillis());

	/** DEPRECATED. The interval in ms that scans should be scheduled. */
	@Deprecated
	@ConfigId("scanInterval")
	public ConfigItem<Long> scanInterval = new ConfigItem<Long>(1000 * 60 * 60 * 24L);

	/** DEPRECATED. The time of day a scan should run. */
	@Deprecated
	@ConfigId("scanTime")
	public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

	/** The interval in ms that maintenance tasks should be scheduled. */
	@ConfigId("maintenanceInterval")
	public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(1000 * 60 * 60 * 24 * 7L);

	/** The delay in ms before a new LoadWorker is created to load manifests. */
	@ConfigId("maintenanceLoadWorkerDelay")
	public ConfigItem<Long> maintenanceLoadWorkerDelay = new ConfigItem<Long>(5 * 60 * 1000L);

	/** The initial delay in ms before the first LoadWorker is created to load manifests. */
	@ConfigId("maintenanceLoadWorkerStartupDelay")
	public ConfigItem<Long> maintenanceLoadWorkerStartupDelay = new ConfigItem<Long>(60 * 1000L);

	/** The maximum number of maintenance workers to run simultaneously. */
	@ConfigId("numMaintenanceWorkers")
	public ConfigItem<Integer> numMaintenanceWorkers = new ConfigItem<Integer>(1);

	/** Indicates whether blocks should get verified as reduce tasks. */
	@ConfigId("verifyBlocksEnabled")
	public ConfigItem<Boolean> verifyBlocksEnabled = new ConfigItem<Boolean>(true);

	/** The minimum length of time to wait between block verifications. */
	@ConfigId("verifyBlocksInterval")
	public ConfigItem<Long> verifyBlocksInterval = new ConfigItem<Long>(1000 * 60 * 60 * 24 * 28L);

	/** Indicates whether blocks should get checksummed. */
	@ConfigId("checksumBlocksEnabled")
	public ConfigItem<Boolean> checksumBlocksEnabled = new ConfigItem<Boolean>(true);

	/** Indicates whether verification should get performed for restores. */
	@ConfigId("verifyRestoreEnabled")
	public ConfigItem<Boolean> verifyRestoreEnabled = new ConfigItem<Boolean>(false);

	/** Indicates whether manifests can be reduced. */
	@ConfigId("reduceEnabled")
	public ConfigItem<Boolean> reduceEnabled = new ConfigItem<Boolean>(true);

	/** The maximum percentage of scrap blocks tolerated before reduce. */
	@ConfigId("scrapPercentAllowed")
	public ConfigItem<Integer> scrapPercentAllowed = new ConfigItem<Integer>(10);

	/** DEPRECATED. Indicates whether file watchers should be active to collect recent change events. */
	@Deprecated
	@ConfigId("watchFiles")
	public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

	/** DEPRECATED. Indicates whether open files should get backed up. **/
	@Deprecated
	@ConfigId("backupOpenFiles")
	public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

	/** The minimum amount of time to wait before checking files again. **/
	@ConfigId("fileChangeCheckInterval")
	public ConfigItem<Long> fileChangeCheckInterval = new ConfigItem<Long>(30 * 1000L);

	/**
	 * The minimum amount of time to wait before checking manually watched files again. This is defaulted to 30 seconds.
	 */
	@ConfigId("manualFileChangeCheckInterval")
	public ConfigItem<Long> manualFileChangeCheckInterval = new ConfigItem<Long>(30 * 1000L);

	/** The number of workers to use for executing types of backup tasks. **/
	@ConfigId("numBackupWorkers")
	public ConfigItem<Integer> numBackupWorkers = new ConfigItem<Integer>(4);
	/**
	 * Replace tasks get their own worker count, separate from numBackupWorkers.
	 */
	@ConfigId("numReplaceWorkers")
	public ConfigItem<Integer> numReplaceWorkers = new ConfigItem<Integer>(2);
	/**
	 * Close tasks default to the largest worker count of the three.
	 */
	@ConfigId("numCloseWorkers")
	public ConfigItem<Integer> numCloseWorkers = new ConfigItem<Integer>(10);

	/** The path to the handlers file. **/
	@ConfigClientOnly
	@ConfigIgnoreDefaults
	@Deprecated
	@ConfigId("handlerFile")
	public ConfigItem<String> handlerFile = new ConfigItem<String>("conf/default.handlers");

	/**
	 * The throttle rate while the user is idle.
	 */
	@ConfigId("idleThrottleRate")
	public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(80);

	/**
	 * The throttle rate while the user is active.
	 */
	@ConfigId("activeThrottleRate")
	public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(DEFAULT_ACTIVE_THROTTLE_RATE);

	/** DEPRECATED. */
	@ConfigId("dataDeDuplication")
	@Deprecated
	public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem<String>(DataDeDuplication.AUTOMATIC);
	/** DEPRECATED. */
	@Deprecated
	@ConfigId("dataDeDupAutoMaxFileSize")
	public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1 * 1000 * 1000 * 1000L);
	/** DEPRECATED. */
	@ConfigId("dataDeDupAutoMaxFileSizeForWan")
	@Deprecated
	public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(0L);

	/** DEPRECATED. */
	@Deprecated
	@ConfigId("compression")
	public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);
	/** DEPRECATED. */
	@Deprecated
	@ConfigId("encryptionEnabled")
	public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

	/** Indicates whether data from a backup client should be checksum verified, in addition to being moved. **/
	@ConfigId("checksumIncomingBackupData")
	public ConfigItem<Boolean> checksumIncomingBackupData = new ConfigItem<Boolean>(true);

	/** Indicates whether data from a restore client should be checksum verified, in addition to being moved. **/
	@ConfigId("checksumIncomingRestoreData")
	public ConfigItem<Boolean> checksumIncomingRestoreData = new ConfigItem<Boolean>(true);

	/** The maximum number of bytes in a block archive chunk. **/
	@ConfigId("blockArchiveDataFileSize")
	public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(4242538496L);

	/** The maximum load factor of the weak block cache, before a cleanup is triggered. **/
	@ConfigId("weakBlockCacheLoadFactor")
	public ConfigItem<Float> weakBlockCacheLoadFactor = new ConfigItem<Float>(.8f);

	/**
	 * Same 0.8 default as the weak cache's load factor; the two are set independently.
	 */
	@ConfigId("strongBlockCacheLoadFactor")
	public ConfigItem<Float> strongBlockCacheLoadFactor = new ConfigItem<Float>(.8f);

	/** The maximum number of blocks the strong block cache will house. **/
	@ConfigId("strongBlockCacheMaxSize")
	public ConfigItem<Integer> strongBlockCacheMaxSize = new ConfigItem<Integer>(30000);

	/** The load factor used when verifying blocks. **/
	@ConfigId("verifyBlocksLoadFactor")
	public ConfigItem<Float> verifyBlocksLoadFactor = new ConfigItem<Float>(.8f);

	/**
	 * Force a fileChannel sync on close.
	 */
	@ConfigId("forceFileChannelDuringClose")
	@ConfigSystem("com.renrilin.io.forceFileChannelDuringClose")
	public ConfigItem<Boolean> forceFileChannelDuringClose = new ConfigItem<Boolean>(false);

	/** A PatternList for determining which files and folders shouldn't be compressed. **/
	@ConfigId("noCompressionPatterns")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem noCompressionPatterns = new PatternListConfigItem();

	/** The system excludes to use in conjuction with the user excludes on each backup set. */
	@ConfigId("excludeSystem")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem systemExcludes = new PatternListConfigItem();

	/**
	 * A user defined set of path patterns to watch manually (without watchers). These will be scanned individually. This
	 * happens outside of a full scan.
	 */
	@ConfigId("manualFileWatchPatterns")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

	/** A list of paths that will be backed up, and what paths are excluded. **/
	@Deprecated
	@ConfigId("backupPaths")
	public BackupPathsConfig backupPaths = new BackupPathsConfig();

	/**
	 * Snaps a minute interval to an entry of VERSION_INTERVALS, which must stay sorted ascending.
	 * With preferMoreFrequent it rounds down to the nearest entry not above oldInterval, otherwise
	 * up to the nearest entry not below it; exact matches come back unchanged. For example 20
	 * gives 15 rounding down and 30 rounding up, and 600000 gives 525600 either way.
	 */
	public static int getValidInterval(int oldInterval, boolean preferMoreFrequent) {
		int validInterval = oldInterval;
		if (preferMoreFrequent == true) {
			// Zero and any negative input map to 0, the smallest entry.
			if (oldInterval <= VERSION_INTERVALS[0]) {
				validInterval = VERSION_INTERVALS[0];
			} else {
				for (int x = 1; x < VERSION_INTERVALS.length; x++) {
					if (VERSION_INTERVALS[x] == oldInterval) {
						validInterval = VERSION_INTERVALS[x];
						break;
					} else if (oldInterval < VERSION_INTERVALS[x]) {
						validInterval = VERSION_INTERVALS[x - 1];
						break;
					}
					// Reached only when oldInterval is above every entry checked so far, so if the
					// loop ends without a break the result is the largest entry, 525600.
					validInterval = VERSION_INTERVALS[VERSION_INTERVALS.length - 1];
				}
			}
		} else {
			// This guard keeps x + 1 in range below: at the last index oldInterval is already
			// known to be smaller, so the greater-than branch cannot fire there.
			if (oldInterval >= VERSION_INTERVALS[VERSION_INTERVALS.length - 1]) {
				validInterval = VERSION_INTERVALS[VERSION_INTERVALS.length - 1];
			} else {
				for (int x = VERSION_INTERVALS.length - 1; x >= 0; x--) {
					if (VERSION_INTERVALS[x] == oldInterval) {
						validInterval = VERSION_INTERVALS[x];
						break;
					} else if (oldInterval > VERSION_INTERVALS[x]) {
						validInterval = VERSION_INTERVALS[x + 1];
						break;
					}
					// Survives the loop only when oldInterval is below every entry, that is
					// negative, which then rounds up to 0.
					validInterval = VERSION_INTERVALS[0];
				}
			}
		}
		return validInterval;
	}

	/**
	 * Generates a time of day from hour and minutes.
	 * 
	 * @param hours Hours of the day
	 * @param minutes Minutes of the hour
	 * @return a formatted time of day representation.
	 */
	public static String getTimeFormat(int hours, int minutes) {
		// Zero-pads each field to two digits to match TIME_FORMAT, so (3, 0) gives "03:00", the
		// scanTime default. Values are not range-checked: (25, 70) gives "25:70".
		return String.format("%02d:%02d", hours, minutes);
	}

	/**
	 * Get all the path selection rules for a backup set
	 * @param backupSetConfig specific backup set configuration to get the path selection rules from
	 * @return PathSelectionRules for specific backup set configuration 
	 */
	public PathSelectionRules getPathSelectionRules(BackupSetConfig backupSetConfig) {
		// A null backup set yields null instead of an exception, so callers must check the result.
		if(backupSetConfig == null) {
			return null;
		}
		// The set's own paths and user excludes are paired with the system excludes held here; the
		// deprecated systemExcludes inside BackupPathsConfig is not read.
		return new PathSelectionRules(backupSetConfig.backupPaths.pathSet.getValue(), 
				                      backupSetConfig.backupPaths.userExcludes.getValue(), systemExcludes.getValue());
	}

	/**
	 * Lists selected settings only, each through its ConfigItem's own string form; deprecated
	 * items are left out. The prefix uses the short class name and Object's identity hash, since
	 * this class does not override hashCode.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[");
		builder.append("activeThrottleRate=");
		builder.append(activeThrottleRate);
		builder.append(", blockArchiveDataFileSize=");
		builder.append(blockArchiveDataFileSize);
		builder.append(", blockSize=");
		builder.append(blockSize);
		builder.append(", cachePath=");
		builder.append(cachePath);
		builder.append(", checksumBlocksEnabled=");
		builder.append(checksumBlocksEnabled);
		builder.append(", checksumIncomingBackupData=");
		builder.append(checksumIncomingBackupData);
		builder.append(", fileChangeCheckInterval=");
		builder.append(fileChangeCheckInterval);
		builder.append(", forceFileChannelDuringClose=");
		builder.append(forceFileChannelDuringClose);
		builder.append(", idleThrottleRate=");
		builder.append(idleThrottleRate);
		builder.append(", largeBlockSize=");
		builder.append(largeBlockSize);
		builder.append(", veryLargeBlockSize=");
		builder.append(veryLargeBlockSize);
		builder.append(", largeFileBytes=");
		builder.append(largeFileBytes);
		builder.append(", veryLargeFileBytes=");
		builder.append(veryLargeFileBytes);
		builder.append(", maintenanceInterval=");
		builder.append(maintenanceInterval);
		builder.append(", maintenanceLoadWorkerDelay=");
		builder.append(maintenanceLoadWorkerDelay);
		builder.append(", maintenanceLoadWorkerStartupDelay=");
		builder.append(maintenanceLoadWorkerStartupDelay);
		builder.append(", manifestPath=");
		builder.append(manifestPath);
		builder.append(", manualFileChangeCheckInterval=");
		builder.append(manualFileChangeCheckInterval);
		builder.append(", noCompressBlockSize=");
		builder.append(noCompressBlockSize);
		builder.append(", numBackupWorkers=");
		builder.append(numBackupWorkers);
		builder.append(", numReplaceWorkers=");
		builder.append(numReplaceWorkers);
		builder.append(", reduceEnabled=");
		builder.append(reduceEnabled);
		builder.append(", scrapPercentAllowed=");
		builder.append(scrapPercentAllowed);
		builder.append(", smallBlockSize=");
		builder.append(smallBlockSize);
		builder.append(", softDeleteOfFiles=");
		builder.append(softDeleteOfFiles);
		builder.append(", verifyBlocksEnabled=");
		builder.append(verifyBlocksEnabled);
		builder.append(", verifyBlocksInterval=");
		builder.append(verifyBlocksInterval);
		builder.append(", verifyRestoreEnabled=");
		builder.append(verifyRestoreEnabled);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * These classes add nothing to AConfigItemModifiedEvent, so only their type tells them apart;
	 * each name matches a field here: manifestPath, systemExcludes, manualFileWatchPatterns,
	 * idleThrottleRate, activeThrottleRate and backupSets.
	 */
	public interface Events {
		public static class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {}

		public static class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {}

		public static class ManualFileWatchPatternsModifiedEvent extends AConfigItemModifiedEvent {}

		public static class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent {}

		public static class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent {}

		public static class BackupSetsModifiedEvent extends AConfigItemModifiedEvent {}
	}
}
