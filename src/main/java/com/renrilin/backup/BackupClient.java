/*
 * Runs the source side of one backup target. It selects the target for backup or restore, checks
 * and syncs the local manifest against the remote side before the backup queue runs, feeds restore
 * data into per-file restore handlers, and answers manifest queries locally or passes them on. A
 * backup start goes startBackup, validateManifest, a ValidateManifestMessage, then
 * validateManifestResult. That step either hands the work to the sync handler or calls
 * doneValidating, which starts the BackupQueue. A restore goes startRestore, restoreStarted,
 * fileRestoreStarted, restoreBackupData for each block, fileRestoreDone or fileRestoreFailed, and
 * ends in restoreStopped. Selection and validation flags are guarded by the instance monitor;
 * restore state lives in a RestoreReceiveControl and queued backup work in a BackupQueue.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.ClientSyncHandler;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.BackupClientMessageReceiver;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupServerSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreReceiveControl;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client end of a backup entity, typed with client stats, client manifest manager and client sync
 * handler. Most state-changing methods are synchronized on this instance. A nested call such as
 * setValidationNeeded stopping a backup from inside validation therefore runs under the lock its
 * caller already holds.
 */
public class BackupClient extends BackupEntity<BackupClientStats,ClientManifestManager,ClientSyncHandler> {
    /**
     * Six hours in milliseconds (1000*60*60*6 = 21,600,000). performPeriodicCheck resends usage
     * stats for an idle target once this much time has passed since backupUsageTime.
     */
    private static final long BACKUP_USAGE_SND_DELAY = (1000 * 60 * 60 * 6);
    private static final Logger log = Logger.getLogger(BackupClient.class.getName());

    /**
     * Target ids that, together with the hosted flag, make isHostedCloud true; matched against
     * getTargetId() with LangUtils.in.
     */
    private static final long[] CLOUD_TARGETS = new long[] {42L, 41L};
    /**
     * Wall-clock millis of the last usage-stats send attempt in updateAndSendBackupUsageStats.
     * reset sets it to 0, so the first idle periodic check after a reset sends stats at once.
     */
    private long backupUsageTime;
    /**
     * Cache of related-source search state keyed by source id. It is guarded by synchronizing on
     * the map itself, not on this, so lookups do not wait on the client lock.
     */
    private final Map<Long,RelatedSourceFiles> relatedSourceFiles = new HashMap<Long,RelatedSourceFiles>();

    /**
     * Holds the current restore job, its RestoreEnv and the per-file RestoreHandler. Every restore
     * callback reads these from here and ignores data when any of them has been cleared.
     */
    private final RestoreReceiveControl restoreControl = new RestoreReceiveControl();
    /**
     * Starts as the target's isCpc value and can be changed by setAuthority. When true and the
     * usage-stats message reached the remote side, the usage event no longer asks for a separate
     * send to the authority.
     */
    private boolean authority;
    private final boolean hosted;

    /**
     * Number of consecutive failed validations that led to a sync. connect, a valid manifest and a
     * cleared manifest reset it to 0, and going above 3 forces a full manifest replace.
     */
    private int syncCount;
    /**
     * Number of validation attempts in the current round. A fresh validateManifest resets it to 0
     * before counting; revalidateManifest keeps counting.
     */
    private int validationCount;
    /**
     * Can only hold true while the target is used for backup; setValidationNeeded enforces this.
     */
    private boolean validationNeeded;
    /**
     * True from the start of a manifest replace until doneValidating; clearing it through
     * setReplacing fires a RescanEvent.
     */
    private boolean replacing;
    private boolean selectedForBackup;
    /**
     * Backup set passed to backupQueue.startBackup once validation finishes.
     * clearSelectedForBackup leaves it unchanged, so it keeps the last selected set.
     */
    private Long currentBackupSetId;
    private boolean selectedForRestore;

    /**
     * Created in the constructor with this client as owner. stopBackup stops it, closeEntity
     * closes it, and doneValidating is where it is started.
     */
    private final BackupQueue backupQueue;

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    /**
     * @param context
     * @param usingForBackup
     * @see com.renrilin.backup.BackupEntity#BackupEntity(com.renrilin.backup.BackupEntityContext, boolean)
     */
    BackupClient(BackupEntityContext context, boolean usingForBackup) {
        // super runs first, so the context's target is available before authority and hosted are
        // copied from it; hosted is fixed for the object's life.
        super(context, usingForBackup);
        this.authority = context.getTarget().isCpc();
        this.hosted = context.getTarget().isHosted();
        backupQueue = new BackupQueue(this);
    }

    @Override
    protected ClientSyncHandler initSyncHandler(BackupEntity backupEntity) {
        // Ignores the passed entity and binds the sync handler to this client.
        return new ClientSyncHandler(this);
    }

    /**
     * @see com.renrilin.backup.BackupEntity#getBackupManager()
     */
    @Override
    public BackupManager getBackupManager() {
        // Narrows the inherited manager to BackupManager; the license checks, config access and
        // timestamp calculation below all rely on that type.
        return (BackupManager) super.getBackupManager();
    }

    @Override
    protected synchronized void reset() {
        stop(BackupStopCode.DISCONNECT);
        super.reset();
        clearSelectedForBackup();
        clearRestoreJob();
        setValidationNeeded(false);
        replacing = false;
        closeRelatedBackupFilePaths();
        backupUsageTime = 0;
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    /**
     * @see com.renrilin.backup.BackupEntity#connect(com.renrilin.messaging.Session)
     */
    @Override
    synchronized void connect(Session session) {
        // Routes server messages to a BackupClientMessageReceiver and sync messages to this
        // client's sync handler, each wrapped in a MessageReceiverProxy. Resetting syncCount gives
        // each new session a fresh budget of three sync attempts before a forced replace.
        super.connect(session);
        session.setMessageReceiver(new MessageReceiverProxy(new BackupClientMessageReceiver(this)),
            IBackupServerMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupServerSyncMessage.class);
        this.syncCount = 0;
    }

    private Collection<File> getRetries() {
        // Files the backup queue marked for retry; they are carried in the BackupStoppedEvent.
        return backupQueue.getRetryFiles();
    }

    // ------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------

    @Override
    public void closeEntity() {
        // Stops backup and restore with CLOSED before closing the queue and restore env, so
        // neither is closed while still in use, then lets the base class close the rest.
        if (finer()) {
            logEnter("closeEntity");
        }
        stop(BackupStopCode.CLOSED);
        backupQueue.close();
        restoreControl.closeRestoreEnv();
        super.closeEntity();
    }

    /**
     * 
     * @see com.renrilin.backup.BackupEntity#authorize()
     */
    @Override
    public void authorize() {
        // After the base authorization, a target used for backup is flagged for validation.
        // Through setValidationNeeded this also stops a backup that is currently selected.
        super.authorize();
        if (super.isUsingForBackup()) {
            setValidationNeeded(true);
        }
    }

    public boolean isAuthority() {
        return authority;
    }

    public void setAuthority(boolean authority) {
        this.authority = authority;
    }

    public boolean isHosted() {
        return hosted;
    }

    public boolean isHostedCloud() {
        // True only when the target is hosted and its id is one of CLOUD_TARGETS.
        return hosted && LangUtils.in(getTargetId(), CLOUD_TARGETS);
    }

    public synchronized boolean isValidationNeeded() {
        return validationNeeded;
    }

    public synchronized int getValidationCount() {
        return validationCount;
    }

    /**
     * A true value sticks only while the target is used for backup; otherwise the flag is forced
     * false. Setting it true while selected for backup calls stopBackup with VALIDATION_NEEDED,
     * which clears the selection, so a new startBackup is needed. Example: not used for backup,
     * setValidationNeeded(true) leaves the flag false and stops nothing.
     */
    public synchronized void setValidationNeeded(boolean validationNeeded) {
        if (validationNeeded) {
            if (isUsingForBackup()) {
                this.validationNeeded = true;
                if (selectedForBackup) {
                    log.debug(msg("Validation is needed...stopping backup"));
                    stopBackup(BackupStopCode.VALIDATION_NEEDED);
                }
            } else {
                this.validationNeeded = false;
            }
        } else {
            this.validationNeeded = false;
        }
    }

    public synchronized boolean isReplacing() {
        return replacing;
    }

    /**
     * Acts only on a change of value. The true to false transition sends a RescanEvent; a repeated
     * false sends nothing.
     */
    public synchronized void setReplacing(boolean replacing, Long backupSetId) {
        if (this.replacing != replacing) {
            if (replacing) {
                this.replacing = true;
            } else {
                this.replacing = false;
                sendEvent(new RescanEvent(this));
            }
        }
    }

    public boolean isCacheBeingMaintained() {
        // Returns false here; isAvailable consults it before allowing a restore from this target's
        // own source.
        return false;
    }

    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        if (isUsingForBackup() && !usingForBackup) {
            log.debug(msg("No longer using target for backup...stopping backup (if any)"));
            stopBackup(BackupStopCode.NOT_USING);
        } else if (!isUsingForBackup() && usingForBackup) {
            log.debug(msg("Start using target for backup..."
                + (okToDeleteManifest ? "clearing cache and " : "") + "flagging for validation needed"));
            if (okToDeleteManifest) {
                getManifestMgr().clear();
            }
            setValidationNeeded(true);
        }
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        if (changed) {
            getStats().clearResumeTimes();
        }
        return changed;
    }

