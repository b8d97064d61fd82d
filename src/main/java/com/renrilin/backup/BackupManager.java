/*
 * Runs the client side of backup. It holds the data-key ciphers, the root paths, a manifest volume
 * handler, a backup-sets manager and a backup selector, and keeps one BackupClient per target.
 * setUp registers the volume handlers, hands off to the superclass, installs the data key, creates
 * the clients and then starts the sets manager and the selector; tearDown undoes these steps in
 * reverse. License changes, key changes, enable and disable, and the many handleEvent overloads
 * all end the same way. They mark clients for validation, rescan the sets, or call wakeupSelector
 * with a WakeupCode so the selector looks again at what should run.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.path.BackupSetsManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.selector.BackupSelector;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.Session;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply the platform checks (busy, paused, battery), the reaction to an unavailable
 * watcher, and the next-backup timestamp rule.
 */
public abstract class BackupManager extends TargetBackupManager implements IBackupListener {

    private static final Logger log = Logger.getLogger(BackupManager.class.getName());

    protected final IListener listener = new Listener(this);

    /**
     * Null means no data key is installed. setDataKey replaces the whole object and never changes
     * it in place, and every key accessor below returns null while it is unset.
     */
    private BackupCiphers backupCiphers;
    /**
     * Registered as a volume handler in setUp and removed in tearDown, alongside the sets manager.
     */
    private final RootPaths roots = new RootPaths();

    private ManifestVolumeHandler manifestVolumeHandler;

    /**
     * Both helpers receive this from field initializers, so they get a manager whose constructor
     * body and subclass constructors have not run yet.
     */
    private final BackupSetsManager backupSetsManager = new BackupSetsManager(this);
    private final BackupSelector backupSelector = new BackupSelector(this);

    protected BackupManager(BackupManagerContext context) {
        super(context);
    }

    @Override
    public final Class<? extends ManifestManager> getManifestManagerClass(BackupEntity entity) {
        // Only BackupClient entities get a ClientManifestManager; every other entity kind uses
        // whatever the superclass chooses.
        return entity instanceof BackupClient ? ClientManifestManager.class : super.getManifestManagerClass(entity);
    }

    public void setUp(final ILicense license, final Collection<IBackupIdentity> sourceIdentities,
                      final Collection<IBackupIdentity> targetIdentities, final IBackupListener backupListener,
                      final DataKey dataKey) {
        // The volume handlers are registered before super.setUp starts the volume watcher, so they
        // get its initial volumes. tearDown removes the same three handlers.
        this.manifestVolumeHandler = new ManifestVolumeHandler(this);
        getVolumeWatcher().addHandler(manifestVolumeHandler);
        getVolumeWatcher().addHandler(backupSetsManager);
        getVolumeWatcher().addHandler(roots);
        // super.setUp must come before setDataKey, because setDataKey only logs and returns unless
        // isSetUp() is true.
        super.setUp(license, sourceIdentities, backupListener);

        // deletionConfirmed is false, so clients get no dataKeyChanged call here. Since the
        // ciphers start as null, any non-null key still counts as a change and triggers
        // validateClients.
        setDataKey(dataKey, false, false);
        for (IBackupIdentity target : targetIdentities) {
            try {
                // A failure for one target is logged and skipped, so the remaining targets are
                // still created.
                createBackupClient(target);
            } catch (BackupException e) {
                log.warn("Exception creating backup target! target=" + target + ", - e=" + e, e);
            }
        }
        // The sets manager is set up before the selector starts and is started after it; the final
        // wakeup makes the selector do a first pass.
        backupSetsManager.setUp();
        backupSelector.start(true);
        backupSetsManager.start();
        wakeupSelector(WakeupCode.SetUp);
    }

