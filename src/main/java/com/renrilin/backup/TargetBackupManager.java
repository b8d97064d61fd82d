/*
 * Keeps a registry of backup entities and drives their life cycle for one local identity. Each
 * entity is stored under a string key built from its direction and its source and target guids,
 * and every map access goes through entitiesMonitor. setUp must run first: it creates the event
 * publisher and the backup and replace work queues, builds a BackupServer for each given source,
 * and starts config and volume watching. Until then, enqueueing work, adding listeners and sending
 * events do nothing. start, stop and enableBackup push readiness to every registered server, and
 * config throttle events reset the throttler run duration through idleCheck.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply hosted-destination behaviour, identity properties, related-source lookup and
 * restore validation. The capacity, blocking and movement checks have permissive defaults.
 */
public abstract class TargetBackupManager implements IBackupManager {

    /**
     * Keyed by getKey, for example "BS42|7" for a server with source 42 and target 7. Read and
     * write it only while holding entitiesMonitor.
     */
    private final Map<String, BackupEntity> entities = new HashMap<String, BackupEntity>();
    /**
     * A zero-length array used purely as a lock object. It is protected so subclasses can
     * synchronize on the same monitor as the registry.
     */
    protected final Object[] entitiesMonitor = new Object[] {};
    /**
     * Starts true and is switched by setActive and setIdle; idleCheck reapplies whichever mode is
     * current.
     */
    private boolean idle = true;
    private boolean setUp;
    private boolean started;
    /**
     * Null means backup is enabled; isBackupEnabled tests exactly this.
     */
    private BackupNotReadyCode backupNotReadyCode;
    private ILicense license;
    private final ThrottlerManager throttler;
    private final VolumeWatcher volumeWatcher;
    /**
     * Only changed through setCurrentBackupEntitySiteLocal, which ignores hosted destinations.
     */
    private boolean currentBackupEntitySiteLocal;

    /**
     * Wraps this manager so that config change events are delivered to the matching handleEvent
     * overloads.
     */
    private final IListener listener = new Listener(this);

    private final BackupConfig backupConfig;
    private final IMessageProvider provider;
    private final IBackupIdentity self;

    /**
     * Both queues stay null until setUp creates them with worker counts from config.
     */
    private BackgroundWorkQueue workQueue;
    private BackgroundWorkQueue replaceQueue;

    private QueuePublisher publisher;
    private static final Logger log = Logger.getLogger(TargetBackupManager.class.getName());

    protected TargetBackupManager(BackupManagerContext backupManagerContext) {
        provider = backupManagerContext.getProvider();
        self = backupManagerContext.getSelf();
        backupConfig = backupManagerContext.getBackupConfig();
        volumeWatcher = backupManagerContext.getVolumeWatcher();
        throttler = new ThrottlerManager(1000);

    }

    public final BackupConfig getConfig() {
        return backupConfig;
    }

    /**
     * Every entity gets ServerManifestManager by default; subclasses may return another class per
     * entity.
     */
    public Class<? extends ManifestManager> getManifestManagerClass(BackupEntity backupEntity) {
        // the default
        return ServerManifestManager.class;
    }

    public final VolumeWatcher getVolumeWatcher() {
        return this.volumeWatcher;
    }

    public void performBackupEntityCheck() {
    } // hook for extending classes

    public final ThrottlerManager getThrottler() {
        return throttler;
    }

    public final IBackupIdentity getSelf() {
        return self;
    }

    /**
     * Returns a key only for a BackupServer. If the server holds a secure key, only a
     * PrivatePassword-type info yields a key, derived from that info. If it holds none, only a
     * CustomKey-type info yields a new DataKey built from the info. Every other combination, and a
     * null info, gives null.
     */
    public DataKey getDataKey(BackupEntity backupEntity, DataKeyInfo dataKeyInfo) {
        if (dataKeyInfo == null) {
            return null;
        }

        if (backupEntity instanceof BackupServer) {
            SecureDataKey secureDataKey = ((BackupServer) backupEntity).getSecureDataKey();
            if (secureDataKey != null) {
                if (SecurityKeyType.PrivatePassword.equals(dataKeyInfo.getType())) {
                    return secureDataKey.getDataKey(dataKeyInfo.getInfo());
                }
            }
            else if (SecurityKeyType.CustomKey.equals(dataKeyInfo.getType())) {
                return new DataKey(dataKeyInfo.getInfo());
            }
        }

        return null;
    }