    /**
     * Marks this target selected, remembers which set validation should start, and flags that
     * set's FileTodoStats as selected.
     */
    private synchronized void selectedForBackup(Long backupSetId) {
        this.selectedForBackup = true;
        currentBackupSetId = backupSetId;
        getStats().getFileTodoStats(backupSetId).setSelectedForBackup(true);
    }

    /**
     * Clears the flag and every set's selected state in stats; currentBackupSetId is kept.
     */
    private synchronized void clearSelectedForBackup() {
        this.selectedForBackup = false;
        getStats().clearSelectedForBackup();
    }

    /**
     * Keeps the flag and the remote restore stats' selected state in step.
     */
    private synchronized void setSelectedForRestore(boolean selected) {
        this.selectedForRestore = selected;
        getRemoteRestoreStats().setSelectedForRestore(selected);
    }

    /**
     * True when selected for either direction; the two selections are made exclusive by
     * startBackup and startRestore stopping each other.
     */
    public synchronized boolean isSelected() {
        return selectedForBackup || selectedForRestore;
    }

    public synchronized boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public synchronized boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    // ------------------------------------------------------------------------
    // Select for BACKUP or RESTORE
    // ------------------------------------------------------------------------
    /**
     * Stop both backup and restore selection
     */
    public synchronized void stop(BackupStopCode stopReasonCode) {
        // stopRestore(false) stops without marking the restore job as canceled.
        stopBackup(stopReasonCode);
        stopRestore(false);
    }

    /**
     * Starts the backup process.
     */
    public synchronized void startBackup(Long backupSetId) {
        assert backupSetId != null;
        if (finer()) {
            logEnter("startBackup", "selectedForBackup=" + selectedForBackup + ", backupSetId=" + backupSetId);
        }
        if (!selectedForBackup) {
            BackupManager backupMgr = getBackupManager();
            ILicense lic = backupMgr.getLicense();
            if (!lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                log.trace(msg("DENIED! Unable to start backup.  No permission: " + C42PermissionBackup.Backup.BACKUP
                    + ", backupSetId=" + backupSetId));
                return;
            }
            if (isHosted() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                log.trace(msg("DENIED! Unable to start backup to CPC.  No permission: "
                    + C42PermissionBackup.Backup.HOSTED + ", backupSetId=" + backupSetId));
                return;
            }

            stopRestore(false);

            if (super.isBackupReady()) {
                selectedForBackup(backupSetId);
                if (!isValidating()) {
                    log.debug(msg("startBackup. backupSetId=" + backupSetId));
                    validateManifest();
                } else {
                    log.debug(msg("BackupClient already validating. backupSetId=" + backupSetId));
                }
            } else {
                log.warn(msg("BackupClient's remote side is NOT ready for backup! backupSetId="
                    + backupSetId));
            }
        } else {
            if (finer()) {
                log.trace(msg("BackupClient backup already started. backupSetId=" + backupSetId));
            }
        }
    }

    /**
     * Stops the backup process.
     * 
     * @param stopReasonCode
     * @see BackupStopCode
     */
    public synchronized void stopBackup(BackupStopCode stopReasonCode) {
        if (finer()) {
            logEnter("stopBackup", "selectedForBackup=" + selectedForBackup + ", stopReasonCode=" + stopReasonCode);
        }
        if (selectedForBackup) {
            log.debug(msg("stopBackup: stopReasonCode=" + stopReasonCode));
            backupQueue.stopBackup(stopReasonCode);
            clearSelectedForBackup();
            sendStatsChangedEvent();
        } else {
            if (finer()) {
                log.trace(msg("BackupClient already stopped."));
            }
        }
    }

    // ------------------------------------------------------------------------
    // BACKUP messages/events
    // ------------------------------------------------------------------------

    @Override
    public void backupStarted(Long backupSetId) {
        // Records scan stats for the set and sends usage stats. The authority is included only
        // when nothing has been backed up yet. Example: a new target with 0 files backed up passes
        // true; one with 120 files passes false. It then tells the remote side the backup started.
        super.backupStarted(backupSetId);
        BackupManager bm = getBackupManager();
        bm.getBackupSetsManager().setScanStatsInTarget(backupSetId, this);
        int numFilesBackedUp = getStats().getNumFilesBackedUp();
        updateAndSendBackupUsageStats(numFilesBackedUp == 0, false, backupSetId);
        sendInfo(new BackupStartedMessage());
    }

    @Override
    protected BackupStartedEvent getBackupStartedEvent(BackupClientStats stats, Long backupSetId) {
        FileTodoStats fts = stats.getFileTodoStats(backupSetId);
        int numFilesTodo = fts.getNumRemainingFilesToBackup();
        long numBytesTodo = fts.getNumRemainingSourceBytes();
        return new BackupStartedEvent(this, numFilesTodo, numBytesTodo, backupSetId);
    }