    /**
     * When the key equals the current one, nothing changes and clients are validated only if
     * forceValidateClients is set. For example, the first call with key K finds null ciphers,
     * stops all backups, builds ciphers from K and validates clients. A later call with null stops
     * backups, clears the ciphers and validates again. Clients hear about the change through
     * dataKeyChanged only when the new key is non-null and deletionConfirmed is true.
     */
    public final void setDataKey(final DataKey key, final boolean deletionConfirmed, final boolean forceValidateClients) {

        if (!isSetUp()) {
            log.info("BackupManager is not setup when setting data key. keyChecksum=" + ((key != null) ? key.getChecksum() : null) + ", deletionConfirmed=" + deletionConfirmed);
        } else {

            // Two nulls, or two non-null keys that are equal, count as the same key; a null on
            // only one side counts as a change.
            boolean same = (backupCiphers == null && key == null) || (backupCiphers != null && key != null && key.equals(backupCiphers.getDataKey()));

            if (!same) {
                final ByteArray oldKey = (backupCiphers != null) ? backupCiphers.getDataKey() : null;
                final MD5Value oldKeyChecksum = (oldKey != null) ? oldKey.getChecksum() : null;
                final MD5Value checksum = (key != null) ? key.getChecksum() : null;
                log.info("Data key changed. oldKeyChecksum=" + oldKeyChecksum + ", keyChecksum=" + checksum);
                // Backups are stopped before the ciphers are swapped, so no running backup keeps
                // going under the old key.
                stopAllBackups();
                // Clearing first means a null key leaves the manager with no ciphers at all.
                backupCiphers = null;
                if (key != null) {
                    backupCiphers = new BackupCiphers(key);
                    if (deletionConfirmed) {
                        log.info("DATA KEY CHANGED - DELETION CONFIRMED");
                        dataKeyChanged(checksum);
                    }
                }
            }

            if (!same || forceValidateClients) {
                validateClients();
            }
        }
    }

    public final boolean hasDataKey() {
        return backupCiphers != null;
    }

    public final DataKey getDataKey() {
        return backupCiphers != null ? backupCiphers.getDataKey() : null;
    }

    public final BackupCiphers getBackupCiphers() {
        return backupCiphers;
    }

    public final ICipherPair getDefaultCipherPair128() {
        return backupCiphers != null ? backupCiphers.getDefaultCipherPair128() : null;
    }

    @Override
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(final long sourceId, final boolean includeSource) {
        // No related source identities at this level; callers get null, not an empty collection.
        return null;
    }

    @Override
    public boolean isHostedRestoreAuthorized(final long sourceGuid) {
        // Hosted restore is allowed for every source GUID unless a subclass overrides this.
        return true;
    }

    @Override
    public IBackupIdentity validatePushRestoreJob(final RestoreJob job) {
        // Returning null here supplies no identity for any push restore job.
        return null;
    }

    /**
     * The selector stops first so no new backup is picked. Scheduled files are then flushed, with
     * 2500 passed to the flush, before the sets manager is torn down. Backups are stopped, and
     * only then are the three volume handlers detached and the superclass torn down.
     */
    @Override
    public void tearDown() {
        if (finer()) {
            logEnter("tearDown");
        }
        backupSelector.stop();
        backupSetsManager.flushScheduledFiles(2500);
        backupSetsManager.tearDown();
        stop();
        getVolumeWatcher().removeHandler(manifestVolumeHandler);
        getVolumeWatcher().removeHandler(backupSetsManager);
        getVolumeWatcher().removeHandler(roots);
        super.tearDown();
    }

    /**
     * The old license is read before super.setLicense replaces it. The REALTIME and BACKUP
     * comparisons run only when both the old and new licenses are non-null, but the permission
     * check and the final wakeup always run.
     */
    @Override
    public final void setLicense(final ILicense license) {
        final ILicense old = getLicense();
        super.setLicense(license);

        // BACKUP
        backupSetsManager.checkPermissions();

        // REALTIME
        if (old != null && license != null) {
            final boolean realtime = license.isAuthorized(C42PermissionBackup.Backup.REALTIME);
            final boolean oldRealtime = old.isAuthorized(C42PermissionBackup.Backup.REALTIME);
            if (realtime != oldRealtime) {
                final List<BackupClient> targets = getBackupClients();
                for (final BackupClient target : targets) {
                    for (final FileTodoStats fts : ((BackupClientStats) target.getStats()).getAllFileTodoStats()) {
                        target.setNextBackupTimestamp(fts.getBackupSetId(), "License changed");
                    }
                }
            }

            // Backup permission added, perform backup ready check
            if (license.isAuthorized(C42PermissionBackup.Backup.BACKUP) &&
                !old.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                log.info("Backup permission added during license change, perform backup ready check. " + license);
                final List<BackupClient> targets = getBackupClients();
                for (final BackupClient target : targets) {
                    // Only clients that are in use for backup and connected get the ready check;
                    // the others are skipped.
                    if (target.isUsingForBackup() && target.isConnected()) {
                        target.sendBackupReadyCheck();
                    }
                }
            }
        }
        wakeupSelector(WakeupCode.SetLicense);
    }

