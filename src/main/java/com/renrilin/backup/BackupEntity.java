/*
 * Keeps the per-peer state that a backup client or server holds for one source/target pair: the
 * session, authorization, readiness, backing-up and validating flags, the manifest manager and the
 * sync handler. connect() resets this state, attaches a session and builds a fresh sync handler.
 * disconnect() and logAndClose() reset the state again and release manifest resources. Backup
 * statistics live in the manifest manager, so each flag setter here also writes into getStats().
 * Maintenance jobs are nested work classes queued on the backup manager; each one opens the
 * manifest, runs and closes it in a finally block. A rate sampler copies session throughput into
 * the backup and restore stats at most every ten seconds.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.Time;

import java.io.IOException;

/**
 * BackupEntity is the abstract superclass for {@link BackupClient} and {@link BackupServer}.
 *
 * @param <S>  BackupStats implementation specific to BackupClient or BackupServer
 * @param <MM> ManifestManager implementation specific to BackupClient or BackupServer
 * @param <SH> SyncHandler implementation specific to BackupClient or BackupServer
 */
public abstract class BackupEntity<S extends BackupStats, MM extends ManifestManager<S, ?, ?>, SH extends SyncHandler<?>> implements ManifestManager.IManifestManagerHandler {
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000); protected so subclasses can read it.
     */
    protected static final long READY_CHECK_CLIENT_DEFAULT_SND_DELAY = 21600000L;
    /**
     * Twenty-four hours in milliseconds (24 × 60 × 60 × 1000).
     */
    protected static final long READY_CHECK_SERVER_RCV_DELAY = 86400000L;

    private static final Logger log = Logger.getLogger(BackupEntity.class.getName());
    /**
     * Samples session throughput into the stats; built in the constructor after
     * resetRestoreStats(), because gatherRate() also writes to remoteRestoreStats.
     */
    private final RateChecker rateChecker;

    /**
     * Lower values mean a nearer peer; compareDistance() relies on this numeric order DIRECT < LAN
     * < WAN.
     */
    public interface Distance {
        public static final int DIRECT = 0;
        public static final int LAN = 1;
        public static final int WAN = 2;
    }

    /**
     * Queued job that writes a dump of the manifest; the timestamp and flags are captured when the
     * job is built and used when the queue runs it.
     */
    public class DumpManifestWork extends ABackupWork {
        private final long dumpTimestamp;
        private boolean includeDetails;
        private boolean decryptFiles;

        public DumpManifestWork( BackupEntity entity,
                                 long dumpTimestamp,
                                 boolean includeDetails,
                                 boolean decryptFiles ) {
            super(entity);
            this.dumpTimestamp = dumpTimestamp;
            this.includeDetails = includeDetails;
            this.decryptFiles = decryptFiles;
        }

        /**
         * Returns the smallest possible int, the same value that each maintenance work class here
         * returns.
         */
        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        public void performWork() {
            // openManifest() may return null; the job then only logs and does nothing else.
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    log.info(msg("Dumping manfest - dumpTimestamp=" + dumpTimestamp + ", includeDetails=" + includeDetails));

                    // Get default cipher for decrypting files
                    ICipherPair cipher128 = null;
                    // A cipher is fetched only on the client side when decryption was requested;
                    // otherwise cipher128 stays null.
                    if (decryptFiles && isBackupClient()) {
                        // getBackupManager() is typed as TargetBackupManager; the cast needs the
                        // client's manager to be a BackupManager, or it throws ClassCastException.
                        BackupManager bm = (BackupManager) getBackupManager();
                        cipher128 = bm.getDefaultCipherPair128();
                    }
                    manifest.dump(dumpTimestamp, includeDetails, cipher128);
                } catch (IOException e) {
                    log.warn(msg("Exception dumping manifest " + e), e);
                } finally {
                    // Runs whether dump() succeeded, threw IOException or threw an unchecked
                    // exception, so the manifest opened above is always closed.
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during dump...skipping");
            }
        }
    }

    /**
     * Queued job that checks the block manifest and, on the client, drops the cached block
     * manifest when the check removed blocks.
     */
    public class VerifyBlockManifestWork extends ABackupWork {
        private final boolean deep;

        public VerifyBlockManifestWork( BackupEntity entity, boolean deep ) {
            super(entity);
            this.deep = deep;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        public void performWork() {
            Manifest manifest =  getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    final ThrottlerManager.ThrottlerInstance ti = getThrottlerInstance();
                    // Adapter handing the throttler to verify(): only check() does anything,
                    // delegating to the throttler instance, and increment() is ignored.
                    ProgressControl c = new ProgressControl() {

                        public void increment() throws ControlException {
                            // Not Used
                        }

                        public void check() throws ControlException {
                            ti.check();
                        }
                    };
                    // verify() returns how many blocks it removed; zero or less leaves the client
                    // cache untouched.
                    long numBlocksRemoved = manifest.getBlockManifest().verify(deep, c);
                    if ((numBlocksRemoved > 0) && isBackupClient) {
                        // Clear BackupClient BMF cache because blocks were removed.

                        log.warn(msg("Clearing BMF cache becauses blocks were removed during repair! numBlocksRemoved=" + numBlocksRemoved));
                        // The cast to BackupClientProperties relies on this branch running only
                        // when isBackupClient is true; the record number is reset to 0 and the
                        // properties are stored.
                        manifest.getBlockManifest().clear();
                        ((BackupClientProperties) getManifestMgr().getProperties()).setBmfRecordNumber(0).store();
                    }
                } catch (IOException e) {
                    log.warn(msg("Exception repairing block manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                    // After closing this job's handle, files are released only if nothing else
                    // still uses them.
                    getManifestMgr().closeFilesIfUnused();
                }
            } else {
                log.info("Failed to open Manifest during BMF repair...skipping");
            }
        }
    }

    /**
     * Queued job that repairs the file manifest and clears the stored repair-needed flag.
     */
    public class RepairFileManifestWork extends ABackupWork {
        public RepairFileManifestWork( BackupEntity entity ) {
            super(entity);
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        public void performWork() {
            Manifest manifest = getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().repair( getThrottlerInstance() );
                    // Reached only if repair() returned without an IOException, so a failed repair
                    // leaves the repair-needed flag set.
                    getManifestMgr().getProperties().setFmfRepairNeeded( false ).store();
                } catch (IOException e) {
                    log.warn(msg("Exception repairing file manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during FMF repair...skipping");
            }
        }
    }

    /**
     * Queued job that runs block-manifest diagnostics, optionally verifying checksums and writing
     * CSV output, paced by the throttler.
     */
    public class DiagnoseBlockManifestWork extends ABackupWork {
        private final boolean verifyChecksums;
        private final boolean dumpToCSV;

        public DiagnoseBlockManifestWork( BackupEntity entity, boolean verifyChecksums, boolean dumpToCSV ) {
            super(entity);
            this.verifyChecksums = verifyChecksums;
            this.dumpToCSV = dumpToCSV;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        public void performWork() {
            Manifest manifest =  getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, getThrottlerInstance());
                } catch (IOException e) {
                    log.warn(msg("Exception diagnosing block manifest " + e), e);
                } finally {
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during BMF diagnose...skipping");
            }
        }
    }

    /**
     * Fixed in the constructor from the runtime class; it picks the client or server branch
     * throughout.
     */
    private final boolean isBackupClient;
    private final MM manifestMgr;
    /**
     * True when the source and target user ids are equal.
     */
    private final boolean sameOwner;

    /**
     * True when the source and target GUIDs are equal; toString() then shows SAME.
     */
    private final boolean sameIdentity;
    /**
     * True when either side reports isChild(); used by isThisComputer() and to suppress
     * restore-stopped events.
     */
    private final boolean child;
    /**
     * Changed only by the synchronized setUsingForBackup(); the constructor sets it from its
     * argument.
     */
    private boolean usingForBackup;
    private boolean authorized;
    /**
     * Mirrors getStats().getBackupNotReadyCode() == null; both are written together in
     * setBackupReady().
     */
    private boolean backupReady;
    private boolean backingUp;
    /**
     * Set by closeSession() before the session is closed, and cleared by reset() and connect().
     */
    private boolean closing;
    /**
     * Methods copy this field into a local before testing for null, so the test and the use see
     * the same session.
     */
    private Session session;
    private SH syncHandler;
    private final TargetBackupManager backupManager;
    /**
     * Replaced with a new object on each restoreStarted(), so counts from an earlier restore do
     * not carry over.
     */
    private RestoreStats remoteRestoreStats;
    private long connectTime;
    /**
     * Milliseconds since the epoch; reset() sets it to 0, and connect() sets it to the connect
     * time.
     */
    private long readyCheckTime;
    private long validateTime;
    private boolean validating;
    private long lastShouldRunMaintenanceTimestamp;
    /**
     * 0 after reset(); changed only through setKeepBlockState(), which logs each change.
     */
    private byte keepBlockState = 0;

    /**
     * Steps run in dependency order: identity flags, configuration, manifest manager, then restore
     * stats and the rate sampler. getStats() is called last because it reads through the manifest
     * manager.
     */
    protected BackupEntity( BackupEntityContext context, boolean isUsingForBackup ) {
        IBackupIdentity source = context.getSource();
        IBackupIdentity target = context.getTarget();

        sameIdentity = (source.getGuid() == target.getGuid());
        sameOwner = (source.getUserId() == target.getUserId());
        child = (source.isChild() || target.isChild());

        backupManager = context.getBackupManager();

        // isInstance is true for BackupClient and any subclass of it, and false for the server
        // side.
        isBackupClient = BackupClient.class.isInstance(this);

        final BackupConfig config = backupManager.getConfig();

        boolean softDeleteOfStorageFiles = false;
        String manifestPath = context.getManifestPath();

        // Soft delete is read from configuration only on the server side; a client always passes
        // false.
        if (!isBackupClient) {
            softDeleteOfStorageFiles = config.softDeleteOfFiles.getValue();
            if (softDeleteOfStorageFiles) {
                log.info("Soft delete of files ENABLED");
            }
        }

        long blockArchiveDataFileSize = config.blockArchiveDataFileSize.getValue();

        // The manifest manager class is chosen by the backup manager for this entity, and the
        // GUIDs of both sides identify the archive.
        ManifestConfiguration mc = new ManifestConfiguration(backupManager.getManifestManagerClass(this), manifestPath, source.getGuid(), target.getGuid(),
                                                             isBackupClient, softDeleteOfStorageFiles, blockArchiveDataFileSize);

        mc.setWeakCacheLoadFactor(config.weakBlockCacheLoadFactor.getValue().floatValue());
        mc.setStrongCacheLoadFactor(config.strongBlockCacheLoadFactor.getValue().floatValue());
        mc.setStrongCacheMaxSize(config.strongBlockCacheMaxSize.getValue().intValue());
        mc.setVerifyBlocksLoadFactor(config.verifyBlocksLoadFactor.getValue().floatValue());
        // Registers this entity as the manifest callback; manifestDirCreated() below is one of
        // those callbacks.
        mc.setHandler(this);
        mc.setUsingForBackup(isUsingForBackup);

        // ManifestManager.getInstance() returns the base type, so the result is cast unchecked to
        // the subclass type MM.
        manifestMgr = (MM) ManifestManager.getInstance(mc);
        manifestMgr.setNewManifestPath(manifestPath);
        usingForBackup = isUsingForBackup;

        // Must follow the manifest manager's creation, because RestoreStats takes its ids from
        // getSourceId() and getTargetId().
        resetRestoreStats();
        rateChecker = new RateChecker();

        getStats().setBackupSystemStarted(backupManager.isStarted());
    }

    public boolean isBackupClient() {
        return isBackupClient;
    }

    public boolean isSameOwner() {
        return sameOwner;
    }

    public boolean isSameIdentity() {
        return sameIdentity;
    }

    public boolean isChild() {
        return child;
    }

    /**
     * True for the same identity or for a child link, even if the owners differ.
     */
    public boolean isThisComputer() {
        return isSameIdentity() || isChild();
    }

    private void resetRestoreStats() {
        remoteRestoreStats = new RestoreStats(getSourceId(), getTargetId(), isBackupClient());
    }

    /**
     * Returns the entity to a disconnected baseline: unauthorized, not ready with NOT_AVAILABLE,
     * keepBlockState 0, all times 0, sync handler closed and manifest manager released. It leaves
     * the session field alone; connect() assigns it afterward and disconnect() nulls it first.
     */
    protected void reset() {
        this.authorized = false;
        setBackupReady(BackupNotReadyCode.NOT_AVAILABLE);
        setKeepBlockState((byte) 0, "reset()");
        this.closing = false;
        this.connectTime = 0;
        this.readyCheckTime = 0;
        setValidating(false);
        this.validateTime = 0;

        closeSyncHandler();

        getManifestMgr().release();
    }

    /**
     * A session that is already closed is only logged, and the current state and session stay as
     * they were.
     */
    void connect( Session session ) {
        if (finer()) logEnter("connect", "session=" + session);

        if (session.isClosed() == true) {
            log.warn(msg("connect() called but session is CLOSED " + session));
        } else {
            reset();

            this.session = session;
            this.closing = false;
            this.connectTime = System.currentTimeMillis();
            setReadyCheckTime();

            closeSyncHandler();
            // Each connection gets a new sync handler built by the subclass, after the previous
            // one has been closed.
            syncHandler = initSyncHandler(this);
        }
    }

    /**
     * A null argument, or no current session, matches anything. Otherwise the session ids must be
     * equal: with a current id of 7, a call for id 9 only logs and returns false.
     */
    public final boolean disconnect( Session session ) {
        boolean disconnected = false;

        // Verify that we are disconnecting the current session.
        if (session == null || this.session == null || session.getSessionId() == this.session.getSessionId()) {
            this.session = null;
            reset();
            // Sent after reset(), so listeners see the not-ready, unauthorized state.
            sendStatsChangedEvent();

            log.info(msg("DISCONNECTED. " + (session == null ? "" : session)));
            disconnected = true;
        } else {
            log.warn(msg("Session doesn't match during disconnect. disconnected session=" + session));
        }

        return (disconnected);
    }

    public boolean isSiteLocal() {
        Session session = getSession();
        return (session != null ? session.isSiteLocal() : false);
    }

    public boolean isDirect() {
        Session session = getSession();
        return (session != null ? session.isDirect() : false);
    }

    public boolean isNear() {
        return (isDirect() || isSiteLocal());
    }

    /**
     * Direct is tested first, so a direct site-local session counts as DIRECT. With no session
     * both tests are false and the result is WAN (2).
     */
    public int getDistance() {
        return (isDirect() ? Distance.DIRECT : (isSiteLocal() ? Distance.LAN : Distance.WAN));
    }

    /**
     * Negative when this peer is nearer: LAN (1) against WAN (2) gives -1, and equal distances
     * give 0.
     */
    public int compareDistance( BackupEntity other ) {
        int thisDistance = getDistance();
        int otherDistance = other.getDistance();
        return (thisDistance < otherDistance ? -1 : (thisDistance == otherDistance ? 0 : 1));
    }

    public long getConnectTime() {
        return connectTime;
    }

    protected long getReadyCheckTime() {
        return readyCheckTime;
    }

    protected void setReadyCheckTime() {
        this.readyCheckTime = System.currentTimeMillis();
    }

    public boolean isValidating() {
        return validating;
    }

    /**
     * Also written into the stats, so status reports and isInUse() agree.
     */
    public void setValidating( boolean validating ) {
        this.validating = validating;
        getStats().setValidating(validating);
    }

    public long getValidateTime() {
        return validateTime;
    }

    public void setValidateTime() {
        this.validateTime = System.currentTimeMillis();
    }

    public long getLastShouldRunMaintenanceTimestamp() {
        return lastShouldRunMaintenanceTimestamp;
    }

    public void setLastShouldRunMaintenanceTimestamp( long lastShouldVerifyTimestamp ) {
        this.lastShouldRunMaintenanceTimestamp = lastShouldVerifyTimestamp;
    }

    private void setBackingUp( boolean backingUp ) {
        this.backingUp = backingUp;
        getStats().setBackingUp(backingUp);
    }

    /**
     * A direct session is closed explicitly first. disconnect(null) then matches whatever session
     * is current, and the manifest files are closed and released last.
     */
    public void closeEntity() {
        if (finer()) logEnter("closeEntity");

        if (isDirect()) {
            closeSession();
        }

        disconnect(null);

        manifestMgr.closeFiles();
        manifestMgr.release();

        if (fine()) {
            log.debug(msg("closeEntity."));
        }
    }

    /**
     * Only queues the work and returns the given timestamp at once; the dump itself runs later on
     * the backup queue.
     */
    public long dumpManifest( long dumpTimestamp, boolean includeDetails, boolean decryptFiles ) {
        getBackupManager().enqueueBackupWork(new DumpManifestWork(this, dumpTimestamp, includeDetails, decryptFiles));
        return dumpTimestamp;
    }

    public void verifyBlockManifest( boolean deep ) {
        getBackupManager().enqueueBackupWork(new VerifyBlockManifestWork(this, deep));
    }

    public void diagnoseBlockManifest( boolean verifyChecksums, boolean dumpToCSV ) {
        getBackupManager().enqueueBackupWork(new DiagnoseBlockManifestWork(this, verifyChecksums, dumpToCSV));
    }

    public void repairFileManifest() {
        getBackupManager().enqueueBackupWork(new RepairFileManifestWork(this));
    }
    
    // Session methods

    public boolean isConnected() {
        // A session object that exists but is closed counts as not connected.
        Session s = session;
        return s != null && !s.isClosed();
    }

    public boolean isBlacklisted() {
        Session s = session;
        return s != null && s.isBlacklisted();
    }

    public boolean isClosing() {
        return closing;
    }

    /**
     * The argument is the reason the entity was not ready before, used only in the log; the stored
     * code becomes null.
     */
    public void backupReady( BackupNotReadyCode notReadyCode ) {
        setBackupReady(null);

        log.info(msg("= Backup ready! (Previously not ready: " + notReadyCode + ") " + getStats()));
    }

    /**
     * Going not-ready also ends any validation in progress.
     */
    public void backupNotReady( BackupNotReadyCode notReadyCode ) {
        setBackupReady(notReadyCode);
        setValidating(false);

        log.info(msg("= Backup NOT ready! " + getStats()));
    }

    /**
     * A null code means ready; any non-null code means not ready, and the code is stored in the
     * stats.
     */
    private void setBackupReady( BackupNotReadyCode notReadyCode ) {
        this.backupReady = (notReadyCode == null);
        getStats().setBackupNotReadyCode(notReadyCode);
    }

    public boolean isBackupReady() {
        return backupReady;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    void authorize() {
        if (finer()) logEnter("authorize");

        this.authorized = true;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    /**
     * Returns true only when the value actually changes; setting the same value again skips
     * initialization, the event and deletion. On enabling, the manifest is initialized before the
     * event. On disabling, the event is sent first, then the manifest is deleted only if
     * okToDeleteManifest is true, which also clears any out-of-space state.
     */
    public synchronized boolean setUsingForBackup( boolean usingForBackup, boolean okToDeleteManifest ) {
        boolean changed;
        if (this.usingForBackup != usingForBackup) {
            changed = true;
        } else {
            changed = false;
        }

        if (changed) {
            this.usingForBackup = usingForBackup;
            if (usingForBackup) {
                log.info("Using for backup - " + getIdPair() + ", initializing manifest.");
                checkManifestInitialization();
            }
            sendEventSynchronously(new UsingForBackupEvent(this, usingForBackup));
            if (!this.usingForBackup && okToDeleteManifest) {
                log.info("Not using for backup - " + getIdPair() + ", deleting manifest.");
                manifestMgr.delete();
                if (getStats().isOutOfSpace()) {
                    setOutOfSpace(null);
                }
            }
        }
        return changed;
    }

    /**
     * Returns false without touching the manifest when the entity is not used for backup;
     * otherwise returns the result of manifestMgr.initialize().
     */
    public boolean checkManifestInitialization() {
        return isUsingForBackup() ? manifestMgr.initialize() : false;
    }

    public void performPeriodicCheck() {
        getManifestMgr().closeFilesIfUnused();
    }

    public void gatherRate() {
        rateChecker.gatherRate();
    }

    /**
     * The stats object belongs to the manifest manager; flag setters in this class write through
     * this getter.
     */
    public S getStats() {
        return getManifestMgr().getStats();
    }

    protected void sendStatsChangedEvent() {
        sendEvent(new BackupStatsChangedEvent(this));
    }

    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    public void sendEvent( IBackupEvent event ) {
        backupManager.sendEvent(event);
    }

    public void sendEventSynchronously( IBackupEvent event ) {
        backupManager.sendEventSynchronously(event);
    }

    public Session getSession() {
        return session;
    }

    /**
     * Returns 0 when no session is attached.
     */
    public long getSessionId() {
        Session mySession = session;
        return (mySession != null ? mySession.getSessionId() : 0);
    }

    /**
     * closing is set before close() runs, so isClosing() is already true during the close.
     */
    public void closeSession() {
        if (finer()) logEnter("closeSession");

        Session mySession = session;
        if (mySession != null) {
            closing = true;
            mySession.close();
        }
    }

    public final void logAndClose( String msg, Throwable e ) {
        logAndClose(msg, e, false);
    }

    public final void logAndCloseWithManifestCheck( String msg, Throwable e ) {
        logAndClose(msg, e, true);
    }

    /**
     * With checkManifest, it waits 100 ms and then checks whether the manifest is initialized. If
     * it is not, a one-line warning is logged. A MessageException also gets a one-line warning,
     * and any other error is logged with a DebugException stack trace. In every case the state is
     * reset, the session closed and the manifest files closed.
     */
    private void logAndClose( String msg, Throwable e, boolean checkManifest ) {
        boolean initialized = false;

        if (checkManifest) {
            // Wait briefly, then check whether the Manifest is initialized.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // Restores the interrupt status that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
            initialized = getManifestMgr().isInitializedWithoutConfirming();
        }

        if (checkManifest && !initialized) {
            log.warn(msg(msg + " ...closing, e=" + e));
        } else if (e instanceof MessageException) {
            log.warn(msg("MessageException: " + msg + ", e=" + e));
        } else {
            DebugException d = new DebugException(msg(msg + " ...closing, e=" + e), e);
            log.warn(d.getMessage(), d);
        }

        reset();
        closeSession();
        manifestMgr.closeFiles();
    }

    /**
     * Needs both a session and an authorized peer; otherwise it throws MessageException without
     * sending anything.
     */
    public void sendMessage( IMessage message ) throws MessageException {
        Session mySession = session;
        if (mySession == null || !authorized) {
            String msg = msg("Attempting to send a message and BackupEntity is NOT connected or remote is NOT authorized! - message=" + message + ", authorized=" + authorized + ", session=" + mySession);
            throw new MessageException(msg);
        } else {
            mySession.sendMessage(message);
        }
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public BackupId getBackupId() {
        return manifestMgr.getBackupId();
    }

    public long getSourceId() {
        return manifestMgr.getSourceId();
    }

    public long getTargetId() {
        return manifestMgr.getTargetId();
    }

    public String getIdPair() {
        return getBackupId().toString();
    }

    /**
     * The remote side is the target for a client and the source for a server.
     */
    public long getRemoteId() {
        return (isBackupClient ? getTargetId() : getSourceId());
    }

    public MM getManifestMgr() {
        return manifestMgr;
    }

    protected SH getSyncHandler() {
        return syncHandler;
    }

    protected final void closeSyncHandler() {
        if (syncHandler != null) {
            syncHandler.close();
        }
    }

    public abstract void clearManifest();

    /**
     * True while any of validation, backup or remote restore is running.
     */
    public boolean isInUse() {
        return (isValidating() || isBackingUp() || isRemoteRestoring());
    }

    public boolean isBackingUp() {
        return backingUp;
    }

    protected abstract BackupStartedEvent getBackupStartedEvent( S stats, Long backupSetId );

    /**
     * Marks backing-up before reading the stats, so the event and the log show the new state.
     */
    public void backupStarted( Long backupSetId ) {
        if (finer()) logEnter("backupStarted", "backingUp=" + backingUp);

        setBackingUp(true);
        S stats = getStats();

        log.info(msg("== Backup STARTED! " + stats.toProgressString(backupSetId) + ", throttler=" + backupManager.getThrottler().getInfo()));

        gatherRate();
        sendEvent(getBackupStartedEvent(stats, backupSetId));
    }

    /**
     * Only a DISCONNECT reason keeps the current stats; any other reason, null included, starts
     * fresh stats through initStats(). The log says COMPLETED only for NONE, so a null reason logs
     * as STOPPED (null).
     */
    public void backupStopped( Long backupSetId, BackupStopCode stopReasonCode ) {
        if (finer()) logEnter("backupStopped", "backingUp=" + backingUp + ", isConnected=" + isConnected() + ", stopReasonCode=" + stopReasonCode);

        setBackingUp(false);

        boolean disconnect = false;
        if (stopReasonCode != null && stopReasonCode == BackupStopCode.DISCONNECT) {
            disconnect = true;
        }

        // On disconnect keep the current stats, otherwise re-initialize them
        S stats;
        if (disconnect) {
            stats = getManifestMgr().getStats();
        } else {
            stats = getManifestMgr().initStats();
        }

        gatherRate();

        log.info(msg("== Backup " + (stopReasonCode == BackupStopCode.NONE ? "COMPLETED" : "STOPPED (" + stopReasonCode + ")") + "! " + stats.toProgressString(backupSetId)));
    }

    protected void cleanupAfterBackup() {
        manifestMgr.closeFilesIfUnused();
    }

    /**
     * Does nothing unless lastBackupTimestamp > 0, and the completed time is written only when it
     * is also > 0. For example, (1000, 0) updates only the last-backup time. The properties are
     * written only when they can be had without initializing the manifest; otherwise only the
     * in-memory stats change.
     */
    protected void updateLastBackupTimes( long lastBackupTimestamp, long lastCompletedBackupTimestamp ) {
        if (lastBackupTimestamp > 0) {
            S stats = getStats();
            stats.setLastBackupTimestamp(lastBackupTimestamp);
            if (lastCompletedBackupTimestamp > 0) {
                stats.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
            }

            // Get the props without initializing the manifest.

            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                props.setLastBackupTimestamp(lastBackupTimestamp);
                if (lastCompletedBackupTimestamp > 0) {
                    props.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
                }
                props.store();
            }
        }
    }

    public boolean isArchiveBeingMaintained() {
        return false;
    }

    public final byte getKeepBlockState() {
        return keepBlockState;
    }

    /**
     * The caller's label is logged with each change, for example "reset()" from reset().
     */
    public final void setKeepBlockState( byte keepBlockState, String msg ) {
        log.info(msg("Setting keepBlockState=" + keepBlockState + " during " + msg));
        this.keepBlockState = keepBlockState;
    }

    // Out of space support

    public synchronized boolean setOutOfSpace( OutOfSpaceStats outOfSpaceStats ) {
        boolean changed = false;
        S stats = getStats();
        OutOfSpaceStats current = stats.getOutOfSpace();
        if ((current != null && outOfSpaceStats == null) || (current == null && outOfSpaceStats != null)) {
            changed = true;
        }

        if (changed) {
            log.info(msg(outOfSpaceStats != null ? "Out of space - " + outOfSpaceStats : "Not out of space"));
            setValidating(false);
            stats.setOutOfSpace(outOfSpaceStats);
            sendEvent(new OutOfSpaceEvent(this, outOfSpaceStats));
            setLastShouldRunMaintenanceTimestamp(0);
        }

        return changed;
    }

    // Restore Methods

    public boolean isRemoteRestoring() {
        RestoreStats remoteRestoreStats = getRemoteRestoreStats();
        return (remoteRestoreStats != null ? remoteRestoreStats.isRestoring() : false);
    }

    /**
     * A null job means the restore was cancelled before it started; the stats and events are then
     * left untouched.
     */
    public void restoreStarted( RestoreJob job ) {
        if (job != null) {
            resetRestoreStats();
            remoteRestoreStats.init(job);
            gatherRate();
            log.info(msg("-->> Remote Restore STARTED! " + remoteRestoreStats.toProgressString() + ", " + job + ", throttler=" + backupManager.getThrottler().getInfo()));
            sendEvent(new RestoreStartedEvent(this, job));
        } else {
            log.info("Remote Restore started but already cancelled, instructions are null! " + this);
        }
    }

    /**
     * Expects a non-null job. Whether the stats were already stopped is read before stopped() is
     * called, so a repeated stop sends no second event.
     */
    public void restoreStopped( RestoreJob job ) {
        boolean alreadyStopped = remoteRestoreStats.isStopped();
        remoteRestoreStats.stopped(job);
        log.info(msg("-->> Remote Restore " + (job.isCompleted() ? "COMPLETED" : "STOPPED") + "! " + remoteRestoreStats.toProgressString() + ", " + job));
        gatherRate();

        // Do not send the event for a direct child restore on the server side, or if the restore was already stopped
        boolean sendEvent = true;
        // Suppresses the event on the server side when the session is direct and the link is a
        // child link.
        sendEvent = sendEvent && !(!isBackupClient && isDirect() && isChild());
        sendEvent = sendEvent && !alreadyStopped;

        if (sendEvent) {
            sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
        }

        // Necessary so that manifest components don't hang around tying up resources.

        manifestMgr.closeFilesIfUnused();

        // The garbage-collection request is made only when this is not a hosted destination.
        if (!backupManager.isHostedDestination()) {
            SystemProperties.gc("BE.restoreStopped");
        }
    }

    public void fileRestoreStarted( SecureFileVersion fileVersion ) {
        gatherRate();
    }

    public void restoreBackupData( BackupData backupData ) {
        remoteRestoreStats.restoreBackupData(backupData);
        gatherRate();
    }

    public void fileRestoreDone( SecureFileVersion fileVersion ) {
        remoteRestoreStats.fileRestoreDone(fileVersion);
        gatherRate();
    }

    /**
     * Failed files are only logged here; remoteRestoreStats is not updated.
     */
    public void fileRestoreFailed( SecureFileVersion fileVersion, RestoreResult result ) {
        log.warn("File restore failed! - fileVersion=" + fileVersion + ", result=" + result);
        gatherRate();
    }

    /**
     * Starts with BC[ or BS[ and the id pair. DIRECT, SAME and CHILD markers appear only for
     * same-identity or child links, and restore stats appear only while a restore is running.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(isBackupClient ? "BC[" : "BS[").append(getIdPair());

        if (sameIdentity || child) {
            sb.append(",");
            if (isDirect()) {
                sb.append(" DIRECT");
            }
            if (sameIdentity) {
                sb.append(" SAME");
            }
            if (child) {
                sb.append(" CHILD");
            }
        }

        sb.append(", sameOwner=").append(Bool.toChar(sameOwner));

        sb.append(", backupConnected=").append(Bool.toChar(isConnected()));
        sb.append(", authorized=").append(Bool.toChar(authorized));
        sb.append(", usingForBackup=").append(Bool.toChar(usingForBackup));
        sb.append(", backupReady=").append(Bool.toChar(backupReady));
        sb.append(", backingUp=").append(Bool.toChar(backingUp));
        sb.append(", validating=").append(Bool.toChar(validating));
        sb.append(", closing=").append(Bool.toChar(closing));
        sb.append(", keepBlockState=").append(keepBlockState);
        sb.append(", con=").append(Time.getTimeString(connectTime));
        sb.append(", val=").append(Time.getTimeString(validateTime));
        sb.append(", readyCheckTime=").append(Time.getTimeString(readyCheckTime));
        if (remoteRestoreStats != null && remoteRestoreStats.isRestoring()) {
            sb.append(", remoteRestoreStats=").append(remoteRestoreStats);
        }

        sb.append(", ").append(manifestMgr);

        sb.append(", session=").append(session);

        sb.append(", syncHandler=").append(syncHandler);

        return (sb.toString());
    }

    /**
     * True only on the server side of a destination that is not hosted.
     */
    public boolean shouldHidePrivateInfo() {
        return (!isBackupClient && !backupManager.isHostedDestination());
    }

    protected abstract SH initSyncHandler( BackupEntity backupEntity );

    // helper methods

    protected final boolean fine() {
        return log.isDebugEnabled();
    }

    protected final boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * Appends the full toString(), so each msg() call builds the whole state string; msgShort()
     * adds only the id prefix.
     */
    protected final String msg( String msg ) {
        return msgShort(msg + "; " + this);
    }

    protected final String msgShort( String msg ) {
        return (isBackupClient ? "BC[" : "BS[") + getIdPair() + ":: " + msg + "; ";
    }

    private void logEnter( String method ) {
        if (finer()) {
            log.trace(getLogName(), method, getIdPair());
        }
    }

    private void logEnter( String method, Object obj ) {
        if (finer()) {
            log.trace(getLogName(), method, getIdPair() + ": " + obj);
        }
    }

    /**
     * The simple class name plus "->BE", for example BackupClient->BE.
     */
    private String getLogName() {
        return LangUtils.getClassShortName(getClass()) + "->BE";
    }

    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        return backupManager.getThrottler().getInstance();
    }

    /**
     * Inner class that reads the outer session, stats and remoteRestoreStats directly.
     */
    private class RateChecker {
        private static final long RATE_INTERVAL = 10000L;

        private int checkCount;
        /**
         * Starts at creation time, so the first gatherRate() call with a session samples at once.
         */
        private long nextCheck = System.currentTimeMillis();

        public final void gatherRate() {
            Session mySession = session;
            if (mySession != null) {
                long now = System.currentTimeMillis();
                // Example: a sample at t=0 sets nextCheck to 10000; a call at 5000 does nothing,
                // and a call at 10000 samples again.
                if (now >= nextCheck) {
                    nextCheck = now + RATE_INTERVAL;

                    double send = 0;
                    double rcv = 0;
                    double avgSend = 0;
                    double avgRcv = 0;

                    IMessageSender sender = mySession.getMessageSender();
                    // With no message sender, all four rates stay 0 and zeros are written to the
                    // stats.
                    if (sender != null) {
                        send = sender.getWriteRateInBytesPerSec();
                        rcv = sender.getReadRateInBytesPerSec();
                        avgSend = sender.getAverageWriteRateInBytesPerSec();
                        avgRcv = sender.getAverageReadRateInBytesPerSec();
                    }

                    S stats = getStats();
                    // Only the average rates are stored; the current rates appear only in the
                    // trace line.
                    stats.setSendRateInBytesPerSec(avgSend);
                    stats.setReceiveRateInBytesPerSec(avgRcv);

                    remoteRestoreStats.setSendRateInBytesPerSec(avgSend);
                    remoteRestoreStats.setReceiveRateInBytesPerSec(avgRcv);

                    // Six samples at least ten seconds apart means the trace line is written at
                    // most about once a minute.
                    if (++checkCount >= 6) { // about every minute
                        if (log.isTraceEnabled()) {
                            log.trace("RATE:: " + getIdPair() + " send(cur:avg)=" + send + ":" + avgSend + ", rcv(c:a)=" + rcv + ":" + avgRcv);
                        }
                        checkCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Called by the manifest manager through the handler set in the constructor; it forwards the
     * new manifest path as an event.
     */
    @Override
    public void manifestDirCreated( ManifestManager manager ) {
        sendEvent(new ManifestCreatedEvent(this, manager.getManifestPath()));
    }


}
