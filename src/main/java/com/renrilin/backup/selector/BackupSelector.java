package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.utils.AWorker;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupSelector extends AWorker {

	/**
	 * Longest sleep between passes. Wakeup intervals are only recorded when shorter than this.
	 */
	private static final long DEFAULT_DELAY = 1000 * 60 * 15; // 15 minutes

	private static final long MIN_TODO_TIME = 1000 * 60 * 30; // 30 minutes

	private static final Logger log = Logger.getLogger(BackupSelector.class.getName());

	private final BackupSelectorRule<TargetSet> rule = new BackupSelectorRule<TargetSet>();

	private final BackupManager bm;

	private RequestedTargetSet requested;

	private TargetSet selected;

	/**
	 * 0 means no earlier wakeup is wanted. The smallest value set during a pass wins, and it is
	 * reset after each wait.
	 */
	private long nextBackupWakeupInterval = 0;

	/**
	 * Set under the monitor, so a wakeup that arrives between select() and the wait makes doWork
	 * skip the wait instead of being lost.
	 */
	private boolean wakeup;

	private WakeupCode wakeupCode;

	public BackupSelector(BackupManager bm) {
		super("BckpSel");
		this.bm = bm;
	}

	public synchronized void setRequestedTarget(long targetGuid, Long backupSetId) {
		assert backupSetId != null;
		requested = new RequestedTargetSet(targetGuid, backupSetId);
	}

	/**
	 * Clears only when the target guid matches and the set ids are equal, or either set id is
	 * null.
	 */
	public synchronized void clearRequestedTarget(long targetGuid, Long backupSetId) {
		if (requested != null && requested.getTargetGuid() == targetGuid
				&& (backupSetId == null || requested.getBackupSetId() == null || requested.getBackupSetId().equals(backupSetId))) {
			requested = null;
		}
	}

	private synchronized void clearRequested(RequestedTargetSet expected) {
		if (requested == expected) {
			requested = null;
		}
	}

	@Override
	protected void doWork() throws Exception {
		try {
			// Every Throwable is caught here so the wait below still runs. On OutOfMemoryError,
			// handleException already waits an hour.
			select();
		} catch (Throwable e) {
			handleException(e);
		}

		final boolean updateInProgress = bm.getBackupSetsManager().isUpdateInProgress();

		synchronized (this) {
			if (!wakeup) {
				long delay = DEFAULT_DELAY;
				// A pending wakeup interval wins. Otherwise, with nothing selected while backup
				// sets are being updated, the selector retries after 30 s.
				if (nextBackupWakeupInterval > 0 && nextBackupWakeupInterval < delay) {
					delay = nextBackupWakeupInterval;
				} else if (selected == null && updateInProgress) {
					delay = 30000;
				}
				ThreadUtils.wait(this, delay);
			}
			wakeup = false;
		}

		// Cleared after every wait, so each pass must request an early wakeup again.
		nextBackupWakeupInterval = 0;
	}

	@Override
	public void wakeup() {
		// A plain wakeup is recorded as SelectorStopped.
		wakeup(WakeupCode.SelectorStopped);
	}

	public void wakeup(WakeupCode wakeupCode) {
		synchronized (this) {
			wakeup = true;
			this.wakeupCode = wakeupCode;
			if (finer()) {
				log.trace(msg("wakeup() " + wakeupCode));
			}
			super.wakeup();
		}
	}

	/**
	 * Order matters: validation starts first, restores take precedence over backup, and busy or
	 * battery stops the running backup without skipping the recommendation.
	 */
	private void select() {
		if (finer()) {
			log.trace(msg("select()...entering - " + bm));
		}

		// if the backup is no longer started, make sure no backups are running.
		if (!bm.isStarted()) {
			log.info(msg("select(): Backup is no longer started, stopping all targets - " + bm));
			// Stopping the selection first clears selected before every client is stopped.
			stopSelectedBackup(BackupStopCode.DISABLED);
			Collection<BackupClient> targets = bm.getBackupClients();
			for (BackupClient target : targets) {
				target.stop(BackupStopCode.DISABLED);
			}
		} else {

			startValidation();

			boolean restoring = startRestoreJobs();
			if (restoring) {
				// While a restore runs on a target selected for restore, the backup selection is
				// stopped and nothing new is selected in this pass.
				if (isTargetSelected()) {
					stopSelectedBackup(BackupStopCode.RESTORING);
				}

			} else {

				// check to see if the system is busy.
				boolean systemBusy = bm.isSystemBusy();
				if (systemBusy) {
					stopSelectedBackup(BackupStopCode.BUSY);
				}

				// check to see if the battery is blocked.
				boolean battery = bm.isBatteryBlocked();
				if (battery) {
					stopSelectedBackup(BackupStopCode.BATTERY);
				}

				TargetSet recommended;
				if (bm.hasDataKey()) {
					recommended = getRecommendedTargetSet();
					// A recommendation is dropped unless its set shows file update activity or has
					// files left to back up.
					if (recommended != null && (recommended.getStats().isFileUpdateActivity() || recommended.getStats().getNumRemainingFilesToBackup() > 0)) {
						if (finer()) {
							log.trace("select(): recommended=" + recommended.toId());
						}
					} else {
						if (finer()) {
							log.trace("select(): recommended=none");
						}
						recommended = null;
					}
				} else {
					log.debug(msg("select(): Backup is missing the private key, stopping outbound backup - " + bm));
					recommended = null;
				}

				if (recommended != null) {
					// compare the current target to the selected target
					boolean changingSelected;
					// isTargetSelected may clear selected when its target is disconnected or
					// closing.
					if (isTargetSelected() && selected.equals(recommended)) {
						changingSelected = false;
					} else {
						changingSelected = true;
					}

					// stop the last client
					if (isTargetSelected() && changingSelected) {
						if (finer()) {
							log.trace(msg("Stopping backup target and using another."));
						}
						stopSelectedBackup(BackupStopCode.USING_ANOTHER);
					}

					// start this one
					selected = recommended;
					if (changingSelected && selected.getStats().getNumRemainingFilesToBackup() > 0) {
						log.info(msg("select() SELECTED - " + selected.toId()));
					}
					// The started state is checked again because it can change during the pass.
					if (bm.isStarted()) {
						bm.setCurrentBackupEntitySiteLocal(selected.getBackupTarget().isSiteLocal(), "Outbound backup for " + selected);
						// While busy or battery blocked, the set stays selected but is not
						// started. A later pass starts it.
						if (!bm.isSystemBusy() && !bm.isBatteryBlocked()) {
							// start the client if there is something to backup.
							if (selected.getStats().getNumRemainingFilesToBackup() > 0) {
								selected.getBackupTarget().startBackup(selected.getBackupSetId());
							} else {
								if (finer()) {
									log.trace(msg("select() Stopping selected (nothing todo) - " + selected.toId()));
								}
								// Nothing to back up stops the target and clears the selection.
								stopSelectedBackup(BackupStopCode.NORMAL);
							}
						}
					}
				} else {
					if (finer()) {
						log.trace(msg("select() NOTHING SELECTED."));
					}
					stopSelectedBackup(BackupStopCode.NORMAL);
				}

				if (finer()) {
					log.trace(msg("select()...exiting"));
				}
			}

		}
	}

	private void startValidation() {
		// can't validate if the data key isn't available.
		if (bm.hasDataKey()) {
			// start all targets that request validation.
			Collection<BackupClient> targets = bm.getBackupClients();
			for (BackupClient target : targets) {
				if (target.isValidationNeeded() && target.isUsingForBackup() && target.isConnected()
						&& target.isAuthorized() && target.isBackupReady()) {
					// validate target
					target.stop(BackupStopCode.VALIDATION_NEEDED);
					target.validateManifest();
				}
			}
		} else {
			if (finer()) {
				log.trace(msg("startValidation(): Backup is missing the private key, skipping validation. " + bm));
			}
		}
	}

	private boolean startRestoreJobs() {
		if (finer()) {
			log.trace("BackupSelector", "startRestoreJobs", new Object[0]);
		}
		StringBuilder b = new StringBuilder();
		boolean restoreJobExists = false;
		boolean restoring = false;

		// start any restore jobs that are available
		Collection<BackupClient> targets = bm.getBackupClients();
		for (BackupClient target : targets) {
			RestoreJob job = target.getRestoreJob();
			if (job != null) {
				restoreJobExists = true;
				// can the job start?
				boolean jobAvailable = job.isAvailable(b);
				if (jobAvailable) {
					boolean targetAvailable = target.isAvailable(b, true);
					if (targetAvailable) {
						// {1} is the restore id and {0} the target id, so each label gets its own
						// value. The # pattern prints 12345, not 12,345.
						b.append(MessageFormat.format("    START - job={1,number,#}, target={0,number,#}\n", job.getTargetId(), job.getRestoreId()));
						target.startRestore();
						// True if any target started here is selected for restore.
						restoring |= target.isSelectedForRestore();
					}
				}
			}
		}

		if (finer()) {
			if (restoreJobExists) {
				if (b.length() > 0) {
					log.trace(msg("Start Restores:") + "\nStart Restores:\n" + b);
				}
			}
		}

		if (finer()) {
			log.trace(getClass().getName(), "startRestoreJobs", "restoring=" + restoring);
		}
		return restoring;
	}

	/**
	 * Precedence: a live user request, then the current selection if it should be kept, then the
	 * rule over all backup sets.
	 */
	private TargetSet getRecommendedTargetSet() {

		if (finer()) {
			log.trace("BackupSelector", "getRecommendedTargetSet", new Object[0]);
		}
		StringBuilder logBuffer = new StringBuilder();

		TargetSet requestedTarget = getRequested(logBuffer);

		if (requestedTarget == null) {
			TargetSet existing;
			if (isTargetSelected()) {
				existing = selected;
			} else {
				existing = null;
			}

			// keep using what's selected?
			if (existing != null) {
				if (finer()) {
					logBuffer.append("    RECOMMENDED (already selected) - " + existing.toId() + "\n");
				}

				// Returns existing if it should still be used.
				existing = getAndUseSelected(existing, logBuffer);

				if (existing != null) {
					requestedTarget = existing;
					// Skip the rest of the scanning
					return requestedTarget;
				}
			}

			// Get the recommendation from the sorted backup sets
			SortedBackupSets<TargetSet> backupSets = getSortedBackupSets();
			try {
				requestedTarget = rule.getRecommended(backupSets, logBuffer);
			} finally {
				// Runs in finally so the collected reasons are logged even when the rule throws.
				if (finer() && !backupSets.getSets().isEmpty()) {
					if (logBuffer.length() > 0) {
						log.trace(msg("Select Backup:") + "\nSelect Backup:\n" + logBuffer);
					}
				}
			}
		}
		return requestedTarget;
	}

	private SortedBackupSets<TargetSet> getSortedBackupSets() {
		SortedBackupSets<TargetSet> backupSets = new SortedBackupSets<TargetSet>();

		Map<Long, BackupClient> targets = getTargets();
		List<BackupSetConfig> prioritySortedBackupSets = bm.getConfig().backupSets.values();
		for (BackupSetConfig set : prioritySortedBackupSets) {
			BackupSet backupSet = new BackupSet(this, set);
			backupSets.add(backupSet);

			List<DestinationConfig> dests = set.destinations.values();
			// Counts every configured destination, including those with no matching client.
			backupSets.updateMax(dests.size());

			for (DestinationConfig dest : dests) {
				BackupClient target = targets.get(dest.getId());
				if (target != null) {
					// Destinations without a matching client are left out, so a set can stay
					// empty.
					backupSet.add(new TargetSet(target, set.getId()));
				}
			}
		}
		return backupSets;
	}

	private Map<Long, BackupClient> getTargets() {
		Map<Long, BackupClient> map = new HashMap<Long, BackupClient>();
		Collection<BackupClient> targets = bm.getBackupClients();
		for (BackupClient target : targets) {
			// With duplicate target ids, the last client wins.
			map.put(target.getTargetId(), target);
		}
		return map;
	}

	private TargetSet getRequested(StringBuilder logBuffer) {
		// Another thread can replace or clear the request, so one reference is used throughout.
		RequestedTargetSet requested = this.requested; // copy ref for thread safety
		if (requested != null) {

			// clear expired requests
			final boolean expired = requested.isExpired();
			if (expired) {
				if (finer()) {
					log.trace("BSEL::isRequested() CLEARING REQUESTED; EXPIRED - " + requested);
				}
				clearRequested(requested);
				return null;
			}

			BackupClient target = bm.getBackupClient(requested.getTargetGuid());

			// An unknown or unavailable target returns null but keeps the request for a later
			// pass.
			if (target == null) {
				return null;
			}

			final boolean available = isAvailableForBackup(target, logBuffer);
			if (!available) {
				return null;
			}

			// does the requested target still have something to back up?
			final TargetSet set = new TargetSet(target, requested.getBackupSetId());
			final FileTodoStats fts = set.getStats();
			if (fts.isFileUpdateActivity() || fts.getNumRemainingFilesToBackup() > 0) {
				if (finer()) {
					logBuffer.append("    RECOMMENDED (requested by user) - " + set.toId() + ", fileUpdateActivity=" + fts.isFileUpdateActivity() + ", numRemaining="
							+ fts.getNumRemainingFilesToBackup() + "\n");
				}
				return set;
			}

			// nothing remaining
			if (finer()) {
				log.trace("BSEL::isRequested() CLEARING REQUESTED; NOTHING TODO - " + target.getTargetId());
			}
			clearRequested(requested);
		}
		return null;

	}

	private TargetSet getAndUseSelected(TargetSet targetSet, StringBuilder logBuffer) {
		final BackupClient tgt = targetSet.getBackupTarget();
		final FileTodoStats ftStats = targetSet.getStats();
		final boolean available = isAvailableForBackup(targetSet.getBackupTarget(), logBuffer);
		if (!available) {
			targetSet = null;
		} else {

			final boolean ok = isOkToRecommendForBackup(targetSet, logBuffer);
			if (!ok) {
				targetSet = null;
			} else {
				// determine reason we should keep using the same target set.
				if (tgt.isValidating()) {
					logBuffer.append("    RECOMMENDED (keep using selected that is still validating) - " + targetSet.toId() + "\n");
				} else if (ftStats.isFileUpdateActivity() && ftStats.getNumRemainingFilesToBackup() > 0) {
					logBuffer.append("    RECOMMENDED (keep using selected because scan in progress and has remaining todos) - " + targetSet.toId() + ", " + ftStats + "\n");
				} else {
					if (tgt.isBackingUp()) {
						// keep using selected if the current todo has run longer than the backup frequency but less than MIN_TODO_TIME
						FileTodo currentTodo = ftStats.getSendingFileTodo();
						if (currentTodo == null) {
							currentTodo = ftStats.getAnalyzingFileTodo();
						}
						if (currentTodo != null) {
							final long todoStartTime = currentTodo.getStartTime();
							final long duration = System.currentTimeMillis() - todoStartTime;
							if (duration > bm.getConfig().backupSets.get(targetSet.getBackupSetId()).retentionPolicy.backupFrequency.getValue()
									&& duration < MIN_TODO_TIME) {
								final String msg = "    RECOMMENDED (keep using selected to make more progress) - " + targetSet.toId() + ", duration=" + duration
										+ ", wakeupCode=" + wakeupCode;
								logBuffer.append(msg + "\n");
								log.debug(msg);
								// Recheck after 30 s rather than waiting the full 15 minutes.
								setNextBackupWakeupInterval(30 * 1000);
								return targetSet;
							}
						}
					}
					targetSet = null;
				}
			}
		}
		return targetSet;
	}

	/**
	 * Checks run in order: client availability, backup permission, hosted permission for hosted
	 * targets, then free space. Reasons are logged only at trace level.
	 */
	boolean isAvailableForBackup(BackupClient target, StringBuilder logBuffer) {
		// check target once
		boolean available = target.isAvailable(logBuffer, false);
		if (available) {
			// check for permission denial
			if (!bm.getLicense().isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
				String msg = "SKIP (backup denied, no permission to backup) - permission=" + C42PermissionBackup.Backup.BACKUP + ", target=" + target;
				if (finer()) {
					logBuffer.append("    " + msg + "\n");
				}
			} else if (target.isHosted() && !bm.getLicense().isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
				String msg = "SKIP (backup denied, no permission to backup to CPC) - permission=" + C42PermissionBackup.Backup.HOSTED + ", target=" + target;
				if (finer()) {
					logBuffer.append("    " + msg + "\n");
				}
			} else {

				// check for out of space
				BackupClientStats stats = target.getStats();
				if (stats.isOutOfSpace()) {
					if (finer()) {
						logBuffer.append("    SKIP (out of space) - " + target + "\n");
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}

	boolean isOkToRecommendForBackup(TargetSet targetSet, StringBuilder logBuffer) {
		if (targetSet.getBackupTarget().isUsingForBackup()) {

			BackupClientStats stats = targetSet.getBackupTarget().getStats();
			FileTodoStats fts = stats.getFileTodoStats(targetSet.getBackupSetId());
			if (fts.isPaused()) {
				if (finer()) {
					logBuffer.append("    SKIP (backup paused) - " + targetSet.toId() + "\n");
				}
			} else {

				RunWindow runWindow = bm.getConfig().backupSets.get(targetSet.getBackupSetId()).backupRunWindow.getValue();
				try {
					// An unparsable run window counts as within the window.
					if (!runWindow.within()) {
						if (finer()) {
							logBuffer.append("    SKIP (not within backup run window) - " + targetSet.toId() + ", " + runWindow + "\n");
						}
						return false;
					}
				} catch (ParseException e) {
					// an unparsable run window does not block the backup.
					log.warn(msg("Unable to parse " + runWindow));
				}

				final long now = System.currentTimeMillis();
				final long nextBackupTimestamp = fts.getNextBackupTimestamp();
				if (nextBackupTimestamp > now) {
					final long delay = nextBackupTimestamp - now;
					if (delay < DEFAULT_DELAY) {
						// Wake up when the next backup is due, e.g. a timestamp 5 minutes away
						// gives 300000 ms.
						setNextBackupWakeupInterval(delay);
					}
					if (finer()) {
						logBuffer.append("    SKIP (next backup not OK until " + new Date(nextBackupTimestamp) + ") - " + targetSet.toId() + "\n");
					}
					return false;
				}
				return true;
			}
		}
		return false;
	}

	private void setNextBackupWakeupInterval(long delay) {
		// Keeps the smallest positive interval: 30000 followed by 300000 stays 30000.
		if (nextBackupWakeupInterval > 0) {
			nextBackupWakeupInterval = Math.min(nextBackupWakeupInterval, delay);
		} else {
			nextBackupWakeupInterval = delay;
		}
	}

	private void stopSelectedBackup(BackupStopCode stopCode) {
		// Does nothing when nothing is selected.
		if (selected != null) {
			selected.getBackupTarget().stopBackup(stopCode);
			selected = null;
		}
	}

	@Override
	protected boolean handleException(Throwable e) {
		try {
			if (e instanceof OutOfMemoryError) {
				// report the out of memory error as an event instead of logging it here.
				bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupSelector!"));
				// Waits an hour on this monitor after reporting the error.
				ThreadUtils.wait(this, 1 * 60 * 60 * 1000);
			} else {
				log.warn(msg("Exception in BackupSelector " + e), e);
			}
		} catch (Throwable e1) {
			// Errors while reporting are logged and never rethrown. The method always returns
			// true.
			log.info(msg("UNEXPECTED Exception in BackupSelector while logging another exception - e1=" + e1 + ", e=" + e));
		}
		return true;
	}

	private boolean isTargetSelected() {
		if (selected != null) {
			// A disconnected or closing target is dropped without calling stopBackup.
			if (!selected.getBackupTarget().isConnected() || selected.getBackupTarget().isClosing()) {
				selected = null;
			}
		}
		return selected != null ? selected.getBackupTarget().isSelected() : false;
	}

	/**
	 * Static because BackupSelectorRule uses it to decide whether to build log text.
	 */
	protected static final boolean finer() {
		return log.isTraceEnabled();
	}

	private final String msg(String m) {
		return "BSEL:: " + m + "; " + this;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", wakeup = ").append(wakeup);
		buffer.append(", wakeupCode = ").append(wakeupCode);
		buffer.append(", nextBackupWakeupInterval = ").append(nextBackupWakeupInterval);
		buffer.append(", selectedTarget = ").append(selected);
		buffer.append(", requestedTarget = ").append(requested);
		buffer.append("]");
		return buffer.toString();
	}

}