    /**
     * Work is silently dropped when setUp has not yet created the queue.
     */
    public final void enqueueBackupWork(ABackupWork work) {
        if (workQueue != null) {
            workQueue.enqueue(work);
        }
    }

    public final void enqueueReplaceWork(ABackupWork work) {
        if (replaceQueue != null) {
            replaceQueue.enqueue(work);
        }
    }

    /**
     * Drains both queues without running the work, then closes each affected entity's session.
     * Entities are collected by id pair, so an entity with several queued items is closed only
     * once.
     */
    public final void resetWorkQueues() {
        log.info("Resetting work queue");
        //get the backup entities from the queue and disconnect them
        HashMap<String, BackupEntity> cleared = new HashMap<String, BackupEntity>();
        if (workQueue != null) {
            clearWorkQueue(workQueue, cleared);
        }
        if (replaceQueue != null) {
            clearWorkQueue(replaceQueue, cleared);
        }
        log.info("Resetting work queue- num to disconnect=" + cleared.size());
        for (BackupEntity be : cleared.values()) {
            log.info("Resetting work queue: disconnecting " + be.getIdPair());
            be.closeSession();
        }
    }

    /**
     * clear() hands back the pending items. Only ABackupWork items carry an entity, and any other
     * item is discarded.
     */
    private void clearWorkQueue(BackgroundWorkQueue queue, HashMap<String, BackupEntity> cleared) {
        ABackgroundWork items[] = queue.clear();
        for (int i = 0; i < items.length; i++) {
            ABackgroundWork item = items[i];
            if (item instanceof ABackupWork) {
                ABackupWork bw = (ABackupWork) item;
                BackupEntity be = bw.getBackupEntity();
                cleared.put(be.getIdPair(), be);
            }
        }
    }