    @Override
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
        super.backupStopped(backupSetId, stopReasonCode);
        boolean done = false;
        if (stopReasonCode.isComplete()) {
            setNextBackupTimestamp(backupSetId, "Backup completed.");
            FileTodoStats fts = getStats().getFileTodoStats(backupSetId);
            int numFilesTodo = fts.getNumRemainingFilesToBackup();
            if (numFilesTodo == 0) {
                done = true;
            } else {
                done = false;
            }
        }
        BackupUsageStats overall = updateAndSendBackupUsageStats(true, done, backupSetId);
        sendEvent(new BackupStoppedEvent(this, stopReasonCode, backupSetId, getRetries()));
        sendInfo(new BackupStoppedMessage(stopReasonCode, overall.getLastBackupTimestamp(),
            overall.getLastCompletedBackupTimestamp()));
        cleanupAfterBackup();
    }

    /**
     * Sends only while connected and swallows send failures after logging. Unlike logAndClose, a
     * failed informational message does not drop the session.
     */
    private void sendInfo(IBackupMessage msg) {
        if (isConnected()) {
            try {
                sendMessage(msg);
            } catch (MessageException e) {
                log.warn(msg("Problem sending message...ignoring - msg=" + msg + ", e=" + e));
            }
        }
    }

    /**
     * Timestamps are updated for the given sets whether or not anything is sent. Sending needs a
     * session, authorization and backup use. The usage event fires even when the remote send
     * failed, and backupUsageTime is stamped on every attempt. Returns the overall stats either
     * way.
     */
    public BackupUsageStats updateAndSendBackupUsageStats(boolean sendToAuthority, boolean done, Long... backupSetIds) {
        BackupUsageStats usageStats = updateLastBackupTimes(done, ArrayUtils.asNullSafeList(backupSetIds));
        // Now send these stats
        boolean sent = false;
        if (getSession() != null && isAuthorized() && isUsingForBackup()) {
            try {
                // First send msg to remote client
                sendMessage(new BackupUsageStatsMessage(usageStats));
                sent = true;
            } catch (Throwable e) {
                log.trace(msg("Problem sending backup usage stats...e=" + e));
            }
            // If not sent, notify via event so that it can be sent to authority
            sendToAuthority = (sendToAuthority && !(isAuthority() && sent));
            backupUsageTime = System.currentTimeMillis();
            sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));

        }
        return usageStats;
    }

    /**
     * Backup activity means at least one set id was given. Every listed set gets the same 'now',
     * and done also moves the last-completed time. Each stored properties file is written per set
     * when it exists. With an empty or null list no timestamps change, and only the overall stats,
     * with activity false, are returned.
     */
    private BackupUsageStats updateLastBackupTimes(boolean done, List<Long> backupSetIds) {
        boolean backupActivity;
        if (backupSetIds != null && backupSetIds.size() > 0) {
            backupActivity = true;
        } else {
            backupActivity = false;
        }
        if (backupActivity) {
            long now = System.currentTimeMillis();
            for (Long backupSetId : backupSetIds) {
                BackupClientStats stats = getStats();
                FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
                ftStats.setLastBackupTimestamp(now);
                if (done) {
                    ftStats.setLastCompletedBackupTimestamp(now);
                }
                // save to timestamps props
                BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
                if (props != null) {
                    props.setLastBackupTimestamp(backupSetId.longValue(), now);
                    if (done) {
                        props.setLastCompletedBackupTimestamp(backupSetId.longValue(), now);
                    }
                    props.store();
                }
            }
        }
        // Get the overall usage stats including system running status
        BackupManager bm = getBackupManager();
        boolean backupSystemStarted = bm.isStarted();
        BackupUsageStats overall = getStats().getOverallUsageStats(backupActivity, backupSystemStarted);
        if (backupActivity) {
            // The base entity's times come from the overall stats, which span all sets, not just
            // the ones updated here.
            super.updateLastBackupTimes(overall.getLastBackupTimestamp(),
                overall.getLastCompletedBackupTimestamp());
        }
        return overall;
    }

    /**
     * -1 marks both times as unset in stats; the stored properties entries for the set are removed
     * and saved.
     */
    private void clearLastBackupTimes(Long backupSetId) {
        BackupClientStats stats = getStats();
        FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
        ftStats.setLastBackupTimestamp(-1L);
        ftStats.setLastCompletedBackupTimestamp(-1L);
        // save to timestamps props
        BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
            props.clearLastBackupTimestamp(backupSetId);
            props.clearLastCompletedBackupTimestamp(backupSetId);
            props.store();
        }
    }

    /**
     * The next time comes from the backup manager, which takes the hosted flag into account. Stats
     * are updated first, so an exception while writing properties, logged only at debug, still
     * leaves the in-memory value set.
     */
    public void setNextBackupTimestamp(Long backupSetId, String msg) {
        BackupClientStats stats = getStats();
        BackupManager backupMgr = getBackupManager();
        long next = backupMgr.calculateNextBackupTimestamp(backupSetId, isHosted());
        log.info(msg(msg + " - next time for backup: " + new Date(next) + ", backupSetId=" + backupSetId));
        stats.getFileTodoStats(backupSetId).setNextBackupTimestamp(next);
        try {
            BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setNextBackupTimestamp(backupSetId, next).store();
            }
        } catch (Throwable e) {
            log.debug(msg("Exception setting next backup timestamp. backupSetId=" + backupSetId + ", " + msg
                + ", " + e));
        }
    }

    /**
     * Same pattern as setNextBackupTimestamp: the stats value is set first, and a failure writing
     * the properties file is only logged.
     */
    public void setResumeTimestamp(Long backupSetId, long resumeTimestamp) {
        BackupClientStats stats = getStats();
        log.info(msg("Resume time for backup: " + new Date(resumeTimestamp) + ", backupSetId=" + backupSetId));
        stats.getFileTodoStats(backupSetId).setResumeTime(resumeTimestamp);
        try {
            BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setResumeTimestamp(backupSetId, resumeTimestamp).store();
            }
        } catch (Throwable e) {
            log.debug(msg("Exception setting resume timestamp. backupSetId=" + backupSetId + ", "
                + e));
        }
    }

    // ------------------------------------------------------------------------
    // BACKUP status
    // ------------------------------------------------------------------------

    /**
     * @see com.renrilin.backup.BackupEntity#backupReady(BackupNotReadyCode)
     */
    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // A CAPACITY_REDUCED readiness code forces a revalidation. Out-of-space state is cleared
        // unless it comes from an authority-driven quota, which only that authority can lift. A
        // BackupReadyEvent is sent every time.
        super.backupReady(notReadyCode);
        if (notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED) {
            setValidationNeeded(true);
        }
        OutOfSpaceStats oss = getStats().getOutOfSpace();
        if (oss == null || !oss.isAuthorityDrivenQuota()) {
            setOutOfSpace(null);
        }
        sendEvent(new BackupReadyEvent(this));
    }

    /**
     * 
     * @see com.renrilin.backup.BackupEntity#backupNotReady(BackupNotReadyCode)
     */
    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // Captures the previous not-ready code before the base class overwrites it, so the event
        // is sent only on a change. Example: two calls with the same code send one event; ready
        // then not ready always sends. Backup and restore are always stopped.
        // MANIFEST_MIGRATION_NEEDED also asks the remote side to migrate, and a send failure
        // closes the session.
        BackupNotReadyCode existing;
        if (isBackupReady()) {
            existing = null;
        } else {
            existing = getStats().getBackupNotReadyCode();
        }
        super.backupNotReady(notReadyCode);
        stop(BackupStopCode.TARGET_NOT_READY);
        if (existing == null || existing != notReadyCode) {
            sendEvent(new BackupNotReadyEvent(this, notReadyCode));
        }

        if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
            try {
                log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
                sendMessage(new MigrateManifestMessage(getSourceId()));
            } catch (Throwable e) {
                logAndClose("Exception sending migrate manifest message!", e);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Validate / Sync manifest
    // ------------------------------------------------------------------------

    /**
     * Synchronize the manifest with the server
     */
    public void validateManifest() {
        validateManifest(false);
    }

    /**
     * Guards: no validation already running, backup queue stopped, and manifest openable. It marks
     * validation as running, clears the needed flag, counts the attempt and, if the target is no
     * longer used for backup, finishes at once. Otherwise it sends the local tx-log checksum, last
     * block number, identity-properties checksum, backup-set paths modified sum and selection
     * flag. The remote side compares these and answers through validateManifestResult.
     */
    private void validateManifest(boolean revalidate) {
        if (!isValidating()) {
            if (backupQueue.isRunning()) {
                // This should not occur! The backup queue MUST be stopped prior to starting a new one.
                log.warn(msg("BackupQueue running during validate manifest!"));
                return;
            }

            Manifest manifest = getManifestMgr().openManifest();

            if (manifest == null) {
                // This should not occur! It means that the manifest manager is in an INVALID state.
                log.warn(msg("Manifest is not initialized during validate manifest!"));
                return;
            }

            setValidating(true);
            setValidationNeeded(false);
            setValidateTime();
            // Example: validateManifest gives count 1, revalidateManifest then gives 2, and a
            // later validateManifest starts again at 1.
            if (!revalidate) {
                validationCount = 0;
            }
            validationCount++;

            // The early return below is inside the try, so the finally still closes the manifest.
            try {
                if (!super.isUsingForBackup()) {
                    log.debug(msg("SYNC:: Not using so skip validation."));
                    doneValidating();
                    return;
                }

                sendEvent(new ManifestValidationStartedEvent(this));
                // The new-block counter is reset before the last block number is read and sent.
                manifest.getSourceBlockManifest().resetNewBlockNumber();
                long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value txChecksum = manifest.getTxLog().getChecksum();

                BackupSourceIdentityProperties sourceProps = getBackupManager()
                    .getBackupSourceIdentityProperties(getTargetId());
                MD5Value propertiesChecksum = sourceProps.getChecksum();
                long pathsLastModifiedSum = getBackupManager().getConfig().backupSets.getBackupSetPathsLastModifiedSum();


                log.debug(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum="
                    + lastBlockNum + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModifiedSum="
                    + pathsLastModifiedSum + ", syncCount=" + syncCount + ", validationCount="
                    + validationCount + ", currentBackupSetId=" + currentBackupSetId));
                sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum,
                    pathsLastModifiedSum, selectedForBackup));
            } catch (Throwable e) {
                logAndClose("Exception validating manifest!", e);
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            log.trace(msg("Manifest already being validated."));
            // A request arriving during validation is absorbed by the running one, so the pending
            // flag is dropped.
            setValidationNeeded(false);
        }
    }

    /**
     * Revalidate the manifest without resetting the validation count
     */
    public synchronized void revalidateManifest() {
        // Clears the running flag first so the isValidating guard lets a new request through even
        // while one is in flight.
        setValidating(false);
        validateManifest(true);
    }

    /**
     * @param txValid
     * @param bmfValid
     * @param propsValid
     * @param pathsValid
     */
    public synchronized void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid,
        boolean pathsValid, long serverLastBlockNum, long syncTimestamp, boolean replace, boolean cancelValidating) {
        if (cancelValidating) {
            log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount="
                + validationCount + ", currentBackupSetId=" + currentBackupSetId));

            setValidating(false);
            closeSyncHandler();
            sendStatsChangedEvent();
            return;
        }

        Manifest manifest = getManifestMgr().openManifest();
        try {
            setValidateTime();

            if (replace || !txValid || !bmfValid || !propsValid || !pathsValid) {
                syncCount++;
                log.info(msg("SYNC:: Manifest validation failed. txValid=" + txValid + ", bmfValid=" + bmfValid
                    + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace
                    + "; Synchronizing... syncCount=" + syncCount + ", validationCount=" + validationCount
                    + ", currentBackupSetId=" + currentBackupSetId));

                ClientSyncHandler syncHandler = getSyncHandler();
                syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
                syncHandler.setServerLastBlockNum(serverLastBlockNum);
                if (replace == false) {
                    // Example: failures one to three sync normally; the fourth pushes syncCount to
                    // 4 and switches to a replace with FMF and BMF resume points reset to 0.
                    if (syncCount > 3) {
                        log.warn(msg("SYNC:: ERROR!! Replacing local manifest files with remote! "
                            + "Sync retry count reached syncCount=" + syncCount
                            + ". Clearing FMF & BMF resume points, currentBackupSetId=" + currentBackupSetId));
                        // We really don't know what the state of our local manifest is
                        getManifestMgr().getClientProperties().setFmfEntryNumber(0).setBmfRecordNumber(0L).store();
                        replace = true;
                    } else if (!txValid && manifest.getTxLog().getNumRecords() == 0L) {
                        // Go ahead and replace empty local manifests with remote on first try.
                        log.warn(msg("SYNC:: Replacing empty local target manifest files with remote server files!! currentBackupSetId="
                            + currentBackupSetId));
                        replace = true;
                    }
                } else {
                    log.warn(msg("SYNC:: Remote server told us to replace our local manifest files!!"
                        + " Clearing FMF & BMF resume points. currentBackupSetId=" + currentBackupSetId));
                    // A remote replace request resets the same FMF and BMF resume points, since a
                    // local position is meaningless against replaced files.
                    getManifestMgr().getClientProperties().setFmfEntryNumber(0).setBmfRecordNumber(0L).store();
                }

                if (replace) {
                    setReplacing(true, currentBackupSetId);
                    syncHandler.replaceManifest();
                } else {
                    syncHandler.syncManifest();
                }
            } else {
                log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount
                    + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
                // reset sync counters
                getManifestMgr().getClientProperties().setFmfEntryNumber(0).setBmfRecordNumber(0L).store();
                getManifestMgr().initStats();
                syncCount = 0;

                manifest.manifestValidated(syncTimestamp);
                // 48-bit maximum block number
                if (serverLastBlockNum > 281474976710655L) {
                    log.info(msg("SYNC:: INVALID BLOCK NUMBER: Backup not ready! - serverLastBlockNum="
                        + serverLastBlockNum));
                    backupNotReady(BackupNotReadyCode.INVALID_BLOCK_NUMBER);
                }

                doneValidating();
            }
        } catch (Throwable e) {
            logAndClose("SYNC:: Exception handling validate manifest result!", e);
        } finally {
            // Runs on every path, including the cancel-free error path, so the manifest handle is
            // released and unused files are closed.
            getManifestMgr().closeManifest(manifest);
            getManifestMgr().closeFilesIfUnused();
        }
    }

    /**
     * The order matters. Validation is marked finished and the sync handler closed before the done
     * event. Replacing is cleared next, which sends a RescanEvent only if a replace ran. Only
     * then, if still selected, is the keep-block state set and the queue started for
     * currentBackupSetId.
     */
    private void doneValidating() throws Exception {
        setValidating(false);
        log.debug(msg("SYNC:: ...done validating. " + (replacing ? "*REPLACE* " : "") + "syncCount="
            + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId="
            + currentBackupSetId));
        closeSyncHandler();
        sendEvent(new ManifestValidationDoneEvent(this));
        setReplacing(false, currentBackupSetId);

        if (selectedForBackup) {
            BackupArchiveProperties props = getManifestMgr().getProperties();
            // While the archive is reducing, the stored keep-block state is applied; otherwise it
            // is reset to 0.
            if (props.isReducing()) {
                byte keepBlockState = props.getKeepBlockState();
                setKeepBlockState(keepBlockState, "doneValidating(): reducing");
                log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
            } else {
                setKeepBlockState((byte) 0, "doneValidating(): not reducing");
            }
            backupQueue.startBackup(currentBackupSetId);
        }
        sendStatsChangedEvent();
    }

    /**
     * Stops the backup, then empties the local tx log. The next validation then reports an empty,
     * invalid log, which validateManifestResult replaces on the first failure. A failure to clear
     * is logged and validation still runs; validateManifest does nothing if one is already
     * running.
     */
    public void replaceManifest() {
        log.info(msg("REPLACE MANIFEST CALLED!"));
        stopBackup(BackupStopCode.VALIDATION_NEEDED);
        // Clear log since we're replacing it ...
        Manifest manifest = getManifestMgr().openManifest();
        try {
            manifest.getTxLog().clear();
        } catch (Exception e) {
            DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
            log.warn(d.getMessage(), d);
        } finally {
            getManifestMgr().closeManifest(manifest);
        }
        // Now replace
        validateManifest();
    }

    /**
     * @see com.renrilin.backup.BackupEntity#clearManifest()
     */
    @Override
    public void clearManifest() {
        // Only asks the remote side; local clearing waits for its answer in clearManifestResult. A
        // send failure closes the session.
        try {
            log.info(msg("Sending CLEAR MANIFEST!!!"));
            sendMessage(new ClearManifestMessage(getSourceId()));
        } catch (Throwable e) {
            logAndClose("Exception sending clear manifest!", e);
        }
    }

    /**
     * @param ok
     */
    public void clearManifestResult(boolean ok) {
        // On success the local manifest is cleared, the sync counter and manifest stats are reset,
        // and a RescanEvent is sent so the source is scanned again. On failure a validation-failed
        // event is sent and the session closed, as the existing comment explains.
        if (ok) {
            log.warn(msg("CLEARING MANIFEST!!! "));
            getManifestMgr().clear();
            syncCount = 0;
            getManifestMgr().initStats();
            sendEvent(new RescanEvent(this));
        }

        if (!ok) {
            sendEvent(new ManifestValidationFailedEvent(this));
            // Something went BAD!!
            // Without this guy we will keep validating and receiving msgs
            // that we have to ignore. So, disconnect and be done with it.
            log.error(msg("Problem clearing remote manifest! Disconnecting..."));
            super.closeSession();
        }
    }

    /**
     * Sends only when a checksum is given and the target is used for backup. When disconnected it
     * only logs, so nothing is queued for later. A send failure closes the session.
     */
    void dataKeyChanged(MD5Value dataKeyChecksum) {
        try {
            if (dataKeyChecksum != null && isUsingForBackup()) {
                if (isConnected()) {
                    log.info(msg("Sending data key changed - dataKeyChecksum=" + dataKeyChecksum));
                    sendMessage(new DataKeyChangedMessage(dataKeyChecksum));
                } else {
                    log.info(msg("BackupClient disconnected. Unable to send data key changed - dataKeyChecksum="
                        + dataKeyChecksum));
                }
            }
        } catch (Throwable e) {
            logAndClose("Exception sending data key changed - dataKeyChecksum=" + dataKeyChecksum,
                e);
        }
    }

    /**
     * Decrypts the entry with the manager's default 128 cipher pair and registers the source file
     * as a retry in every backup set that has FileTodoStats on this target. Without a cipher pair
     * it only warns. A CryptoException from decryption reaches the caller.
     */
    public void addForRetry(SecureBackupFile sbf) throws CryptoException {
        BackupManager bm = getBackupManager();
        ICipherPair cipher128 = bm.getDefaultCipherPair128();
        if (cipher128 != null) {
            BackupFile backupFile = sbf.toBackupFile(cipher128);
            log.debug(getIdPair() + "...added for retry - " + backupFile);
            File sourceFile = backupFile.getSourceFile();
            Collection<FileTodoStats> setsStats = ((BackupClientStats) getStats()).getAllFileTodoStats();
            for (FileTodoStats fts : setsStats) {
                bm.getBackupSetsManager().addRetry(fts.getBackupSetId(), sourceFile, isHosted());
            }
        } else {
            log.warn(msg("Data key MISSING when adding file for retry! " + sbf));
        }
    }

    /**
     * Queues the decrypted file for refresh in the first configured backup set whose destination
     * is this remote id; the break stops at one set. The current source file length is used as its
     * size. With no matching set or no cipher pair nothing is queued.
     */
    public void addForRefresh(SecureBackupFile sbf) throws IOException, CryptoException {
        BackupManager bm = getBackupManager();
        ICipherPair cipher128 = bm.getDefaultCipherPair128();
        if (cipher128 != null) {
            BackupFile backupFile = sbf.toBackupFile(cipher128);
            log.debug(getIdPair() + "...added for refresh - " + backupFile);
            File sourceFile = backupFile.getSourceFile();
            List<BackupSetConfig> sets = getBackupManager().getConfig().backupSets.values();
            for (BackupSetConfig set : sets) {
                if (set.isDestination(getRemoteId())) {
                    getBackupQueue().addRefreshFileTodoIndex(set.getId(), backupFile, sourceFile.length());
                    break;
                }
            }
        } else {
            log.warn(msg("Data key MISSING when adding file for refresh! " + sbf));
        }
    }

    /**
     * @param required
     */
    public void maintainArchive(boolean required) {
        try {
            log.info(msg("Sending MaintainArchive. required=" + required));
            sendMessage(new MaintainArchiveMessage(getSourceId(), required));
        } catch (Throwable e) {
            logAndClose("Exception sending maintain archive!", e);
        }
    }

    // ------------------------------------------------------------------------
    // RESTORE messages/events
    // ------------------------------------------------------------------------

    public boolean hasRestoreJob() {
        return getRestoreJob() != null;
    }

    public RestoreJob getRestoreJob() {
        return restoreControl.getRestoreJob();
    }

    public void setRestoreJob(RestoreJob job) {
        restoreControl.setRestoreJob(job);
    }

    /**
     * Clears the selection before dropping the job, so the restore stats never stay selected
     * without a job.
     */
    private void clearRestoreJob() {
        setSelectedForRestore(false);
        restoreControl.clearRestoreJob();
    }

    /**
     * Needs a job and an unselected restore. Either RESTORE or BACKUP permission is accepted.
     * Restoring this computer's own source from a hosted target also needs HOSTED, and a denial
     * there also drops the job. Example: a job for another source on a hosted target skips the
     * HOSTED check. It then stops the backup and any running remote restore, selects, records the
     * restore id and sends the wrapped job.
     */
    public synchronized void startRestore() {
        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        if (finer()) {
            logEnter("startRestore", "selectedForRestore=" + selectedForRestore + ", restoreJob=" + restoreJob);
        }
        if (restoreJob != null) {
            if (!selectedForRestore) {
                BackupManager backupMgr = getBackupManager();
                ILicense lic = backupMgr.getLicense();
                if (!lic.isAuthorized(C42PermissionBackup.Backup.RESTORE)
                    && !lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                    log.trace(msg("DENIED! Unable to start restore.  No permission: "
                        + C42PermissionBackup.Backup.RESTORE));
                    return;
                }
                if (isHosted() && (getSourceId() == restoreJob.getSourceId())
                    && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                    log.trace(msg("DENIED! Unable to restore from CPC. No permission: "
                        + C42PermissionBackup.Backup.HOSTED));
                    clearRestoreJob();
                    return;
                }
                
                stopBackup(BackupStopCode.RESTORING);
                if (super.isRemoteRestoring()) {
                    stopRemoteRestore(false);
                }
                // Checked only when assertions are enabled.
                assert restoreJob.isAvailable(null);
                setSelectedForRestore(true);
                getRemoteRestoreStats().setRestoreId(restoreJob.getRestoreId());
                try {
                    log.info(msg("Sending start restore message - job=" + restoreJob));
                    // A failure to send the start message closes the session through logAndClose.
                    sendMessage(new StartRestoreMessage(SecureRestoreJob.wrap(restoreJob)));
                } catch (Throwable e) {
                    logAndClose("Exception starting remote restore!", e);
                }
            } else {
                log.info(msg("BackupClient restore already started."));
            }
        } else {
            log.info(msg("BackupClient MISSING restore job when trying to start restore!"));
        }
    }

    /**
     * @param canceled
     */
    public void stopRestore(boolean canceled) {
        logEnter("stopRestore", "selectedForRestore=" + selectedForRestore);
        if (isSelectedForRestore()) {
            if (super.isRemoteRestoring()) {
                // Set the canceled flag in the job
                RestoreJob restoreJob = restoreControl.getRestoreJob();
                if (restoreJob != null) {
                    restoreJob.setCanceled(canceled);
                }

                if (super.isConnected()) {
                    stopRemoteRestore(canceled);
                }
                // Passing the job's own session timestamp lets restoreStopped's stale check match.
                // With no job, -1 is passed and restoreStopped does nothing, since it needs a job.
                restoreStopped(false, false, (restoreJob != null) ? restoreJob.getSessionTimestamp() : -1);
            } else {
                log.trace(msg("Stop restore requested but NOT restoring."));
            }
        } else {
            // Otherwise, they probably canceled a restore that never started!
            clearRestoreJob();
        }
    }

    /**
     * Tells the destination to stop its remote restore and waits for it; a failure closes the
     * session.
     */
    private void stopRemoteRestore(boolean canceled) {
        try {
            sendMessage(new StopRestoreMessage(canceled));
            waitForRestoreToStop();
        } catch (Throwable e) {
            logAndClose("Exception stopping remote restore!", e);
        }
    }

    /**
     * Polls every 100 ms and gives up after 2000 ms, about 20 polls; it returns early as soon as
     * the remote-restoring flag clears. Timing out is not treated as an error.
     */
    private void waitForRestoreToStop() {
        final long startTime = System.currentTimeMillis();
        long waitTime = 0;
        while (isRemoteRestoring()) {
            waitTime = System.currentTimeMillis() - startTime;
            if (waitTime >= 2000) {
                break;
            }
            ThreadUtils.delay(100);
        }
        if (finer()) {
            log.trace("... stopping restore, waited=" + waitTime);
        }
    }

    /**
     * Ignored if the job or env has been cleared. It decrypts the version with the job's cipher,
     * sets the current file in stats, builds a handler with the rule for ruleId and stores it.
     * With blocks to come and no hardlink, it waits for restoreBackupData calls. With no blocks or
     * a hardlink, it finishes the file at once. Any exception reports the file as failed.
     */
    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short ruleId, int numBlocks,
        RestoreMetadata restoreMetadata) {
        super.fileRestoreStarted(secureFileVersion);
        if (finer()) {
            logEnter("startRestoreBackupFile", "secureFileVersion=" + secureFileVersion + ", ruleId=" + ruleId
                + ", numBlocks=" + numBlocks + ", restoreMetadata=" + restoreMetadata);
        }
        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        final RestoreEnv restoreEnv = restoreControl.getRestoreEnv();
        if (restoreJob == null || restoreEnv == null) {
            log.debug(msg("Restore job or env have been cleared...skipping - "
                + "secureFileVersion=" + secureFileVersion));
            return;
        }

        // Starting restoring a backup file on this target
        FileVersion fileVersion = null;
        try {
            fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers()
                .getDefaultCipherPair128());
            long numSourceBytes = fileVersion.getVersion().getSourceLength();
            getRemoteRestoreStats().setCurrentFile(fileVersion.getPath(), numSourceBytes);
            RestoreHandler handler = new RestoreHandler(restoreEnv, restoreControl, restoreJob, secureFileVersion);
            IBackupRule rule = BackupRuleFactory.getRuleById(ruleId);
            handler.initRestoreFile(fileVersion, numBlocks, restoreMetadata, rule);
            restoreControl.setRestoreHandler(handler);

            // If numBlocks > 0, then we received a block(s) from the INITIAL target backup msg.
            if (numBlocks > 0 && !handler.isRestoreHardlinked()) {
                if (finer()) {
                    log.trace(getTargetId() + ": Start receiving restore data for "
                        + handler.getRestoreOutputFile());
                }
            } else {
                // This was an EMPTY file.
                if (finer()) {
                    log.trace(getTargetId() + ": No blocks.  Finish restore for " + handler.getRestoreOutputFile());
                }
                // If this is a hardlinked file, send a msg to the server telling them to note the hardlink
                if (handler.isRestoreHardlinked()) {
                    // A failure to report the hardlink is only logged; the local restore of the
                    // file still completes.
                    try {
                        sendMessage(new RestoreHardlinkedMessage(fileVersion.getFileId()));
                    } catch (Exception e) {
                        DebugException d = new DebugException(msg("Exception sending Restore Hardlinked message for "
                            + fileVersion + ", " + e), e);
                        log.warn(d.getMessage(), d);
                    }
                }
                // Restore an empty file
                restoreBackupData(null);
            }
        } catch (Throwable e) {
            log.warn(msg("Exception restoring file - "
                + (fileVersion != null ? fileVersion : secureFileVersion) + ", e=" + e), e);
            fileRestoreFailed(secureFileVersion);
        }
    }

    /**
     * Delegates with no result, so the overload below builds an unknown-problem result.
     */
    public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
        fileRestoreFailed(secureFileVersion, (RestoreResult) null);
    }

    @Override
    public void fileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) {
        super.fileRestoreFailed(secureFileVersion, result);
        IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreFailed");

        if (result == null) {
            // This should not occur! It should be set by previous code!
            result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
            result.setProblemUnknown();
        }

        if (getRemoteRestoreStats().addProblemResult(result)) {
            // If we have not already sent notice of this failure then send event
            sendEvent(new FileRestoreFailedEvent(this, fileVersion));
        }
    }

    /**
     * @param secureFileVersion
     * @param msg
     * @return the decrypted file version, or the secure one if it cannot be decrypted
     */
    private IFileVersion decryptFileVersionForRestore(SecureFileVersion secureFileVersion, String msg) {
        IFileVersion fileVersion = secureFileVersion;
        try {
            RestoreJob restoreJob = restoreControl.getRestoreJob();
            if (restoreJob != null) {
                fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers()
                    .getDefaultCipherPair128());
            }
        } catch (CryptoException e) {
            DebugException d = new DebugException("CryptoException decrypting secure file version: "
                + msg + ", " + secureFileVersion + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
        return fileVersion;
    }


    @Override
    public void restoreBackupData(BackupData backupData) {
        if (finer()) {
            logEnter("restoreBackupData", "backupData=" + backupData);
        }
        // Decrypt the backup data and restore the file
        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        final RestoreEnv restoreEnv = restoreControl.getRestoreEnv();
        final RestoreHandler restoreHandler = restoreControl.getRestoreHandler();

        if (restoreJob == null) {
            log.warn(msg("BACKUP DATA IGNORED! RestoreJob is null! " + "backupData=" + backupData));
            return;
        }
        if (restoreEnv == null) {
            log.warn(msg("BACKUP DATA IGNORED! RestoreEnv is null!! " + "backupData="
                + backupData));
            return;
        }
        if (restoreHandler == null) {
            log.warn(msg("BACKUP DATA IGNORED! Restore BackupHandler is null!! " + "backupData="
                + backupData));
            return;
        }
        if (backupData != null && restoreHandler.isRestoreHardlinked()) {
            if (log.isTraceEnabled()) {
                log.trace("BACKUP DATA IGNORED! Restore file was hardlinked!! " + "fileId="
                    + restoreHandler.getSecureFileVersion().getFileId() + ", backupData=" + backupData);
            }
            return;
        }

        if (backupData != null) {
            super.restoreBackupData(backupData);
        }

        // The handler returns null while it expects more blocks, and a result once the file is
        // complete or has failed.
        final RestoreResult result = restoreHandler.restoreBackupData(backupData);
        if (result != null) { // We have finished this restore file or received a restore error
            restoreHandler.close();
            final File restoreOutputFile = restoreHandler.getRestoreOutputFile();
            if (finer()) {
                log.trace(getTargetId() + ": Restore done for " + restoreOutputFile);
            }

            if (result.isOk()) {
                fileRestoreDone(restoreHandler.getSecureFileVersion());
            } else {
                fileRestoreFailed(restoreHandler.getSecureFileVersion(), result);
            }

            // For resource-file outputs, the last deferred metadata item is applied only after the
            // handler is closed and the outcome reported.
            if (restoreOutputFile instanceof ResourceFile) {
                MetadataItem last = restoreEnv.getLastDeferredRestoreMetadata((ResourceFile) restoreOutputFile);
                if (last != null) {
                    RestoreHandler.applyMetadata(restoreJob, last);
                }
            }
        }
    }

    /**
     * A fresh RestoreEnv is created for each started restore before the base class records the
     * start. Without a job no env is created, and later fileRestoreStarted calls skip their files.
     */
    public void restoreStarted() {
        if (finer()) {
            logEnter(msg("restoreStarted"));
        }
        RestoreJob restoreJob = restoreControl.getRestoreJob();
        if (restoreJob != null) {
            restoreControl.setRestoreEnv(new RestoreEnv(this, getManifestMgr(), null));
            super.restoreStarted(restoreJob);
        } else {
            log.warn(msg("RESTORE JOB MISSING in restoreStarted()!"));
        }
    }

    /**
     * @param completed
     * @param error
     */
    public void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
        // Ignore errors if a stale stop...
        RestoreJob job = restoreControl.getRestoreJob();
        if (job != null && job.getSessionTimestamp() == sessionTimestamp) {
            if (finer()) {
                logEnter(msg("restoreStopped"));
            }
            restoreControl.applyRemainingDeferredRestoreMetadata(job);
            RestoreStats rs = getRemoteRestoreStats();
            job.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
            if (error) {
                log.info("Remote restore stopped due to error, delaying resume time by 1 hour");
                job.setErrorDelay();
            }
            super.restoreStopped(job);
            restoreControl.closeRestoreEnv();
            clearRestoreJob();
        }
    }

    /**
     * The error delay is set here directly, so the stop is passed on without the error flag, as
     * not completed, and with the job's own timestamp so it is not seen as stale.
     */
    public void restoreNotReady() {
        logEnter(msg("restoreNotReady"));
        RestoreJob restoreJob = restoreControl.getRestoreJob();
        if (restoreJob != null) {
            restoreJob.setErrorDelay();
            restoreStopped(false, false, restoreJob.getSessionTimestamp());
        }
    }

    /**
     * @see com.renrilin.backup.BackupEntity#fileRestoreDone(com.renrilin.backup.manifest.SecureFileVersion)
     */
    @Override
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
        final RestoreJob restoreJob = restoreControl.getRestoreJob();
        if (restoreJob != null && getRemoteRestoreStats() != null) {
            super.fileRestoreDone(secureFileVersion);
            restoreJob.setNumBytesRestored(getRemoteRestoreStats().getNumBytesRestored());
            restoreJob.setNumFilesRestored(getRemoteRestoreStats().getNumFilesRestored());
            IFileVersion fileVersion = decryptFileVersionForRestore(secureFileVersion, "fileRestoreDone");
            sendEvent(new FileRestoreDoneEvent(this, fileVersion));
            restoreControl.closeRestoreHandler();
            restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        } else {
            log.debug(msg("The restore instructions have been cleared...skipping - "
                + secureFileVersion));
        }
    }

    // ------------------------------------------------------------------------
    // QUERY messages/events
    // ------------------------------------------------------------------------

    private boolean isLocal(long sourceId) {
        return (isChild() || (sourceId == 0) || (sourceId == getSourceId()));
    }

    /**
     * @throws IOException
     */
    public void getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        if (isLocal(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(),
                    backupQueryData.getBatchSize());
                SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(),
                    backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), batch);
                sendEvent(new ChildrenFileVersionsEvent(this, backupQueryData, set, batch.isDone()));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                sendMessage(new GetChildrenFileVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get children file versions!", e);
            }
        }
    }

    /**
     * Local queries return every version of one file id; remote ones are forwarded, and a send
     * failure closes the session.
     */
    public void getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        if (isLocal(backupQueryData.getSourceId())) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
                sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
            } finally {
                getManifestMgr().closeManifest(manifest);

            }
        } else {
            try {
                sendMessage(new GetAllVersionsMessage(backupQueryData));
            } catch (Throwable e) {
                logAndClose("Exception sending get all versions!", e);
            }
        }
    }

    /**
     * @throws CryptoException
     * @throws IOException
     */
    public void searchFileVersions(BackupQueryData backupQueryData, String searchRegex, ICipherPair cipher128,
        FileVersionSetBatch batch) throws IOException, CryptoException {
        if (finer()) {
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex
                + ", backupQueryData=" + backupQueryData);
        }
        long sourceId = backupQueryData.getSourceId();
        if (isLocal(sourceId)) {
            Manifest manifest = getManifestMgr().openManifest();
            try {
                SecureFileVersionSet fileVersionSet = manifest.searchForFileVersions(searchRegex,
                    backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), cipher128, batch);
                sendEvent(new SearchFileVersionsEvent(this, backupQueryData, fileVersionSet, batch.isDone()));
            } finally {
                getManifestMgr().closeManifest(manifest);
            }
        } else {
            try {
                RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
                relatedFiles.setCritiera(backupQueryData, searchRegex);
                SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();
                if (relatedPaths.isCurrent()) {
                    searchRelatedSourceFiles(relatedFiles, batch);
                } else {
                    rebuildRelatedSourceFiles(relatedFiles);
                }
            } catch (Throwable e) {
                logAndClose("Exception in search file versions!", e);
            }
        }
    }

    /**
     * Needs stored criteria and the default cipher pair; a missing cipher only warns. Matching
     * file ids are sent to the remote side, which answers with versions. With no match, an empty,
     * finished result event is sent locally. The paths file is closed on every path once opened.
     */
    private void searchRelatedSourceFiles(RelatedSourceFiles relatedFiles, FileVersionSetBatch batch) throws Exception {
        BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
        String searchRegex = relatedFiles.getSearchRegex();
        if (backupQueryData != null && searchRegex != null) {
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            BackupManager bm = getBackupManager();
            ICipherPair cipher128 = bm.getDefaultCipherPair128();
            if (cipher128 != null) {
                try {
                    paths.open();
                    Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, true, cipher128, batch);
                    if (fileIds.size() > 0) {
                        sendMessage(new SearchFileVersionsMessage(backupQueryData, fileIds, batch.isDone()));
                    } else {
                        sendEvent(new SearchFileVersionsEvent(this, backupQueryData,
                            new SecureFileVersionSet(), true));
                    }
                } finally {
                    paths.close();
                }
            } else {
                log.warn(msg("Data key MISSING when searching related source files! " + backupQueryData
                    + ", searchRegex=" + searchRegex));
            }
        }
    }

    /**
     * Empties the cached paths file and asks the remote side for the paths of sourceId; the
     * replies come back in chunks through buildRelatedPathsFile.
     */
    private void rebuildRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
        long sourceId = relatedFiles.getSourceId();
        SecureBackupFilePaths paths = relatedFiles.getPaths();
        try {
            paths.open();
            paths.clear();
            sendMessage(new GetRelatedPathsMessage(sourceId));
        } finally {
            paths.close();
        }
    }

    /**
     * Unlike the other queries, a send failure here is thrown to the caller instead of closing the
     * session.
     */
    public void getFileContents(BackupQueryData backupQueryData) throws MessageException {
        if (finer()) {
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        if (isLocal(backupQueryData.getSourceId())) {
            getLocalFileContents(backupQueryData);
        } else {
            sendMessage(new GetFileContentsMessage(backupQueryData));
        }
    }

    /**
     * Skipped when a FileContentsThread is already working on the same query. The count runs on
     * its own thread, which opens and closes its own manifest handle and reports through a
     * FileContentsEvent.
     */
    private void getLocalFileContents(final BackupQueryData backupQueryData) {
        if (!FileContentsThread.isProcessing(backupQueryData)) {
            // Count the file contents on a background thread
            final BackupClient client = this;
            FileContentsThread thread = new FileContentsThread(backupQueryData) {
                @Override
                protected void sendResults(FileContents contents) {
                    client.sendEvent(new FileContentsEvent(client, backupQueryData, contents));
                }

                @Override
                protected FileContents countFileContents() throws IOException {
                    Manifest manifest = client.getManifestMgr().openManifest();
                    try {
                        FileContents contents = manifest.getFileContents(backupQueryData.getFileId(),
                            backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), this);
                        return contents;
                    } finally {
                        client.getManifestMgr().closeManifest(manifest);
                    }
                }
            };
            thread.start();
        }
    }

    // ------------------------------------------------------------------------
    // Backup File Todo Sets (Undelete, compress, etc)
    // ------------------------------------------------------------------------

    public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
        stopBackup(BackupStopCode.NORMAL);
        backupQueue.addBackupFileTodoSet(backupSetId, anotherFileTodoSet);
        if (anotherFileTodoSet != null) {
            clearLastBackupTimes(backupSetId);
        }
        sendStatsChangedEvent();
    }

    public void deleteBackupFileTodoSet(Long backupSetId) {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.deleteBackupFileTodoSet(backupSetId);
        sendStatsChangedEvent();
    }

    public void clearFileTodos(Long backupSetId) {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.clearFileTodos(backupSetId);
        sendStatsChangedEvent();
    }

    // ------------------------------------------------------------------------
    // Stats
    // ------------------------------------------------------------------------

    /**
     * @param stats
     * @return boolean - True if this call resulted in a change to the target
     */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        boolean changed = super.setOutOfSpace(stats);
        if (stats != null) {
            stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
        }
        return changed;
    }

    /**
     * The remote manifest size is kept both in stats and, when the properties exist, in the stored
     * properties.
     */
    public void setRemoteBackupStats(BackupStats remoteStats) {
        if (fine()) {
            log.debug("REMOTE TARGET STATS:: " + remoteStats);
        }
        long remoteManifestSize = remoteStats.getManifestSize();
        getStats().setRemoteManifestSize(remoteManifestSize);
        BackupClientProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
            props.setRemoteManifestSize(remoteManifestSize).store();
        }
        sendStatsChangedEvent();
    }

    // ------------------------------------------------------------------------
    // Periodic Check
    // ------------------------------------------------------------------------

    /**
     * Ensure that backup usage stats have been sent every 6 hours
     * 
     * @see com.renrilin.backup.BackupEntity#performPeriodicCheck()
     */
    @Override
    public void performPeriodicCheck() {
        BackupClientStats stats = getStats();
        if (isUsingForBackup() && isConnected()) {
            BackupManager backupMgr = getBackupManager();
            ILicense lic = backupMgr.getLicense();
            if (lic.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                boolean valid = true;
                if (isHosted() && !lic.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                    valid = false;
                }
                if (valid) {
                    BackupUsageStats usage = stats.getOverallUsageStats();
                    int numRemainingFilesToBackup = usage.getNumRemainingFilesToBackup();
                    // No files to backup
                    if (numRemainingFilesToBackup == 0) {
                        if ((System.currentTimeMillis() - backupUsageTime) >= BACKUP_USAGE_SND_DELAY) {
                            log.info(msg("Periodic check: Nothing to do, indicate backup activity for all sets - stats="
                                + stats));
                            Collection<Long> setIds = new ArrayList<Long>();
                            Collection<FileTodoStats> setsStats = stats.getAllFileTodoStats();
                            for (FileTodoStats set : setsStats) {
                                setIds.add(set.getBackupSetId());
                            }
                            // done=true stamps every set as completed now, since nothing remains
                            // to back up.
                            updateAndSendBackupUsageStats(true, true, setIds.toArray(new Long[setIds.size()]));
                        }
                    }
                }
            }
        }
        // Out of space for at least an hour
        if (stats.isOutOfSpace() && ((System.currentTimeMillis() - stats.getOutOfSpaceTimestamp()) >= 3600000L)) {
            OutOfSpaceStats oss = stats.getOutOfSpace();
            if (oss == null || (!oss.isAuthorityDrivenQuota())) {
                setOutOfSpace(null);
                setValidationNeeded(true);
            }
        }
        // Use readiness check message to transmit readiness and quota changes, every 6 hours.
        if (isConnected()
            && ((System.currentTimeMillis() - getReadyCheckTime()) > 21600000L)) {
            sendBackupReadyCheck();
        }

        super.performPeriodicCheck();
    }

    /**
     * Sends the current not-ready code from stats. The ready-check time is stamped only after a
     * successful send. A send failure closes the session.
     */
    public void sendBackupReadyCheck() {
        try {
            boolean ready = isBackupReady();
            BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
            log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode="
                + notReadyCode));
            sendMessage(new BackupReadyCheckMessage(notReadyCode));
            setReadyCheckTime();
        } catch (MessageException e) {
            DebugException d = new DebugException(msg("Exception sending backup readiness check! Closing..." + e),
                e);
            log.warn(d.getMessage(), d);
            closeSession();
        }
    }

    /**
     * Only the first matching skip reason applies: restore without job, not connected, blacklisted
     * (backup only), not authorized, remote restoring. Otherwise a target that is not backup-ready
     * stays usable only when BackupNotReadyRules allow its code. When restoring this target's own
     * source, cache maintenance or validation also blocks it. When b is given, the reason is
     * appended.
     */
    public boolean isAvailable(StringBuilder b, boolean restore) {
        boolean available = true;
        String reason = null;

        RestoreJob job = getRestoreJob();

        // SKIP reasons

        if (restore && job == null) {
            reason = "no restore job";
            available = false;

        } else if (!isConnected()) {
            reason = "not connected";
            available = false;

        } else if (!restore && isBlacklisted()) {
            reason = "blacklisted";
            available = false;

        } else if (!isAuthorized()) {
            reason = "not authorized";
            available = false;

        } else if (isRemoteRestoring()) {
            reason = "restoring";
            available = false;

        }

        // Skip if not ready ...

        else {
            // Evaluated only after the first branch, so job is non-null whenever restore is true.
            // Example: restoring source 7 through a client of source 9 counts as related.
            boolean restoringRelated = (restore && job.getSourceId() != getSourceId());
            boolean thisComputer;
            if (!super.isBackupReady()) {
                BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
                if (notReadyCode != null) {
                    thisComputer = isThisComputer();
                    // Example: not ready, restoring another source, and the rules accept that
                    // code: the target stays available and the validation checks below are
                    // skipped.
                    boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, restoringRelated,
                        thisComputer);
                    if (!ok) {
                        reason = notReadyCode.toString();
                        available = false;
                    }
                } else {
                    reason = "UNKNOWN";
                    available = false;
                }

                // Skip if manifest not ready ...
                if (!restoringRelated) {
                    if (isCacheBeingMaintained()) {
                        reason = "cacheBeingMaintained";
                        available = false;
                    } else if (isValidating() || isValidationNeeded()) {
                        reason = "validating";
                        available = false;
                    }
                }
            }
        }
        // Always log if we skip ...

        if (!available && b != null) {
            // The {1,number,#} pattern prints the target id without grouping separators, giving a
            // line such as "    SKIP RESTORE (not connected) - target=12345".
            b.append(MessageFormat.format("    SKIP "
                + (restore ? "RESTORE " : "") + "({0}) - target={1,number,#}\n", reason, Long.valueOf(getTargetId())));
        }

        return available;
    }



    // ------------------------------------------------------------------------
    // Object methods
    // ------------------------------------------------------------------------

    /**
     * @see com.renrilin.backup.BackupEntity#toString()
     */
    @Override
    public String toString() {
        // Extends the base string; authority and hostedCloud appear only when true, and the
        // closing bracket is added here.
        StringBuilder sb = new StringBuilder(super.toString());
        if (authority) {
            sb.append(", authority=t");
        }
        sb.append(", hosted=").append(Bool.toChar(hosted));
        if (isHostedCloud()) {
            sb.append(", hostedCloud=").append(Bool.toChar(true));

        }
        sb.append(", replacing=").append(Bool.toChar(replacing));
        sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
        sb.append(", selectedForRestore=").append(Bool.toChar(selectedForRestore));
        sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
        sb.append(", backupUsageTime=").append(Time.getTimeString(backupUsageTime));
        sb.append(", restoreControl=").append(restoreControl);
        sb.append(", ").append(backupQueue);
        sb.append(" ]");
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // log methods
    // ------------------------------------------------------------------------

    /**
     * @param method
     */
    private void logEnter(String method) {
        log.trace("BackupClient", method, getIdPair());
    }

    /**
     * @param method
     * @param obj
     */
    private void logEnter(String method, Object obj) {
        log.trace("BackupClient", method, getIdPair() + ": " + obj);
    }

    // ------------------------------------------------------------------------
    // Find Files by Related Backup Set
    // ------------------------------------------------------------------------

    private RelatedSourceFiles getRelatedSourceFiles(long sourceId) {
        synchronized (this.relatedSourceFiles) {
            Long key = new Long(sourceId);
            RelatedSourceFiles related = this.relatedSourceFiles.get(key);
            if (related == null) {
                try {
                    related = new RelatedSourceFiles(sourceId);
                    this.relatedSourceFiles.put(key, related);
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception adding related backup file paths file " + e
                        + ", " + this, e);
                    log.warn(d.getMessage(), d);
                }
            }
            return related;
        }
    }

    /**
     * Closes each cached paths file but keeps the entries, so later searches reopen the same
     * files.
     */
    private void closeRelatedBackupFilePaths() {
        synchronized (this.relatedSourceFiles) {
            Collection<RelatedSourceFiles> vals = this.relatedSourceFiles.values();
            for (RelatedSourceFiles related : vals) {
                SecureBackupFilePaths paths = related.getPaths();
                paths.close();
            }
        }
    }

    /**
     * Appends one chunk of remote path data to the source's paths file. On the final chunk it runs
     * the stored search with an unbounded batch (no last file id, Integer.MAX_VALUE) and then
     * stamps the creation time. Any failure closes the session.
     */
    public void buildRelatedPathsFile(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data,
        boolean done) {
        try {
            RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
            SecureBackupFilePaths paths = relatedFiles.getPaths();
            paths.open();
            for (SecureBackupFilePaths.BackupFilePathData pathData : data) {
                paths.writePathData(pathData);
            }
            if (done) {
                FileVersionSetBatch batch = new FileVersionSetBatch(null, Integer.MAX_VALUE);
                searchRelatedSourceFiles(relatedFiles, batch);
                paths.setCreatedTimestamp(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            logAndClose("Exception in building related paths file / search!", e);
        }
    }

    /**
     * Per-source state for searching another source's files: the last search criteria and an
     * encrypted paths file under the manifest location.
     */
    private class RelatedSourceFiles {
        private BackupQueryData backupQueryData;
        private String searchRegex;
        private final long sourceId;
        private final SecureBackupFilePaths paths;

        /**
         * Constructor.
         * 
         * @param sourceId
         */
        public RelatedSourceFiles(long sourceId) throws IOException {
            super();
            this.sourceId = sourceId;
            // The manifest manager resolves a name made of a fixed prefix plus the source id, so
            // each source id maps to its own file.
            String relatedPath = getManifestMgr().getManifestPath("cpsbfp." + sourceId);
            FileUtility.ensurePath(relatedPath);
            this.paths = new SecureBackupFilePaths(relatedPath);
        }

        public BackupQueryData getBackupQueryData() {
            return backupQueryData;
        }

        public String getSearchRegex() {
            return searchRegex;
        }

        /**
         * Replaces the previous criteria. A newer search overrides one still waiting for a
         * rebuild, and buildRelatedPathsFile then runs the newer one.
         */
        public void setCritiera(BackupQueryData backupQueryData, String searchRegex) {
            this.backupQueryData = backupQueryData;
            this.searchRegex = searchRegex;
        }

        public long getSourceId() {
            return sourceId;
        }

        public SecureBackupFilePaths getPaths() {
            return paths;
        }



    }
}
