package com.renrilin.backup;

import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupClearedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.BlockValidator;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.BlockDebugging;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.manifest.ServerSyncHandler;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupServerMessageReceiver;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupClientSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.PushRestorePacket;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.Time;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Backup server used to gather and send all information about a backup server.
 * 
 * 
 */
public class BackupServer extends BackupEntity<BackupServerStats, ServerManifestManager, ServerSyncHandler> {
    private static final Logger log = Logger.getLogger(BackupServer.class.getName());

    /**
     * How long, in ms, saves may keep being rejected before the session is closed (10 s).
     */
    private static final long NOT_OK_DURATION = 10 * 1000l;
    /**
     * Default wait, in ms, when stopping a restore queue (5 s).
     */
    private static final long RESTORE_QUEUE_STOP_DELAY = 5 * 1000l;
    private Manifest backupManifest;
    /** The local restore queue. */
    private LocalRestoreQueue localRestoreQueue;
    /** Related sources, keyed by the id pair of the related source and this server's target. */
    private final Map<String, RelatedSource> relatedSources = new HashMap<String, RelatedSource>();
    /** The capacity manager periodically checks for capacity limit of destination device. */
    private final CapacityManager capacityManager;
    /**
     * Set once a migration work item is queued; cleared by reset.
     */
    private boolean migrationEnqueued;
    /** The remote restore queue. */
    private RemoteRestoreQueue remoteRestoreQueue;
    /**
     * Time of the first rejected save in the current not-OK stretch; 0 when there is none.
     */
    private long notOkToBackupTimestamp;
    private boolean checksumIncomingBackupData;
    /** The archive maintenance (reduce) queued or running; null when there is none. */
    private volatile ReduceWork reduceWork;
	/**
	 * Related source opened for the latest push restore; closed along with the other related
	 * sources.
	 */
	private RelatedSource pushRestoreRelatedSource;

    /**
     * Constructs a BackupServer.
     * 
     * @param context
     *            The backup entity context
     * @param isUsingForBackup
     *            Indicates if this server is used for backup
     */
    BackupServer(BackupEntityContext context, boolean isUsingForBackup) {
        super(context, isUsingForBackup);
        // The capacity manager is told whether this is a hosted destination.
        capacityManager = new CapacityManager(this, super.getBackupManager().isHostedDestination());
    }

