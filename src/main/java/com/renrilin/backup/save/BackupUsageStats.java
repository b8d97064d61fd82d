/*
 * Holds a snapshot of usage stats for one source/target pair: session byte totals, send and
 * completion rates, archive bytes, two activity flags, and a map of BackupSetStats keyed by backup
 * set id. It can be built from a live BackupClientStats, read from a ByteBuffer written by
 * toBytes, or loaded from a '|'-delimited token string. setBackupSetStats both stores each set in
 * the map and rolls all passed sets up into the aggregate fields set through the inherited
 * setters. toBytes writes the superclass data, then this class's fields, then a set count and each
 * set, in the exact order the ByteBuffer constructor reads them.
 */
package com.renrilin.backup.save;

import com.renrilin.io.Byte;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Usage stats for a backup source/target pair, including per backup set stats.
 * </p>
 */
public class BackupUsageStats extends ABackupUsageStats {

	//=========================================================================
	// Static
	//=========================================================================

	public static final short BACKUP_SETS_TOKEN_VERSION = BackupSetTokenVersion.ONE;

	/**
	 * Must match the regex "[|]" used when parsing; the brackets are needed because a bare | means
	 * alternation in a regex.
	 */
	private static final String SET_DELIM = "|";
	/**
	 * Bytes reserved in toBytes for the fixed usage data; this class's own fixed fields plus the
	 * set count take 8+8+8+8+1+1+4 = 38 of them.
	 */
	private static final int USAGE_DATA_LEN = 128;

	//=========================================================================
	// Static
	//=========================================================================

	private static final long serialVersionUID = 1406592059835868328L;
	private static final Logger log = Logger.getLogger(BackupUsageStats.class.getName());

	//=========================================================================
	// Attributes
	//=========================================================================

	private final HashMap<Long, BackupSetStats> backupSetStats = new HashMap<Long, BackupSetStats>();
	/**
	 * Each of these fields is written by toBytes and read back by the ByteBuffer constructor in
	 * declaration order.
	 */
	private long sessionSourceBytesCompleted;
	private double sessionSendRate;
	private double sessionCompletedRate;
	private long archiveBytes;
	private boolean backupActivity;
	private boolean backupSystemStarted;

	//=========================================================================
	// Constructor
	//=========================================================================

	public BackupUsageStats(long sourceGuid, long targetGuid) {
		// Leaves the set map empty and all session fields at zero or false.
		super(sourceGuid, targetGuid);
	}

	public BackupUsageStats(BackupClientStats stats, boolean backupActivity, boolean backupSystemStarted) {
		super(stats.getSourceId(), stats.getTargetId());

		// Copy the stats so the collection doesn't change while looping
		Collection<BackupSetStats> todoStats = new ArrayList<BackupSetStats>(stats.getAllFileTodoStats());

		// Besides filling the map, this recomputes the aggregate scan, remaining and schedule
		// fields from the copied sets.
		setBackupSetStats(todoStats);

		sessionSourceBytesCompleted = stats.getSessionSourceBytesCompleted();
		sessionSendRate = stats.getSendRateInBytesPerSec();
		sessionCompletedRate = stats.getSessionCompletedRateInBytesPerSec();

		archiveBytes = stats.getRemoteManifestSize();
		this.backupActivity = backupActivity;
		this.backupSystemStarted = backupSystemStarted;
	}

	/**
	 * Create from byte buffer that has the client usage data in it, as can be created with the BackupUsageStats#toBytes() method.
	 * 
	 * @param buffer the byte buffer containing the usage data
	 */
	public BackupUsageStats(ByteBuffer buffer) {
		super(buffer);

		// Read order must match the write order in toBytes: long, double, double, long, two
		// boolean bytes, the set count, then each set.
		sessionSourceBytesCompleted = buffer.getLong();
		sessionSendRate = buffer.getDouble();
		sessionCompletedRate =  buffer.getDouble();
		archiveBytes = buffer.getLong();
		backupActivity = Byte.toBoolean(buffer.get());
		backupSystemStarted = Byte.toBoolean(buffer.get());

		int numSets = buffer.getInt();

		for (int i = 0; i < numSets; ++i) {
			BackupSetStats set = new BackupSetStats(buffer);
			// If two sets share an id, the later one read replaces the earlier.
			backupSetStats.put(set.getBackupSetId(), set);
		}
	}

	//=========================================================================
	// Getters/Setters
	//=========================================================================

	/**
	 * Number of source bytes completed in the session.
	 */
	public long getSessionSourceBytesCompleted() {
		return sessionSourceBytesCompleted;
	}