    @Override
    public void start() {
        // The guard makes repeated calls harmless to the superclass, but each call still wakes the
        // selector and resends usage stats.
        logEnter("start", "isStarted()=" + isStarted());
        if (!isStarted()) {
            super.start();
        }
        wakeupSelector(WakeupCode.StartBackupManager);
        sendAllBackupUsageStats();
    }

    @Override
    public void stop() {
        // The superclass is stopped only if running. The sets manager stop, the wakeup and the
        // stats push run every time.
        logEnter("stop", "isStarted()=" + isStarted());
        if (isStarted()) {
            super.stop();
        }

        getBackupSetsManager().stop();
        wakeupSelector(WakeupCode.StopBackupManager);
        sendAllBackupUsageStats();
    }

    private void sendAllBackupUsageStats() {
        final List<BackupClient> backupTargets = getBackupClients();
        for (final BackupClient backupTarget : backupTargets) {
            backupTarget.updateAndSendBackupUsageStats(true, false);
        }
    }

    @Override
    public synchronized void enableBackup(final boolean enable, final BackupNotReadyCode notReadyCode) {
        // A request that matches the current state returns at once, so it neither starts the sets
        // manager nor wakes the selector. Disabling does not stop the sets manager here.
        if (isBackupEnabled() == enable) return;

        super.enableBackup(enable, notReadyCode);
        if (enable) {
            getBackupSetsManager().start();
        }
        wakeupSelector(enable ? WakeupCode.EnableBackup : WakeupCode.DisableBackup);
    }

    public void wakeupSelector(final WakeupCode wakeupCode) {
        backupSelector.wakeup(wakeupCode);
    }

    public final BackupSetsManager getBackupSetsManager() {
        return backupSetsManager;
    }

    public final RootPaths getRoots() {
        return this.roots;
    }

    /**
     * Returns the existing client when one already pairs this source with the target; that
     * client's in-use flag is left as it was. A new client's manifest path is the configured cache
     * path, a slash and the target GUID: cache "/c" with GUID 42 gives "/c/42". Any exception,
     * including one from manifest initialization, is wrapped in a BackupException.
     */
    public final BackupClient createBackupClient(final IBackupIdentity target) throws BackupException {
        if (finer()) {
            logEnter("createBackupClient", "target=" + target);
        }
        try {
            final IBackupIdentity source = getSelf();
            final boolean isUsingForBackup = target.isTarget();

            boolean created = false;
            BackupClient backupTarget;
            // The lookup and the insert share entitiesMonitor, so two concurrent calls for one
            // target create only one client.
            synchronized (entitiesMonitor) {
                backupTarget = getBackupClient(source.getGuid(), target.getGuid());
                if (backupTarget == null) {
                    final String manifestPath = getConfig().cachePath.getValue() + "/" + target.getGuid();
                    final BackupEntityContext ctx = new BackupEntityContext(this, manifestPath, source, target);
                    backupTarget = new BackupClient(ctx, isUsingForBackup);
                    addBackupEntity(backupTarget);
                    created = true;
                    log.debug("Backup client created - " + backupTarget);
                }
            }
            // The manifest is initialized outside the lock, and only for a newly created client
            // that is used for backup.
            if (created && backupTarget.isUsingForBackup()) {
                backupTarget.getManifestMgr().initialize();
            }
            return backupTarget;
        } catch (Exception e) {
            throw new BackupException("Exception creating backup client! target=" + target + ", - e=" + e, e);
        }
    }

    /**
     * Returns false, and connects nothing, when no client exists for the GUID pair.
     */
    public final boolean connectClient(final long sourceGuid, final long targetGuid, final Session session) {
        if (finer()) {
            logEnter("connectClient", "targetGuid=" + targetGuid + ", session=" + session);
        }
        final BackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
        if (backupTarget != null) {
            backupTarget.connect(session);
            return true;
        } else {
            log.warn("No backup client for targetGuid=" + targetGuid);
            return false;
        }
    }

