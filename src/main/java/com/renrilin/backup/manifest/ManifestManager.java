/*
 * Manages one backup manifest directory for a source/target pair and one side of it, and shares
 * one manager instance per pair and side through a static cache whose instances are built
 * reflectively from the configured subclass. Properties are loaded lazily, with older property and
 * state files migrated into them on first load. initialize() checks the manifest version, then
 * creates and opens the data files: a transaction log, a file manifest and a block manifest.
 * Sessions are counted by openManifest/closeManifest, so closeFilesIfUnused can close the files
 * once no session holds them. The manager also builds stats from the manifest and properties, and
 * stores secure path sets and a retention policy as compressed objects beside the data files.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.version1.BlockArchiveVersion1;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to a single backup manifest and manages caching.
 */
public abstract class ManifestManager<S extends BackupStats, P extends BackupArchiveProperties, M extends Manifest<S, ?>>
        implements IArchiveFileNames {

    /**
     * Returned by getManifestPath() and getManifestPathParent() when no path is set, so derived
     * file paths become children of this literal, such as "NULL_MANIFEST_PATH/cp.properties".
     */
    public static final String NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH";

    private final static Logger log = LoggerFactory.getLogger(ManifestManager.class.getName());

    /**
     * One entry per key from getCacheKey, shared by every subclass; all access goes through
     * getInstance while holding this map's monitor.
     */
    private final static Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

    /**
     * Set true only by initialize() after the data files open. isInitialized() can drop it back to
     * false, and only another initialize() sets it again.
     */
    private boolean initialized;

    /**
     * Number of sessions currently using the data files, guarded by this manager's monitor.
     * closeFilesIfUnused closes files only at zero or below, and closeFiles forces it back to
     * zero.
     */
    private int openCount;

    /**
     * Volatile so the double-checked load in getProperties publishes a fully migrated object. It
     * is reset to null whenever the manager is invalidated, so the next call reloads it from disk.
     */
    private volatile P props;
    /**
     * Lock for the lazy properties load. getProperties is not synchronized on the manager, so
     * callers wait only on this object and not on long-held manager locks such as initialize().
     */
    private PropsMonitor propsMonitor = new PropsMonitor();

    /**
     * Parent of the manifest directory. setManifestFile sets it together with manifestFile, so
     * both are null or both are set.
     */
    private File parentFile;
    /**
     * The manifest directory itself: makeManifestDir creates it and every data file path is built
     * under it.
     */
    private File manifestFile;
    private final DataFiles dataFiles = new DataFiles();

    protected final ManifestConfiguration config;
    private final S stats;
    private final M manifest;
    /**
     * May be null; makeManifestDir checks it before notifying.
     */
    private IManifestManagerHandler handler;

    /**
     * Paths are set first, then stats are built from the source and target IDs, then the subclass
     * builds the manifest. The handler is still unassigned when initManifest receives this. The ID
     * asserts only run when assertions are enabled.
     */
    protected ManifestManager(ManifestConfiguration config) {
        assert config != null;
        long sourceId = config.getSourceId();
        assert sourceId > 0;
        long targetId = config.getTargetId();
        assert targetId > 0;
        String manifestPath = config.getManifestPath();
        setManifestFile(manifestPath);
        this.config = config;
        this.stats = initStats(sourceId, targetId);

        this.manifest = initManifest(this);

        handler = config.getHandler();

        log.info(msg("ManifestManager constructed."));
    }

    /**
     * Returns the cached manager for the key and creates it on first use; for an existing entry
     * the passed config is ignored. Each call adds one to the entry's referenceCount.
     */
    public static ManifestManager getInstance(ManifestConfiguration config) {
        String cacheKey = getCacheKey(config.getSourceId(), config.getTargetId(), config.isBackupTarget());

        // get synchronization lock
        synchronized (cache) {
            CacheEntry entry = cache.get(cacheKey);
            if (entry == null) {
                // this is the first access for this source/target combination
                entry = new CacheEntry();
                try {
                    Class<? extends ManifestManager> cl = config.getManifestManagerClass();
                    // The subclass must declare a constructor taking exactly a
                    // ManifestConfiguration; any reflective failure is wrapped below and nothing
                    // is cached, so a later call tries again.
                    Constructor<? extends ManifestManager> c = cl.getDeclaredConstructor(ManifestConfiguration.class);
                    entry.manifestManager = c.newInstance(config);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                cache.put(cacheKey, entry);
            }
            entry.referenceCount++;
            return entry.manifestManager;
        }
    }

    /**
     * Generates a cache key for the given source and target combination
     *
     * @param sourceId ID of the source in this manifest
     * @param targetId ID of the target in this manifest
     * @param source flag included in the key to separate the two sides of the same source/target pair
     * @return the cache key
     */
    private static String getCacheKey(long sourceId, long targetId, boolean source) {
        // Example: source 12, target 34 on the backup-target side gives "12|34|true", and the
        // other side of the same pair gives "12|34|false".
        return sourceId + "|" + targetId + "|" + source;
    }

    public ManifestConfiguration getConfig() {
        return config;
    }

    /**
     * A path for which LangUtils.hasValue is false clears both files, which makes isAvailable()
     * false and makes derived paths use NULL_MANIFEST_PATH.
     */
    private void setManifestFile(String manifestPath) {
        if (LangUtils.hasValue(manifestPath)) {
            manifestFile = new File(manifestPath);
            parentFile = manifestFile.getParentFile();
        } else {
            manifestFile = null;
            parentFile = null;
        }
    }

    DataFiles getDataFiles() {
        return dataFiles;
    }

    /**
     * Only closes the data files when no session is open; the instance stays in the static cache.
     */
    public void release() {
        closeFilesIfUnused();
    }

    /**
     * Request access to the full manifest used to read data. Close using closeManifest().
     *
     * @return the manifest, or null if it could not be opened
     */
    public synchronized Manifest openManifest() {
        Manifest manifest = null;
        // initialize() may itself open and then close the files, so the reopen test below also
        // covers files left closed by it or by closeFiles.
        if (initialize()) {
            openCount++;
            // Opens on the first session or whenever the files were closed underneath an existing
            // count, for example after closeFiles reset the counter.
            if (openCount == 1 || !dataFiles.isOpen()) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("Opening files"));
                }
                try {
                    dataFiles.openFiles();
                } catch (FileNotFoundException fnfe) {
                    // The next initialize() sees initialized as false and rebuilds the data files.
                    log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! " + fnfe));
                    // A missing file marks the manager uninitialized, so the next initialize()
                    // rebuilds the data files. The openCount added above is removed again.
                    initialized = false;
                    openCount--;
                    return manifest;
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception opening manifest! " + e), e);
                    log.warn(d.getMessage(), d);
                    // The increment made above is removed on both failure paths, so a null result
                    // never needs a matching closeManifest.
                    openCount--;
                    return manifest;
                }
            }
            // Every successful call returns the same shared manifest object; each one must be
            // paired with closeManifest.
            manifest = this.manifest;
        } else {
            log.debug(msg("Attempting to open a manifest and not initialized!"));
        }
        return manifest;
    }

    /**
     * A null manifest, as returned by a failed openManifest, is ignored, and the count never goes
     * below zero. Files stay open until closeFilesIfUnused is called.
     */
    public synchronized void closeManifest(Manifest manifest) {
        if (manifest != null) {
            if (openCount > 0)
                openCount--;
        }
    }

    public BackupClientProperties getClientProperties() throws IOException {
        return (BackupClientProperties) getProperties();
    }

    public BackupServerProperties getServerProperties() throws IOException {
        return (BackupServerProperties) getProperties();
    }

    /**
     * Double-checked lazy load. The object is created, migrated, given maintenance timestamps and
     * stored before it is published, so other threads never see unmigrated properties. A thrown
     * exception leaves props null, so the next call tries again.
     */
    public P getProperties() throws IOException {
        P p = props;
        if (p == null) {
            // separate monitor, not <this>
            synchronized (propsMonitor) {
                p = props;
                if (p == null) {
                    // Throws when the parent is missing or the directory cannot be created, so
                    // callers of getProperties must handle IOException even for simple reads.
                    if (isAvailable() && makeManifestDir()) {
                        File propsFile = new File(getPropertiesFilePath());
                        p = initProps(propsFile);
                        migrateProps(p);
                        initProps(p);
                        p.store();
                        props = p;
                    } else {
                        throw new IOException("Invalid BackupArchiveProperties! " + this);
                    }
                }
            }
        }
        return p;
    }

    /**
     * Runs two one-time migrations. Each deletes its source file after copying the values and then
     * stores the properties, so a later load finds nothing to migrate.
     */
    private void migrateProps(P props) throws IOException {
        // old backup identity properties for first migration
        if (!isBackupTarget()) {
            String path = getManifestPath(".properties");
            File oldPropsFile = new File(path);
            if (oldPropsFile.exists()) {
                BackupServerProperties oldProps = new BackupServerProperties(oldPropsFile);
                log.info("Migrating old properties! oldProps=" + oldProps + "; " + this);
                if (props instanceof BackupServerProperties) {
                    BackupSourceIdentityProperties oldIdentityProps = oldProps.getBackupSourceIdentityProperties();
                    ((BackupServerProperties) props).setFromBackupSourceIdentityProperties(oldIdentityProps);
                }
                oldPropsFile.delete();
                props.store();
                log.info("DONE migrating old properties! props=" + props + "; " + this);
            }
        }

        // new migration from old BackupState to properties stored within manifest root
        String path = getManifestPath("~s");
        File stateFile = new File(path);
        if (stateFile.exists()) {
            BackupState state = new BackupState(path);
            log.info("Migrating state to properties! state=" + state + "; " + this);
            props.setManifestVersion(state.getManifestVersion());
            props.setLastBackupTimestamp(state.getLastBackupTimestamp());
            props.setLastMaintenanceTimestamp(state.getLastVerificationTimestamp());
            if (props instanceof BackupServerProperties) {
                BackupServerProperties sp = (BackupServerProperties) props;
                // invalidate the musc cache, we don't know what these values actually are
                sp.setBackupPathsLastModifiedSum(2L);
                sp.setAllottedCapacity(state.getAllottedCapacity());
                sp.setNumFilesScanned(state.getNumFilesScanned());
                sp.setNumBytesScanned(state.getNumBytesScanned());
                sp.setNumRemainingFiles(state.getNumRemainingFiles());
                sp.setNumRemainingBytes(state.getNumRemainingBytes());
            } else {
                BackupClientProperties cp = (BackupClientProperties) props;
                cp.setLastCompletedBackupTimestamp(state.getLastCompletedCheckTimestamp());
                cp.setRemoteManifestSize(state.getRemoteManifestSize());
            }
            stateFile.delete();
            props.store();
            log.info("DONE migrating state to properties! props=" + props + "; " + this);
        }
    }

    /**
     * Overload of the abstract initProps(File); it only prepares the maintenance timestamps of an
     * already loaded object.
     */
    private void initProps(P props) throws IOException {
        props.initMaintenanceTimestamps();
    }

    /**
     * May return null; it never loads from disk, which lets the file manifest handlers update
     * properties only when they are already in memory.
     */
    public P getPropertiesWithoutInitializing() {
        return props;
    }

    /**
     * Subclass factory for the properties object backed by the given file; getProperties migrates
     * and stores the result.
     */
    protected abstract P initProps(File f);

    protected abstract M initManifest(ManifestManager mm);

    /**
     * Returns the current state when already initialized; otherwise sets up and opens the data
     * files. The files are closed again at the end unless another session holds them, and
     * openManifest reopens them when needed.
     */
    public synchronized boolean initialize() {
        if (!isInitialized()) {
            if (isAvailable() && makeManifestDir()) {
                // The temporary session keeps openCount above zero while initStats() opens and
                // closes its own session, so the files opened here are not closed in the middle of
                // setup.
                openCount++;
                try {
                    // Runs before initDataFiles because the block manifest type chosen there
                    // depends on the manifest version that this step may set or reject.
                    checkVersionBeforeOpening();
                    dataFiles.initDataFiles();
                    dataFiles.openFiles();
                    // Set before checkVersion and initStats because initStats() does nothing
                    // unless initialized is already true.
                    initialized = true;
                    checkVersion();
                    initStats();
                    log.debug(msg("ManifestManager initialized."));
                } catch (Exception e) {
                    // Any failure, including a version rejection, leaves no data file objects
                    // behind, so the next call starts from scratch.
                    initialized = false;
                    dataFiles.deInitialize();
                    if (e instanceof FileNotFoundException) {
                        log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! " + e));
                    } else {
                        DebugException d = new DebugException(msg("Exception initializing ManifestManager " + e), e);
                        log.warn(d.getMessage(), d);
                    }
                } finally {
                    openCount--;
                    closeFilesIfUnused();
                }
            } else {
                initialized = false;
                log.info(msg("Manifest path is invalid: " + manifestFile));
            }
        }

        return initialized;
    }

    /**
     * Succeeds when no path is set or the directory already exists. Otherwise the parent must pass
     * confirmParent, and the handler is notified only when the directory was actually created
     * here.
     */
    private boolean makeManifestDir() {
        boolean okay;
        if ((manifestFile == null) || manifestFile.exists()) {
            okay = true;
        } else if (parentFile == null || !confirmParent(parentFile)) {
            log.warn(msg("Parent is invalid when making manifest directory!"));
            okay = false;
        } else {
            okay = FileUtility.mkdir(manifestFile);
            if (okay) {
                log.info(msg("Manifest directory created."));
                if (handler != null) {
                    handler.manifestDirCreated(this);
                }
            }
        }

        return okay;
    }

    /**
     * Revalidates a true flag: if the directory has vanished or the data file objects were
     * dropped, it turns false and the cached properties are dropped so they are reloaded. A false
     * flag is returned without any checks.
     */
    public synchronized boolean isInitialized() {
        if (initialized) {
            initialized = isAvailableAndExists() && dataFiles.isInitialized();
            if (!initialized) {
                props = null;
            }
        }
        return initialized;
    }

    public boolean isInitializedWithoutConfirming() {
        return initialized;
    }

    public boolean isAvailableAndExists() {
        // isAvailable() guarantees manifestFile is non-null before exists() is reached.
        return isAvailable() && manifestFile.exists();
    }

    /**
     * This method queries if parent, if present, is valid, but not if this manifest is valid. A valid manifest path
     * implies that the manifest is unknown or it exists.
     */
    public boolean isAvailable() {
        // Fields are copied into locals because this method is unsynchronized while
        // setNewManifestPath can replace them; the null checks and the later use then see the same
        // objects.
        File m = manifestFile;
        File p = parentFile;

        return (m != null) && (p != null) && isParentValid(p);
    }

    /**
     * This method queries if this manifest path is set, not if it exists. Used to just check the Manifest setting and
     * not if the drive is available. Excessive OS requests to mounted drives can sometimes cause these hanging calls
     */
    public boolean isUsable() {
        File m = manifestFile;
        return m != null;
    }

    /**
     * Overridable hook used by isAvailable; by default the parent only has to exist.
     */
    protected boolean isParentValid(File parentFile) {
        // assume that if the parent exists then we are all good
        boolean valid = parentFile.exists();
        return valid;
    }

    /**
     * Overridable hook used only when the manifest directory must be created.
     */
    protected boolean confirmParent(File parentFile) {
        // cached parent validity should be updated here if necessary
        return parentFile.exists();
    }

    /**
     * Uses the raw initialized flag rather than isInitialized(), so this check does not touch the
     * file system and does not reset the flag.
     */
    public void closeFilesIfUnused() {
        synchronized (this) {
            if (openCount <= 0 && dataFiles.isOpen()) {
                if (isInitializedWithoutConfirming()) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("No open manifest sessions, closing files"));
                    }
                    closeFiles();
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."));
                    }
                }
            }
        }
    }

    /**
     * Close data file access for this manifest.
     */
    public void closeFiles() {
        // Closes whatever the data files currently are, without checking sessions.
        synchronized (this) {
            if (log.isTraceEnabled()) {
                log.trace(msg("Physically closing Manifest and files."));
            }
            dataFiles.closeFiles();
            /* Ensure use counter is off */
            openCount = 0;
        }
    }

    /**
     * Some versions of the manifest are no longer actually able to be used. This method checks the version and throws
     * an exception if the manifest version cannot be upgraded.
     */
    private void checkVersionBeforeOpening() throws IOException {

        // We changed to have the default 0 which means that to upgrade, we must delete the manifest
        if (getProperties().getManifestVersion() != 7) { // != this manager

            if (getProperties().getManifestVersion() == 0) {
                // client side
                if (isBackupTarget()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"));
                    delete();
                }
                // server side
                else {
                    // Checked newest first: for example, with only .4to5ind and .5to6ind present
                    // the version becomes 6, and with no indicator it becomes 4.
                    if (new File(getMigration6To7IndicatorPath()).exists()) {
                        log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"));
                        getProperties().setManifestVersion(7);
                        getProperties().store();
                        log.warn(msg("...DONE setting to 7"));
                    } else if (new File(getMigration5To6IndicatorPath()).exists()) {
                        log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"));
                        getProperties().setManifestVersion(6);
                        getProperties().store();
                        log.warn(msg("...DONE setting to 6"));
                    } else if (new File(getMigration4To5IndicatorPath()).exists()) {
                        log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"));
                        getProperties().setManifestVersion(5);
                        getProperties().store();
                        log.warn(msg("...DONE setting to 5"));
                    } else {
                        log.warn(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"));
                        getProperties().setManifestVersion(4);
                        getProperties().store();
                        log.warn(msg("...DONE setting to 4"));
                    }
                }
            } else if (getProperties().getManifestVersion() < 4) {
                throw new DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion="
                        + getProperties().getManifestVersion()));
            }

        }
    }

    /**
     * Checks that the manifest has been migrated to the current version and throws an exception if it has not.
     */
    private void checkVersion() throws IOException {
        if ((getProperties().getManifestVersion() != 7)
                && (getProperties().getManifestVersion() != 7)) {
            throw new IOException(msg("FAILED TO MIGRATE TO CURRENT"));
        }
        File migrationIndicator = new File(getMigration4To5IndicatorPath());
        if (!migrationIndicator.exists()) {
            log.info(msg("checkVersion(): Creating manifest migration 4>5 indicator file."));
            migrationIndicator.createNewFile();
        }
    }

    /**
     * Clear the manifest
     **/
    public synchronized boolean clear() {
        boolean cleared = false;
        Manifest manifest = openManifest();
        if (manifest != null) {
            try {
                log.info(msg("CLEARING MANIFEST"));
                manifest.clearManifest();
                getProperties().clear();
                stats.reset();
                cleared = true;
            } catch (Exception e) {
                log.warn(msg("Exception during clear()! " + e), e);
            } finally {
                closeManifest(manifest);
                closeFilesIfUnused();
            }
        } else {
            log.info(msg("Attempting to clear and failed to open manifest!"));
        }
        return cleared;
    }

    /**
     * Delete all files
     */
    public synchronized void delete() {
        // Uses a soft delete with code DELETED when the configuration asks for it; null requests a
        // hard delete.
        delete(config.isSoftDelete() ? SoftDeleteCode.DELETED : null);
    }

    /** Delete all files for the given backup with an optional soft deletion code */
    public synchronized void delete(SoftDeleteCode softDeleteCode) {
        // Invalidates state before removing files, so initialize() must run again afterwards. Any
        // Throwable is logged at debug level only, so the caller is not told about a failure.
        initialized = false;
        try {
            log.info(msg("DELETING MANIFEST" + (softDeleteCode != null ? " *SOFT DELETE* softDeleteCode="
                    + softDeleteCode : "")));
            closeFiles();
            dataFiles.deInitialize();
            props = null;
            // The manager remains cached; if the directory is gone, a later initialize() can
            // recreate it through makeManifestDir.
            ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, true);
        } catch (Throwable t) {
            log.debug(msg("Exception during deleteFiles()! " + t), t);
        }
    }

    /**
     * Does nothing when both the old and new paths are null or when they name the same file.
     * Otherwise it invalidates the manager and points the configuration and fields at the new
     * path, and files at the old path are left in place.
     */
    public synchronized void setNewManifestPath(String manifestPath) {
        /*
         * First, some checks to see if we can avoid doing anything.
         */
        if (manifestFile == null && manifestPath == null) {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest paths are both NULL...no change necessary."));
            }
        } else if ((manifestFile == null && manifestPath != null)
                || (manifestFile != null && manifestPath == null)
                || !manifestFile.equals(new File((manifestPath)))) {
            log.info(msg("Setting new manifestPath=" + manifestPath));
            initialized = false;
            closeFiles();
            dataFiles.deInitialize();
            props = null;
            config.updatePaths(manifestPath);
            setManifestFile(manifestPath);
        } else {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest path is the same...no change necessary."));
            }
        }
    }

    public S getStats() {
        return stats;
    }

    /**
     * Subclass factory for the stats object; it is called once in the constructor and the same
     * object is returned for the manager's lifetime.
     */
    protected abstract S initStats(long sid, long tid);

    /**
     * initialize the stats object based on what is now in the manifest
     */
    public synchronized S initStats() {
        if (initialized) {
            Manifest manifest = openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().initStats(false);
                    stats.setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
                    P p = getProperties();
                    if (p != null) {
                        stats.setLastBackupTimestamp(p.getLastBackupTimestamp());
                        stats.setLastCompletedBackupTimestamp(p.getLastCompletedBackupTimestamp());
                        stats.setManifestSize(getTotalManifestSize());
                        stats.setCompactStats(p.getReportCompactStats());
                        // The target side uses client properties and stats with per-backup-set
                        // timestamps; the other side uses server properties and scan counters.
                        if (isBackupTarget()) {
                            BackupClientProperties cp = (BackupClientProperties) p;
                            BackupClientStats bcs = (BackupClientStats) stats;
                            for (FileTodoStats fts : bcs.getAllFileTodoStats()) {
                                Long setId = fts.getBackupSetId();

                                // set the next backup time, but check for if it's too far (48 hours) into the future
                                long nextBackupTimestamp = cp.getNextBackupTimestamp(setId);
                                // 172800000 ms is 48 × 3600 × 1000. With now at 1,000,000,000,000,
                                // a stored value above 1,000,172,800,000 is replaced by -1 and
                                // persisted.
                                if (nextBackupTimestamp > System.currentTimeMillis() + 172800000L) {
                                    log.warn(msg("Resetting INVALID nextBackupTimestamp=" + nextBackupTimestamp
                                            + ", backupSetId=" + setId));
                                    nextBackupTimestamp = -1L;
                                    cp.setNextBackupTimestamp(setId, nextBackupTimestamp);
                                    cp.store();
                                }
                                fts.setNextBackupTimestamp(nextBackupTimestamp);

                                // set the last backup time
                                long lastBackupTimestamp = cp.getLastBackupTimestamp(setId.longValue());
                                fts.setLastBackupTimestamp(lastBackupTimestamp);

                                // set the last completed backup time
                                long lastCompletedBackupTimestamp = cp.getLastCompletedBackupTimestamp(setId.longValue());
                                fts.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);

                                // set the remote resume time
                                long resumeTimestamp = cp.getResumeTimestamp(setId);
                                fts.setResumeTime(resumeTimestamp);
                            }

                            bcs.setRemoteManifestSize(cp.getRemoteManifestSize());
                        } else {
                            BackupServerProperties sp = (BackupServerProperties) p;
                            BackupServerStats bss = (BackupServerStats) stats;

                            // The data size is 0 when the block manifest is not an IBlockArchive.
                            bss.setDataSize(dataFiles.getBlockDataFileLength());
                            bss.setNumFilesScanned(sp.getNumFilesScanned());
                            bss.setNumBytesScanned(sp.getNumBytesScanned());
                            bss.setNumRemainingFilesToBackup(sp.getNumRemainingFiles());
                            bss.setNumRemainingSourceBytes(sp.getNumRemainingBytes());
                        }
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception during initStats() " + e), e);
                    log.warn(d.getMessage(), d);
                } finally {
                    closeManifest(manifest);
                }
            }
        }
        return stats;

    }

    /**
     * Sum of the in-memory data file lengths, or 0 when the data files are not set up; compare
     * getTotalManifestSize.
     */
    public synchronized long getManifestSize() {
        long total = dataFiles.getSize();
        return total;
    }

    /** NOTE: this checks the physical size of the full manifest on disk */
    public synchronized long getTotalManifestSize() {
        // -1 means the manifest directory is unavailable or missing, not empty.
        long total = -1;
        if (isAvailableAndExists()) {
            total = FileUtility.calcDiskUsage(manifestFile);
        }
        return total;
    }

    public boolean isBackupTarget() {
        return config.isBackupTarget();
    }

    public BackupId getBackupId() {
        return config.getBackupId();
    }

    public long getSourceId() {
        return config.getSourceId();
    }

    public long getTargetId() {
        return config.getTargetId();
    }

    /**
     * Replaces any existing file; write errors propagate to the caller.
     */
    public synchronized void saveSecurePathSets(Collection<SecurePathSet> securePathSets) throws IOException {
        File file = new File(getSecurePathSetsPath());
        writeObject(securePathSets, file);
    }

    public synchronized boolean hasSecurePathSets() {
        File file = new File(getSecurePathSetsPath());
        return file.exists();
    }

    @SuppressWarnings("unchecked")
    public synchronized Collection<SecurePathSet> getSecurePathSets() {
        File file = new File(getSecurePathSetsPath());
        Collection<SecurePathSet> paths = null;
        try { // To Collection
            paths = (Collection<SecurePathSet>) readObject(file, "secure path sets");
        } catch (Exception e) {
            log.warn(msg("Exception getting secure path sets, try legacy. " + e));
        }
        if (paths == null) {
            try { // To singular legacy SecurePathSet
                SecurePathSet legacy = (SecurePathSet) readObject(file, "legacy secure path set");
                if (legacy != null) {
                    log.info(msg("Adding legacy secure path " + legacy));
                    paths = new ArrayList<SecurePathSet>();
                    paths.add(legacy);
                    saveSecurePathSets(paths);
                }
            } catch (Exception e) {
                DebugException d = new DebugException(msg("Exception getting legacy secure path set. " + e), e);
                log.warn(d.getMessage(), d);
            }
        }

        return paths;
    }

    public synchronized void saveRemoteRetentionPolicy(RetentionPolicy policy) throws IOException {
        File file = new File(getRetentionPolicyPath());
        writeObject(policy, file);
    }

    public synchronized boolean hasRemoteRetentionPolicy() {
        File file = new File(getRetentionPolicyPath());
        return file.exists();
    }

    /**
     * Returns null when the file is missing, empty or cannot be decoded; errors are only logged.
     */
    public synchronized RetentionPolicy getRemoteRetentionPolicy() {
        RetentionPolicy policy = null;
        try {
            File file = new File(getRetentionPolicyPath());
            policy = (RetentionPolicy) readObject(file, "retention policy");
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception getting retention policy. " + e), e);
            log.warn(d.getMessage(), d);
        }
        return policy;
    }

    /**
     * Deletes the old file first and then writes the compressed bytes in one call; the stream is
     * closed even when the write fails.
     */
    private void writeObject(Object object, File file) throws IOException {
        file.delete();
        byte[] bytes = CompressUtility.compressObject(object);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Returns null for a missing or empty file and for any read or decode error, which is logged.
     * Decoding goes through CompressUtilityWhitelist, not the CompressUtility used by writeObject.
     */
    private Object readObject(File file, String msg) {
        Object object = null;
        FileInputStream in = null;
        try {
            if (file.exists() && (file.length() > 0)) {
                Stopwatch st = new Stopwatch();
                in = new FileInputStream(file);
                byte bytes[] = new byte[(int) file.length()];
                in.read(bytes);
                object = CompressUtilityWhitelist.uncompressObject(bytes);
                long ms = st.stop();
                log.trace(msg("Done loading " + msg + ". time(ms)=" + ms));
            }
        } catch (Exception e) {
            log.warn(msg("Exception getting " + msg + "! " + e));
        } finally {
            IOUtil.close(in);
        }

        return object;
    }

    /**
     * Each data file has a fixed name inside the manifest directory, built by
     * getManifestPath(String).
     */
    private String getTransactionLogPath() {
        return getManifestPath("cptl");
    }

    public String getFileManifestPath() {
        return getManifestPath("cpfmf");
    }

    public String getBlockManifestPath() {
        return getManifestPath("cpbmf");
    }

    private String getPropertiesFilePath() {
        return getManifestPath("cp.properties");
    }

    /**
     * return if the properties file currently exists on disk
     */
    public boolean propertiesExists() {
        return new File(getPropertiesFilePath()).exists();
    }

    String getMigration4To5IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_4_TO_5);
    }

    String getMigration5To6IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_5_TO_6);
    }

    String getMigration6To7IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_6_TO_7);
    }

    public String getFileHistoryDataFilePath() {
        return getManifestPath("cphdf");
    }

    private String getSecurePathSetsPath() {
        return getManifestPath("cpbp");
    }

    private String getRetentionPolicyPath() {
        return getManifestPath("cprp");
    }

    /**
     * Example: a manifest path "m1" with "cptl" gives "m1/cptl"; with no path set it gives
     * "NULL_MANIFEST_PATH/cptl".
     */
    public String getManifestPath(String path) {
        return getManifestPath() + "/" + path;
    }

    public String getManifestPath() {
        return (manifestFile != null) ? manifestFile.getPath() : NULL_MANIFEST_PATH;
    }

    public String getManifestPathParent() {
        return (parentFile != null) ? parentFile.getPath() : NULL_MANIFEST_PATH;
    }

    /**
     * Adds commonly used low level information to the given message.
     *
     * @param msg the message to qualify
     * @return a fully qualified log message
     */
    private String msg(String msg) {
        // Appends toString() so every log line carries the side, backup ID, session count, flags
        // and path.
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // "BT" marks the backup-target side and "BS" the other side.
        b.append("MM[").append(isBackupTarget() ? "BT " : "BS ").append(getBackupId());
        b.append(": openCount=").append(openCount);
        b.append(", initialized = ").append(initialized);
        b.append(", dataFiles.open = ").append(dataFiles.open);
        b.append(", ").append(manifestFile);
        b.append("]");
        return b.toString();
    }

    /**
     * Dumps diagnostic state at info level. The block data length is logged only for an
     * IBlockArchive, pointers only for a MultiBlockArchive, and the lookup cache only on the
     * target side, where it is created.
     */
    public void log() {
        if (initialized) {
            log.info("ManifestManager=" + this);
            log.info("ManifestManager.props=" + props);
            log.info("ManifestManager.dataFiles.size=" + dataFiles.getSize());
            log.info("ManifestManager.dataFiles.tl=" + dataFiles.getTransactionLog());
            log.info("ManifestManager.dataFiles.fmf=" + dataFiles.getFileManifest());
            IBlockManifest bmf = dataFiles.getBlockManifest();
            log.info("ManifestManager.dataFiles.bmf=" + bmf);
            if (bmf != null) {
                log.info("ManifestManager.dataFiles.bmf.length=" + bmf.length());
                if (bmf instanceof IBlockArchive) {
                    log.info("ManifestManager.dataFiles.blockDataFileLength=" + dataFiles.getBlockDataFileLength());
                }
                if (bmf instanceof MultiBlockArchive) {
                    ((MultiBlockArchive) bmf).logPointers();
                }
            }
            if (isBackupTarget()) {
                log.info("ManifestManager.dataFiles.blockCache=" + dataFiles.getBlockLookupCache());
            }
        } else {
            log.info("ManifestManager NOT initialized");
        }
    }

    /**
     * referenceCount counts getInstance calls for the key.
     */
    private static class CacheEntry {
        public ManifestManager manifestManager;
        public int referenceCount;
    }

    /**
     * Empty type used only as the lock for lazy properties loading.
     */
    private static class PropsMonitor {
    }

    /**
     * Holds the three data files, set and cleared together, plus a lookup cache that exists only
     * on the target side. initDataFiles creates them, openFiles and closeFiles toggle access, and
     * deInitialize drops them.
     */
    class DataFiles {

        private TransactionLog transactionLog;
        private FileManifest fileManifest;
        private IBlockManifest blockManifest;
        private BlockLookupCache blockLookupCache;
        private boolean open;

        /**
         * Closes any previous data files first, then builds new ones. A failure in the close is
         * logged and ignored, so replacement proceeds; getProperties may throw here on the
         * non-target side.
         */
        private void initDataFiles() throws IOException {
            if (transactionLog != null) {
                log.debug(msg("Closing existing data files during initDataFiles!"));
            }
            /* Close anything related to data files */
            try {
                closeFiles();
            } catch (Throwable t) {
                log.warn(msg("Exception closing existing data file during initDataFiles - e=" + t), t);
            }
            transactionLog = new TransactionLog(getTransactionLogPath());
            fileManifest = new FileManifest(getFileManifestPath(), getFileHistoryDataFilePath());
            fileManifest.setModifiedHandler(new FileManifestModifiedHandler());
            // The target side gets a multi-source block manifest with a lookup cache sized from
            // the configuration. The non-target side picks by manifest version: version 6 or
            // higher uses a multi-block archive, and older versions use the version-one archive
            // directly.
            if (isBackupTarget()) {
                blockManifest = new MultiSourceBlockManifest(getManifestPath());
                float weakLF = config.getWeakCacheLoadFactor();
                float strongLF = config.getStrongCacheLoadFactor();
                int strongMax = config.getStrongCacheMaxSize();
                blockLookupCache = new BlockLookupCache((ISourceBlockManifest) blockManifest, weakLF, strongLF,
                        strongMax);
            } else if (getProperties().getManifestVersion() >= 6) {

                BlockArchiveVersion1 version1 = null;
                File bmf = new File(getManifestPath("~bmf"));
                File bdf = new File(getManifestPath("~bdf"));

                // Version-one files are reused only when both exist and are non-empty; if either
                // is empty, both are deleted and a plain MultiBlockArchive is built.
                if (bmf.exists() && bdf.exists()) {
                    if (bmf.length() <= 0 || bdf.length() <= 0) {
                        log.info("Removing legacy version 1 files. - bmf=" + bmf + ", bdf=" + bdf);
                        bmf.delete();
                        bdf.delete();
                    } else {
                        version1 = new BlockArchiveVersion1(bmf.getPath(), bdf.getPath());
                    }
                }

                long id = getSourceId();
                if (version1 != null) {
                    log.info("Legacy version1 support - version1=" + version1);
                    blockManifest = new LegacyMultiBlockArchive(getManifestPath(), version1, id);
                } else {
                    blockManifest = new MultiBlockArchive(getManifestPath(), id);
                }
                ((MultiBlockArchive) blockManifest).setMaxBlockDataFileSize(config.getBlockArchiveDataFileSize());
            } else {
                String bmfPath = getManifestPath("~bmf");
                String bdfPath = getManifestPath("~bdf");
                blockManifest = new BlockArchiveVersion1(bmfPath, bdfPath);
            }
            // The block manifest handler set here, together with the file manifest handler above,
            // routes removals and corruption back into the manager.
            blockManifest.setModifiedHandler(new BlockArchiveHandler());

        }

        /**
         * Always closes first. The garbage collection request is made only when data file objects
         * existed, so repeated calls stay cheap.
         */
        private void deInitialize() {
            closeFiles();
            boolean existing = transactionLog != null;
            transactionLog = null;
            fileManifest = null;
            blockManifest = null;
            blockLookupCache = null;
            if (existing) {
                // try to free the data file mappings
                SystemProperties.gc("deInitialize data files");
            }
        }

        /**
         * The open flag is set only after all three calls return, so an exception leaves isOpen()
         * false and openManifest retries on the next session.
         */
        private void openFiles() throws IOException {
            DataFile.open(transactionLog);
            DataFile.open(fileManifest);
            DataFile.open(blockManifest);
            open = true;
        }

        /**
         * The lookup cache is not checked because only the target side has one.
         */
        private boolean isInitialized() {
            return transactionLog != null && fileManifest != null && blockManifest != null;
        }

        private void closeFiles() {
            // Cleared before closing, so an exception during a close still leaves the files marked
            // closed.
            open = false;
            DataFile.close(transactionLog);
            DataFile.close(fileManifest);
            DataFile.close(blockManifest);
        }

        public boolean isOpen() {
            return open;
        }

        TransactionLog getTransactionLog() {
            return transactionLog;
        }

        FileManifest getFileManifest() {
            return fileManifest;
        }

        IBlockManifest getBlockManifest() {
            return blockManifest;
        }

        public BlockLookupCache getBlockLookupCache() {
            return blockLookupCache;
        }

        long getSize() {
            long total = 0;
            // Checking only transactionLog works because initDataFiles and deInitialize set and
            // clear the three files together.
            if (transactionLog != null) {
                total += transactionLog.length();
                total += fileManifest.length();
                total += blockManifest.length();
            }
            return total;
        }

        long getBlockDataFileLength() {
            return ((blockManifest != null) && (blockManifest instanceof IBlockArchive)) ? ((IBlockArchive) blockManifest)
                    .getBlockDataFileLength()
                    : 0;
        }

        /**
         * On the non-target side each block removal is recorded as a BlockRemoved transaction
         * stamped with the current time; failures are only logged. The target side ignores
         * removals.
         */
        private class BlockArchiveHandler implements IBlockManifest.IBlockManifestHandler {

            @Override
            public void blockRemoved(long blockNumber) {
                if (!isBackupTarget()) {
                    log.trace(msg("Creating block removed tx. " + blockNumber));
                    try {
                        manifest.getTxLog().commitTransaction(new BlockRemoved(System.currentTimeMillis(), blockNumber));
                    } catch (IOException e) {
                        DebugException d = new DebugException("Exception creating block removed tx! " + blockNumber + e,
                                e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }

        }

        /**
         * Reacts to file manifest changes: removed entries truncate the backup file on the
         * non-target side, while clearing or corruption empties the transaction log and flags the
         * properties.
         */
        private class FileManifestModifiedHandler implements FileManifest.IFileManifestHandler {

            @Override
            public void fileManifestEntryRemoved(FileId fileId) {
                if (!isBackupTarget()) {
                    log.info(msg("Truncating file because FMF entry was removed. fileId=" + fileId));
                    try {
                        manifest.truncateBackupFile(fileId, true);
                    } catch (IOException e) {
                        DebugException d = new DebugException("Exception truncating backup file - fileId=" + fileId
                                + ", " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }

            @Override
            public void fileManifestCleared() {
                log.debug(msg("Handled file manifest cleared.  Clearing TX Log. "));
                try {
                    manifest.getTxLog().clear();
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception clearing TX Log. " + e, e);
                    log.warn(d.getMessage(), d);
                }
                if (!isBackupTarget()) {
                    // Only already-loaded properties are flagged; when none are loaded nothing is
                    // stored, and the flag is never set from disk here.
                    P props = getPropertiesWithoutInitializing();
                    if (props != null) {
                        ((BackupServerProperties) props).setReplaceManifest(true).store();
                    }
                }
            }

            @Override
            public void fileManifestCorrupted() {
                try {
                    // Every side marks a repair as needed. The non-target side also requests a
                    // manifest replacement and maintenance, and queues a reduce unless one is
                    // running, then stores everything once.
                    log.warn(msg("Handled file manifest CORRUPTED. Clearing TX Log to trigger sync and indicating FMF repair needed!"));
                    manifest.getTxLog().clear();
                    P props = getPropertiesWithoutInitializing();
                    if (props != null) {
                        props.setFmfRepairNeeded(true);
                        if (!isBackupTarget()) {
                            BackupServerProperties sp = (BackupServerProperties) props;
                            sp.setReplaceManifest(true).setMaintenanceRequired(true);
                            if (!props.isReducing()) {
                                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED);
                            }
                        }
                        props.store();
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception handling file manifest corrupted. " + e, e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

    }

    /**
     * Names of indicator files in the manifest directory; checkVersionBeforeOpening reads them to
     * infer a missing version, and checkVersion creates the 4-to-5 one.
     */
    public interface MigrationIndicator {
        public String IND_4_TO_5 = ".4to5ind";
        public String IND_5_TO_6 = ".5to6ind";
        public String IND_6_TO_7 = ".6to7ind";
    }

    /**
     * Callback that makeManifestDir invokes only after it has actually created the manifest
     * directory.
     */
    public interface IManifestManagerHandler {

        public void manifestDirCreated(ManifestManager mm);

    }

}