	public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
		this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
	}

	/**
	 * Bytes per second for session
	 */
	public double getSessionSendRate() {
		return sessionSendRate;
	}

	public void setSessionSendRate(double sessionSendRate) {
		this.sessionSendRate = sessionSendRate;
	}

	/**
	 * Convenience method that converts the internal double to an integer scaled by 100.
	 */
	public int getSessionSendRateAsInt() {
		// Truncates toward zero, e.g. a rate of 12.345 gives 1234 and loses anything below a
		// hundredth; Java casts rates beyond the int range to Integer.MAX_VALUE.
		return (int) (100 * getSessionSendRate());
	}

	/**
	 * Internal convenience, see getSessionSendRateAsInt() for details.
	 * 
	 * @see #getSessionSendRateAsInt()
	 */
	public void setSessionSendRateFromInt(int rateAsInt) {
		// Pairs with getSessionSendRateAsInt, passing the scaled value and the factor 100 to
		// MathUtils.getRatio.
		setSessionSendRate(MathUtils.getRatio(rateAsInt, 100.0));
	}

	public double getSessionCompletedRate() {
		return sessionCompletedRate;
	}

	public void setSessionCompletedRate(double sessionCompletedRate) {
		this.sessionCompletedRate = sessionCompletedRate;
	}

	/**
	 * Convenience method that converts the internal double to an integer scaled by 100.
	 */
	public int getSessionCompletedRateAsInt() {
		return (int) (100 * getSessionCompletedRate());
	}

	/**
	 * Internal convenience, see getSessionCompletedRateAsInt() for details.
	 * 
	 * @see #getSessionCompletedRateAsInt()
	 */
	public void setSessionCompletedRateFromInt(int sessionCompletedRateAsInt) {
		setSessionCompletedRate(MathUtils.getRatio(sessionCompletedRateAsInt, 100.0));
	}

	/**
	 * Number of bytes in the remote manifest
	 */
	public long getArchiveBytes() {
		return archiveBytes;
	}

	public void setArchiveBytes(long archiveBytes) {
		this.archiveBytes = archiveBytes;
	}

	/**
	 * Indicates whether there is backup activity.
	 */
	public boolean isBackupActivity() {
		return backupActivity;
	}

	/**
	 * Indicates whether the backup system has been started.
	 */
	public boolean isBackupSystemStarted() {
		return backupSystemStarted;
	}

	//=========================================================================
	// Stats Methods
	//=========================================================================

	public BackupSetStats getBackupSetStats(Long backupSetId) {
		// Locks on the map itself, the same lock setBackupSetStats uses when inserting.
		synchronized (backupSetStats) {
			return backupSetStats.get(backupSetId);
		}
	}

	public int getNumBackupSetStats() {
		return backupSetStats.size();
	}

	/**
	 * Returns a copy of the backup set stats.
	 */
	public List<BackupSetStats> getBackupSetStats() {
		synchronized (backupSetStats) {
			// Copies under the lock so callers can iterate without holding it.
			return new ArrayList<BackupSetStats>(backupSetStats.values());
		}
	}

	public void setBackupSetStats(Collection<BackupSetStats> sets) {
		// The value -1 marks that no timestamp has been taken yet; any value at or below zero is
		// replaced by the next set's value.
		long nextBackupTimestamp = -1;
		long lastBackupTimestamp = -1;
		long lastCompletedBackupTimestamp = -1;
		boolean scanning = false;
		int numFilesScanned = 0;
		long numBytesScanned = 0;
		int numRemainingFilesToBackup = 0;
		long numRemainingSourceBytes = 0;
		int numRetries = 0;
		boolean fileCheck = false;
		int numScheduledFiles = 0;
		long numScheduledBytes = 0;
		long nextScheduledTime = -1;

		for (BackupSetStats set : sets) {
			synchronized (backupSetStats) {
				// Entries already in the map for ids missing from sets stay, but the aggregates
				// below cover only the passed sets, including each duplicate.
				backupSetStats.put(set.getBackupSetId(), set);
			}
			long tmpNext = set.getNextBackupTimestamp();
			// Keeps the earliest next-backup time, e.g. sets with 500 then 300 give 300.
			if (nextBackupTimestamp <= 0 || tmpNext < nextBackupTimestamp) {
				nextBackupTimestamp = tmpNext;
			}
			long tmpLast = set.getLastBackupTimestamp();
			// Keeps the latest last-backup time, e.g. 300 then 500 gives 500.
			if (lastBackupTimestamp <= 0 || tmpLast > lastBackupTimestamp) {
				lastBackupTimestamp = tmpLast;
			}
			tmpLast = set.getLastCompletedBackupTimestamp();
			if (lastCompletedBackupTimestamp <= 0 || tmpLast > lastCompletedBackupTimestamp) {
				lastCompletedBackupTimestamp = tmpLast;
			}
			// Flags are ORed, so one scanning set marks the whole pair as scanning; the counts are
			// summed.
			scanning |= set.isScanning();
			numFilesScanned += set.getNumFilesScanned();
			numBytesScanned += set.getNumBytesScanned();
			numRemainingFilesToBackup += set.getNumRemainingFilesToBackup();
			numRemainingSourceBytes += set instanceof FileTodoStats ?
					((FileTodoStats) set).getNumRemainingSourceBytesAdjustedWithTodo() :
					set.getNumRemainingSourceBytes();
			numRetries += set.getNumRetries();
			fileCheck |= set.isFileCheck();
			numScheduledFiles += set.getNumScheduledFiles();
			numScheduledBytes += set.getNumScheduledBytes();
			tmpNext = set.getNextScheduledTime();
			if (nextScheduledTime <= 0 || tmpNext < nextScheduledTime) {
				nextScheduledTime = tmpNext;
			}
		}

		// With no sets, all timestamps end as -1, the counts as 0 and the flags as false.
		setNextBackupTimestamp(nextBackupTimestamp);
		setLastBackupTimestamp(lastBackupTimestamp);
		setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
		setScanning(scanning);
		setNumFilesScanned(numFilesScanned);
		setNumBytesScanned(numBytesScanned);
		setNumRemainingFilesToBackup(numRemainingFilesToBackup);
		setNumRemainingSourceBytes(numRemainingSourceBytes);
		setNumRetries(numRetries);
		setFileCheck(fileCheck);
		setNumScheduledFiles(numScheduledFiles);
		setNumScheduledBytes(numScheduledBytes);
		setNextScheduledTime(nextScheduledTime);
	}

	//=========================================================================
	// Assisting Methods
	//=========================================================================

	public String backupSetStatsToTokens() {
		String s;
		try {
			StringBuilder sb = new StringBuilder();
			List<BackupSetStats> sets = getBackupSetStats();
			// An explicit iterator puts the delimiter only between sets, e.g. three sets give
			// "a|b|c".
			for (Iterator<BackupSetStats> iter = sets.iterator(); iter.hasNext();) {
				BackupSetStats set = iter.next();
				sb.append(set.toTokens());
				if (iter.hasNext()) sb.append(SET_DELIM);
			}
			s = sb.toString();
		} catch (Exception e) {
			// Any failure yields an empty string rather than a partial token list.
			log.warn("Exception converting backup sets to tokens! " + e + ", " + this);
			s = "";
		}
		return s;
	}

	public void setBackupSetStatsFromTokens(String toks) {
		try {
			if (LangUtils.hasValue(toks)) {
				// Empty pieces are skipped, so "a||b" gives two sets.
				String[] values = toks.trim().split("[|]");
				List<BackupSetStats> sets = new ArrayList<BackupSetStats>();
				for (int i = 0; i < values.length; ++i) {
					if (LangUtils.hasValue(values[i])) {
						BackupSetStats set = new BackupSetStats(getSourceGuid(), getTargetGuid(), values[i]);
						sets.add(set);
					}
				}
				// When hasValue rejects toks, existing stats stay untouched.
				setBackupSetStats(sets);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed; a failure before this point leaves the map
			// unchanged.
			log.warn("Exception parsing backup sets from tokens! " + e + ", tokens=" + toks + ", " + this);
		}
	}

	public byte[] backupSetsToBytes() {
		List<BackupSetStats> sets = getBackupSetStats();
		int numSets = sets.size();
		// Reserves 98 bytes per set plus 4 for the count, e.g. 3 sets need 298 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(98 * numSets + 4);
		buffer.putInt(numSets);

		for (BackupSetStats set : sets) {
			set.toBytes(buffer);
		}
		((Buffer) buffer).flip();

		// array() returns the whole backing array at its allocated length, whatever flip set, so
		// any unused tail stays zero.
		return buffer.array();
	}

	/**
	 * Get all stats data converted to bytes.
	 * 
	 * @return the byte array containing the bytes for the usage data
	 * @see #USAGE_DATA_LEN
	 */
	public byte[] toBytes() {
		List<BackupSetStats> sets = getBackupSetStats();
		int numSets = sets.size();
		// Example: 2 sets allocate 2*98 + 128 = 324 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(98 * numSets + USAGE_DATA_LEN);
		super.toBytes(buffer);

		buffer.putLong(sessionSourceBytesCompleted);
		buffer.putDouble(sessionSendRate);
		buffer.putDouble(sessionCompletedRate);
		buffer.putLong(archiveBytes);
		buffer.put(Byte.fromBoolean(backupActivity));
		buffer.put(Byte.fromBoolean(backupSystemStarted));

		buffer.putInt(numSets);
		for (BackupSetStats set : sets) {
			set.toBytes(buffer);
		}
		((Buffer) buffer).flip();

		return buffer.array();
	}

	@Override
	public String toString() {
		// The superclass text comes first; the per-set stats are left out of this output.
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append(", sessionSourceBytesCompleted = ").append(sessionSourceBytesCompleted);
		b.append(", sessionSendRate = ").append(sessionSendRate);
		b.append(", sessionCompletedRate = ").append(sessionCompletedRate);
		b.append(", archiveBytes = ").append(archiveBytes);
		b.append(", backupActivity = ").append(backupActivity);
		b.append(", backupSystemStarted = ").append(backupSystemStarted);
		// omit set stats info...
		b.append("]");
		return b.toString();
	}

	//=========================================================================
	// Other Classes
	//=========================================================================

	interface BackupSetTokenVersion {
		/**
		 * Version 1 of the tokens. The sets are delimited by the '|' character.
		 */
		short ONE = 1;
	}
}