    /**
     * Returns null when no client exists; otherwise returns the client after it has been
     * authorized.
     */
    public BackupClient authorizeClient(final long sourceGuid, final long targetGuid) {
        if (finer()) {
            logEnter("authorizeTarget", "targetGuid=" + targetGuid);
        }
        final BackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
        if (backupTarget != null) {
            backupTarget.authorize();
        } else {
            log.warn("No backup target for targetGuid=" + targetGuid);
        }
        return backupTarget;
    }

    public abstract boolean isSystemBusy();

    public abstract boolean isSystemPaused();

    public abstract boolean isBatteryBlocked();

    public abstract void watcherUnavailable();

    @Override
    public final boolean disconnect(final long uid, final Session session) {
        // The selector is woken whatever the superclass result, so it can react to the lost
        // session.
        final boolean disconnected = super.disconnect(uid, session);
        wakeupSelector(WakeupCode.Disconnect);
        return disconnected;
    }

    /**
     * The source's own manifest path wins. If it is empty, the configured path is used and written
     * back onto the source, so later calls reuse it; if that is empty too, this throws. A child
     * identity is keyed by its parent's GUID: base "/m" and parent 7 give "/m/7".
     */
    @Override
    protected String buildManifestPath(final IBackupIdentity source) {
        String manifestPath = source.getManifestPath();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().manifestPath.getValue();
            if (!LangUtils.hasValue(manifestPath)) {
                throw new DebugRuntimeException("manifestPath is NULL! " + this);
            }
            source.setManifestPath(manifestPath);
        }
        return manifestPath + "/" + (source.isChild() ? source.getParentGuid().longValue() : source.getGuid());
    }

    public final List<BackupClient> getBackupClients() {
        // Builds a new list on each call, so callers can iterate while clients are added or
        // removed elsewhere.
        final List<BackupClient> copy = new ArrayList<BackupClient>(getEntities().size());
        for (final BackupEntity entity : getEntities()) {
            if (entity instanceof BackupClient) {
                copy.add((BackupClient) entity);
            }
        }
        return copy;
    }

    public final boolean hasBackupTargetsBeingUsed() {
        final List<BackupClient> backupTargets = getBackupClients();
        for (final BackupClient backupTarget : backupTargets) {
            if (backupTarget.isUsingForBackup()) return true;
        }
        return false;
    }

    /**
     * The source side is always this manager's own identity.
     */
    public final BackupClient getBackupClient(final long targetId) {
        return getBackupClient(getSelf().getGuid(), targetId);
    }

    protected BackupClient getBackupClient(final long sourceGuid, final long targetGuid) {
        Object entity = getBackupEntity(true, sourceGuid, targetGuid);
        // Entities of any other kind at this GUID pair come back as null.
        entity = (entity != null && entity instanceof BackupClient) ? (BackupClient) entity : null;
        return (BackupClient) entity;
    }

    public final void removeBackupClient(final long targetGuid) {
        final long sourceGuid = getSelf().getGuid();
        removeBackupClient(sourceGuid, targetGuid);
    }

    public final void removeBackupClient(final long sourceId, final long targetId) {
        // The backup sets are refreshed even when nothing was removed.
        if (removeBackupEntity(true, sourceId, targetId)) {
            log.debug("BackupClient removed! - targetId=" + targetId);
        }
        // Update backup sets
        backupSetsManager.updateBackupSets();
    }

    public final void deleteBackupClient(final BackupClient target) {
        // The remote id is read before the delete so it can still go in the log.
        final long targetId = target.getRemoteId();
        if (deleteBackupEntity(target)) {
            log.debug("BackupTarget deleted! - targetId=" + targetId);
        }
        // Update backup sets
        backupSetsManager.updateBackupSets();
    }

    public void setRequestedBackupTarget(final BackupClient target, final Long backupSetId) {
        backupSelector.setRequestedTarget(target.getTargetId(), backupSetId);
    }

    public final void clearRequestedBackupTarget(final BackupClient target, final Long backupSetId) {
        backupSelector.clearRequestedTarget(target.getTargetId(), backupSetId);
    }

    public void handleBackupSetRemoved(final Long setId) {
        final List<BackupClient> clients = getBackupClients();
        for (final BackupClient client : clients) {
            final boolean assignedToBackupSet = client.getStats().isAssignedToBackupSet(setId);
            if (assignedToBackupSet) {
                client.deleteBackupFileTodoSet(setId);
            }
        }
    }

    public void handleEvent(final BackupConfig.Events.BackupSetsModifiedEvent event) {
        // Configuration changes to backup sets only flag clients for validation; the selector does
        // the actual work after the wakeup.
        validateClients();
    }

    public void handleEvent(final BackupSetPathsChangedEvent event) {
        validateClients();
    }

    public void handleEvent(final BackupSetRetentionPolicyChangedEvent event) {
        validateClients();
    }

    public void handleEvent(final BackupSetDestinationsChangedEvent event) {
        validateClients();
    }

    public void handleEvent(final ManifestValidationDoneEvent event) {
        log.trace("ManifestValidationDone: backupEntity=" + event.getBackupEntity());
        wakeupSelector(WakeupCode.ValidationDone);
    }

    public void handleEvent(final ManifestValidationFailedEvent event) {
        log.trace("ManifestValidationFailed: backupEntity=" + event.getBackupEntity());
        // A failed manifest validation starts a full rescan rather than a wakeup.
        getBackupSetsManager().rescan();
    }

    public void handleEvent(final StopScanEvent event) {
        log.trace("StopScanEvent: backupEntity=" + event.getBackupEntity());
        getBackupSetsManager().stopScanner();
    }

    public void handleEvent(final RescanEvent event) {
        log.trace("RescanEvent: backupEntity=" + event.getBackupEntity());
        // Only the backup sets whose destination is the event's target are rescanned.
        final Set<Long> setIds = getConfig().backupSets.getSetsForDestination(event.getTargetGuid());
        final long delayMs = event.getDelayMs();
        if (delayMs > 0) {
            // The delay blocks the thread that delivers the event until it ends.
            ThreadUtils.delay(delayMs);
        }
        getBackupSetsManager().rescan(false, true, setIds.toArray(new Long[setIds.size()]));
    }

    public void handleEvent(final ErrorRescanEvent event) {
        log.trace("ErrorRescanEvent: backupEntity=" + event.getBackupEntity() + ", backupSetId=" + event.getBackupSetId());
        getBackupSetsManager().errorRescan(event.getBackupSetId()); // rescan error paths
    }

    public void handleEvent(final BackupReadyEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupReady: backupEntity=" + backupEntity);
        wakeupSelector(WakeupCode.BackupReady);
    }

    public void handleEvent(final BackupNotReadyEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupNotReady: backupEntity=" + backupEntity);
        wakeupSelector(WakeupCode.BackupNotReady);
    }

    public void handleEvent(final UsingForBackupEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("UsingForBackup: backupEntity=" + backupEntity);
        // Events from entities other than clients are ignored. For a client, the backup sets are
        // refreshed before the selector is woken with the in-use or not-in-use code.
        if (backupEntity instanceof BackupClient) {
            final WakeupCode wakeupCode;
            if (event.isUsing()) {
                wakeupCode = WakeupCode.UsingForBackup;
            } else {
                wakeupCode = WakeupCode.NotUsingForBackup;
            }
            backupSetsManager.updateBackupSets();
            wakeupSelector(wakeupCode);
        }
    }

    public void handleEvent(final BackupStartedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupStarted: backupEntity=" + backupEntity);
        if (backupEntity.isBackupClient()) {
            backupSetsManager.updateScheduledFileQueueStats();
        }
    }

    /**
     * The selector is woken for every entity kind. For a client, the requested target is cleared
     * only when the stopped backup completed, so an interrupted request stays pending.
     */
    public void handleEvent(final BackupStoppedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("BackupStopped: backupEntity=" + backupEntity + ", stopReasonCode=" + event.getStopReasonCode());
        if (backupEntity.isBackupClient()) {
            backupSetsManager.updateScheduledFileQueueStats();
            if (event.isCompleted()) {
                clearRequestedBackupTarget((BackupClient) backupEntity, event.getBackupSetId());
            }
        }
        wakeupSelector(WakeupCode.BackupStopped);
    }

    public void handleEvent(final ManifestCreatedEvent event) {
        // nothing
    }

    public void handleEvent(final FileBackupDoneEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        final IFileVersion fv = event.getFileVersion();
        log.trace("FileBackupDone: " + fv + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(final FileRemoveDoneEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        final IBackupFile backupFile = event.getBackupFile();
        log.trace("FileRemoveDone: " + backupFile + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(final RestoreStartedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("RestoreStarted: backupEntity=" + backupEntity);
    }

    public void handleEvent(final RestoreStoppedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("RestoreStopped: completed=" + event.getRestoreJob().isCompleted() + ", canceled=" + event.getRestoreJob().isCanceled() + ", backupEntity=" + backupEntity);
        wakeupSelector(WakeupCode.RestoreStopped);
    }

    public void handleEvent(final FileRestoreDoneEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        final IFileVersion fv = event.getFileVersion();
        log.trace("FileRestoreDone: " + fv + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(final FileRestoreFailedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        final IFileVersion fv = event.getFileVersion();
        log.trace("FileRestoreFailed: " + fv + ", backupEntity=" + backupEntity);
    }

    public void handleEvent(final OutOfSpaceEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        log.trace("OutOfSpaceEvent: backupEntity=" + backupEntity);
        wakeupSelector(WakeupCode.OutOfSpace);
    }

    private void stopAllBackups() {
        final List<BackupClient> targets = getBackupClients();
        for (final BackupClient target : targets) {
            // Every client is stopped with the NORMAL code; setDataKey calls this before it swaps
            // keys.
            target.stopBackup(BackupStopCode.NORMAL);
        }
    }

    /**
     * Every client is flagged first, then one wakeup lets the selector handle them all.
     */
    public final void validateClients() {
        final List<BackupClient> targets = getBackupClients();
        for (final BackupClient client : targets) {
            client.setValidationNeeded(true);
        }
        wakeupSelector(WakeupCode.ValidateTargets);
    }

    private void dataKeyChanged(final MD5Value dataKeyChecksum) {
        final List<BackupClient> targets = getBackupClients();
        for (final BackupClient target : targets) {
            target.dataKeyChanged(dataKeyChecksum);
        }
    }

    /**
     * With REALTIME, the delay is the set's backup frequency, raised to at least 60000 ms; without
     * it, the delay is one day. Ten seconds are then subtracted. A frequency of 15000 gives 60000
     * - 10000 = 50000; a frequency of 900000 gives 890000; no realtime gives 86390000. The license
     * must be non-null, and the set id must exist in the config.
     */
    public final long getFileRetryDelay(final Long backupSetId, final boolean hostedDestination) {
        final long delay;
        final ILicense lic = getLicense();
        if (lic.isAuthorized(C42PermissionBackup.Backup.REALTIME)) {
            long backupChangesAfter = getConfig().backupSets.get(backupSetId).retentionPolicy.backupFrequency.getValue();
            // realtime backups wait at least one minute
            if (backupChangesAfter < 60000L) {
                backupChangesAfter = 60000L;
            }
            delay = backupChangesAfter;
        } else {
            // one day
            delay = 86400000L;
        }
        return delay - 10000;
    }

    public abstract long calculateNextBackupTimestamp(final Long backupSetId, final boolean hostedDestination);

    public final RetentionPolicy getRetentionPolicy(final Long destinationGuid) {
        // The retention policy comes from the highest-priority backup set for the destination;
        // null when none targets it.
        final BackupSetConfig priority = getConfig().backupSets.getHighestPriorityBackupSet(destinationGuid);
        return priority != null ? priority.retentionPolicy.getVersionRetentionPolicy() : null;
    }

    @Override
    public void log() {
        // Adds the selector, the roots and the sets manager state to the superclass log output.
        super.log();
        log.info("BackupManager.backupSelector=" + backupSelector);
        log.info("BackupManager.roots=" + roots);
        backupSetsManager.log();
    }

    private void logEnter(final String method) {
        log.trace("BackupManager", method);
    }

    private void logEnter(final String method, final Object obj) {
        log.trace("BackupManager", method, obj);
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("BackupManager[");
        buffer.append(super.toString());
        // hasDataKey is logged but the key itself is not.
        buffer.append(", hasDataKey=").append(hasDataKey());
        buffer.append("]");
        return buffer.toString();
    }
}