    /**
     * The default is no retention policy; subclasses may override.
     */
    public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
        // the default
        return null;
    }

    public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid);

    /**
     * The order matters. The publisher must exist before addBackupListener, or the listener is
     * dropped, and the queues must exist before any work is enqueued. setUp is marked true only
     * after servers, config listeners and the volume watcher are in place.
     */
    public void setUp(final ILicense license, final Collection<IBackupIdentity> sourceIdentities,
                      final IBackupListener backupListener) {
        assert license != null;
        assert backupListener != null;
        assert sourceIdentities != null;

        this.license = license;
        BackupRuleFactory.initialize(backupConfig.noCompressionPatterns.getValue());

        this.publisher = new QueuePublisher("BackupMgr");

        this.workQueue =
                new BackgroundWorkQueue("Backup", backupConfig.numBackupWorkers.getValue());
        this.replaceQueue =
                new BackgroundWorkQueue("Replace", backupConfig.numReplaceWorkers.getValue());

        addBackupListener(backupListener);

        for (IBackupIdentity source : sourceIdentities) {
            try {
                // Passing false means each new server collects its related sources but does not
                // add itself to servers already built in this batch. A failure for one source is
                // logged and the loop continues with the next.
                createBackupServer(source, false);
            } catch (BackupException e) {
                log.warn("Exception creating backup source! source=" + source + ", - e=" + e, e);
            }
        }

        addConfigListeners();

        volumeWatcher.start();

        this.setUp = true;
    }

    /**
     * The publisher is closed before entities are closed, and entities before their work queues.
     * The config listeners added in setUp are removed first, so throttle changes stop reaching
     * this manager.
     */
    public void tearDown() {
        removeConfigListeners();

        volumeWatcher.stop();

        if (publisher != null) {
            publisher.close();
        }
        closeBackupEntities();
        if (workQueue != null) {
            workQueue.close();
        }
        if (replaceQueue != null) {
            replaceQueue.close();
        }

        this.setUp = false;

        FileContentsThread.close();

        SystemOut.info(this.getClass(), "tearDown", "Backup torn down.");
    }

    private void addConfigListeners() {
        backupConfig.idleThrottleRate.addListener(listener,
                BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
        backupConfig.activeThrottleRate.addListener(listener,
                BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);
    }

    private void removeConfigListeners() {
        backupConfig.idleThrottleRate.removeListener(listener);
        backupConfig.activeThrottleRate.removeListener(listener);
    }

    public final boolean isSetUp() {
        return this.setUp;
    }

    /**
     * The flag flips under the lock, so only the caller that actually changes it notifies
     * entities. Notification runs outside the lock, and a repeated start does nothing.
     */
    public void start() {

        boolean changed = false;

        synchronized (this) {
            if (!isStarted()) {
                this.started = true;
                changed = true;
            }
        }

        if (changed) {
            setBackupSystemStarted(true);
            backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);
        }
    }

    /**
     * Mirrors start: only a real transition clears the flag and marks every server not ready with
     * NOT_AVAILABLE.
     */
    public void stop() {
        boolean changed = false;

        synchronized (this) {
            if (isStarted()) {
                this.started = false;
                changed = true;
            }
        }

        if (changed) {
            setBackupSystemStarted(false);
            backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
        }

    }

    /**
     * Works on a snapshot copy of the registry, so entities added concurrently may miss this
     * update.
     */
    private void setBackupSystemStarted(boolean started) {
        final List<BackupEntity> entites = this.getBackupEntities();
        for (BackupEntity entity : entites) {
            entity.getStats().setBackupSystemStarted(started);
        }
    }

    public final boolean isBackupEnabled() {
        return this.backupNotReadyCode == null;
    }

    public final BackupNotReadyCode getBackupNotReadyCode() {
        return this.backupNotReadyCode;
    }

    /**
     * Enabling clears the not-ready code and disabling stores the given one; the same code is then
     * passed to every server. When assertions are on, disabling with a null code fails the check
     * below.
     */
    public synchronized void enableBackup(final boolean enable, final BackupNotReadyCode notReadyCode) {
        logEnter("enableBackup", "previous backupNotReadyCode=" + backupNotReadyCode + ", enable=" + enable
                + ", notReadyCode=" + notReadyCode);

        if (enable) {
            this.backupNotReadyCode = null;
            if (started) {
            }
        } else {
            this.backupNotReadyCode = notReadyCode;
        }

        assert enable ? this.backupNotReadyCode == null : this.backupNotReadyCode != null;

        backupReady(enable, notReadyCode);
    }

    /**
     * The listener is wrapped to receive only IBackupEvent events. Before setUp there is no
     * publisher and the call is ignored.
     */
    public final void addBackupListener(IBackupListener backupListener) {
        if (this.publisher != null) {
            this.publisher.addListener(new Listener(backupListener), IBackupEvent.class);
        }
    }

    public final boolean isStarted() {
        return started;
    }

    public final ILicense getLicense() {
        return license;
    }

    public boolean isSourceBackupAllowed() {
        return true; // may be overridden by subclasses
    }

    public void setLicense(final ILicense license) {
        this.license = license;
    }

    public final boolean isCurrentBackupEntitySiteLocal() {
        return currentBackupEntitySiteLocal;
    }

    public abstract boolean isHostedDestination();

    /**
     * Has no effect for hosted destinations. Otherwise, only a real change is logged and followed
     * by idleCheck, which reapplies the throttler run duration.
     */
    public final void setCurrentBackupEntitySiteLocal(final boolean currentBackupEntitySiteLocal, String msg) {
        if (!isHostedDestination()) {
            if (this.currentBackupEntitySiteLocal != currentBackupEntitySiteLocal) {
                this.currentBackupEntitySiteLocal = currentBackupEntitySiteLocal;
                log.info("Setting site local to " + currentBackupEntitySiteLocal + "; " + msg);
                idleCheck();
            }
        }
    }

    /**
     * Does nothing before setUp; afterwards the event goes through the publisher's send.
     */
    public final void sendEvent(IBackupEvent event) {
        if (this.publisher != null) {
            this.publisher.send(event);
        }
    }

    /**
     * Like sendEvent, but uses the publisher's sendSynch.
     */
    public final void sendEventSynchronously(IBackupEvent event) {
        if (this.publisher != null) {
            this.publisher.sendSynch(event);
        }
    }

    /**
     * Public creation always back-links the new server into its related sources' servers.
     */
    public final BackupServer createBackupServer(IBackupIdentity source) throws BackupException {
        return createBackupServer(source, true);
    }

    /**
     * Creates the backup server. WARNING: If addToRelated=false, do NOT call this explicitly, you have to know what
     * you
     * are doing. if you have two pushes of the same or overlapping content going, you have to have a strategy for
     * updating the related sources
     *
     * @param source
     * @param addToRelated
     * @return
     * @throws BackupException
     */
    private BackupServer createBackupServer(IBackupIdentity source, boolean addToRelated)
            throws BackupException {

        // The log arguments are built only when trace logging is on.
        if (finer()) {
            logEnter("createBackupServer", "source" + source + ", addToRelated=" + addToRelated);
        }

        try {
            final String manifestPath = buildManifestPath(source);
            final long allottedCapacity = source.getAllotted();
            final boolean allottedForAllRelated = source.isAllottedForAllRelated();
            final boolean isUsingForBackup = source.isSource();
            final boolean child = source.isChild();

            final IBackupIdentity target;
            // A child identity swaps roles: the remote identity becomes the target and self
            // becomes the source. The entity is therefore looked up and keyed under self's guid as
            // the source.
            if (child) {
                log.debug("Child server, flipping to be the client. " + source);
                target = source;
                source = self;
            } else {
                target = self;
            }

            BackupServer backupSource;
            boolean created = false;
            // Look-up and insert happen under one lock, so concurrent calls for the same pair
            // create a single server and the others receive it.
            synchronized (entitiesMonitor) {
                backupSource = (BackupServer) getBackupServer(source.getGuid(), target.getGuid());
                if (backupSource == null) {
                    final BackupEntityContext ctx =
                            new BackupEntityContext(this, manifestPath, source, target);
                    backupSource = new BackupServer(ctx, isUsingForBackup);

                    addBackupEntity(backupSource);
                    created = true;
                    log.debug("Backup server created - " + backupSource);
                }
            }

            // Capacity is applied on every call, even when the server already existed.
            backupSource.setAllottedCapacity(allottedCapacity, allottedForAllRelated);

            if (created) {
                ManifestManager mgr = backupSource.getManifestMgr();
                // The manifest is initialized only for a new server whose manager is available and
                // that is either used for backup or already has properties. A pending migration
                // skips initialization, and an IOException only logs without failing creation.
                if (mgr.isAvailable() && (backupSource.isUsingForBackup() || mgr.propertiesExists())) {
                    try {
                        // if a migration is needed, skip initialize
                        if (!mgr.getProperties().isMigrationNeeded()) {
                            mgr.initialize();
                        } else {
                            log.info("Migration needed, skipping initialize when creating backup server! " + backupSource);
                        }
                    } catch (IOException e) {
                        log.info("Exception getting properties when creating backup server! " + backupSource + ", " + e);
                    }
                }

                if (!child) {
                    // create the related sources for this one, if that hasn't happened yet
                    final boolean isOverridingSource = source.getSourceGuid() != null;
                    final long actualSourceGuid =
                            isOverridingSource ? source.getSourceGuid().longValue() : source.getGuid();
                    final boolean includeSelfInRelatedIdentities = isOverridingSource;

                    final Collection<IBackupIdentity> relatedSources =
                            getRelatedSourceIdentities(actualSourceGuid, includeSelfInRelatedIdentities);
                    if (relatedSources != null) {
                        backupSource.addRelatedSources(relatedSources);

                        // Back-links go only from non-overriding sources, and only when requested.
                        // A related source without a server yet is just traced.
                        if (addToRelated && !isOverridingSource) {

                            for (IBackupIdentity relatedSource : relatedSources) {
                                final BackupServer relatedBackupSource =
                                        (BackupServer) getBackupServer(relatedSource.getGuid(), target.getGuid());
                                if (relatedBackupSource != null) {
                                    relatedBackupSource.addRelatedSource(source);
                                } else {
                                    log.trace("BackupServer NOT FOUND for relatedSource=" + relatedSource);
                                }
                            }
                        }
                    }
                }
            }

            return backupSource;
        } catch (Exception e) {
            // Any failure, including from getRelatedSourceIdentities, reaches the caller wrapped
            // as a BackupException.
            throw new BackupException("Exception creating backup server! source=" + source + ", - e=" + e, e);
        }
    }

    /**
     * By default the identity's own manifest path is used; this is an override point for
     * subclasses.
     */
    protected String buildManifestPath(IBackupIdentity source) {
        final String manifestPath = source.getManifestPath();
        return manifestPath;
    }

    /**
     * Returns false for a null session, or when no server exists even after one retry made 1000 ms
     * later. Otherwise it connects the session and returns true.
     */
    public final boolean connectServer(final long sourceGuid, final long targetGuid, final Session session) {
        boolean connected = false;

        if (finer()) {
            logEnter("connectServer", "sourceGuid=" + sourceGuid + ", session=" + session);
        }

        if (session == null) {
            log.warn("Session is null while connecting sourceGuid=" + sourceGuid);
        } else {
            BackupServer backupSource = getBackupServer(sourceGuid, targetGuid);
            if (backupSource == null) // retry once more in 1 sec
            {
                log.warn("Backup server not found, wait 1s & retry for sourceGuid=" + sourceGuid);
                ThreadUtils.delay(1000);
                backupSource = getBackupServer(sourceGuid, targetGuid);
            }

            if (backupSource != null) {
                backupSource.connect(session);
                connected = true;
            } else {
                log.warn("No backup server for sourceGuid=" + sourceGuid);
            }
        }

        return connected;
    }

    /**
     * Authorizing also marks the server ready with NOT_AVAILABLE. The result is null when no
     * server matches the pair.
     */
    public BackupServer authorizeServer(final long sourceGuid, final long targetGuid) {
        if (finer()) {
            logEnter("authorizeServer", "sourceGuid=" + sourceGuid);
        }

        BackupServer backupSource = getBackupServer(sourceGuid, targetGuid);

        if (backupSource != null) {
            backupSource.authorize();
            backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
        } else {
            log.warn("No BackupServer for sourceGuid=" + sourceGuid);
        }

        return backupSource;
    }

    /**
     * Disconnects every entity whose remote id equals uid, in either role. The returned flag is
     * the result from the last matching entity, and false when none match.
     */
    public boolean disconnect(final long uid, final Session session) {
        assert uid > 0;

        boolean disconnected = false;

        // could be client and/or server
        Collection<BackupEntity> copy = getBackupEntities(uid);
        for (BackupEntity entity : copy) {
            disconnected = entity.disconnect(session);
        }

        return disconnected;
    }

    /**
     * Uses the entity's own current session, and only when it reports a connection; otherwise it
     * returns false.
     */
    public final boolean disconnect(final boolean backupTarget, final long sourceId, final long targetId) {
        boolean disconnected = false;

        final BackupEntity be = getBackupEntity(backupTarget, sourceId, targetId);
        if (be != null && be.isConnected()) {
            Session session = be.getSession();
            disconnected = be.disconnect(session);
        }

        return disconnected;
    }

    /**
     * Returns 0 when the provider is not the nio MessageProvider. setSendRateLimit is likewise
     * ignored for other providers.
     */
    protected double getAverageSendRate() {
        return (provider instanceof MessageProvider) ? ((MessageProvider) provider).getAverageSendRate() : 0;
    }

    protected void setSendRateLimit(long bytesPerSecond) {
        if (provider instanceof MessageProvider) {
            ((MessageProvider) provider).setSendRateLimit(bytesPerSecond);
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding entitiesMonitor.
     */
    public final List<BackupEntity> getEntities() {
        synchronized (entitiesMonitor) {
            return new ArrayList<BackupEntity>(entities.values());
        }
    }

    public final BackupEntity getBackupEntity(final boolean backupTarget, final long sourceId, final long targetId) {
        synchronized (entitiesMonitor) {
            final String key = getKey(backupTarget, sourceId, targetId);
            return entities.get(key);
        }
    }

    /**
     * An entity with the same key replaces the earlier one without closing it.
     */
    protected void addBackupEntity(final BackupEntity entity) {
        synchronized (entitiesMonitor) {
            entities.put(getKey(entity), entity);
        }
    }

    /**
     * The entity is removed under the lock but closed outside it, so a slow close does not block
     * registry access.
     */
    protected boolean removeBackupEntity(final boolean backupTarget, final long sourceId, final long targetId) {
        BackupEntity entity;
        synchronized (entitiesMonitor) {
            entity = entities.remove(getKey(backupTarget, sourceId, targetId));
        }

        if (entity != null) {
            entity.closeEntity();
        }

        return entity != null;
    }

    /**
     * Works on the registered instance returned by remove, not the argument. That entity is
     * closed, its manifest deleted and it is marked not used for backup; false means nothing was
     * registered under that key.
     */
    protected boolean deleteBackupEntity(BackupEntity entity) {
        synchronized (entitiesMonitor) {
            entity = entities.remove(getKey(entity));
        }

        if (entity != null) {
            log.info("DELETING backup entity! - entity=" + entity);
            entity.closeEntity();
            entity.getManifestMgr().delete();
            entity.setUsingForBackup(false, true);
        }

        return entity != null;
    }

    /**
     * Matches by session equality; entities with no session are skipped.
     */
    protected Collection<BackupEntity> getBackupEntities(final Session session) {
        final List<BackupEntity> found = new ArrayList<BackupEntity>();

        synchronized (entitiesMonitor) {
            for (BackupEntity entity : entities.values()) {
                final Session s = entity.getSession();
                if (s != null && s.equals(session)) {
                    found.add(entity);
                }
            }
        }

        return found;
    }

    protected Collection<BackupEntity> getBackupEntities(final long uid) {
        final List<BackupEntity> found = new ArrayList<BackupEntity>();

        // could be client or server
        synchronized (entitiesMonitor) {
            for (BackupEntity entity : entities.values()) {
                if (entity.getRemoteId() == uid) {
                    found.add(entity);
                }
            }
        }

        return found;
    }

    /**
     * The map is emptied under the lock before any close, so look-ups during shutdown no longer
     * find closing entities.
     */
    protected void closeBackupEntities() {
        List<BackupEntity> copy;
        synchronized (entitiesMonitor) {
            copy = new ArrayList<BackupEntity>(entities.values());
            entities.clear();
        }

        if (!isHostedDestination()) {
            for (BackupEntity entity : copy) {
                entity.closeEntity();
            }
        } else { // hosted destinations close their entities in parallel
            parallelCloseEntities(copy);
        }
    }

    /**
     * Each close runs as queued work on a temporary queue. The wait polls every 500 ms and stops
     * once queue.size() reports zero or 45000 ms pass, which is at most about 90 polls. The queue
     * is closed in finally either way.
     */
    private void parallelCloseEntities(final List<BackupEntity> copy) {
        final int numCloseWorkers = getConfig().numCloseWorkers.getValue();
        log.info("Starting parallel close entities. numCloseWorkers=" + numCloseWorkers + ", numEntities="
                + copy.size());
        if (copy.isEmpty()) {
            log.info("No entities, skipping close.");
            return;
        }

        final BackgroundWorkQueue queue = new BackgroundWorkQueue("CloseEntity", numCloseWorkers);
        try {
            for (final BackupEntity backupEntity : copy) {

                queue.enqueue(new ABackupWork(backupEntity) {

                    @Override
                    public void performWork() {
                        backupEntity.closeEntity();
                    }
                });
            }

            final long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 45000 && queue.size() != 0) {
                ThreadUtils.sleep(500);
            }
        } finally {
            queue.close();
            log.info("DONE with parallel close entities.");
        }
    }

    public final List<BackupEntity> getBackupEntities() {
        synchronized (entitiesMonitor) {
            return new ArrayList<BackupEntity>(entities.values());
        }
    }

    /**
     * Only BackupServer entries are copied; other entity types in the registry are skipped.
     */
    public final List<BackupServer> getBackupServers() {
        synchronized (entitiesMonitor) {
            final List<BackupServer> copy = new ArrayList<BackupServer>(entities.size());
            for (BackupEntity value : entities.values()) {
                if (value instanceof BackupServer) {
                    copy.add((BackupServer) value);
                }
            }
            return copy;
        }
    }

    /**
     * True as soon as any registered server reports a remote restore.
     */
    public final boolean isRemoteRestoreInProgress() {
        final List<BackupServer> sources = getBackupServers();
        for (final BackupServer backupSource : sources) {
            if (backupSource.isRemoteRestoring()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target defaults to this manager's own guid.
     */
    public final BackupServer getBackupServer(long sourceId) {
        return getBackupServer(sourceId, getSelf().getGuid());
    }

    public final BackupServer getBackupServer(BackupId backupId) {
        return getBackupServer(backupId.getSourceGuid(), backupId.getTargetGuid());
    }

    /**
     * Looks up the "BS" key, since backupTarget is false. Returns null when the key is absent or
     * the entry is not a BackupServer.
     */
    public final BackupServer getBackupServer(final long sourceGuid, final long targetGuid) {
        BackupEntity entity = getBackupEntity(false, sourceGuid, targetGuid);

        if (entity != null && entity instanceof BackupServer) {
            entity = (BackupServer) entity;
        } else {
            entity = null;
        }
        return (BackupServer) entity;
    }

    /**
     * Each server in a snapshot gets backupReady(code) when ready is true, and
     * backupNotReady(code) otherwise.
     */
    public final void backupReady(final boolean ready, final BackupNotReadyCode notReadyCode) {
        final Collection<BackupServer> copy = getBackupServers();
        for (final BackupServer source : copy) {
            if (ready) {
                source.backupReady(notReadyCode);
            } else {
                source.backupNotReady(notReadyCode);
            }
        }
    }

    public final void removeBackupServer(final long sourceId, final long targetId) {
        removeBackupEntity(false, sourceId, targetId);
    }

    public final void deleteBackupServer(final BackupServer source) {
        deleteBackupEntity(source);
    }

    /**
     * The run duration is ten times the active rate. A rate of 5 gives 50, and a rate of 0 or less
     * is replaced by 20, giving 200.
     */
    public void setActive() {
        idle = false;
        int activeThrottleRate = backupConfig.activeThrottleRate.getValue();
        if (activeThrottleRate <= 0) {
            log.debug("activeThrottleRate is 0, setting to active default of 20");
            activeThrottleRate = 20;
        }
        int activeRunDuration = activeThrottleRate * 10;
        throttler.setRunDuration(activeRunDuration);
    }

    public void setIdle(boolean force) {

        idle = true;

        // The idle rate has no floor, so a configured 0 gives a run duration of 0.
        int idleRunDuration = backupConfig.idleThrottleRate.getValue() * 10;
        throttler.setRunDuration(idleRunDuration);
    }

    public final boolean isIdle() {
        return idle;
    }

    /**
     * Reapplies the current mode, so a changed throttle rate takes effect without switching
     * between idle and active.
     */
    protected final void idleCheck() {
        if (isIdle()) {
            setIdle(false);
        } else {
            setActive();
        }
    }

    public abstract boolean isHostedRestoreAuthorized(long sourcePCGuid);

    /**
     * BackupClient instances get the "BT" prefix and all others "BS". This must agree with the
     * backupTarget flag used by the look-up methods.
     */
    protected String getKey(final BackupEntity entity) {
        return getKey(entity instanceof BackupClient, entity.getSourceId(), entity.getTargetId());
    }

    protected abstract Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceGuid,
                                                                              boolean includeSelf) throws Exception;

    public abstract IBackupIdentity validatePushRestoreJob(RestoreJob job);

    /**
     * Reached through the config listeners registered in setUp.
     */
    public final void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
        idleCheck();
    }

    public final void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
        idleCheck();
    }

    /**
     * For example, getKey(true, 42, 7) gives "BT42|7". The separator keeps guid pairs such as 4,27
     * and 42,7 from colliding.
     */
    protected final String getKey(final boolean backupTarget, final long sourceId, final long targetId) {
        return (backupTarget ? "BT" : "BS") + sourceId + "|" + targetId;
    }

    /**
     * fine maps to debug level and finer to trace level; callers use them to avoid building log
     * strings.
     */
    protected final static boolean fine() {
        return log.isDebugEnabled();
    }

    protected final static boolean finer() {
        return log.isTraceEnabled();

    }

    private void logEnter(String method, Object obj) {
        log.trace("TargetBackupManager", method, obj);

    }

    /**
     * Dumps the manager, each entity with its stats and manifest, the volume watcher and both work
     * queues.
     */
    public void log() {

        log.info("TargetBackupManager=" + this);
        log.info("TargetBackupManager.self=" + this.self);
        log.info("TargetBackupManager.license=" + this.license);
        log.info("TargetBackupManager.provider=" + this.provider);

        final List<BackupEntity> entities = this.getBackupEntities();
        for (BackupEntity entity : entities) {
            log.info("+++++++++++++++");
            log.info("TargetBackupManager.backupEntity=" + entity);
            log.info("TargetBackupManager.backupEntity.stats=" + entity.getStats());
            entity.getManifestMgr().log();
        }

        volumeWatcher.log();
        this.logWorkQueues();
    }

    public void logWorkQueues() {
        if (workQueue != null) {
            workQueue.log();
        }
        if (replaceQueue != null) {
            replaceQueue.log();
        }
    }

    /**
     * These checks are permissive by default: capacity always true, and blocked, locked down,
     * moved and balanced always false.
     */
    public boolean hasCapacity(long sourceComputerGuid, long destinationGuid) {
        return true;
    }

    public boolean isBlocked(long destinationGuid) {
        return false;
    }

    public boolean isLockedDown(long destinationGuid) {
        return false;
    }

    public boolean isBeingMoved(BackupServer backupServer) {
        return false;
    }

    public boolean isBeingBalanced(BackupServer backupServer) {
        return false;
    }

    /**
     * The not-ready code is appended only when backup is disabled, which is exactly when the code
     * is non-null.
     */
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupManager[");
        buffer.append("setUp = ").append(setUp);
        buffer.append(", started = ").append(started);
        buffer.append(", idle = ").append(idle);
        final boolean backupEnabled = isBackupEnabled();
        buffer.append(", backupEnabled = ").append(backupEnabled);
        if (!backupEnabled) // ie, there is a valid BackupNotReadyCode
        {
            buffer.append(", backupNotReadyCode = ").append(backupNotReadyCode);
        }
        buffer.append(", throttler = ").append(throttler);
        buffer.append("]");
        return buffer.toString();
    }

}