    /**
     * @see com.renrilin.backup.BackupEntity#initSyncHandler(com.renrilin.backup.BackupEntity)
     */
    @Override
    protected ServerSyncHandler initSyncHandler(BackupEntity backupEntity) {
        return new ServerSyncHandler(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#connect(com.renrilin.messaging.Session)
     */
    @Override
    void connect(final Session session) {
        super.connect(session);
        // Client messages go to BackupServerMessageReceiver and sync messages to the sync handler,
        // each wrapped in a MessageReceiverProxy.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupServerMessageReceiver(this)),
                IBackupClientMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupClientSyncMessage.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#reset()
     */
    @Override
    protected void reset() {
        // The remote restore and any running backup are stopped (DISCONNECT) before the backup
        // manifest is committed and closed. The migration flag is cleared so a later
        // migrateManifest enqueues again.
        stopRemoteRestore(false);
        backupStopped(null, BackupStopCode.DISCONNECT);
        migrationEnqueued = false;
        closeBackupManifest();
        super.reset();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#closeEntity()
     */
    @Override
    public void closeEntity() {
        // Restores are stopped before the related sources release the managers those restores may
        // be reading.
        stopRemoteRestore(false);
        stopLocalRestore(false);
        closeRelatedSources();
        super.closeEntity();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#authorize()
     */
    @Override
    void authorize() {
        super.authorize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#setUsingForBackup(boolean, boolean)
     */
    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        // Only an actual change acts. Stopping when no longer used passes -1 for both timestamps
        // to updateLastBackupTimes.
        if (changed) {
            // backup server using status changed
            if (!usingForBackup) {
                // no longer using for backup...stop any active backup
                log.info(msg("No longer using for backup, stopping any current backup..."));
                // cannot pass in a backupSetId, since we don't know the one that was running...doesn't really matter if
                // this
                // particular backupSetId is not set
                backupStopped(null, BackupStopCode.NOT_USING, -1, -1);
            } else {
            	// On becoming used, a locked-down or a blocked remote id are both reported with
            	// LICENSE_LIMIT_REACHED. Otherwise no readiness message is sent here.
            	final boolean isLockedDown = getBackupManager().isLockedDown(getRemoteId());
                if (isLockedDown) {
                    /*
                     * let the client know that a license must be added for us to complete backups
                     */
                    log.debug(msg("setUsingForBackup(): Server is locked down."));
                    backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                } else {
                	final boolean isBlocked = getBackupManager().isBlocked(getRemoteId());
                	if (isBlocked ) {
                		backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                	}
                }
            }
        }
        return changed;
    }

    /**
     * Gets the remote restore queue.
     * 
     * @return the remote restore queue
     */
    public RemoteRestoreQueue getRemoteRestoreQueue() {
        return remoteRestoreQueue;
    }

    /**
     * Gets the most recent restore job.
     * 
     * @return the restore job
     */
    public RestoreJob getRestoreJob() {
        return localRestoreQueue != null ? localRestoreQueue.getRestoreJob() : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#isInUse()
     */
    @Override
    public boolean isInUse() {
        // A running local restore counts as use.
        return super.isInUse() || isLocalRestoring();
    }

    /**
     * Indicates if this server may be removed: not in use, not being maintained and not migrating.
     * 
     * @return <code>true</code> if OK to remove
     */
    public boolean isOkToRemove() {
        boolean result;

        // The server cannot be removed while in use (including local restoring) or being
        // maintained, or while the stats say MANIFEST_MOVED. Any other not-ready code, or none,
        // allows removal.
        if (isInUse() || isArchiveBeingMaintained()) {
            result = false;
        } else {
            BackupNotReadyCode code = getStats().getBackupNotReadyCode();
            if (code != null) {
                boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
                if (migrating) {
                    // Manifest may be copying from source to destination.
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Indicates if this server is local restoring.
     * 
     * @return <code>true</code> if local restoring
     */
    public boolean isLocalRestoring() {
        return localRestoreQueue != null ? localRestoreQueue.isQueueRunning() : false;
    }

    /**
     * Indicates if BackupServer has a local restore queue.
     * 
     * @return <code>true</code> if there is a restore job
     */
    public boolean isRestoreJob() {
        return localRestoreQueue != null;
    }

    /**
     * Gets the local restore stats.
     * 
     * @return the local restore stats
     */
    public RestoreStats getLocalRestoreStats() {
        return localRestoreQueue != null ? localRestoreQueue.getLocalRestoreStats() : null;
    }

    /**
     * Gets the local restore queue.
     * 
     * @return the local restore queue instance
     */
    public LocalRestoreQueue getLocalRestoreQueue() {
        return localRestoreQueue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#checkManifestInitialization()
     */
    @Override
    public boolean checkManifestInitialization() {
        boolean initialized = super.checkManifestInitialization();
        if (initialized) {
            if (!isBackupReady()) {
                BackupNotReadyCode code = getStats().getBackupNotReadyCode();
                // A pending MANIFEST_MIGRATION_NEEDED code is kept. Any other earlier state
                // becomes MANIFEST_NOT_INITIALIZED before backupReady, which takes readiness from
                // whether the backup manager is started.
                if (code == null || !BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
                    code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
                }
                backupReady(code);
            }
        } else { // not initialized
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
            // On failure the manager's files are closed so an uninitialized manifest keeps none
            // open.
            getManifestMgr().closeFiles();
        }
        return initialized;
    }

    @Override
    public void performPeriodicCheck() {
        // Nothing runs, including the superclass check, while the manifest manager is not usable.
        boolean usable = getManifestMgr().isUsable();
        if (usable) {
            if (isUsingForBackup()) {
                BackupStats stats = getStats();
                boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
                BackupArchiveProperties p = getManifestMgr().getPropertiesWithoutInitializing();
                boolean needsMigration = p != null && p.isMigrationNeeded();
                // No initialization check runs while a migration is pending. Otherwise it runs
                // when the manager reports not initialized, or when the stats still carry
                // MANIFEST_NOT_INITIALIZED.
                if (!needsMigration) {
                    BackupNotReadyCode code = stats.getBackupNotReadyCode();
                    boolean inited = code != null && BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
                    if (!initialized || inited) {
                        log.debug("Checking manifest initialization for source " + getSourceId());
                        checkManifestInitialization();
                    }
                }

                if (stats.isOutOfSpace()) {
                    // Out of space is cleared after 30 minutes (1,800,000 ms) and capacity is
                    // re-checked at once. Example: marked at t=0, the first periodic check at or
                    // after t=1,800,000 ms clears and re-checks it.
                    long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
                    // 30 minutes
                    if (duration >= 1800000L) {
                        setOutOfSpace(null);
                        checkCapacity();
                    }
                }
            }

            if (isConnected()) {
                // While connected, more than one day (86,400,000 ms) without a readiness check
                // from the client closes the session. A short 100 ms delay follows the close.
                long duration = System.currentTimeMillis() - getReadyCheckTime();
                // one day
                if (duration > 86400000L) {
                    log.info(msg("Failed to receive backup ready check, disconnecting..." + "duration=" + duration));
                    closeSession();
                    ThreadUtils.delay(100L);
                }
            }

            enqueueReduceJob(false);
            super.performPeriodicCheck();
        }
    }

    public void enqueueReduceJob(boolean priority) {
        if (isUsingForBackup()) {
            BackupArchiveProperties p = getManifestMgr().getPropertiesWithoutInitializing();
            if (p != null) {
                BackupConfig config = getBackupManager().getConfig();
                boolean needsReduce = p.isReducing() || (config.reduceEnabled.getValue()
                        && System.currentTimeMillis() - p.getLastMaintenanceTimestamp() >= config.maintenanceInterval.getValue());
                if (needsReduce && !isBackingUp() && (reduceWork == null || !reduceWork.isValid())) {
                    priority |= p.isUserRequested();
                    if (p instanceof BackupServerProperties && ((BackupServerProperties) p).isMaintenanceRequired()) {
                        priority = true;
                    }
                    if (!p.isReducing()) {
                        p.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                    }
                    reduceWork = new ReduceWork(priority);
                    getBackupManager().enqueueBackupWork(reduceWork);
                }
            }
        }
    }

    /**
     * Compares the given readiness with the actual readiness and informs the remote side on a mismatch.
     * 
     * @param notReadyCode
     *            the not ready code reported by the remote side, <code>null</code> if ready
     */
    public void checkBackupReadiness(BackupNotReadyCode notReadyCode) {
        boolean ready = notReadyCode == null;
        // actual
        BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
        boolean actualReady = actualNotReadyCode == null;

        boolean match;
        if (ready && actualReady) {
            match = true;
        } else if (!ready && !actualReady) {
            // When both sides are not ready, they only match if both report the same code
            // constant.
            match = notReadyCode == actualNotReadyCode;
        } else {
            match = false;
        }

        // Recorded on every check, whether or not it matched. performPeriodicCheck closes the
        // session when this time is more than a day old.
        setReadyCheckTime();

        if (log.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder(getIdPair()).append(" Backup readiness check ");
            sb.append(match ? "OK" : "MISMATCH").append(", ready=").append(ready);
            if (!ready) {
                sb.append(", notReadyCode=").append(notReadyCode);
            }
            if (!match) {
                sb.append(", actualReady=").append(actualReady);
                sb.append(", actualNotReadyCode=").append(actualNotReadyCode);
            }
            log.info(match ? msgShort(sb.toString()) : msg(sb.toString()));
        }
        if (!match) {
            // A mismatch where this side is ready still needs a code for backupReady, so null
            // becomes NOT_AVAILABLE. When this side is not ready, the actual code is already
            // non-null.
            if (actualNotReadyCode == null) {
                actualNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
            }
            backupReady(actualReady, actualNotReadyCode);
        }
    }

    private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        try {
            if (ready) {
                // make sure we are OK
                BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
                if (actualNotReadyCode != null) {
                    // Last minute change, send NOT ready notice instead.
                    ready = false;
                    notReadyCode = actualNotReadyCode;
                }
            } else {
                // let client know that we are still ready when our own health check has us "down"
                if (isChild() && notReadyCode != null) {
                    // For a child entity, DISABLED and BUSY from its own health check are reported
                    // to the client as ready, still carrying the code. Any other code stays not
                    // ready.
                    if (notReadyCode == BackupNotReadyCode.DISABLED || notReadyCode == BackupNotReadyCode.BUSY) {
                        ready = true;
                    }
                }
            }

            log.info(msg("Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));
            IBackupServerMessage msg;
            if (ready) {
                super.backupReady(notReadyCode);
                sendEvent(new BackupReadyEvent(this));
                msg = new BackupReadyMessage(notReadyCode);
            } else {
                super.backupNotReady(notReadyCode);
                // Going not ready also stops any remote restore, waiting up to
                // RESTORE_QUEUE_STOP_DELAY.
                stopRemoteRestore(false);
                sendEvent(new BackupNotReadyEvent(this, notReadyCode));
                msg = new BackupNotReadyMessage(notReadyCode);
            }
            // State and events are updated even when not authorized; only the message to the
            // remote side is withheld.
            if (isAuthorized()) {
                sendMessage(msg);
            } else {
                log.debug(msg("backupReady(): BackupServer not authorized, ready=" + ready + ", notReadyCode="
                        + notReadyCode));
            }
        } catch (MessagingClosed e) {
            log.debug(msg("Session closed sending backup (not)ready message. ready=" + ready + ", notReadyCode="
                    + notReadyCode));
        } catch (Throwable e) {
            String msg = "Exception sending backup (not)ready message! ready=" + ready + ", notReadyCode="
                    + notReadyCode;
            logAndClose(msg, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#backupNotReady(com.renrilin.backup.BackupNotReadyCode)
     */
    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // These two codes mean the manifest is not initialized or has moved, so archive
        // maintenance is interrupted before the not-ready notice goes out.
        if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED
                || notReadyCode == BackupNotReadyCode.MANIFEST_MOVED) {
            interruptMaintaining();
        }
        backupReady(false, notReadyCode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#backupReady(com.renrilin.backup.BackupNotReadyCode)
     */
    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        // now just need the backup manager STARTED boolean
        backupReady(getBackupManager().isStarted(), notReadyCode);
    }

    /**
     * Validates manifest. Manifest is validated by checking source and target transaction log checksums and last block
     * number.
     * 
     * @param sourceTxLogChecksum
     *            The checksum for the source transaction log
     * @param sourceLastBlockNum
     *            The last block number in the source block manifest
     * @param sourcePropertiesChecksum
     *            The checksum of the source identity properties
     * @param sourcePathsLastModifiedSum
     *            The last modified sum of the source backup paths
     * @param selectedForBackup
     *            Indicates if the source has selected this server for backup
     */
    public void validateManifest(MD5Value sourceTxLogChecksum, long sourceLastBlockNum,
            MD5Value sourcePropertiesChecksum, long sourcePathsLastModifiedSum, boolean selectedForBackup) {
        log.info(msg("SYNC:: Received validate manifest request..." + "sourceTxLogChecksum=" + sourceTxLogChecksum
                + ", sourceLastBlockNum=" + sourceLastBlockNum + ", sourcePropertiesChecksum="
                + sourcePropertiesChecksum + ", sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
                + ", selectedForBackup=" + selectedForBackup));

        try {
            ServerManifestManager mgr = getManifestMgr();

            // Initialization is confirmed first; every later step needs an initialized, ready
            // manifest.
            checkManifestInitialization();
            if (!isBackupReady()) {
                log.info(msg("SYNC:: NOT READY after initialization check: Skipping validate manifest"));
                // The not-ready code left in the stats by the initialization check is re-sent,
                // then the validation is cancelled.
                backupNotReady(getStats().getBackupNotReadyCode());
                cancelValidating();
            } else { /* isBackupReady */
                if (isArchiveBeingMaintained()) {
                    // Only reduce steps 2 and 3 refuse validation outright, answering
                    // MANIFEST_MAINTENANCE and cancelling. Any other maintenance is interrupted.
                    // If it cannot be, validation is cancelled so the source retries.
                    BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
                    // while maybe I should seperate out what states that we are allowed to validate manifest on, in order
                    // to avoid
                    // confusion and REALLY make sure early that we are "guaranteed" to be in a state in which it is
                    // allowed, I will
                    // only disallow specific known dangerous steps.
                    if (reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS
                            || reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES) {
                        log.info(msg("SYNC:: REDUCE is on STEP_2 or STEP_3, backup not ready! reduceState="
                                + reduceState));
                        backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                        cancelValidating();
                        return;
                    } else {
                        boolean ok = interruptMaintaining();
                        if (!ok) {
                            // This will cause the source to retry the validation
                            cancelValidating();
                            return;
                        }
                    }
                }
                long now = System.currentTimeMillis();
                Manifest manifest = mgr.openManifest();
                if (manifest == null) {
                    log.info(msg("SYNC:: Failed to get open manifest: Skipping validate manifest!"));
                    backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
                    cancelValidating();
                } else { /* manifest */
                    try {
                        setValidating(true);
                        long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                        MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
                        MD5Value targetPropertiesChecksum = mgr.getServerProperties()
                                .getBackupSourceIdentityProperties().getChecksum();
                        long targetPathsLastModifiedSum = mgr.getProperties().getBackupPathsLastModifiedSum();
                        boolean txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);
                        // A requested replace forces the transaction log to count as invalid even
                        // when the checksums agree. A sync is then opened, and further down the
                        // source is told to replace its manifest.
                        if (txValid) {
                            // replace manifest
                            boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
                            if (replaceManifest) {
                                log.info(msg("SYNC:: Replace manifest INDICATED."));
                                txValid = false;
                            }
                        }
                        boolean bmfValid = sourceLastBlockNum == targetLastBlockNum;
                        boolean propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
                        boolean pathsValid = sourcePathsLastModifiedSum == targetPathsLastModifiedSum;
                        // Equal sums are not enough on their own. The source's backup paths and
                        // retention policy must both already be held here; otherwise paths count
                        // as invalid and a sync is opened.
                        if (pathsValid) {
                            // Double check that both the backup paths and the backup retention policy have been messaged
                            // to target machine.
                            boolean hasRemoteBackupPaths = mgr.hasSecurePathSets();
                            boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
                            if (!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
                                log.info(msg("SYNC:: Missing remote paths or policy..." + "hasRemoteBackupPaths="
                                        + hasRemoteBackupPaths + ", hasRemoteRetentionPolicy="
                                        + hasRemoteRetentionPolicy));
                                pathsValid = false;
                            }
                        }
                        log.info(msg("SYNC:: Validating file manifest result..." + "txValid=" + txValid + ", bmfValid="
                                + bmfValid + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid
                                + ", targetLastBlockNum=" + targetLastBlockNum));
                        boolean replace = false;
                        // All four checks must pass for the manifest to count as validated. Any
                        // single failure opens a sync instead.
                        if (txValid && bmfValid && propsValid && pathsValid) {
                            // Validation is marked finished before the sync handler is closed.
                            // From here on isValidating() is false, which enables the capacity
                            // check below and lets unused files be closed in the finally block.
                            setValidating(false);
                            manifest.manifestValidated(now);
                            // ready to stop syncing, status discarded
                            closeSyncHandler();

                            // Make sure that keepBlockState is valid during reduce and non.
                            BackupArchiveProperties props = mgr.getProperties();
                            // During a reduce the stored keep-block state is re-applied; otherwise
                            // it is forced to 0.
                            if (props.isReducing()) {
                                byte keepBlockState = props.getKeepBlockState();
                                setKeepBlockState(keepBlockState, "validateManifest(): reducing");
                                log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
                            } else {
                                setKeepBlockState((byte) 0, "validateManifest(): not reducing");
                            }
                        } else {
                            log.info(msg("SYNC:: Manifest invalid, init sync " + (!txValid ? "; sourceTxLogChecksum="
                                    + sourceTxLogChecksum + ", targetTxLogChecksum=" + targetTxLogChecksum : "")
                                    + (!bmfValid ? "; sourceLastBlockNum=" + sourceLastBlockNum
                                            + ", targetLastBlockNum=" + targetLastBlockNum : "")
                                    + (!propsValid ? "; sourcePropertiesChecksum=" + sourcePropertiesChecksum
                                            + ", targetPropertiesChecksum=" + targetPropertiesChecksum : "")
                                    + (!pathsValid ? "; sourcePathsLastModifiedSum=" + sourcePathsLastModifiedSum
                                            + ", targetPathsLastModifiedSum=" + targetPathsLastModifiedSum : "")));
                            // The sync handler is told which of the four parts failed.
                            getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);
                            // With an invalid transaction log, the source is told to replace its
                            // manifest in two cases: the local log has no records, or the server
                            // properties request a replace. Otherwise the source just syncs.
                            if (!txValid) {
                                // local manifest empty...yet source not in sync...
                                if (manifest.getTxLog().getNumRecords() == 0) {
                                    log.warn(msg("SYNC:: Empty local manifest! Telling remote source to replace manifest!"));
                                    replace = true;
                                } else {
                                    // replace manifest
                                    boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
                                    if (replaceManifest) {
                                        log.info(msg("SYNC:: Replace manifest INDICATED. Telling remote source to replace manifest!"));
                                        replace = true;
                                    }
                                }
                            }
                        }

                        // Send validate manifest result
                        sendMessage(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid,
                                targetLastBlockNum, now, replace));

                        // Send backup stats
                        sendBackupStatsToRemote();

                        // Check if is not validating, ie, sync OK, give capacity manger at opportunity to check capacity
                        if (!isValidating()) {
                            // Capacity is only checked after a successful validation. A non-null
                            // result marks this server out of space and notifies the source.
                            OutOfSpaceStats oos = capacityManager.checkCapacity(true);
                            if (oos != null) {
                                log.info(msg("SYNC:: OUT OF SPACE"));
                                setOutOfSpace(oos);
                            }
                        }
                    } catch (FileLockException e) {
                        String msg = msg("SYNC:: FileLockException during validateManifest, sending backup NOT ready! "
                                + e);
                        log.warn(msg, new DebugException(msg, e));
                        backupNotReady(BackupNotReadyCode.EXCEPTION);

                        // This will cause the source to retry the validation
                        cancelValidating();
                    } finally {
                        mgr.closeManifest(manifest);
                        // The manifest opened above is always closed. File descriptors are
                        // released only when no sync is in progress and the source has not
                        // selected this server for backup; otherwise they stay open.
                        if (!isValidating() && !selectedForBackup) {
                            // free up file descriptors for resources
                            mgr.closeFilesIfUnused();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Anything not handled above closes the entity, with a manifest check.
            logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", e);
        }
    }

    /**
     * Used wherever validation is abandoned; the source retries validation when it receives this
     * result.
     */
    private void cancelValidating() throws MessageException {
        sendMessage(new ValidateManifestResultMessage(true));
    }

    @Override
    public boolean isArchiveBeingMaintained() {
        ReduceWork work = reduceWork;
        return work != null && work.running;
    }

    /**
     * Returns false only when maintenance is still flagged after the interrupt. By then the entity
     * has already been closed through logAndClose. Returns true when nothing was being maintained.
     */
    public boolean interruptMaintaining() {
        if (isArchiveBeingMaintained()) {
            log.info(msg("Maintaining, interrupting..."));
            ReduceWork work = reduceWork;
            if (work != null) {
                work.interrupt(30000L);
            }
            log.info(msg("Maintaining, interrupted"));
            if (isArchiveBeingMaintained()) {
                DebugException d = new DebugException(
                        msg("SYNC:: Still marked as maintaining after interrupt, setting to false!"));
                logAndClose(d.getMessage(), d);
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#clearManifest()
     */
    @Override
    public void clearManifest() {
        try {
            log.warn(msg("CLEARING MANIFEST!!!"));

            boolean ok = getManifestMgr().clear();
            ClearManifestResultMessage msg = new ClearManifestResultMessage(ok);
            sendMessage(msg);
        } catch (MessageException e) {
            log.info(msg("Client disconnected when clearing manifest"));
        } catch (Throwable e) {
            logAndClose("Exception clearing manifest!", e);
        }
        // Sent after every attempt, even when clearing failed or the result message could not be
        // sent.
        sendEvent(new BackupClearedEvent(this));
    }

    /**
     * Compares the client data key checksum with the server's and deletes the archive if they don't match.
     * 
     * @param clientKeyChecksum
     *            The client data key checksum
     */
    public void dataKeyChanged(MD5Value clientKeyChecksum) {
        MD5Value serverKeyChecksum;
        try {
            BackupServerProperties props = getManifestMgr().getServerProperties();
            serverKeyChecksum = props.getDataKeyChecksum();
            if (serverKeyChecksum == null) {
                log.info(msg("dataKeyChanged: Missing *server* data key checksum. clientKeyChecksum="
                        + clientKeyChecksum));
            } else {
                // A mismatch deletes the whole archive through the manifest manager. A missing
                // server checksum deletes nothing and sends no event.
                boolean match = clientKeyChecksum.equals(serverKeyChecksum);
                if (match) {
                    log.info(msg("dataKeyChanged: data key checksums *MATCH*. clientKeyChecksum=" + clientKeyChecksum
                            + ", serverKeyChecksum=" + serverKeyChecksum));
                } else {
                    log.info(msg("dataKeyChanged: data key checksums *DON'T MATCH*. Deleting archive! clientKeyChecksum="
                            + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
                    getManifestMgr().delete();
                }
                sendEvent(new DataKeyChangedEvent(this, match, getManifestMgr().getManifestPath()));
            }
        } catch (IOException e) {
            // log a warning, but don't close the entity
            log.warn(msg("IOException confirming data key change - clientKeyChecksum=" + clientKeyChecksum));
        } catch (Throwable e) {
            logAndClose("Exception sending a data key changed - clientKeyChecksum=" + clientKeyChecksum, e);
        }
    }

    /**
     * Handles an archive maintenance request.
     * 
     * @param required
     *            Indicates if maintenance is required
     */
    public void maintainArchive(boolean required) {
        try {
            if (isUsingForBackup()) {
                if (required) {
                    log.info(msg("REQUIRED MAINTENANCE REQUESTED"));
                    getManifestMgr().getServerProperties().setMaintenanceRequired(true);
                }
                BackupArchiveProperties props = getManifestMgr().getProperties();
                if (!props.isReducing()) {
                    props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).setUserRequested(!required);
                }
                props.store();
                enqueueReduceJob(true);
            } else {
                log.info(msg("Archive maintenance requested but NOT USING!"));
            }
        } catch (Throwable e) {
            logAndClose("Exception maintaining archive!", e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#backupStarted(java.lang.Long)
     */
    @Override
    public void backupStarted(Long backupSetId) {
        try {
            super.backupStarted(backupSetId);
            // The manifest opened here stays open for the whole backup. saveBackupData,
            // saveBackupFile, deleteBackupFile and removeBackupFile write to it, and
            // closeBackupManifest closes it.
            backupManifest = getManifestMgr().openManifest();
            resetNotOkToBackupTimestamp();

            BackupStats stats = getStats();
            stats.resetBackupRunStats();

            // get estimated free space at backup start
            capacityManager.checkCapacity(false);

            sendBackupStatsToRemote();
            // The checksum setting is read once per backup, so a change applies from the next
            // backup.
            this.checksumIncomingBackupData = getBackupManager().getConfig().checksumIncomingBackupData.getValue();
            if (checksumIncomingBackupData) {
                log.info(msgShort("Checksum incoming backup data is TRUE"));
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception starting backup!", e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#getBackupStartedEvent(com.renrilin.backup.save.BackupStats, java.lang.Long)
     */
    @Override
    protected BackupStartedEvent getBackupStartedEvent(BackupServerStats stats, Long backupSetId) {
        int numFilesTodo = stats.getNumRemainingFilesToBackup();
        long numBytesTodo = stats.getNumRemainingSourceBytes();

        BackupStartedEvent event = new BackupStartedEvent(this, numFilesTodo, numBytesTodo);
        return event;
    }

    /**
     * Updates the last backup times and stops the backup.
     * 
     * @param backupSetId
     *            The backup set id, may be null
     * @param stopReasonCode
     *            The reason the backup stopped
     * @param lastBackupTimestamp
     *            The last backup timestamp
     * @param lastCompletedBackupTimestamp
     *            The last completed backup timestamp
     */
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode, long lastBackupTimestamp,
            long lastCompletedBackupTimestamp) {
        updateLastBackupTimes(lastBackupTimestamp, lastCompletedBackupTimestamp);
        backupStopped(backupSetId, stopReasonCode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#backupStopped(java.lang.Long, com.renrilin.backup.BackupStopCode)
     */
    @Override
    public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
        // Does nothing unless a backup is running, so the extra calls from reset and
        // setUsingForBackup have no effect when idle. The estimated free space is set to -1 until
        // the next start re-checks capacity.
        if (isBackingUp()) {
            BackupServerStats stats = getStats();
            stats.getSessionStopwatch().stop();
            stats.setEstimatedFreeSpace(-1);

            super.backupStopped(backupSetId, stopReasonCode);
            sendEvent(new BackupStoppedEvent(this, stopReasonCode));

            sendBackupStatsToRemote();
            enqueueReduceJob(true);

            closeBackupManifest();

            // close any files that aren't being used
            cleanupAfterBackup();
        }
    }

    private void closeBackupManifest() {
        if (backupManifest != null) {
            // The file manifest is committed before the manifest is closed. The field is then
            // nulled so isOkToBackup rejects anything arriving afterwards.
            FileManifest fmf = backupManifest.getFileManifest();
            if (fmf != null) {
                fmf.commit();
            }
        }
        getManifestMgr().closeManifest(backupManifest);
        backupManifest = null;
    }

    @Override
    public void restoreStopped(RestoreJob job) {
        super.restoreStopped(job);
        enqueueReduceJob(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#setOutOfSpace(com.renrilin.backup.manifest.OutOfSpaceStats)
     */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        boolean changed = super.setOutOfSpace(outOfSpaceStats);
        // Non-null stats are always sent, even when unchanged. Clearing (null) is sent only when
        // it changes the state. Nothing is sent while disconnected, and a send failure closes the
        // entity.
        if (changed || outOfSpaceStats != null) {
            try {
                if (isConnected()) {
                    OutOfSpaceMessage msg = new OutOfSpaceMessage(outOfSpaceStats);
                    sendMessage(msg);
                }
            } catch (Throwable e) {
                logAndClose("Exception sending out of space msg!", e);
            }
        }
        return changed;
    }

    public void sendBackupStatsToRemote() {
        try {
            // Best effort: a failed send is logged at trace and dropped.
            BackupServerStatsMessage msg = new BackupServerStatsMessage(getStats());
            sendMessage(msg);
        } catch (Throwable e) {
            // not a big deal if it's missed
            log.trace(msg("Problem sending remote stats...e=" + e));
        }
    }

    /**
     * Applies usage stats reported by the remote source and publishes them as an event.
     * 
     * @param usageStats
     *            The usage stats
     */
    public void setBackupUsageStats(BackupUsageStats usageStats) {
        // Stats are applied only when the report is for this exact source and target pair; other
        // reports are just logged. The event is published either way.
        if (getSourceId() == usageStats.getSourceGuid() && getTargetId() == usageStats.getTargetGuid()) {
            BackupServerStats stats = getStats();
            stats.setBackupSystemStarted(usageStats.isBackupSystemStarted());
            boolean scanning = usageStats.isScanning();
            // Progress is logged only when scanning switches on or off.
            boolean scanChanged = stats.isScanning() != scanning;
            stats.setScanning(scanning);
            stats.setNumFilesScanned(usageStats.getNumFilesScanned());
            stats.setNumBytesScanned(usageStats.getNumBytesScanned());
            stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFilesToBackup());
            stats.setNumRemainingSourceBytes(usageStats.getNumRemainingSourceBytes());
            stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
            stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());

            BackupServerProperties p = getManifestMgr().getPropertiesWithoutInitializing();
            if (p != null) {
                p.setNumFilesScanned(usageStats.getNumFilesScanned());
                p.setNumBytesScanned(usageStats.getNumBytesScanned());
                p.setNumRemainingFiles(usageStats.getNumRemainingFilesToBackup());
                p.setNumRemainingBytes(usageStats.getNumRemainingSourceBytes());
                // Periodic archive stats that should be available before backup complete.
                p.setLastBackupTimestamp(usageStats.getLastBackupTimestamp());
                p.setLastCompletedBackupTimestamp(usageStats.getLastCompletedBackupTimestamp());
                // The counts and last backup times are also kept in the archive properties so they
                // exist before a backup completes.
                p.storePeriodically();
            }

            if (scanChanged) {
                log.info(stats.toProgressString());
            }
        } else {
            // This case is for other usage stats like build or sampling.
            log.info("Reporting other usage stats. " + usageStats);
        }
        sendEvent(new BackupUsageStatsEvent(this, usageStats));
    }

    /**
     * This is the entry point to save file data.
     * 
     * @param backupData
     *            The backup data to save
     */
    public void saveBackupData(BackupData backupData) {
        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping save backup data - backupData=" + backupData));
            } else {
            	
                // The MD5 of the received buffer is checked against the checksum supplied with the
                // data. A mismatch throws, and the Throwable handler turns that into
                // logAndCloseWithManifestCheck. The block is dumped for debugging only when system
                // property c42.dumpFailedIncomingBlock is true (default false).
                if (checksumIncomingBackupData) {
                    final ByteBuffer buf = backupData.getDataBuffer();
                    byte[] confirm = MD5.generateChecksum(buf);
                    if (!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
                        boolean dumpBlock = SystemProperties.getOptionalBoolean("c42.dumpFailedIncomingBlock", false);
                        if (dumpBlock) {
                            BlockDebugging.dumpBlockForDebugging(getManifestMgr(), backupData,
                                    ", confirmChecksum=" + new MD5Value(confirm) + ", s=" + getSessionId());
                        }
                        int bufLen = buf.remaining();
                        String msg = "saveBackupData: backup checksum FAILED! calculatedChecksum="
                                + new MD5Value(confirm)
                                + ", backupData="
                                + backupData
                                + ", bufLen="
                                + bufLen
                                + ", lenMatch="
                                + (bufLen == backupData.getBackupLength())
                                + ", s=" + getSessionId();
                        throw new DebugException(msg);
                    }
                }
                
                // Only reached after isOkToBackup passed, so backupManifest is non-null here.
                backupManifest.saveBackupData(backupData);
                gatherRate();
                resetNotOkToBackupTimestamp();

                // if the block update was successful, set success information
                BackupServerStats stats = getStats();
                // The source length counts toward bytes received, and the backup length toward the
                // receive rate. The duration covers both the checksum and the write.
                stats.adjustNumSourceBytesReceived(backupData.getSourceLength());

                long duration = System.currentTimeMillis() - start;
                stats.getReceiveDuration().addTimeAndBytes(duration, backupData.getBackupLength());
            }
        } catch (DataFileTooLargeException e) {
            // A data file at its size limit is treated as out of space rather than as an error,
            // and the session stays open.
            long dataSize = getManifestMgr().initStats().getDataSize();
            String msg = msg("Data file TOO LARGE during saveBackupData! Indicating OUT OF SPACE! - dataSize="
                    + dataSize + ", backupData=" + backupData + ", " + e);
            log.warn(msg, new DebugException(msg, e));
            OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
            setOutOfSpace(oos);
        } catch (DataFileClosedException e) {
            // A closed data file is not fatal at once. It counts toward the not-OK window, and the
            // session closes only if this persists past NOT_OK_DURATION.
            log.warn(msg("Data file closed during saveBackupData! - backupData=" + backupData + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception saving backup data!", e);
        }
    }

    /**
     * Clears the time at which backup was first found not OK.
     */
    private void resetNotOkToBackupTimestamp() {
        notOkToBackupTimestamp = 0;
    }

    /**
     * Returns <code>true</code> if this server is OK to backup.
     * 
     * @return <code>true</code> if ok to backup
     */
    private boolean isOkToBackup() {
        // The checks run in this order and the first failure wins. Every failure also counts
        // toward the not-OK window in notOkToBackup. A sender that keeps pushing while no backup
        // runs, space is gone or no manifest is open has its session closed after about ten
        // seconds.
        boolean ok = true;

        if (!isBackingUp()) {
            ok = false;
        } else if (!capacityManager.hasSpace()) {
            log.debug(msg("OUT OF SPACE!"));
            ok = false;
        } else if (backupManifest == null) {
            log.debug(msg("NULL BACKUP MANIFEST! " + backupManifest));
            ok = false;
        }

        if (!ok) {
            notOkToBackup();
        }

        return ok;
    }

    private void notOkToBackup() {
        long now = System.currentTimeMillis();

        // A timestamp of 0 means no rejection has been recorded yet. The first rejection only
        // records the time. A later one more than NOT_OK_DURATION after it closes the session and
        // clears the mark. Example: a rejection at t=50,000 ms is recorded; one at 60,000 ms
        // (exactly 10,000 ms later) does nothing, since the test is strictly greater; one at
        // 60,001 ms closes the session. A successful save, delete or removal in between clears the
        // mark, as do backup start and the close itself.
        if (notOkToBackupTimestamp == 0) {
            // mark first time we've noted not OK to backup
            notOkToBackupTimestamp = now;
        } else if (now - notOkToBackupTimestamp > NOT_OK_DURATION) {
            // close the session if the duration of not OK is exceeded
            String msg = "Not OK to backup duration exceeded. duration(ms)=" + (now - notOkToBackupTimestamp)
                    + " - CLOSING SESSION!";
            logAndClose(msg, new DebugException(msg));
            // reset flag
            resetNotOkToBackupTimestamp();
        }
    }

    /**
     * Saves a completed backup file.
     * 
     * @param fileVersion
     *            The file version
     * @param versionData
     *            The version data
     */
    public void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData) {
        if (finer()) {
            logEnter("saveBackupFile", "fileVersion=" + fileVersion + ", versionData=" + versionData);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping save backup file - " + "fileVersion=" + fileVersion));
            } else {
                backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());
                if (finer()) {
                    log.trace(getSourceId() + " Saved: " + fileVersion.getFileId() + "(" + versionData.getSourceLength()
                            + " bytes)");
                }

                gatherRate();
                resetNotOkToBackupTimestamp();

                BackupServerStats stats = getStats();
                // Each saved file lowers the remaining count by one. Deletes and removals leave
                // the count alone and record time only.
                stats.adjustNumRemainingFilesToBackup(-1);

                long duration = System.currentTimeMillis() - start;
                stats.getReceiveDuration().addTime(duration);
            }
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during saveBackupFile! - " + "fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception saving a completed backup file! - " + "fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Deletes a backup file.
     * 
     * @param fileVersion
     *            The file version to delete
     */
    public void deleteBackupFile(SecureFileVersion fileVersion) {
        if (finer()) {
            logEnter("deleteBackupFile", "fileVersion=" + fileVersion);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping delete backup file - " + "fileVersion=" + fileVersion));
            } else {
                backupManifest.deleteBackupFile(fileVersion);
                gatherRate();
                resetNotOkToBackupTimestamp();

                BackupServerStats stats = getStats();
                long duration = System.currentTimeMillis() - start;
                stats.getReceiveDuration().addTime(duration);
            }
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during deleteBackupFile! - " + "fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception deleting a backup file - " + "fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Removes a backup file.
     * 
     * @param fileId
     *            The file id
     * @param timestamp
     *            The removal timestamp
     */
    public void removeBackupFile(FileId fileId, long timestamp) {
        if (finer()) {
            logEnter("removeBackupFile", "fileId=" + fileId);
        }

        try {
            long start = System.currentTimeMillis();

            if (!isOkToBackup()) {
                log.debug(msg("NOT OK TO BACKUP: Skipping remove backup file - " + "fileId=" + fileId));
            } else {
                backupManifest.removeBackupFile(fileId, timestamp, true);
                gatherRate();
                resetNotOkToBackupTimestamp();

                BackupServerStats stats = getStats();
                long duration = System.currentTimeMillis() - start;
                stats.getReceiveDuration().addTime(duration);
            }
        } catch (DataFileClosedException e) {
            log.warn(msg("Data file(s) closed during removeBackupFile! - " + "fileId=" + fileId + ", " + e));
            notOkToBackup();
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception during removeBackupFile - " + "fileId=" + fileId, e);
        }
    }

    /**
     * Starts a local restore.
     * 
     * @param job
     *            The restore job
     */
    public void startLocalRestore(RestoreJob job) {
        // The timestamp is set before the old restore is stopped and the manager looked up, so it
        // marks when the request arrived.
        job.setSessionTimestamp(System.currentTimeMillis());
        log.info(msg("Starting a local restore. " + job));
        try {
            // Any earlier local restore is stopped first, waiting up to 5 seconds. A job whose
            // manager cannot be found or initialized leaves no local queue at all.
            stopLocalRestore(false);
            ManifestManager manager = getManifestManager(job.getSourceId());
            if (manager != null) {
                boolean ok = interruptMaintaining();
                if (!ok) {
                    // A failure to interrupt maintenance is only logged; the local restore still
                    // starts.
                    log.warn(msg("Local Restore: Failed to interrupt maintaining job!"));
                }
                localRestoreQueue = new LocalRestoreQueue(this, manager, job);
                localRestoreQueue.start();
            } else {
                log.warn("Local Restore: No ManifestManager found! " + job);
            }
        } catch (Throwable e) {
            log.error(msg("Exception starting local restore! - e=" + e), e);
        }
    }

    /**
     * Stops a local restore.
     * 
     * @param cancelled
     *            Indicates if the restore was cancelled
     */
    public void stopLocalRestore(boolean cancelled) {
        stopLocalRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
    }

    public void stopLocalRestore(boolean cancelled, long waitTime) {
        if (localRestoreQueue != null) {
            log.info(msg("Stopping a local restore. waitTime=" + waitTime));
            localRestoreQueue.stop(cancelled, waitTime);
            // Cleared after stopping. Afterwards getRestoreJob and getLocalRestoreStats return
            // null and isRestoreJob returns false.
            localRestoreQueue = null;
        }
    }

    /**
     * Starts a remote restore.
     * 
     * @param job
     *            The restore job
     */
    public void startRemoteRestore(SecureRestoreJob job) {
        try {
            // Hosted restore permission is checked before anything is stopped or started. Without
            // it, the remote side only gets RestoreNotReadyMessage.
            boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(job.getSourceId());
            if (!hostedPerm) {
                log.warn(msg("HOSTED permission missing when starting restore - " + job));
                RestoreNotReadyMessage msg = new RestoreNotReadyMessage();
                sendMessage(msg);
            } else {
                log.info(msg("Starting a remote restore. " + job));
                // this should not be set to true unless this method is invoked by this server's local restore queue.
                job.setLocalRestore(false);
                // Only one remote restore queue exists. The old one is stopped, waiting up to
                // RESTORE_QUEUE_STOP_DELAY, before a manager is chosen.
                stopRemoteRestore(false); // make sure we are stopped
                ManifestManager manager = getManifestManagerForRestore(job);
                if (manager != null) {
                    // A failure to interrupt maintenance is only logged; the restore still starts.
                    boolean ok = interruptMaintaining();
                    if (!ok) {
                        log.warn(msg("Remote Restore: Failed to interrupt maintaining job!"));
                    }

                    // The current BackupEntity will be marked as local so that
                    // the outbound shared restore thread is counted as within
                    // this range when doing checks like isSiteLocal()
                    getBackupManager().setCurrentBackupEntitySiteLocal(isSiteLocal(),
                            "Outbound restore for " + this);
                    remoteRestoreQueue = new RemoteRestoreQueue(this, manager, job);
                    remoteRestoreQueue.start();
                } else {
                    log.warn(msg("Remote Restore: No ManifestManager found! Remote restore NOT READY! " + job));
                    RestoreNotReadyMessage msg = new RestoreNotReadyMessage();
                    sendMessage(msg);
                }
            }
        } catch (Throwable e) {
            log.error(msg("Exception starting remote restore! - e=" + e), e);
        }
    }

    private ServerManifestManager getManifestManagerForRestore(RestoreJob job) {
        ServerManifestManager manifestManager;
        PushRestorePacket pushRestorePacket = job.getPushRestorePacket();
        // A job without a push packet restores from this source or from a registered related
        // source.
        if (pushRestorePacket == null) {
            manifestManager = getManifestManager(job.getSourceId());
        } else {
            // Push restore.  Treat this as if it were a related source so that we can open up both
            // Manifest Managers.
            IBackupIdentity otherIdentity = getBackupManager().validatePushRestoreJob(job);
            if (otherIdentity != null) {
	            // Each push restore replaces the previous push-restore source, which is closed
	            // first by closePushRestoreRelatedSource. A null identity from validation
	            // yields a null manager, and the job is answered with RestoreNotReadyMessage.
	            closePushRestoreRelatedSource();
	            pushRestoreRelatedSource = new RelatedSource(otherIdentity);
	            manifestManager = pushRestoreRelatedSource.getManager();
            } else {
            	manifestManager = null;
            }
        }
		return manifestManager;
	}

	/**
     * Stops a remote restore.
     * 
     * @param cancelled
     *            Indicates if the restore was cancelled
     */
    public void stopRemoteRestore(boolean cancelled) {
        stopRemoteRestore(cancelled, RESTORE_QUEUE_STOP_DELAY);
    }

    /**
     * Stops a remote restore with specified wait time for completion
     * 
     * @param cancelled
     *            is restore cancelled.
     * @param waitTime
     *            the time to wait for restore completion
     */
    public void stopRemoteRestore(boolean cancelled, long waitTime) {
        // The field is read once into a local, so clearing it concurrently between the null check
        // and stop() cannot cause a null dereference.
        RemoteRestoreQueue rrq = remoteRestoreQueue;
        if (rrq != null) {
            log.info(msg("Stopping a remote restore. waitTime=" + waitTime));
            rrq.stop(cancelled, waitTime);
            remoteRestoreQueue = null;
        }
    }

    /**
     * Passes a hardlinked file on to the active remote restore queue, if any.
     * 
     * @param fileId
     *            The fileId of the hardlinked file
     */
    public void remoteRestoreFileHardlinked(FileId fileId) {
        // Same single read of the field as in stopRemoteRestore.
        RemoteRestoreQueue rrq = remoteRestoreQueue;
        if (rrq != null) {
            rrq.remoteRestoreFileHardlinked(fileId);
        }
    }

    /**
     * Sets the allotted capacity.
     * 
     * @param allotted
     *            The allotted capacity
     * @param allRelated
     *            Indicates if the allotment covers all related sources
     */
    public void setAllottedCapacity(long allotted, boolean allRelated) {
        capacityManager.setAllottedCapacity(allotted, allRelated);
    }

    /**
     * Checks the capacity now.
     */
    public void checkCapacity() {
        // forces a check of capacity, normally checked at some other time or triggered by an action
        capacityManager.checkCapacity();
    }

    /**
     * Gets the estimated free space.
     * 
     * @return the estimated free space
     */
    public long getEstimatedFreeSpace() {
        return capacityManager.getEstimatedFreeSpace();
    }

    /**
     * Changes the manifest path if it differs from the current one.
     * 
     * @param manifestPath
     *            The new manifest path
     * @throws IOException
     */
    public void updateManifestPath(String manifestPath) throws IOException {
        // check whether we really need to change the manifest (this setting can be called with an unchanged value)
        String oldManifestPath = getManifestMgr().getManifestPath();
        // Paths are compared as File objects, so spellings that java.io.File normalizes to the
        // same path, such as a trailing separator, count as unchanged.
        if (!new File(oldManifestPath).equals(new File(manifestPath))) {
            setManifestPath(manifestPath);
        } else {
            log.trace("Manifest path is the same...no change necessary. - this=" + this);
        }
    }

    /**
     * Sets the manifest path.
     * 
     * @param manifestPath
     *            The new manifest path
     * @throws IOException
     */
    public void setManifestPath(String manifestPath) throws IOException {
        ManifestManager mm = getManifestMgr();
        String oldManifestPath = mm.getManifestPath();
        log.info("Changing the manifest path. manifestPath=" + manifestPath + ", oldManifestPath=" + oldManifestPath
                + ", this=" + this);
        // Only the first switch, from the placeholder "NULL_MANIFEST_PATH" to a non-empty path,
        // skips the readiness bracketing. Every other change marks the server not ready before
        // swapping and ready again once re-initialized.
        boolean initialPath = "NULL_MANIFEST_PATH".equals(oldManifestPath)
                && LangUtils.hasValue(manifestPath);
        if (!initialPath) {
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }

        mm.setNewManifestPath(manifestPath);
        // Re-initialization happens only when the server is used for backup; otherwise the new
        // path stays uninitialized here.
        if (isUsingForBackup()) { // initialize if using for backup
            log.debug(msg("New manifest path; re-initializing."));
            mm.initialize();
        }

        // reset out of space
        setOutOfSpace(null);

        if (!initialPath) {
            backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }
    }

    /**
     * Prunes the file histories of all files in manifest
     * 
     * @return <code>true</code> if pruning was invoked; <code>false</code> if not using for backup
     */
    public boolean pruneFileHistories() {
        boolean result;
        if (isUsingForBackup()) {
            getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Gets the secure data key from the server properties.
     * 
     * @return the secure data key, or null if missing or unavailable
     */
    public SecureDataKey getSecureDataKey() {
        SecureDataKey secureDataKey = null;
        try {
            // Returns null both when the key is absent and when reading it fails; failures are
            // logged, not thrown.
            BackupServerProperties props = getManifestMgr().getServerProperties();
            secureDataKey = props.getSecureDataKey();
            if (secureDataKey != null) {
                // good to go
                return secureDataKey;
            }
            log.info(msg("No secureDataKey!"));
        } catch (Throwable e) {
            String msg = msg("Exception getting secure data key! " + e);
            log.warn(msg, new DebugException(msg, e));
        }
        return secureDataKey;
    }

    /**
     * Gets the manifest manager for a source id..
     * 
     * @param sourceId
     *            The source id.
     * @return The manifest manager. may be null
     */
    private ServerManifestManager getManifestManager(long sourceId) {
        ServerManifestManager mgr;

        // The own source uses the entity's manager; any other id is looked up among related
        // sources and may be null. A manager that fails to initialize is treated like a missing
        // one, so callers get either null or an initialized manager.
        if (getSourceId() == sourceId) {
            mgr = super.getManifestMgr();
        } else {
            mgr = getRelatedManifestManager(sourceId);
        }

        if (mgr != null && !mgr.initialize()) {
            log.warn(msg("ManifestManager is NOT initialized for sourceId=" + sourceId));
            mgr = null;
        }

        return mgr;
    }

    /**
     * Adds related sources.
     * 
     * @param sources
     *            The related sources
     * @throws IOException
     */
    public void addRelatedSources(Collection<IBackupIdentity> sources) throws IOException {
        for (IBackupIdentity source : sources) {
            addRelatedSource(source);
        }
    }

    /**
     * Adds a related source.
     * 
     * @param source
     *            The related source
     * @throws IOException
     */
    public void addRelatedSource(IBackupIdentity source) throws IOException {
        // Keyed by the source guid paired with this target, so adding the same source again
        // replaces the earlier entry.
        String key = BackupId.getIdPair(source.getGuid(), getTargetId());
        synchronized (relatedSources) {
            if (finer()) {
                log.trace(msg("Adding a related source=" + source));
            }
            relatedSources.put(key, new RelatedSource(source));
        }
    }

    /**
     * Gets the related manifest manager for the specified sourceId. Creates the related source's manifest manager if
     * necessary and returns it.
     * 
     * @param sourceId
     *            The sourceId
     * @return The manifest manager
     */
    private ServerManifestManager getRelatedManifestManager(long sourceId) {
        String key = BackupId.getIdPair(sourceId, getTargetId());
        // The own source is never looked up here; getManifestManager routes it to getManifestMgr
        // instead.
        assert !getIdPair().equals(key);
        synchronized (relatedSources) {
            RelatedSource entry = relatedSources.get(key);
            return entry != null ? entry.getManager() : null;
        }
    }

    /**
     * Closes all related sources. This will cause each related source to release its manifest manager.
     */
    private void closeRelatedSources() {
        // Works on a copy so each manager is released outside the map lock. The push-restore
        // source is closed as well.
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            related.closeManager();
        }
        closePushRestoreRelatedSource();
    }

    
    private void closePushRestoreRelatedSource() {
    	RelatedSource rs = pushRestoreRelatedSource;
    	if (rs != null) {
    		rs.closeManager();
    	}
    }
    
    /**
     * Gets a copy of the related sources.
     * 
     * @return the related sources
     */
    public Collection<RelatedSource> getRelatedSources() {
        synchronized (relatedSources) {
            return new ArrayList<RelatedSource>(relatedSources.values());
        }
    }

    /**
     * Gets the size of all related source manifests, including this server. A manifest does not have to be initialized
     * to have a valid file size.
     * 
     * @return size of all manifests, including this server.
     * @throws IOException
     */
    public long getSizeOfAllRelatedManifests() throws IOException {
        long total = 0;
        // The own manifest is counted first. getManager creates managers for related sources that
        // have none yet, so this call can create managers as a side effect. Sources without a
        // manifest path add nothing.
        total += getManifestMgr().getManifestSize();
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            ManifestManager relatedMgr = related.getManager();
            if (relatedMgr != null) {
                total += relatedMgr.getManifestSize();
            }
        }
        return total;
    }

    /**
     * Gets the children file versions for the queried file.
     * 
     * @param backupQueryData
     *            The query data
     * @return the children file versions
     * @throws IOException
     */
    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        return getChildrenFileVersions(backupQueryData, null);
    }

    /**
     * Gets the children file versions for the queried file.
     * 
     * @param backupQueryData
     *            The query data
     * @param batch
     *            The batch, may be null
     * @return the children file versions
     * @throws IOException
     */
    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData, FileVersionSetBatch batch)
            throws IOException {
        if (finer()) {
            logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    // Verify HOSTED perms if trying to access root!
                    // This triggers when the restore tree initially opens
                    if (FileId.ROOT_ID.equals(backupQueryData.getFileId())) {
                        // Permission is checked only when the root is queried; queries for
                        // children skip it. A refused query returns an empty set with EXPIRED.
                        boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(
                                backupQueryData.getSourceId());
                        if (!hostedPerm) {
                            log.info(msg("HOSTED permission missing when viewing restore tree - " + backupQueryData));
                            backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
                            return new SecureFileVersionSet();
                        }
                    }

                    return manifest.getChildrenFileVersions(backupQueryData.getFileId(),
                            backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), batch);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        // Reached when no initialized manager or no open manifest was available.
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Gets all versions of the queried file.
     * 
     * @param backupQueryData
     *            The query data
     * @return the versions
     * @throws IOException
     */
    public VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getVersionSet(backupQueryData.getFileId());
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new VersionSet();
    }

    /**
     * Gets all versions of the queried file up to the query timestamp (all of them if the timestamp is 0).
     * 
     * @param backupQueryData
     *            The query data
     * @return the versions
     * @throws IOException
     */
    public VersionSet getAllEarlierVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) {
            logEnter("getAllEarlierVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }

        VersionSet vs = new VersionSet();
        long timestamp;
        // A query timestamp of 0 means no cut-off: it becomes Long.MAX_VALUE, so every version
        // passes. Otherwise a version at exactly the timestamp is kept, since the test is <=.
        if (backupQueryData.getTimestamp() == 0) {
            timestamp = Long.MAX_VALUE;
        } else {
            timestamp = backupQueryData.getTimestamp();
        }
        // If no manifest can be opened, this yields an empty set and the query data keeps the
        // NOT_INITIALIZED error code.
        VersionSet tempSet = getAllVersions(backupQueryData);

        for (Version v : tempSet.getVersions()) {
            if (v.getTimestamp() <= timestamp) {
                vs.add(v);
            }
        }

        return vs;
    }

    /**
     * Gets the contents of the queried file.
     * 
     * @param backupQueryData
     *            The query data
     * @return the file contents
     * @throws IOException
     */
    public FileContents getFileContents(BackupQueryData backupQueryData) throws IOException {
        return getFileContents(backupQueryData, null);
    }

    /**
     * Gets the contents of the queried file.
     * 
     * @param backupQueryData
     *            The query data
     * @param callback
     *            The progress callback, may be null
     * @return the file contents
     * @throws IOException
     */
    public FileContents getFileContents(BackupQueryData backupQueryData, FileContents.ProgressCallback callback)
            throws IOException {
        if (finer()) {
            logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted(), callback);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new FileContents(backupQueryData.getFileId());
    }

    /**
     * Gets the closest file version for each of the given file ids.
     * 
     * @param backupQueryData
     *            The query data
     * @param fileIds
     *            The file ids
     * @return the file versions
     * @throws IOException
     */
    public SecureFileVersionSet getClosestFileVersionForAll(BackupQueryData backupQueryData, Collection<FileId> fileIds)
            throws IOException {
        if (finer()) {
            logEnter("getClosestFileVersionsForAll", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData
                    + ", #fileIds=" + fileIds.size());
        }
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileIds, backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted());
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }
    
    public SecureFileVersion getLatestFileVersion(FileId fileId, long sourceId) throws IOException {
        if (finer()) {
            logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId=" + sourceId);
        }
        // Delegates to getFileVersion with a timestamp of 0.
        return getFileVersion(fileId, sourceId, 0);
    }

    public SecureFileVersion getFileVersion(FileId fileId, long sourceId, long timestamp) throws IOException {
        if (finer()) {
            logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId=" + sourceId);
        }
        ManifestManager m = getManifestManager(sourceId);
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileId, timestamp);
                } finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return null;
    }


    /**
     * Searches this server's manifest for file versions matching a regular expression.
     * 
     * @param backupQueryData
     *            The query data
     * @param searchRegex
     *            The search regular expression
     * @param cipher
     *            The cipher used for the paths
     * @param batch
     *            The batch, may be null
     * @return the matching file versions
     * @throws IOException
     * @throws CryptoException
     */
    public SecureFileVersionSet searchFileVersions(BackupQueryData backupQueryData, String searchRegex,
            ICipherPair cipher, FileVersionSetBatch batch) throws IOException, CryptoException {
        if (finer()) {
            logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex
                    + ", backupQueryData=" + backupQueryData);
        }
        SecureFileVersionSet set;
        // Only this server's own manifest is searched, while the permission check uses the query's
        // source id.
        Manifest manifest = getManifestMgr().openManifest();
        if (manifest != null) {
            // Verify HOSTED perms when user searching over restore files
            boolean hostedPerm = getBackupManager().isHostedRestoreAuthorized(backupQueryData.getSourceId());
            if (!hostedPerm) {
                log.info(msg("HOSTED permission missing when searching restore tree - " + backupQueryData));
                getManifestMgr().closeManifest(manifest);
                backupQueryData.setErrorCode(BackupQueryErrorCode.EXPIRED);
                set = new SecureFileVersionSet();
            } else {
                try {
                    set = manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted(), cipher, batch);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            }
        } else {
            backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
            set = new SecureFileVersionSet();
        }
        return set;
    }
    
    /**
     * Sends all related paths data to remote source.
     * 
     * @param sourceId
     *            The related source ID
     */
    public void sendRelatedPaths(long sourceId) {
        try {
            boolean sendEmpty = true;

            ManifestManager mgr = getRelatedManifestManager(sourceId);
            // Only related sources are served here. This server's own source id trips the
            // assertion in getRelatedManifestManager when assertions are enabled.
            if (mgr != null) {
                // Can just return an empty collection...
                if (mgr.getProperties().getManifestVersion() < 4) {
                    log.info("sendRelatedPaths(): Manifest is NOT version 4..."
                            + "return empty list - " + this);
                } else {
                    Manifest manifest = mgr.openManifest();
                    if (manifest != null) {
                        try {
                            // For logging purposes
                            Stopwatch st = new Stopwatch();
                            FileId fileId;
                            byte[] encPathBytes;
                            log.debug(msg("Sending related paths for sourceId=" + sourceId));
                            FileManifest fm = manifest.getFileManifest();
                            int count = 0;
                            long batchLen = 0;
                            Collection<SecureBackupFilePaths.BackupFilePathData> data = new ArrayList<SecureBackupFilePaths.BackupFilePathData>(
                                    2000);
                            IOIterator<FileManifest.FileManifestEntry> iter = fm.fileManifestEntryIterator();

                            while (iter.hasNext()) {
                                // The connection is checked before every entry. On disconnect the
                                // method returns without any final message, while the finally
                                // block still closes the manifest.
                                if (isConnected()) {
                                    FileManifest.FileManifestEntry entry = iter.next();
                                    count++;
                                    // Add the path data
                                    SecureBackupFile sbf = entry.getSecureFileVersion().getBackupFile();
                                    if (!sbf.isResourceFile()) {
                                        fileId = sbf.getFileId();
                                        encPathBytes = sbf.getEncPathBytes();
                                        // Batches are cut by payload size, not count. Once the
                                        // file id lengths plus encrypted path lengths reach
                                        // 524,288 bytes (512 KiB), a non-final message goes out
                                        // and the batch restarts. Example: entries of 64 + 960 =
                                        // 1,024 bytes fill a batch at the 512th entry. Resource
                                        // files are counted in count but never sent.
                                        batchLen += fileId.length() + encPathBytes.length;
                                        data.add(new SecureBackupFilePaths.BackupFilePathData(fileId, encPathBytes));
                                        // Fill a half MB packet
                                        if (batchLen >= 524288L) {
                                            log.debug(msg("Sending batch of related paths - sourceId=" + sourceId
                                                    + ", count=" + count + ", batchLen=" + batchLen));
                                            // Send part of the paths and reset the batch
                                            sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
                                            data.clear(); // reset
                                            batchLen = 0;
                                        }
                                    }
                                } else {
                                    log.info(msg("sendRelatedPaths: disconnected!"));
                                    return;
                                }
                            }
                            // All done
                            sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
                            sendEmpty = false;
                            log.debug(msg("DONE sending related paths" + " - time(ms)=" + st.stop() + ", sourceId="
                                    + sourceId + ", #fileIds=" + count));
                        } finally {
                            mgr.closeManifest(manifest);
                        }
                    }
                }
            }
            // This covers every path that produced no done message without returning early: no
            // related manager, a manifest version below 4, or a manifest that failed to open. In
            // those cases the source still gets a done message with an empty list.
            if (sendEmpty) { // Include this section just in case we end up returning before.
                sendMessage(new RelatedPathsDataMessage(new ArrayList<SecureBackupFilePaths.BackupFilePathData>(0),
                        true, sourceId));
            }
        } catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception sending related paths! - e=" + e, e);
        }
    }

    /**
     * Enqueues a manifest migration work item, once.
     */
    public synchronized void migrateManifest() {
        // Enqueued at most once until reset clears the flag. The method is synchronized so
        // concurrent callers cannot both enqueue.
        if (!migrationEnqueued) {
            getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
            migrationEnqueued = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrilin.backup.BackupEntity#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        // Capacity manager details are left out for hosted destinations.
        if (!super.getBackupManager().isHostedDestination()) {
            sb.append(", capacityManager=").append(capacityManager);
        }
        if (remoteRestoreQueue != null) {
            sb.append(", remoteRestoreQueue=").append(remoteRestoreQueue);
        }
        if (localRestoreQueue != null) {
            sb.append(", localRestoreQueue=").append(localRestoreQueue);
        }
        if (log.isTraceEnabled()) {
            synchronized (relatedSources) {
                sb.append(", ").append(relatedSources.keySet());
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private void logEnter(String method, Object obj) {
        log.trace("BackupServer", method, getIdPair() + ": " + obj);
    }

    // *************************************************************************************************
    // Inner Classes
    // *************************************************************************************************

    public class RelatedSource {
        private final IBackupIdentity source;
        private ServerManifestManager manager;

        protected RelatedSource(IBackupIdentity source) {
            this.source = source;
        }

        public IBackupIdentity getSource() {
            return source;
        }

        /**
         * The manager is created lazily on the first call. If no manifest path can be built, null
         * is returned and the next call tries again. Related managers use this server's manifest
         * manager class plus the current soft-delete and data file size settings.
         */
        public ServerManifestManager getManager() {
            if (manager == null) {
                String manifestPath = getBackupManager().buildManifestPath(source);
                if (LangUtils.hasValue(manifestPath)) {
                    Class<? extends ManifestManager> cl = getManifestMgr().getConfig().getManifestManagerClass();
                    boolean softDeleteOfFiles = getBackupManager().getConfig().softDeleteOfFiles.getValue();
                    long blockArchiveDataFileSize = getBackupManager().getConfig().blockArchiveDataFileSize.getValue();
                    ManifestConfiguration config = new ManifestConfiguration(cl, manifestPath, source.getGuid(),
                            getTargetId(), false, softDeleteOfFiles, blockArchiveDataFileSize);
                    manager = (ServerManifestManager) ManifestManager.getInstance(config);
                } else {
                    log.warn(msg("Related source doesn't have a manifestPath! " + this));
                }
                log.debug(msg("Created related manager manager - " + this));
            }
            return manager;
        }

        public void closeManager() {
            if (manager != null) {
                if (log.isDebugEnabled()) {
                    log.debug(msg("Closing related manifest manager - " + this));
                }
                manager.release();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("RS[");
            sb.append(source.getGuid());
            if (manager != null) {
                sb.append(", ").append(manager);
            }
            sb.append("]");
            return sb.toString();
        }
    }

    public class MigrateManifestWork extends ABackupWork {

        /**
         * Construct the work instance
         * 
         * @param backupEntity
         *            the backup entity this work is for
         */
        public MigrateManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.backup.queue.ABackupWork#getPriority()
         */
        @Override
        public int getPriority() {
            return 150;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.backup.queue.ABackupWork#performWork()
         */
        @Override
        public void performWork() {
            // Migration work only reruns the initialization check.
            BackupServer.this.checkManifestInitialization();
        }

    }

    public class PruneFileHistoriesWork extends ABackupWork {

        /**
         * Construct the work instance
         * 
         * @param backupEntity
         *            the backup entity this work is for
         */
        public PruneFileHistoriesWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.backup.queue.ABackupWork#getPriority()
         */
        @Override
        public int getPriority() {
            // Integer.MIN_VALUE, the smallest value an int priority can take.
            return Integer.MIN_VALUE;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.renrilin.backup.queue.ABackupWork#performWork()
         */
        @Override
        public void performWork() {
            ManifestManager mgr = BackupServer.this.getManifestMgr();
            Manifest manifest = mgr.openManifest();
            if (manifest != null) {
                try {
                    // Pruning is skipped while a reduce is running.
                    if (mgr.getProperties().isReducing()) {
                        BackupServer.log.warn("ALREADY REDUCING! Skipping FMF Pruning! " + BackupServer.this);
                    } else {
                        FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
                        FileManifest fmf = manifest.getFileManifest();
                        // Now do the pruning
                        final ThrottlerManager.ThrottlerInstance ti = BackupServer.this.getThrottlerInstance();
                        // Throttling applies through check() only, since increment() is a no-op.
                        ProgressControl c = new ProgressControl() {
                            @Override
                            public void increment() throws ControlException {
                                // increment throttles both bytes and files...which we don't
                                // necessarily care
                            }

                            @Override
                            public void check() throws ControlException {
                                ti.check();
                            }
                        };
                        fmf.compact(rule, c);
                    }
                } catch (Throwable e) {
                    // Failures are only logged. The manifest and any unused files are closed in
                    // every case.
                    DebugException d = new DebugException("Exception Pruning FMF! " + e + ", " + BackupServer.this, e);
                    BackupServer.log.warn(d.getMessage(), d);
                } finally {
                    mgr.closeManifest(manifest);
                    mgr.closeFilesIfUnused();
                }
            } else {
                BackupServer.log.info("Failed to open the Manifest for Pruning FMF...skipping. " + BackupServer.this);
            }
        }
    }
    /**
     * Archive maintenance: removes the versions the retention policy drops, marks the blocks the
     * remaining versions use with a keep state, removes the other blocks and compacts the file
     * and block manifests. Each step is stored as the archive's reduce state; an interrupted
     * reduce is queued again and goes on with the same keep state.
     */
    public class ReduceWork extends ABackupWork {

        private final boolean priority;
        private volatile boolean interrupted;
        private volatile boolean running;

        public ReduceWork(boolean priority) {
            super(BackupServer.this);
            this.priority = priority;
        }

        @Override
        public int getPriority() {
            return priority ? 0 : Integer.MIN_VALUE;
        }

        /**
         * Stops the reduce at its next check and waits up to maxWait ms for it to end.
         */
        public synchronized void interrupt(long maxWait) {
            interrupted = true;
            long end = System.currentTimeMillis() + maxWait;
            while (running && System.currentTimeMillis() < end) {
                ThreadUtils.wait(this, 100L);
            }
        }

        @Override
        public void performWork() {
            ServerManifestManager mgr = getManifestMgr();
            Manifest manifest = interrupted ? null : mgr.openManifest();
            if (manifest == null) {
                reduceWork = null;
                return;
            }
            running = true;
            final ThrottlerManager.ThrottlerInstance ti = getThrottlerInstance();
            ProgressControl c = new ProgressControl() {
                @Override
                public void increment() throws ControlException {
                    if (interrupted) {
                        throw new ControlException();
                    }
                }

                @Override
                public void check() throws ControlException {
                    if (interrupted) {
                        throw new ControlException();
                    }
                    ti.check();
                }
            };
            try {
                BackupArchiveProperties props = mgr.getProperties();
                BackupConfig config = getBackupManager().getConfig();
                byte keep = props.getKeepBlockState();
                long now = System.currentTimeMillis();
                if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED || !BlockRecord.isKeepState(keep)) {
                    // a new reduce marks with the other keep state, so marks left by the last one don't count
                    keep = keep == BlockRecord.State.KEEP_1 ? BlockRecord.State.KEEP_2 : BlockRecord.State.KEEP_1;
                    props.setKeepBlockState(keep);
                    manifest.getTxLog().commitTransaction(new VersionReductionStarted(now, keep,
                            config.verifyBlocksEnabled.getValue(), (int) (now / Time.HOUR)));
                }
                setKeepBlockState(keep, "reduce");
                log.info(msg("REDUCE:: START keepBlockState=" + keep + ", reduceState=" + props.getReduceState()));
                props.setReduceState(BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES).store();
                // the destination's own policy when it has one, else the one the source sent
                RetentionPolicy policy = getBackupManager().getRetentionPolicy(BackupServer.this);
                if (policy == null) {
                    policy = mgr.getRemoteRetentionPolicy();
                }
                if (policy instanceof LimitVersionOverTimeRetentionPolicy) {
                    ((LimitVersionOverTimeRetentionPolicy) policy).initCalculater(new java.util.Date(now));
                }
                FileManifest fmf = manifest.getFileManifest();
                IBlockArchive blocks = manifest.getBlockArchive();
                ArrayList<FileId> fileIds = new ArrayList<FileId>();
                for (IOIterator<FileId> it = fmf.fileIdIterator(); it.hasNext();) {
                    fileIds.add(it.next());
                }
                int numWithVersionsRemoved = 0;
                for (FileId fileId : fileIds) {
                    c.check();
                    FileManifest.FileManifestEntry entry = fmf.getEntry(fileId);
                    if (entry == null || entry.isRemoved()) {
                        continue;
                    }
                    FileHistory fh = fmf.getFileHistory(entry.getFileHistoryPointer());
                    Collection<VersionData> toRemove = new ArrayList<VersionData>();
                    if (policy != null && policy.shouldRemovedDeletedFile(entry.getSecureFileVersion())) {
                        toRemove = fh.getAllVersionDatas();
                    } else if (policy instanceof LimitVersionOverTimeRetentionPolicy) {
                        toRemove = ((LimitVersionOverTimeRetentionPolicy) policy).getVersionsToRemove(fh);
                    }
                    if (!toRemove.isEmpty()) {
                        manifest.removeVersions(entry.getSecureFileVersion().getBackupFile(), fh, toRemove, false, true);
                        numWithVersionsRemoved++;
                    }
                    for (VersionData versionData : fh.getAllVersionDatas()) {
                        long[] blockList = fh.getBlockList(versionData.getTimestamp());
                        for (int i = 0; blockList != null && i < blockList.length; i++) {
                            blocks.markAsKeep(blockList[i], keep);
                        }
                    }
                    for (Long blockNumber : fh.getMetadataBlockNumbers()) {
                        blocks.markAsKeep(blockNumber, keep);
                    }
                }
                props.setNumWithVersionsRemoved(numWithVersionsRemoved);
                props.setReduceState(BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS).store();
                long numBlocksRemoved = blocks.removeReductionBlocks(keep, c);
                props.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES).store();
                fmf.compact(new FileManifest.CompactFileManifestNowRule(), c);
                props.setReduceState(BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS).store();
                BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(
                        config.scrapPercentAllowed.getValue() / 100.0);
                rule.setChecksumBlocks(config.verifyBlocksEnabled.getValue());
                CompactStats stats = new CompactStats();
                blocks.compact(rule, new BlockValidator(), stats, c);
                stats.setLastCompactTimestamp();
                now = System.currentTimeMillis();
                manifest.getTxLog().commitTransaction(new VersionReductionCompleted(now, keep, (int) (now / Time.HOUR)));
                props.setReportCompactStats(stats);
                props.setReduceState(BackupArchiveProperties.ReduceState.OFF).setLastMaintenanceTimestamp(now)
                        .setUserRequested(false);
                if (props instanceof BackupServerProperties) {
                    ((BackupServerProperties) props).setMaintenanceRequired(false);
                }
                props.store();
                setKeepBlockState((byte) 0, "reduce done");
                log.info(msg("REDUCE:: DONE numWithVersionsRemoved=" + numWithVersionsRemoved + ", numBlocksRemoved="
                        + numBlocksRemoved + ", " + stats));
            } catch (ControlException e) {
                log.info(msg("REDUCE:: INTERRUPTED"));
            } catch (Throwable e) {
                DebugException d = new DebugException(msg("REDUCE:: Exception maintaining archive! " + e), e);
                log.warn(d.getMessage(), d);
            } finally {
                mgr.closeManifest(manifest);
                mgr.closeFilesIfUnused();
                synchronized (this) {
                    running = false;
                    if (reduceWork == this) {
                        reduceWork = null;
                    }
                    notifyAll();
                }
            }
        }
    }
}
