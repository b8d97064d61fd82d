/*
 * Keeps the live backup sets in step with the configuration and drives the two ways their files
 * get checked: a background full scan and a scheduled file queue fed by a polling file watcher
 * driver. The scan worker repeatedly picks the sets whose shouldScan allows it, then runs them one
 * after another through runFullScan. Each BackupSet calls back through the shared
 * BackupSetResource to throttle, re-check permission and ask for rescans. The lifecycle is
 * construct, setUp, start, then stop and tearDown. The scannerRunning, scanInProgress and
 * scanNowSetIds flags are shared between callers and the worker thread, and errorRescan is guarded
 * by errorMonitor.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.watcher.ScheduledFileQueueManager;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;

public final class BackupSetsManager implements VolumeWatcher.IVolumeHandler {

	/**
	 * Result of getScanOkCode; only Ok lets a scan start or continue. check() turns OutOfSchedule
	 * into BackupSetScanStopped and every other non-Ok code into ScanStopped.
	 */
	private enum ScanOkCode {
		Ok,
		NoPermission,
		Paused,
		Busy,
		OutOfSchedule,
		Battery
	}

	private class BackupPathsRules implements IBackupPathsRules {

		/**
		 * An empty set list gives false; the first set that selects the file ends the loop.
		 */
		public boolean isSelected(File file) {
			// we'd return true if any backup sets say yes
			ArrayList<BackupSet> backupSets = getBackupSets();
			for (BackupSet backupSet : backupSets) {
				boolean selected = backupSet.isSelected(file);
				if (selected) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Being a subclass of ScanStopped, and so of ControlException, it unwinds a running scan up to
	 * the ControlException catch in runFullScan, the same way ScanStopped does.
	 */
	class BackupSetScanStopped extends ScanStopped {
		private static final long serialVersionUID = 5925433679479800106L;
	}

	class ScanStopped extends ControlException {
		private static final long serialVersionUID = 2300665845222605206L;
	}

	/**
	 * Queued by errorRescan. The MAX_VALUE priority makes it the highest-priority work.
	 * performWork calls rescan(Long...), so it runs with checkForDeletes and scanNow both false.
	 */
	public class RescanWork extends ABackupWork {
		private Long backupSetId = null;

		public RescanWork(Long backupSetId) {
			super(null);
			this.backupSetId = backupSetId;
		}

		public int getPriority() {
			return Integer.MAX_VALUE;
		}

		public void performWork() {
			rescan(backupSetId);
		}
	}

	/**
	 * The wakeup flag stops a wakeup from being lost: if one arrives while doWork is still
	 * running, the next delay() sees the flag and skips its wait.
	 */
	private class ScanWorker extends AWorker {
		private boolean wakeup = false;

		public ScanWorker() {
			super("ScanWrkr");
		}

		public void wakeup() {
			synchronized (this) {
				wakeup = true;
				super.wakeup();
			}
		}

		protected void doWork() {
			if (super.isRunning()) {
				// A TreeSet orders the chosen sets by BackupSet's own ordering, and runFullScan
				// scans them in that order.
				TreeSet<BackupSet> setsToScan = new TreeSet<BackupSet>();

				ArrayList<BackupSet> sets = getBackupSets();

				for (BackupSet backupSet : sets) {

					// shouldScan gets true only while a scan-now request is pending and covers
					// this set. An empty request covers every set, through doIt.
					boolean scheduled = backupSet.shouldScan((scanNowSetIds != null)
							&& doIt(scanNowSetIds, backupSet));

					if (scheduled) {
						// queue the backup set
						setsToScan.add(backupSet);
					}
				}

				// isRunning is checked again so that a stop during the loop above skips the scan.
				if ((setsToScan.size() > 0) && super.isRunning()) {
					runFullScan(setsToScan);
				}
			}
		}

		/**
		 * After the base delay the worker re-checks permission. If the system is still OK, it
		 * makes sure the file queue is running and then idles up to ERROR_RESCAN_DELAY (60000 ms)
		 * unless woken. Otherwise it stops the whole manager, including the file queue.
		 */
		protected void delay() throws InterruptedException {
			super.delay();

			if (super.isRunning()) {
				boolean ok = isOkToRun();

				if (ok) {
					// make sure scheduled file queue is started
					startScheduledFileQueue();

					// wait for the next time to check or until we're waked up
					synchronized (this) {
						// only wait if we weren't waked up
						if (!wakeup) {
							ThreadUtils.wait(this, ERROR_RESCAN_DELAY);
						}

						wakeup = false;
					}
				} else {
					log.info(msg("No longer OK to run, stopping..."));
					BackupSetsManager.this.stop();
				}
			}
		}

		/**
		 * True is returned for every throwable. An OutOfMemoryError is reported as an event and
		 * anything else is logged.
		 */
		protected boolean handleException(Throwable e) {
			if (e instanceof OutOfMemoryError) {
				backupManager.sendEvent(new OutOfMemoryEvent(
						BackupSetsManager.this,
						(OutOfMemoryError) e,
						"OutOfMemoryError running full scan...closing all target manifests!"));
			} else {
				String msg = msg("Exception running full scan...continuing " + e);
				log.warn(msg, new DebugException(msg, e));
			}

			return true;
		}

		/**
		 * Wakes threads blocked in waitUntilStopped on the manager's monitor once the worker has
		 * finished.
		 */
		public void finish() throws Exception {
			super.finish();

			wakeupScanWorkerWaiters();
		}

		public String toString() {
			return super.toString() + "[wakeup=" + wakeup + "]";
		}
	}

	/**
	 * The single callback object handed to every BackupSet. It gives the sets throttling, the
	 * cache path, cipher, metadata and root paths, the watcher listener, and ways to ask the
	 * manager for rescans, wakeups and set updates.
	 */
	private final class BackupSetResource implements IBackupSetResource {
		private long lastOkCheck;
		private IBackupPathsListener pathsListener;

		private final ThrottlerManager.ThrottlerInstance throttlerInstance;
		private final RootPaths roots;
		private final IMetadataHandler metadataHandler;

		public BackupSetResource(ThrottlerManager.ThrottlerInstance throttlerInstance,
				RootPaths roots, IMetadataHandler metadataHandler) {
			this.throttlerInstance = throttlerInstance;
			this.roots = roots;
			this.metadataHandler = metadataHandler;
		}

		public void setBackupPathsListener(IBackupPathsListener pathsListener) {
			this.pathsListener = pathsListener;
		}

		public IBackupPathsListener getBackupPathsListener() {
			return pathsListener;
		}

		public void addBackupFileToManualWatcher(File file) throws Exception {
			scheduledFileQueueMgr.startManualWatching(file);
		}

		/**
		 * The OK code is re-evaluated at most once per OK_INTERVAL (10000 ms). Because lastOkCheck
		 * starts at 0, the first call always evaluates it; a call 4000 ms after an evaluation
		 * skips straight to the running checks. Any failed check throws, which aborts the caller's
		 * work, and the throttle is reached only when every check passes.
		 */
		public void check(BackupSet backupSet, boolean scan)
				throws ControlException {
			long now = System.currentTimeMillis();
			if ((now - lastOkCheck) > OK_INTERVAL) {
				lastOkCheck = now;

				ScanOkCode okCode = getScanOkCode(backupSet);
				if (okCode != ScanOkCode.Ok) {
					if (okCode == ScanOkCode.OutOfSchedule) {
						log.info(msgShort("Backup set is out of schedule! Stopping..."));

						throw new BackupSetScanStopped();
					}

					log.info(msgShort("Backup is no longer enabled! Stopping..."));

					throw new ScanStopped();
				}
			}

			if (scan) {
				// make sure scanning is still true for this backup set
				if ((backupSet != null) && !backupSet.getScanStats().isScanning()) {
					throw new ScanStopped();
				}

				// make sure the scan is still running
				if (!isScannerRunning() || !scanWorker.isRunning()) {
					throw new ScanStopped();
				}
			} else {
				// make sure the file queue is still running
				if (!isWatcherRunning()) {
					throw new ScanStopped();
				}
			}
			// then, throttle
			throttlerInstance.throttle();
		}

		public String getCachePath() {
			return getConfig().cachePath.getValue();
		}

		public ICipherPair getDefaultCipherPair128() {
			return backupManager.getDefaultCipherPair128();
		}

		public IMetadataHandler getMetadataHandler() {
			return metadataHandler;
		}

		public RootPaths getRootPaths() {
			return roots;
		}

		/**
		 * Asks for a scan-now rescan of this one set, without checking for deletes.
		 */
		public void rescanDueToChange(BackupSet backupSet) {
			BackupSetsManager.this.rescan(false, true, backupSet.getId());
		}

		public void rescanDueToError(BackupSet backupSet) {
			BackupSetsManager.this.errorRescan(backupSet.getId());
		}

		public void sendEvent(IBackupEvent event) {
			backupManager.sendEvent(event);
		}

		public void updateBackupFrequency(BackupSet backupSet, long backupFrequency) {
			scheduledFileQueueMgr.setScheduledDelay(backupSet, backupFrequency);
		}

		/**
		 * Waking the scanner makes doWork re-evaluate which sets should scan against the new
		 * paths.
		 */
		public void updateWatchPaths() {
			scheduledFileQueueMgr.updateWatchPaths();

			wakeupBackupScanner();
		}

		public void wakeupBackupScanner() {
			scanWorker.wakeup();
		}

		public void wakeupBackupSelector(WakeupCode code) {
			backupManager.wakeupSelector(code);
		}

		public BackupClient getBackupClient(long targetGuid) {
			return backupManager.getBackupClient(targetGuid);
		}

		public void updateBackupSets() {
			BackupSetsManager.this.updateBackupSets();
		}
	}

	/**
	 * Used both as the scan worker's idle wait and as the pause before an error rescan.
	 */
	private static final long ERROR_RESCAN_DELAY = 60000;
	private static final long FAST_VOLUME_WATCHER_DELAY = 500;
	static final String LOG_PREFIX = "BSM:: ";
	/**
	 * Used as the check() re-evaluation period and as start's wait for a previous scan to end;
	 * stopScanner waits one fifth of it, 2000 ms.
	 */
	private static final long OK_INTERVAL = 10000;
	private static final Logger log = Logger.getLogger(BackupSetsManager.class.getName());

	/**
	 * Set when a RescanWork is queued and cleared once waitIfErrorRescan finishes its delay, so at
	 * most one error rescan is outstanding at a time.
	 */
	private boolean errorRescan;
	private boolean indicatedWatcherUnavailable;
	private boolean scanInProgress;
	/**
	 * Null means no scan-now request, and an empty set means all sets. rescan sets it; runFullScan
	 * clears it only when a scan ends without being stopped. While it is non-null, getScanOkCode
	 * skips the paused, busy, battery and run-window checks.
	 */
	private Set<Long> scanNowSetIds;
	private boolean scannerRunning;
	private boolean setUp;
	/**
	 * An empty array used only as the lock and wait object for the errorRescan handshake.
	 */
	private final Object[] errorMonitor = new Object[] {};

	/**
	 * Keyed by set id in insertion order; every access synchronizes on the map itself.
	 */
	private final LinkedHashMap<Long, BackupSet> backupSets = new LinkedHashMap<Long, BackupSet>();
	private final long created = System.currentTimeMillis();
	private final BackupManager backupManager;
	private final BackupSetResource resource;
	private final ScanWorker scanWorker;
	private final ScheduledFileQueueManager scheduledFileQueueMgr;

	public BackupSetsManager(BackupManager backupManager) {
		this.backupManager = backupManager;

		ThrottlerManager.ThrottlerInstance throttler = backupManager.getThrottler().getInstance();

		IMetadataHandler metadataHandler = MetadataServices.getInstance().getHandler();

		RootPaths roots = backupManager.getRoots();

		resource = new BackupSetResource(throttler, roots, metadataHandler);

		scanWorker = new ScanWorker();

		// create the scheduled file queue manager
		scheduledFileQueueMgr = new ScheduledFileQueueManager();
		// The same interval is later given to the polling driver in initFileWatcherDriver.
		long manualCheckInterval = getConfig().manualFileChangeCheckInterval.getValue();
		scheduledFileQueueMgr.setManualFileChangeCheckInterval(manualCheckInterval);
	}

	/**
	 * The file queue is set up before the driver is attached. Passing true to updateBackupSets
	 * keeps newly created sets from triggering a rescan during setup.
	 */
	public synchronized void setUp() {
		setUp = true;

		// set up the scheduled file queue manager
		scheduledFileQueueMgr.setUp();

		if (backupManager.isSourceBackupAllowed()) {
			initFileWatcherDriver();
		}

		// setup the backup sets.
		updateBackupSets(true);
	}

	public synchronized void tearDown() {
		// Stopping first means the scanner and file queue are no longer driving the sets when they
		// are torn down.
		stop();

		tearDownBackupSets();

		scheduledFileQueueMgr.tearDown();

		setUp = false;
	}

	void wakeupScanner() {
		scanWorker.wakeup();
	}

	/**
	 * A second call before the first delay has finished only logs, so repeated errors do not pile
	 * up rescans.
	 */
	public void errorRescan(Long backupSetId) {
		synchronized (errorMonitor) {
			if (!errorRescan) {
				errorRescan = true;

				backupManager.enqueueBackupWork(new RescanWork(backupSetId));
			} else {
				log.trace(msg("Error rescan already issued"));
			}
		}
	}

	private BackupConfig getConfig() {
		return backupManager.getConfig();
	}

	public Collection<ScanStats> getAllScanStats() {
		Collection<ScanStats> allStats = new ArrayList<ScanStats>();
		for (BackupSet set : getBackupSets()) {
			allStats.add(set.getScanStats());
		}
		return allStats;
	}

	public ScanStats getScanStats(Long setId) {
		BackupSet backupSet = getBackupSet(setId);
		return (backupSet != null) ? backupSet.getScanStats() : null;
	}

	public void updateScheduledFileQueueStats() {
		scheduledFileQueueMgr.updateStats();
	}

	/**
	 * Starts only after setUp, when not already running and when isOkToRun allows it. Before
	 * starting the worker it waits up to 10000 ms for a previous scan to finish.
	 */
	public synchronized void start() {
		if (setUp) {
			// start the scanner if we can
			if (!scannerRunning) {
				if (isOkToRun()) {
					waitUntilStopped(OK_INTERVAL);

					log.debug(msg("Starting BackupSetsManager scanner."));

					scannerRunning = true;

					scanWorker.start();
				}
			} else if (log.isTraceEnabled()) {
				log.trace(msg("BackupSetsManager scanner is already running."));
			}
		} else {
			log.info(msg("BackupSetsManager is not setup when trying to start."));
		}
	}

	private boolean isOkToRun() {
		return getScanOkCode(null) == ScanOkCode.Ok;
	}

	/**
	 * Checks run in a fixed precedence: permission, then a pending scan-now bypass, then paused,
	 * busy, battery and finally the run window. The run window is checked only when a set is
	 * given, so isOkToRun, which passes null, ignores it. For example, a pending scan-now while
	 * paused gives Ok, but a lack of permission always gives NoPermission.
	 */
	private ScanOkCode getScanOkCode(BackupSet set) {
		// make sure we're allowed to run
		boolean allowed = backupManager.isSourceBackupAllowed();

		ScanOkCode code;
		if (!allowed) {
			log.debug(msg("BackupSetsManager does not have permission to run."));
			code = ScanOkCode.NoPermission;
		} else if (scanNowSetIds != null) {
			// if user indicated to scan set now, bypass all the other
			// checks!

			code = ScanOkCode.Ok;
		} else {

			boolean paused = backupManager.isSystemPaused();

			if (paused) {
				log.info(msg("BackupSetsManager is not enabled because system is paused."));

				code = ScanOkCode.Paused;
			} else {

				boolean busy = backupManager.isSystemBusy();

				if (busy) {
					log.info(msg("BackupSetsManager is not enabled because system is busy."));

					code = ScanOkCode.Busy;
				} else {

					boolean battery = backupManager.isBatteryBlocked();

					if (battery) {
						log.info(msg("BackupSetsManager is not enabled because system is on battery."));

						code = ScanOkCode.Battery;
					} else {

						if (set != null) {

							boolean withinRunWindow = set.isWithinRunWindow();
							if (!withinRunWindow) {
								log.info(msg("BackupSet is not enabled because not within run window. " + set));
								return ScanOkCode.OutOfSchedule;
							}
						}
						code = ScanOkCode.Ok;
					}
				}
			}
		}

		return code;
	}

	/**
	 * Exceptions are logged rather than thrown, so callers such as the worker's delay() and
	 * checkPermissions are not interrupted by a failed stop.
	 */
	public synchronized void stop() {
		try {

			// stop the scheduled file queue manager
			scheduledFileQueueMgr.stop();

			stopScanner();

		} catch (Throwable e) {
			DebugException d = new DebugException(msg("Exception stopping BackupSetsManager! e=" + e), e);
			log.warn(d.getMessage(), d);
		}
	}

	/**
	 * Polls every 500 ms on the manager's monitor, which releases the lock so other synchronized
	 * calls can proceed. It gives up once timeToWait has elapsed even if a scan is still running;
	 * with 2000 ms that is about four polls. An interrupt is cleared and the polling continues.
	 */
	private synchronized void waitUntilStopped(long timeToWait) {
		// wait for the current scan to stop!
		if (scanInProgress) {
			// block
			log.debug(msg("Waiting for current scan to completely stop before restarting."));
			long start = System.currentTimeMillis();

			// block until the scan is stopped or we've waiting long
			// enough
			while (scanInProgress) {
				try {
					wait(500);
				} catch (InterruptedException ie) {
					Thread.interrupted();
				}

				long duration = System.currentTimeMillis() - start;
				if (duration > timeToWait) {
					log.warn(msg("Waited long enough for scan to stop - timeToWait=" + timeToWait + ", duration=" + duration));

					return;
				}
			}

			if (log.isTraceEnabled()) {
				log.trace(msg("Done waiting for scan to stop - time(ms)=" + (System.currentTimeMillis() - start)));
			}
		}
	}

	public synchronized void stopScanner() {
		// stop the scanner
		if (scannerRunning) {
			log.debug(msg("Stopping BackupSetsManager scanner."));

			// The flag is cleared before the worker stops so that the checks in check() fail
			// straight away.
			scannerRunning = false;

			scanWorker.stop();

			// Releases a scan waiting in waitIfErrorRescan early so it can notice the stop.
			wakeupErrorRescan();

			waitUntilStopped(OK_INTERVAL / 5);
		}
	}

	/**
	 * The queue is started only when it is not running, backup is allowed and the driver
	 * initialises. initFileWatcherDriver returns true on every path shown.
	 */
	private void startScheduledFileQueue() {
		synchronized (this) {
			// start the scheduled file queue manager

			if (!scheduledFileQueueMgr.isRunning()) {
				// make sure we're allowed to run
				boolean allowed = backupManager.isSourceBackupAllowed();

				if (allowed) {
					// initialize the driver
					boolean hasDriver = initFileWatcherDriver();

					if (hasDriver) {
						log.debug(msg("Starting Scheduled file queue."));

						scheduledFileQueueMgr.start();
					}

				} else {
					if (log.isTraceEnabled()) {
						log.trace(msg("Scheduled file queue does not have permission to run."));
					}
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace(msg("Scheduled file queue is already running."));
				}
			}

		}
	}

	/**
	 * Builds a driver only when the queue has no watcher yet. The anonymous driver forwards each
	 * call to a CacheFileWatcherDriver that polls at the manual check interval and records
	 * last-modified times. If driver creation leaves driver null, the manager reports
	 * watcherUnavailable once, since indicatedWatcherUnavailable is never reset here.
	 */
	private boolean initFileWatcherDriver() {
		log.info(msgShort("Initializing scheduled file queue watcher driver."));

		// initialize the driver
		if (!scheduledFileQueueMgr.isFileWatcherInitialized()) {
			resource.setBackupPathsListener(null);

			IFileWatcherDriver driver = null;

			try {

				// the polling driver finds the changes; this one hands on to it
				final CacheFileWatcherDriver cache = new CacheFileWatcherDriver();
				cache.setCheckInterval(getConfig().manualFileChangeCheckInterval.getValue());
				cache.setRecordLastModified(true);
				driver = new IFileWatcherDriver() {

					public void setFileWatcher(FileWatcher fileWatcher) {
						cache.setFileWatcher(fileWatcher);
					}

					public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
						cache.startWatching(paths, watchSubDirs);
					}

					public void stop() {
						cache.stop();
					}

					public void stopWatchingAll(Collection<File> paths) {
						cache.stopWatchingAll(paths);
					}

					public void wakeup() {
						cache.wakeup();
					}

				};

				resource.setBackupPathsListener((IBackupPathsListener) driver);

			} catch (Exception e) {
				String msg = msg("Exception initializing WatcherDriver - e=" + e);
				log.warn(msg, new DebugException(msg, e));
			}

			if (driver != null) {

				// The Macintosh check sets the delayCheck flag passed to the file watcher.
				boolean delayCheck = SystemProperties.isOs(Os.Macintosh);

				scheduledFileQueueMgr.initFileWatcher(driver, delayCheck);
			} else {
				// watcher unavailable!
				if (!indicatedWatcherUnavailable) {
					indicatedWatcherUnavailable = true;

					backupManager.watcherUnavailable();
				}
			}
		}

		return true;
	}

	public boolean isRunning() {
		return (isScannerRunning() || isWatcherRunning());
	}

	private boolean isScannerRunning() {
		return scannerRunning;
	}

	public boolean isScanInProgress() {
		return scanInProgress;
	}

	/**
	 * True while a full scan runs or while the file queue is checking files.
	 */
	public boolean isUpdateInProgress() {
		return scanInProgress || scheduledFileQueueMgr.isFileCheckInProgress();
	}

	private boolean isWatcherRunning() {
		return scheduledFileQueueMgr.isRunning();
	}

	private BackupSet getBackupSet(Long id) {
		synchronized (backupSets) {
			return backupSets.get(id);
		}
	}

	public final void updateBackupSets() {
		updateBackupSets(false);
	}

	/**
	 * Under the map lock, sets that are new in the config are created and registered with a queue
	 * and their scheduled delay, and existing sets refresh their targets. Sets missing from the
	 * config are removed through the iterator, which allows removal during iteration, then deleted
	 * and reported. Example: config {1,2} and map {2,3} create 1, update 2 and remove 3, then
	 * rescan(false, true, 1) unless this is setup. The watch-path sync and the rescan run outside
	 * the lock.
	 */
	private final void updateBackupSets(boolean setup) {
		ArrayList<Long> addedIds = new ArrayList<Long>();

		synchronized (backupSets) {

			// add/update
			BackupSetsConfigMap configSets = getConfig().backupSets;

			for (BackupSetConfig setConfig : configSets.values()) {
				BackupSet backupSet = backupSets.get(setConfig.getId());

				if (backupSet == null) {
					// creating
					addedIds.add(setConfig.getId());

					BackupConfig bc = backupManager.getConfig();
					BackupSet newSet = new BackupSet(resource, setConfig, bc.systemExcludes, bc.manualFileWatchPatterns);
					backupSets.put(setConfig.getId(), newSet);

					// add queues
					scheduledFileQueueMgr.addQueue(newSet);
					scheduledFileQueueMgr.setScheduledDelay(newSet, newSet.getScheduledDelay());
				} else {
					backupSet.updateTargets(setup);
				}
			}

			// look for triggering backup set removed
			Iterator<BackupSet> iterator = backupSets.values().iterator();
			while (iterator.hasNext()) {
				BackupSet existingSet = iterator.next();

				if (configSets.get(existingSet.getId()) == null) {
					iterator.remove();

					// remove scheduled file queue
					scheduledFileQueueMgr.removeQueue(existingSet);

					// delete
					existingSet.delete();

					// notify backupManager
					backupManager.handleBackupSetRemoved(existingSet.getId());
				}
			}

		}

		// sync the watch paths
		resource.updateWatchPaths();

		// rescan the new sets if we're not setting up
		if (!setup && !addedIds.isEmpty()) {
			rescan(false, true, addedIds.toArray(new Long[addedIds.size()]));
		}
	}

	/**
	 * Returns a snapshot copy so callers can loop, and call into sets, without holding the map
	 * lock.
	 */
	private final ArrayList<BackupSet> getBackupSets() {
		synchronized (backupSets) {
			return new ArrayList<BackupSet>(backupSets.values());
		}
	}

	private final void tearDownBackupSets() {
		ArrayList<BackupSet> copy;
		synchronized (backupSets) {
			// The map lock is re-entrant, so this nested synchronized call is allowed. The sets
			// are torn down outside the lock.
			copy = getBackupSets();

			backupSets.clear();
		}

		for (BackupSet set : copy) {
			set.tearDown();
		}
	}

	public void backupPathsChanged() {
		for (BackupSet set : getBackupSets()) {
			set.backupPathsChanged();
		}
	}

	public void rescan(Long... backupSetIds) {
		rescan(false, false, backupSetIds);
	}

	/**
	 * Synchronized so that concurrent rescans are applied one at a time. It stops the scanner,
	 * pauses 100 ms, records the scan-now ids and clears the last-scan time for the ids (an empty
	 * set means all). It then restarts the scanner if OK. Because scanNowSetIds is set before
	 * isOkToRun, a scan-now request starts even while the system is paused, busy or on battery.
	 */
	public synchronized void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
		log.debug(msg("rescan() - checkForDeletes=" + checkForDeletes + ", scanNow=" + scanNow + ", backupSetIds=" + Arrays.toString(backupSetIds)));

		// stop the scanner
		stopScanner();

		// sleep a bit to make sure the scanner is actually stopped.
		ThreadUtils.delay(100);

		Set<Long> ids = ArrayUtils.asNullSafeSet(backupSetIds);

		scanNowSetIds = scanNow ? ids : null;

		// reset the last scanned time
		clearLastScan(ids);

		if (isOkToRun()) {
			if (checkForDeletes) {
				setCheckForDeletes(true, ids);
			}

			// start the scanning thread up...
			start();
		}
	}

	/**
	 * An empty id set matches every set in doIt, so all stats are reset.
	 */
	public void resetScanStats() {
		resetScanStats(new HashSet<Long>());
	}

	private void resetScanStats(Set<Long> ids) {
		for (BackupSet set : getBackupSets()) {
			if (doIt(ids, set)) {
				set.resetScanStats();
			}
		}
	}

	private void clearLastScan(Set<Long> ids) {
		for (BackupSet set : getBackupSets()) {
			if (doIt(ids, set)) {
				set.clearLastScan();
			}
		}
	}

	private void setCheckForDeletes(boolean checkForDeletes, Set<Long> ids) {
		for (BackupSet set : getBackupSets()) {
			if (doIt(ids, set)) {
				set.setCheckForDeletes(checkForDeletes);
			}
		}
	}

	/**
	 * An empty set matches every set: {} gives true for each set, while {5} matches only set 5.
	 */
	private static boolean doIt(Set<Long> ids, BackupSet set) {
		return ids.isEmpty() ? true : ids.contains(set.getId());
	}

	/**
	 * A ResourceFile is unwrapped to its actual file before it is queued. An unknown set id is
	 * ignored after the retry delay has been computed.
	 */
	public void addRetry(Long setId, File sourceFile, boolean hostedDestination) {
		// get the schedule delay
		long fileRetryDelay = backupManager.getFileRetryDelay(setId, hostedDestination);

		// add retries
		if (sourceFile instanceof ResourceFile) {
			sourceFile = ((ResourceFile) sourceFile).getActualFile();
		}

		BackupSet backupSet = getBackupSet(setId);
		if (backupSet != null) {
			scheduledFileQueueMgr.addRetry(backupSet, sourceFile, fileRetryDelay);
		}
	}

	public void flushScheduledFiles(long waitTime) {
		scheduledFileQueueMgr.flushScheduledFiles(waitTime);
	}

	public void flushScheduledFiles(Long backupSetId, long waitTime) {
		BackupSet set = getBackupSet(backupSetId);
		if (set != null) {
			scheduledFileQueueMgr.flushScheduledFiles(set, waitTime);
		}
	}

	/**
	 * The steps run in order: wait out any pending error rescan (up to 60 s), make the first check
	 * (which may throw), mark the scan started, then scan each set in turn. A ControlException
	 * counts as stopped and keeps scanNowSetIds, so a pending scan-now request survives to the
	 * next run. Any other throwable is logged and treated as completed. The finally block always
	 * runs scanStopped, even when the first check threw.
	 */
	private void runFullScan(Collection<BackupSet> sets) {
		log.info(msg("Running full scan. throttler=" + resource.throttlerInstance.getInfo()));

		Stopwatch sw = new Stopwatch();
		boolean stopped = false;
		try {
			// check for error rescan
			waitIfErrorRescan();

			// do the initial check
			resource.check(null, true);

			// kick off the scan!
			scanStarted();

			for (BackupSet backupSet : sets) {
				backupSet.scan();
			}
		} catch (ControlException e) {
			stopped = true;
			log.debug(msg("Scanner is not running...stopped file system check."));
		} catch (Throwable e) {
			// unexpected error...log and continue
			DebugException d = new DebugException(msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
			log.warn(d.getMessage(), d);
		} finally {
			long scanDuration = sw.stop();

			if (!stopped) {
				// just completed!
				scanNowSetIds = null;
			}

			scanStopped(!stopped);

			log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
		}

		SystemProperties.gc("End of scan", Level.INFO);
	}

	/**
	 * Waits up to 60000 ms or until stopScanner notifies errorMonitor. The flag is cleared in
	 * finally so that a later error can queue a new rescan.
	 */
	private void waitIfErrorRescan() {
		synchronized (errorMonitor) {
			if (errorRescan) {
				try {
					log.warn(msg("Error rescan! Delaying 1 minute."));
					errorMonitor.wait(ERROR_RESCAN_DELAY);
				} catch (InterruptedException ie) {
					Thread.interrupted();
				} finally {
					errorRescan = false;
				}
			}
		}
	}

	private void wakeupErrorRescan() {
		synchronized (errorMonitor) {
			errorMonitor.notifyAll();
		}
	}

	/**
	 * The volume watcher is sped up to 500 ms for the length of the scan.
	 */
	private void scanStarted() throws IOException {
		scanInProgress = true;

		backupManager.wakeupSelector(WakeupCode.ScanStarted);

		// set volume watcher to something fast
		backupManager.getVolumeWatcher().setDelay(FAST_VOLUME_WATCHER_DELAY);
	}

	/**
	 * The finally block makes sure scanInProgress is cleared and the selector is woken even if
	 * resetting the volume watcher fails.
	 */
	private void scanStopped(boolean completed) {
		try {
			// reset the watcher delay
			backupManager.getVolumeWatcher().resetDelay();

			wakeupScanWorkerWaiters();
		} finally {
			scanInProgress = false;

			backupManager.wakeupSelector(WakeupCode.ScanStopped);
		}
	}

	/**
	 * Permission is the only thing checked here; start() still applies the other OK checks.
	 */
	public synchronized void checkPermissions() {
		// make sure we're allowed to run
		boolean allowed = backupManager.isSourceBackupAllowed();
		log.debug(msgShort("BackupSetsManager.checkPermissions(): allowed=" + allowed));

		if (allowed) {
			start();
		} else {
			stop();
		}
	}

	@Override
	public void initialVolumes(Collection<Volume> volumes) {
	}

	/**
	 * Added volumes are applied first, collecting the ids of sets whose volumeAdded returns true.
	 * Removed volumes are applied to every set. Only the collected sets are rescanned, with
	 * checkForDeletes and scanNow both false.
	 */
	@Override
	public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		Set<Long> addedSetIds = new HashSet<Long>();

		for (Iterator<Volume> iterator = added.iterator(); iterator.hasNext();) {
			Volume volume = iterator.next();
			// add to each backup set
			volumeAdded(addedSetIds, volume);
		}

		for (Iterator<Volume> iterator = removed.iterator(); iterator.hasNext();) {
			Volume volume = iterator.next();
			// remove from each backup set
			volumeRemoved(volume);
		}

		if (!addedSetIds.isEmpty()) {
			// rescan back up sets that just added.
			rescan(addedSetIds.toArray(new Long[addedSetIds.size()]));
		}
	}

	private void volumeAdded(Set<Long> setIds, Volume volume) {
		for (BackupSet backupSet : getBackupSets()) {
			if (backupSet.volumeAdded(volume)) {
				setIds.add(backupSet.getId());
			}
		}
	}

	private void volumeRemoved(Volume volume) {
		for (BackupSet backupSet : getBackupSets()) {
			backupSet.volumeRemoved(volume);
		}
	}

	public void setScanStatsInTarget(Long backupSetId, BackupClient target) {
		BackupSet set = getBackupSet(backupSetId);
		if (set != null) {
			set.setScanStatsInTarget(target);
		}
	}

	/**
	 * Wakes threads blocked in waitUntilStopped, which waits on this same monitor.
	 */
	private synchronized void wakeupScanWorkerWaiters() {
		notifyAll();
	}

	public void log() {
		log.info("BackupSetsManager.this=" + this);
		log.info("BackupSetsManager.scheduledFileQueue=" + scheduledFileQueueMgr);

		for (BackupSet backupSet : getBackupSets()) {
			log.info("BackupSetsManager.backupSet=" + backupSet);
		}

	}

	/**
	 * msg appends this summary to each log line, so those lines show scanner, queue and
	 * error-rescan state.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("BackupSetsManager[ ");
		buffer.append("scannerRunning = ").append(scannerRunning);
		buffer.append(", scanInProgress = ").append(scanInProgress);
		buffer.append(", fileQueueRunning = ").append(scheduledFileQueueMgr.isRunning());
		buffer.append(", fileCheckInProgress = ").append(scheduledFileQueueMgr.isFileCheckInProgress());
		buffer.append(", errorRescan=").append(errorRescan);
		buffer.append(" ]");
		return buffer.toString();
	}

	private String msgShort(String msg) {
		return LOG_PREFIX + msg;
	}

	/**
	 * Unlike msgShort, msg appends the manager's toString after a semicolon.
	 */
	private String msg(String msg) {
		return msgShort(msg + "; " + this);
	}

}
