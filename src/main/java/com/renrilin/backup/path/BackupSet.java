package com.renrilin.backup.path;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.watcher.IScheduledFilePaths;
import com.renrilin.backup.watcher.ScheduledFileAction;
import com.renrilin.backup.watcher.ScheduledFileQueue;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.os.Volume;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The BackupSet manages scheduling a set of paths and their configuration, including destinations.
 * It keeps a global set of FileTodo's (GFTS), checks the selection and ignore criteria, sets missing files, and handles running the scans.
 */
class BackupSet implements IScheduledFilePaths, Comparable<BackupSet> {
    
    private static final Logger log = Logger.getLogger(BackupSet.class.getName());

    /**
     * Rebuilt as a new object by backupPathsChanged and never changed in place; it is null until
     * the constructor's last call, so nothing earlier in construction may read it.
     */
    private PathSelectionRules rules;
    
    /**
     * Backup paths found absent in the last getPathsToScan or removed with their volume during a
     * scan; insertion order is kept for logging, and iterating it needs an explicit lock on the
     * set itself, as volumeAdded does.
     */
    private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());
    
    /**
     * Lock guarding every open, close, clear, commit, read and write of fileTodoSet; addTarget
     * takes it nested inside targetsMonitor, so any new code taking both must use that same order.
     */
    private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();
    
    /**
     * Used during both scan and schedule watched file handling, so it's optimized for checking files in O(1) time.
     */
    private final HashSet<File> topLevelFiles = new HashSet<File>(); 
    
    /**
     * Orders backup sets by their config; compareTo falls back to the id when it reports a tie.
     */
    private final BackupSetsConfigMap.BackupSetsComparator comparator = new BackupSetsConfigMap.BackupSetsComparator();
    
    /**
     * Cached array of configured backup targets.
     */
    private BackupClient[] targets = new BackupClient[0];
    /**
     * Lock guarding reads and replacements of targets; held only long enough to read or swap the
     * array, so callers iterate a snapshot without the lock.
     */
    private final BackupClientsMonitor targetsMonitor = new BackupClientsMonitor();

    /**
     * Supplies the cache directory, the metadata handler, backup clients, root paths and the stop
     * checks, and receives events, wakeups and rescan requests from this set.
     */
    private final IBackupSetResource rsrc;
    
    /**
     * Holds the paths, excludes, schedule, retention policy and destinations; every field read
     * here comes from it live, so a later config edit takes effect on the next read.
     */
    private final BackupSetConfig config;
    /**
     * Shared system-wide exclude patterns, merged into the selection rules next to the set's own
     * user excludes.
     */
    private final PatternListConfigItem systemExcludes;
    /**
     * Patterns of files that a scan hands to the manual watcher; checkFiles tolerates null here,
     * but addConfigListeners and removeConfigListeners call it unconditionally.
     */
    private final PatternListConfigItem manualFileWatchPatterns;
    /**
     * One listener object is registered on every config item so that removeConfigListeners can
     * detach that same instance from each of them.
     */
    private final IListener configListener;
    
    /**
     * Scanning stats for this backup set.
     */
    private final ScanStats stats;
    
    /**
     * Global per backup set File Todo Set (GFTS)
     */
    private final FileTodoSet fileTodoSet;
    

    public BackupSet(
            final IBackupSetResource rsrc, 
            final BackupSetConfig config, 
            final PatternListConfigItem systemExcludes,
            final PatternListConfigItem manualFileWatchPatterns) {

        this.rsrc = rsrc;
        this.config = config;
        this.systemExcludes = systemExcludes;
        this.manualFileWatchPatterns = manualFileWatchPatterns;
        this.configListener = new Listener(new ConfigListener());
        // Stats come from a shared lookup keyed by the set id and backed by a file in the cache
        // directory.
        stats = ScanStats.getInstance(getId(), getScanStatsPath());
        fileTodoSet = new FileTodoSet(getFileTodoSetPath());
        addConfigListeners();
        openFTS();
        updateTargets(true);
        backupPathsChanged(true);
    }

    /**
     * Delete all manager caches.
     */
    void delete() {
        tearDown();
        synchronized (ftsMonitor) {
            fileTodoSet.delete();
        }
        stats.deleteFile();
    }
    
    /**
     * Prepares for deletion by closing and removing everything.
     */
    void tearDown() {
        closeFTS();
        synchronized (targetsMonitor) {
            // The targets are dropped from this set without calling deleteBackupFileTodoSet on
            // them, unlike removeTarget.
            targets = new BackupClient[0];
        }
        // After this the set no longer reacts to config changes, so a torn-down instance must not
        // be reused.
        removeConfigListeners();
    }

    private String getScanStatsPath() {
        String statsPath = rsrc.getCachePath() + "/cpss" + getId();
        return statsPath;
    }
    
    private String getFileTodoSetPath() {
        String ftsPath = rsrc.getCachePath() + "/cpgft" + getId();
        return ftsPath;
    }

    private void openFTS() {
        try {
            synchronized (ftsMonitor) {
                try {
                    // BplusTreeCleared means the stored tree was emptied, so the set asks for a
                    // rescan to refill it and then opens the now empty set again.
                    fileTodoSet.open();
                } catch (BplusTreeCleared e) {
                    DebugException d = new DebugException(msg("The global file todo set was cleared...rescan!" + e), e);
                    log.warn(d.getMessage(), d);
                    rsrc.rescanDueToError(this);
                    fileTodoSet.open(); // re-open the cleared global todo set
                }
            }
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception opening files " + e), e);
            log.warn(d.getMessage(), d);
        }
    }
    
    private void closeFTS() {
        synchronized (ftsMonitor) {
            fileTodoSet.close();
        }
    }

    final void backupPathsChanged() {
        backupPathsChanged(false);
    }

    private final void backupPathsChanged(boolean setup) {
        // Rules combine the set's path set and user excludes with the shared system excludes; they
        // are replaced whole so readers on other threads see either the old or the new rules.
        rules = new PathSelectionRules(config.backupPaths.pathSet.getValue(), config.backupPaths.userExcludes.getValue(), systemExcludes.getValue());
        // Cleared and refilled so isTopLevel answers only for the current top-level paths, as File
        // objects built from each path's safe path.
        topLevelFiles.clear();
        Collection<Path> parentPaths = rules.getTopLevelPaths();
        for (Path path : parentPaths) {
            topLevelFiles.add(new File(path.getSafePath()));
        }
        // During construction no rescan is requested; every later path or exclude change asks rsrc
        // to rescan, since the set of selected files may now differ.
        if (!setup) {
            // Rescan due to change in files being backed up!
            rsrc.rescanDueToChange(this);
        }
    }

    public ScanStats getScanStats() {
        return stats;
    }

    @Override
    public Long getId() {
        return config.getId();
    }

    /**
     * @return True if within the run window, also true if an error occurs reading the run window.
     */
    public boolean isWithinRunWindow() {
        // A run window that cannot be parsed counts as open, so a bad setting never blocks scans
        // or backups.
        boolean within;
        try {
            within = config.backupRunWindow.getValue().within();
        } catch (ParseException e) {
            log.warn(msg("Unable to parse backup set run window!  " + config.backupRunWindow));
            within = true;
        }
        return within;
    }

    @Override
    public Collection<Path> getPathsToWatch() {
        // Returns null, not an empty collection, when file watching is turned off for this set.
        return (config.watchFiles.getValue()) ? rules.getTopLevelPaths() : null;
    }

    @Override
    public boolean isSelected(File file) {
        return rules.isSelected(file);
    }
    
    @Override
    public boolean isSelected(Path path) {
        return rules.isSelected(path);
    }
    
    @Override
    public boolean isTopLevel(File file) {
        // Exact File equality in a hash set, so only a top-level path itself matches, not its
        // children.
        return topLevelFiles.contains(file);
    }

    @Override
    public long getScheduledDelay() {
        // The retention policy's backup frequency doubles as the watcher's scheduling delay for
        // this set.
        return config.retentionPolicy.backupFrequency.getValue();
    }

    void scan() throws ControlException {
        // Never changes, so the completed flag passed to scanStopped is simply the opposite of
        // stopped.
        boolean scanCompleted = true;
        log.info(msg("Running scan."));
        Stopwatch sw = new Stopwatch();
        boolean stopped = false;
        try {
            
            // Stats are cleared and saved before scanning starts, so totals counted during this
            // scan start from zero.
            resetScanStats();
            stats.startScanning();
            
            // Checks with rsrc that the scanner is still running and throws ControlException if
            // not; the same check repeats before each costly step.
            rsrc.check(this, true);
            rsrc.sendEvent(new ScanStartedEvent(getId()));
            scanStarted();

            // Read once at the start so a change to the flag mid-scan does not alter what this
            // scan does; it also drives metadata checking for every file queued.
            boolean shouldCheckForDeletes = stats.shouldCheckForDeletes();
            Context ctx = new Context(true);
            ctx.checkForMetadata = shouldCheckForDeletes;
            
            // Must run before scanning: it resets missingPaths and marks absent backup paths,
            // which scanBackupPaths then skips.
            Collection<Path> paths = getPathsToScan();
            clearGlobalFileTodos();
            clearTargetFileTodos();
            
            rsrc.check(this, true);
            scanBackupPaths(ctx, paths);
            
            if (shouldCheckForDeletes) {
                // Flushed before the manifest walk because checkForDeleted looks up each manifest
                // FileId in the global set.
                commitGlobalTodos();
                checkAllForDeleted();
            }
            
        } catch (BackupSetsManager.BackupSetScanStopped e) {
            // A requested stop counts as stopped: the last completed date and duration are not
            // updated, so the next shouldScan still sees the earlier state.
            stopped = true;
            log.debug(msg("Backup set scan stopped."));
        } catch (ControlException e) {
            stopped = true;
            log.debug(msg("Scanner is not running...stopped file system check."));
            // Rethrown after logging so the caller learns the scanner stopped; the finally block
            // still saves stats and notifies targets.
            throw e;
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared while scanning...rescan! " + e), e);
            log.warn(d.getMessage(), d);
            // Not counted as stopped, so the finally block still records a completed date although
            // a rescan has been requested.
            rsrc.rescanDueToError(this);
        } catch (Throwable e) {
            // Any other failure is logged and also not counted as stopped, so the scan is recorded
            // as completed.
            DebugException d = new DebugException(msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e);
            log.warn(d.getMessage(), d);
        } finally {
            long scanDuration = sw.stop();
            if (!stopped) {
                // The scan was not stopped, update the stats
                stats.setLastCompletedScanDate(System.currentTimeMillis());
                // If we can open all source paths for listing, no need to do next scan with checkForDeletes
                if (missingPaths.isEmpty()) {
                    // Only a scan in which every backup path existed, and none was removed with
                    // its volume, turns off delete checking for the next scan; otherwise the flag
                    // stays as it was.
                    stats.setCheckForDeletes(false);
                }
                stats.setScanDurationInMs(scanDuration);
            }
            stats.stopScanning();
            // Saved in every case, stopped or not, so the scanning flag cleared just above is
            // persisted.
            stats.save();
            scanStopped(stopped ? false : scanCompleted);
            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
        }
    }
    
    void resetScanStats() {
        stats.clearAndSave();
    }

    void clearLastScan() {
        stats.clearLastScan();
        stats.save();
    }
    
    void setCheckForDeletes(boolean checkForDeletes) {
        stats.setCheckForDeletes(checkForDeletes);
        stats.save();
    }

    /**
     * Gets the paths to be scanned and updates stats for backup paths including missing sources.
     * 
     * @return the base paths to scan.
     */
    private Collection<Path> getPathsToScan() {
        
        // Cleared on every scan, so only paths absent right now, or removed with their volume
        // during this scan, stay listed.
        missingPaths.clear();
        
        // All selected paths come back even when missing; missing ones are only flagged here and
        // then skipped by scanBackupPaths.
        Collection<Path> paths = rules.getAllSelectedPaths();
        for (Path path : paths) {
            
            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);
            
            // ScanPath entries persist in the stats by safe path, so one is created only the first
            // time a backup path is seen.
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                stats.addScanPath(scanPath);
            }
            
            // A missing path is marked in its ScanPath, logged and added to missingPaths, which
            // later keeps delete checking on for the next scan.
            if (!stat.exists()) {
                scanPath.setMissing(true);
                log.warn(msgShort("Given backup path does not exist - path=" + path));
                missingPaths.add(path);
            }
        }
        
        return paths;
    }

    /**
     * Scans each backup path.
     */
    private void scanBackupPaths(Context ctx, Collection<Path> paths) throws ControlException, DataFileIOException, IOException {

        for (Path p : paths) {
            
            String safePath = p.getSafePath();

            // Records which backup path is being scanned so the stats show progress during a long
            // scan.
            stats.setCurScanPath(safePath);
            
            ScanPath scanPath = stats.getScanPath(safePath);
            // Cannot happen for paths from getPathsToScan, which adds an entry for each, unless
            // the stats were changed in between; such a path is skipped without stats updates.
            if (scanPath == null) {
                log.warn(msgShort("Missing scan path stats for safePath=" + safePath));
                continue;
            }
            
            if (!scanPath.isMissing()) {
                
                File file = new File(safePath);
                
                // On Macintosh, a backup path under /Volumes/ sets followVolumes in the Context
                // shared by the whole scan, which lets checkFiles descend into directories below
                // /Volumes/ that it would otherwise skip.
                if (SystemProperties.isOs(Os.Macintosh) && safePath.startsWith("/Volumes/")) {
                    ctx.followVolumes = true;
                }
                
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                
                // topLevel is true only for this backup path itself; its children are checked with
                // false.
                checkFiles(ctx, fileStat, parentFileId, true);
                
            }
            
            // The scan date is set and stats saved after each path, missing or not, so progress
            // survives if the scan is stopped partway.
            stats.setLastScanDate(System.currentTimeMillis());
            stats.save();
        }
    }

    @Override
    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        try {
            log.debug(msgShort("START Handling scheduled files - " + scheduleFileInfo(files)));
            // Tells each target's queue a file check has started and sends a stats event per
            // target before any action is handled.
            fileCheckStarted();
            for (ScheduledFileAction action : files) {
                File file = action.getFile();
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                // A fresh non-scan Context per action, so a file that no longer exists is queued
                // as a deleted tree instead of ignored, and followVolumes starts false each time.
                Context context = new Context(false);
                // Watched changes always check metadata, unlike scans, which do so only when
                // delete checking is due.
                context.checkForMetadata = true;
                checkFiles(context, fileStat, parentFileId, false);
            }
        } catch (DataFileIOException e) {
            DebugException d = new DebugException(msg("DataFileIOException handling schedule file actions! " + e), e);
            log.warn(d.getMessage(), d);
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared handling schedule file actions...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);
        } catch (ControlException e) {
            // A stopped watcher ends handling quietly at debug level; the remaining actions in the
            // batch are not handled.
            log.debug(msg("Watcher is not running...stopped file system check."));
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Unexpected Exception while handling watched files. " + e), e);
            log.warn(d.getMessage(), d);
        } finally {
            // Runs even after a failure, so each target's queue gets fileCheckDone to match
            // fileCheckStarted, and the backup selector is always woken.
            fileCheckDone();
            log.debug(msgShort("DONE Handling scheduled files - " + scheduleFileInfo(files)));
        }
    }
    
    private String scheduleFileInfo(Collection<ScheduledFileAction> files) {
        int numFiles = files.size();
        long size = 0;
        int numChildren = 0;
        long sizeOfChildren = 0;
        // Sums size, child count and child size over all actions for the log line; for example two
        // actions of 100 and 50 bytes give size=150.
        for (ScheduledFileAction f : files) {
            size += f.getFileSize();
            numChildren += f.getNumChildren();
            sizeOfChildren += f.getSizeOfChildren();
        }
        return "#files=" + numFiles + ", size=" + size + ", #children=" + numChildren + ", sizeOfChildren=" + sizeOfChildren;
    }

    @Override
    public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        log.trace(msgShort("START Handling queue change notification. scheduledFileStats=" + scheduledFileStats));
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
            ftsStats.updateScheduleFileStats(scheduledFileStats);
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }
        log.trace(msgShort("DONE Handling queue change notification."));
    }

    /**
     * Recurses file objects from start file (dir or file), based on optional selection criteria.
     */
    private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel) 
            throws ControlException, DataFileIOException, BplusTreeCleared {
        
        //  Throws ControlException if backup set scanner or watcher stopped
        rsrc.check(this, ctx.scan);
        
        // A file is checked only if it passes isSelected and, on Macintosh, is not a directory
        // under /Volumes/ unless followVolumes is set; for example /Volumes/Disk/docs is skipped
        // while scanning /Users unless the scan already set followVolumes.
        if (isSelected(fileStat) && 
                (!SystemProperties.isOs(Os.Macintosh) || ctx.followVolumes || !fileStat.isDirectory() || !fileStat.getSafePath().startsWith("/Volumes/"))) {

            try {

                FileId fileId = FileId.getFileId(fileStat.getSafePath());

                // During a scan a missing file is ignored, since getPathsToScan already handles
                // missing backup paths; for watcher actions it means a deletion and is queued as a
                // deleted tree.
                if (fileStat.exists()) {
                    
                    BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);
                    boolean directory = backupFile.isDirectory();
                    if (directory) {
                        // Recursion: each child is checked with this file's id as its parent id,
                        // so deep trees use one stack frame per directory level.
                        addChildFiles(ctx, fileStat, fileId);
                    }
                    
                    // Only a full scan registers files and directories with the backup paths
                    // listener, and only when watching is on and a listener exists.
                    if (ctx.scan && config.watchFiles.getValue() && rsrc.getBackupPathsListener() != null) {
                        if (directory) {
                            rsrc.getBackupPathsListener().addBackupDirectory(backupFile.getSourceFile());
                        } else {
                            rsrc.getBackupPathsListener().addBackupFile(backupFile.getSourceFile());
                        }
                    }

                    // A scan also hands files whose safe path matches the manual watch patterns to
                    // the manual watcher.
                    if (ctx.scan && manualFileWatchPatterns != null && manualFileWatchPatterns.getValue().match(fileStat.getSafePath())) {
                        if (log.isTraceEnabled()) log.trace(msg("Start manual watch of file=" + fileStat));
                        rsrc.addBackupFileToManualWatcher(fileStat.getFile());
                    }
                    
                } else if (!ctx.scan) {
                    addDeletedTreeToAll(fileId);
                }

            } catch (ControlException e) {
                // ControlException, DataFileIOException and BplusTreeCleared are rethrown so the
                // whole scan or watcher batch stops instead of skipping just one file.
                throw e;
            } catch (DataFileIOException e) {
                throw e;
            } catch (BplusTreeCleared e) {
                throw e;
            } catch (Throwable e) {
                // Out of memory is reported as an event and not rethrown; any other failure is
                // logged and only this file and the subtree below it are skipped.
                if (e instanceof OutOfMemoryError) {
                    rsrc.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError checking files...closing all target manifests!"));
                } else {
                    String msg = msg("Exception adding source file...skipping - fileStat=" + fileStat + ", " + e);
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        }
    }
    
    private boolean isSelected(FileStat fileStat) {
        boolean included = false;
        IMetadataHandler mh = rsrc.getMetadataHandler();
        // Files the metadata handler does not support are dropped without being counted as
        // ignored.
        if (mh.isSupported(fileStat)) {
            boolean selected = rules.isSelected(fileStat.getSafePath(), fileStat.isDirectory());
            if (selected) {
                if (fileStat.isDirectory()) {
                    // Only directories are asked whether the handler excludes them from backup;
                    // such a directory and its whole subtree are skipped without counting as
                    // ignored.
                    boolean excludedFromBackup = mh.isExcluded(fileStat);
                    if (excludedFromBackup) {
                        log.debug(msgShort("Excluding from backup...skipping - " + fileStat));
                        return included;
                    }
                }
                included = true;
            } else if (fileStat.isSymlink() && rules.isSelected(fileStat.getSafePath(), true)) {
                // A symlink selected as a directory is backed up
                log.info(msgShort("Including selected symlink directory " + fileStat));
                included = true;
            } else {
                // Only files that reached the rules and failed them count as ignored in the scan
                // stats.
                stats.incrementNumIgnored();
                if (log.isTraceEnabled()) log.trace(msgShort("Ignoring fileStat=" + fileStat));
            }
        }
        return included;
    }

    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId) throws ControlException, IOException {
        // listFiles returns null for an unreadable directory or a non-directory, in which case
        // nothing below is checked.
        File[] files = fileStat.getFile().listFiles();
        if (files != null && files.length > 0) {
            
            if (log.isTraceEnabled()) log.trace(msgShort("..adding directory " + fileStat.getSafePath() + ", #files=" + files.length));
            for (File child : files) {
                FileStat childFileStat = FileStat.getFileStat(child);
                checkFiles(ctx, childFileStat, fileId, false);
            }
            
        }
    }
    
    private BackupFile addFileToAll(Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel) throws IOException {

        if (log.isTraceEnabled()) log.trace(msgShort("Adding file to all - fileId=" + fileId + ", " + fileStat));
        
        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);
        
        // Adding to the global set and adjusting the totals happen under one lock so that
        // concurrent scan and watcher threads keep the counts in step with the set.
        synchronized (ftsMonitor) {
            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(backupFile, true, fileStat.length(), fileStat.lastModified(), false);
            FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
            // If an entry was already there and differs from the new index, the totals drop the
            // old entry's source length and add the new file; for example a file growing from 100
            // to 150 bytes moves the total size by 50 instead of counting the file twice.
            if (existing != null) {
                if (fileTodoIndex != existing) {
                    stats.decrementStats(backupFile, existing.getSourceLength());
                    stats.incrementStats(fileStat, ctx.scan);
                }
            } else {
                // A file not yet in the global set is counted once.
                stats.incrementStats(fileStat, ctx.scan);
            }
        }

        BackupClient[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupClient target : targets) {
                // Every current target queues the file for this set, passing whether it is a
                // top-level path and whether metadata must be checked.
                target.getBackupQueue().addFile(getId(), backupFile, fileStat, topLevel, ctx.checkForMetadata);
            }
        }
        
        return backupFile;
    }
    
    private void clearGlobalFileTodos() throws ControlException {
        rsrc.check(this, true);
        synchronized (ftsMonitor) {
            try {
                log.debug(msg("Clearing global file todo set."));
                // A failed clear is only logged, so the scan goes on with whatever the set still
                // holds.
                fileTodoSet.clear();
            } catch (IOException e) {
                String msg = msg("Exception clearing global file todo set! " + e);
                log.warn(msg, new DebugException(msg, e));
            }
        }
    }
    
    private void clearTargetFileTodos() throws ControlException {
        rsrc.check(this, true);
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.clearFileTodos(getId());
        } 
    }
    
    /**
     * Walks the FMF for each backup target and adds FileTodoIndexes for each entry not found in the global FileTodoSet.
     * These entries will be marked as deleted down on the backup target.
     */
    private void checkAllForDeleted() throws ControlException {
        try {
            
            // The flag is cleared in the finally even when a ControlException stops the walk, so
            // stats never stay in the checking state.
            stats.setCheckingForDeletes(true);
            log.debug(msg("Checking all backup targets for deleted files."));
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                checkForDeleted(target);
            }
            
        } finally {
            stats.setCheckingForDeletes(false);
        }
    }

    /**
     * Walk the FMF looking for entries not found in the global FileTodoSet.
     */
    private void checkForDeleted(BackupClient target) throws ControlException {
        
        // A null manifest means it could not be opened; that target is then skipped with an info
        // log.
        Manifest manifest = target.getManifestMgr().openManifest();
        if (manifest != null) {
            
            try {
                
                log.debug(msg("Start looking for deleted files in FMF. target=" + target));
                
                Stopwatch st = new Stopwatch();
                int numDeleted = 0;
                int numRemoved = 0;
                
                // Used to decrypt each manifest entry into a BackupFile for the path checks.
                ICipherPair cipher128 = rsrc.getDefaultCipherPair128();
                
                FileManifest fm = manifest.getFileManifest();
                IOIterator<FileId> iter = fm.fileIdIterator();
                while (iter.hasNext()) {
                    
                    FileId fileId = iter.next();
                    
                    // Checked once per entry so a long manifest walk stops promptly when the
                    // scanner stops.
                    rsrc.check(this, true);
                    
                    // Check if the file is in the GFTS for this backup
                    boolean exists;
                    synchronized (ftsMonitor) {
                        FileTodoIndex index =  fileTodoSet.getFileTodoIndex(fileId);
                        if (index != null) {
                            exists = true;
                        } else {
                            exists = false;
                        }
                    }
                    
                    if (!exists) {
                        
                        //
                        // Didn't find FileId in the global file todo set, check whether it needs to be added to the Todo Set to be deleted
                        //
                        SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);
                        // Only entries not already marked deleted are considered, so a second scan
                        // does not queue the same deletion again.
                        if (entry != null && !entry.getVersion().isDeleted()) {
                            
                            try {
                                
                                BackupFile backupFile = entry.getBackupFile().toBackupFile(cipher128);
                                
                                Path path = backupFile.getPath();
                                
                                // A path inside the path set is handled only when rsrc's root
                                // paths have a root for it; otherwise the entry is left alone.
                                boolean selected = rules.isWithinPathSet(path);
                                if (selected) {
                                    
                                    boolean hasRoot = rsrc.getRootPaths().hasRoot(path);
                                    if (hasRoot) {
                                        
                                        boolean excluded = rules.isExcluded(path);
                                        // Entries still inside the path set but now excluded are
                                        // queued as removed, not deleted, and counted in
                                        // numRemoved.
                                        if (excluded) {
                                            
                                            // This entry is now excluded
                                            target.getBackupQueue().addRemovedFileTodoIndex(getId(), backupFile);
                                            numRemoved++;
                                            
                                        } else {
                                            
                                            //
                                            // Selected path, should be deleted
                                            //
                                            
                                            // If this is a child resource file of the global file todo set containing the folder
                                            // then not going to add the FileTodoIndex.  Instead, would rather delete down the folder
                                            // with the parentfileid todo entry, which includes its resource child.
                                            boolean addTodo = !backupFile.isResourceFile();
                                            if (!addTodo) {
                                                synchronized (ftsMonitor) {
                                                    addTodo = fileTodoSet.getFileTodoIndex(backupFile.getParentFileId()) == null;
                                                }
                                            }
                                            if (addTodo) {
                                                
                                                boolean added = target.getBackupQueue().addDeletedFileTodoIndex(getId(), backupFile, entry.getVersion());
                                                if (added) {
                                                    numDeleted++;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    
                                    // Not within the path set: an entry whose FileId differs from the one of its path
                                    // is a legacy parent of a path set file, so it is deleted.
                                    if (!backupFile.getFileId().equals(FileId.getFileId(path.getSafePath()))
                                            && rsrc.getRootPaths().hasRoot(path)) {
                                        log.info(msgShort("Removing old legacy parent of path set file! " + backupFile));
                                        boolean added = target.getBackupQueue().addDeletedFileTodoIndex(getId(), backupFile, entry.getVersion());
                                        if (added) {
                                            numDeleted++;
                                        }
                                    }
                                    
                                }
                                
                            } catch (CryptoException e) {
                                // A decrypt failure skips just this entry; the walk continues with
                                // the next FileId.
                                log.warn(msg("CryptoException looking for deleted files in FMF - entry=" + entry + ", target=" + target + ", " + e), e);
                            }

                        }

                    }
                }
                
                log.debug(msg("Done looking for deleted files in FMF - numDeleted=" + numDeleted + ", numRemoved=" + numRemoved + ", time(ms)=" + st.stop() + ", target=" + target));
                
            } catch (ControlException e) {
                throw e;
            } catch (IOException e) {
                // An I/O failure ends the walk for this target only; the other targets are still
                // checked.
                log.warn(msg("IOException looking for deleted files in FMF - target=" + target + ", " + e), e);
            } finally {
                // The manifest is always closed here, including when a ControlException is
                // rethrown.
                target.getManifestMgr().closeManifest(manifest);
            }
            
        } else {
            log.info(msg("Failed to open Manifest during check for deleted...skipping"));
        }
    }
    
    private void commitGlobalTodos() {
        try {
            synchronized (ftsMonitor) {
                // On BplusTreeCleared a rescan is requested; other I/O failures are only logged,
                // so callers are never interrupted by a failed commit.
                fileTodoSet.commit(); // flush the global todo set
            }
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared committing global file todos...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            rsrc.rescanDueToError(this);
        } catch (IOException e) {
            String msg = msg("Exception committing global file todos! " + e);
            log.warn(msg, new DebugException(msg, e));
        }
    }
    
    private void addDeletedTreeToAll(FileId fileId) throws Exception {
        BackupClient[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupClient target : targets) {
                // Queues a delete of the whole tree under this FileId on every target, so a
                // removed directory needs one call rather than one per child.
                target.getBackupQueue().addDeletedTree(getId(), fileId);
            }
        }
    }
    
    private void scanStarted() throws IOException {
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            // Each target's queue is told a scan is starting for this set before any file is added
            // to it.
            target.getBackupQueue().scanStarted(getId());
        }
    }
    
    private void scanStopped(boolean completed) {
        commitGlobalTodos();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            // Every target gets the same file and byte totals taken from the scan stats just
            // saved.
            target.getBackupQueue().scanDone(getId(), numFiles, numBytes);
        }
        rsrc.sendEvent(new ScanStoppedEvent(getId(), completed, stats));
        sendStatsChanged();
    }
    
    private void sendStatsChanged() {
        rsrc.sendEvent(new ScanStatsChangedEvent(getId(), stats));
    }
    
    private void fileCheckStarted() throws IOException {
        BackupClient[] targets = getTargets();
        for (BackupClient target : targets) {
            target.getBackupQueue().fileCheckStarted(getId());
            rsrc.sendEvent(new BackupStatsChangedEvent(target));
        }
    }
    
    private void fileCheckDone() {
        try {
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                target.getBackupQueue().fileCheckDone(getId());
            }
            sendStatsChanged();
        } finally {
            // Always woken, even if notifying a queue fails, so the selector can pick up work the
            // file check queued.
            rsrc.wakeupBackupSelector(WakeupCode.FileCheckDone);
        }
    }

    boolean volumeAdded(Volume volume) {
        boolean missingAdded = false;
        
        File root = volume.getRootDir();
        // Checked without the lock as a quick skip when nothing is missing; the loop below holds
        // the set's lock while iterating.
        if (missingPaths.size() > 0) {
            
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            synchronized (missingPaths) {
                for (Path path : missingPaths) {
                    // True when the new volume's root contains a missing backup path; for example
                    // a root of /Volumes/Disk contains /Volumes/Disk/docs.
                    if (rootPath.contains(path)) {
                        log.info(msgShort("Root added for a missing path=" + path));
                        missingAdded = true;
                    }
                }
            }
        }
        
        if (missingAdded) {
            boolean checkForDeleted = hasScanIntervalBeenReached();
            log.info(msgShort("Missing paths have been added, rescanning - checkForDeleted=" + checkForDeleted));
            // Clearing the last scan and turning delete checking on sets up a rescan that restores
            // the paths now reachable and checks the manifests for deletions.
            clearLastScan();
            setCheckForDeletes(true);
        }
        
        return missingAdded;
    }
    
    void volumeRemoved(Volume volume) {
        File root = volume.getRootDir();
        // Only acts during a scan: removed paths are added to missingPaths so the scan's finally
        // block keeps delete checking on for the next scan.
        if (stats.isScanning()) {
            Path rootPath = new Path(FileUtility.getSafePath(root), true);
            Collection<Path> paths = rules.getAllSelectedPaths();
            for (Path path : paths) {
                if (rootPath.contains(path)) {
                    log.info(msgShort("Root removed for a backup path=" + path));
                    missingPaths.add(path);
                }
            }
        }
    }

    /**
     * Used to sync a newly assigned target or the target has been restarted.
     */
    public void setScanStatsInTarget(BackupClient target) {
        boolean scanning = stats.isScanning();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();
        log.info(msgShort("Setting scan stats in target=" + target.getIdPair() + ", scanning=" + scanning + ", numFiles=" + numFiles + ", numBytes=" + numBytes + ", stats=" + stats));
        FileTodoStats ftsStats = target.getStats().getFileTodoStats(getId());
        ftsStats.setScanning(scanning);
        ftsStats.setNumFilesScanned(numFiles);
        ftsStats.setNumBytesScanned(numBytes);
    }
    
    void updateTargets(boolean setup) {

        // Remove it's assignments from targets where it was removed from the config file.
        for (BackupClient target : getTargets()) {
            boolean valid = config.destinations.containsKey(target.getTargetId());
            if (!valid) {
                removeTarget(target);
            }
        }
        
        // Add assignments for destinations it's assigned to in the config file
        Set<Long> existingGuids = getTargetGuids();
        // Only destinations not already assigned are added, and only if rsrc can supply a client
        // for the id; an unknown id is skipped.
        List<Long> assignedGuids = config.destinations.keySet();
        for (Long guid : assignedGuids) {
            boolean exists = existingGuids.contains(guid);
            if (!exists) {
                BackupClient target = rsrc.getBackupClient(guid);
                if (target != null) {
                    addTarget(target, setup);
                }
            }
        }
    }
    
    private void addTarget(BackupClient target, boolean setup) {
        try {
            synchronized (targetsMonitor) {
                // add returns false for a target id already present, so adding the same
                // destination twice neither duplicates nor copies anything.
                boolean added = add(target);
                if (added) {
                    if (setup) {
                        target.addBackupFileTodoSet(getId(), null);
                    } else {
                        log.debug(msgShort("Adding a new target to backup set - target=" + target));
                        // Copy the global file todo set to the target.
                        synchronized (ftsMonitor) {
                            // A target added later receives the global set under both locks,
                            // targetsMonitor then ftsMonitor, so it starts with every file already
                            // scanned.
                            target.addBackupFileTodoSet(getId(), fileTodoSet);
                        }
                    }
                }
            }
            // Done outside the lock and even when the target was already present, so its scan
            // stats are refreshed in every case.
            setScanStatsInTarget(target); // update after it's added in case scan is in progress
        } catch (IOException e) {
            String msg = msg("Exception copying global file todo set...rescan " + e + ", target=" + target);
            log.warn(msg, new DebugException(msg, e));
            rsrc.rescanDueToError(this);
        }
    }

    
    private void removeTarget(BackupClient target) {
        boolean removed = false;
        synchronized (targetsMonitor) {
            // Copy-on-write: a new array replaces the old one, so callers still iterating an
            // earlier snapshot are unaffected.
            ArrayList<BackupClient> list = new ArrayList<BackupClient>(Arrays.asList(targets));
            Iterator<BackupClient> iterator = list.iterator();
            while (iterator.hasNext()) {
                BackupClient existing = iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                targets = list.toArray(new BackupClient[list.size()]);
            }
        }
        if (removed) {
            target.deleteBackupFileTodoSet(getId());
        }
    }

    private BackupClient[] getTargets() {
        synchronized (targetsMonitor) {
            // Returns the shared array itself; it is never modified after assignment, so callers
            // may iterate it without holding the lock.
            return targets;
        }
    }
    
    private Set<Long> getTargetGuids() {
        synchronized (targetsMonitor) {
            // Returns a fresh set of target ids, so callers may keep it while targets later
            // change.
            Set<Long> guids = new HashSet<Long>(targets.length);
            for (BackupClient target : targets) {
                guids.add(target.getTargetId());
            }
            return guids;
        }
    }
    
    private boolean add(BackupClient target) {
        assert(target != null);
        synchronized (targetsMonitor) {
            // Matches by target id; a target with an id already present is rejected and the array
            // is left as it was.
            for (BackupClient existing : targets) {
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }
            ArrayList<BackupClient> list = new ArrayList<BackupClient>(Arrays.asList(targets));
            list.add(target);
            targets = list.toArray(new BackupClient[list.size()]);
            return true;
        }
    }

    boolean shouldScan(boolean scanNow) {
        
        boolean intervalReached = false;
        boolean shouldScan = false;
        
        // scanNow skips the run window and all schedule checks.
        if (scanNow) {
            log.info(msg("shouldScan: Scan now because 'scanNow' was issued."));
            shouldScan = true;
        } else if (isWithinRunWindow()) {
            // Inside the run window a required scan wins; the interval is checked only when no
            // scan is required, so intervalReached stays false when scanRequired was true.
            shouldScan = scanRequired();
            if (!shouldScan) {
                intervalReached = hasScanIntervalBeenReached(); 
                shouldScan = intervalReached;
            }
        }
        
        // Only a scan triggered by the interval turns on delete checking; for example a scanNow
        // request or a missing last completed date scans without forcing a delete check.
        if (shouldScan && !stats.shouldCheckForDeletes() && intervalReached) {
            // because scan interval is being reached
            stats.setCheckForDeletes(true);
            stats.save();
        }

        return shouldScan;
    }

    private boolean scanRequired() {
        
        boolean required;
        
        // A last completed date of 0 means no scan has completed yet, so one is required.
        if (stats.getLastCompletedScanDate() == 0) {
            log.info(msg("scanRequired: Scan now because there is no last completed scan date."));
            required = true;
        } else if (rsrc.getBackupPathsListener() != null && config.watchFiles.getValue() && !rules.isEmpty()) {
            // There are paths selected to backup, the backup paths listener is available, and the backup set is configured to watch files, but the paths listener does not have any paths loaded,
            // so this backup set needs to be rescanned.
            if (!rsrc.getBackupPathsListener().hasBackupPaths()) {
                log.info(msg("scanRequired: PATHS LISTENER: Scan now because the paths listener does not have paths loaded."));
                required = true;
            } else {
                required = false;
            }
        } else {
            required = false;
        }
        
        return required;
    }

    private boolean hasScanIntervalBeenReached() {
        
        try {
            long lastCompletedScanDate = stats.getLastCompletedScanDate();
            
            long now = System.currentTimeMillis();
            Date lastCompleted = new Date(lastCompletedScanDate);
            long scanInterval = config.scanInterval.getValue();
            
            // 86400000 ms is 24 hours; shorter intervals compare elapsed time only, for example a
            // 3600000 ms interval with the last completion 65 minutes ago gives 3900000 > 3600000,
            // so a scan is due.
            if (scanInterval < 86400000L) {
                
                // Scan interval < 24 hours, check for last delta, don't care about the time in the day
                if (now - lastCompletedScanDate > scanInterval) {
                    log.info(msg("hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached - scanInterval=" + scanInterval +  ", now=" + new Date(now) + ", lastCompleted=" + lastCompleted));
                    return true;
                }
                
            } else {
                
                // Get today's scan date with the time-of-day offset
                String timeOfDay = config.scanTime.getValue();
                // For intervals of a day or more a scan may only start within the 2 minutes after
                // today's configured time of day.
                Date scanDate = Time.getTodayAtTimeOfDay(timeOfDay);
                
                // Find the difference between today's TOD date and right now
                long diff = now - scanDate.getTime();
                
                // Allow the time difference to be up to 2 minutes
                long window = 120000L; 
                
                if (diff >= 0 && diff <= window) {
                    // Skips when a scan completed within the last 2 minutes, so a scan that ends
                    // inside the window does not start another one.
                    if (now - lastCompletedScanDate > window) {
                        // Grab the time of day from the last completion date and apply it to the date of when the last completion occurred
                        Date lastTOD = Time.getDateAtTimeOfDay(timeOfDay, lastCompleted);
                        // Compares today's scan time with the same time of day on the completion
                        // date; for example a daily interval of 86400000 ms and a completion
                        // yesterday give exactly 86400000, which is enough, while a completion
                        // earlier today gives 0.
                        if (scanDate.getTime() - lastTOD.getTime() >= scanInterval) {
                            log.info(msg("hasIntervalBeenReached: DAILY: Scan now because scan interval has been reached - scanDate=" + scanDate + ", lastTOD=" + lastTOD + ", scanInterval=" + scanInterval + " (" +Formatter.getElapsedTimeString(scanInterval) + ")" + ", now=" + new Date(now) + ", lastCompleted=" + lastCompleted));
                            return true;
                        }
                    }
                }
                
            }
        } catch (ParseException e) {
            // A parse failure is logged and the interval counts as not reached.
            String msg = msg("hasIntervalBeenReached: Exception getting scan interval " + e);
            log.warn(msg, new DebugException(msg, e));
        }
        
        return false;
    }
    
    private void addConfigListeners() {
        // Each config item gets the same listener object, registered for one event class on that
        // item; removeConfigListeners detaches it from the same items.
        config.backupPaths.pathSet.addListener(configListener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.backupPaths.userExcludes.addListener(configListener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
        systemExcludes.addListener(configListener, BackupConfig.Events.SystemExcludesModifiedEvent.class);
        manualFileWatchPatterns.addListener(configListener, BackupConfig.Events.ManualFileWatchPatternsModifiedEvent.class);
        // Scan dates
        config.scanInterval.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
        config.scanTime.addListener(configListener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
        // BRW
        config.backupRunWindow.addListener(configListener, BackupSetConfig.Events.BackupRunWindowModifiedEvent.class);
        // Retention Policy
        config.retentionPolicy.listenForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency.addListener(configListener, RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent.class);
        config.watchFiles.addListener(configListener, BackupSetConfig.Events.WatchFilesModifiedEvent.class);
        config.destinations.addListener(configListener, BackupSetConfig.Events.DestinationsModifiedEvent.class);
    }
    
    private void removeConfigListeners() {
        // Mirrors addConfigListeners item by item, so an item added there must also be removed
        // here or a torn-down set keeps reacting.
        config.backupPaths.pathSet.removeListener(configListener);
        config.backupPaths.userExcludes.removeListener(configListener);
        systemExcludes.removeListener(configListener);
        manualFileWatchPatterns.removeListener(configListener);
        config.scanInterval.removeListener(configListener);
        config.scanTime.removeListener(configListener);
        config.backupRunWindow.removeListener(configListener);
        config.retentionPolicy.stopListeningForRetentionPolicyChanges(configListener);
        config.retentionPolicy.backupFrequency.removeListener(configListener);
        config.watchFiles.removeListener(configListener);
        config.destinations.removeListener(configListener);
    }

    public final class ConfigListener {

        public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
            // A path set change marks the paths as modified, rebuilds rules with a rescan, updates
            // watched paths and announces the change.
            config.backupPaths.setLastModifiedToNow();
            backupPathsChanged();
            rsrc.updateWatchPaths();
            rsrc.sendEvent(new BackupSetPathsChangedEvent(getId()));
        }
        public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
            // Exclude and manual watch changes rebuild the rules, which also requests a rescan.
            backupPathsChanged();
        }
        public void handleEvent(BackupConfig.Events.SystemExcludesModifiedEvent event) {
            backupPathsChanged();
        }
        public void handleEvent(BackupConfig.Events.ManualFileWatchPatternsModifiedEvent event) {
            backupPathsChanged();
        }

        // Scan window changed
        public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
            // Both the selector and the scanner are woken so the new window applies without
            // waiting for their next timed check.
            rsrc.wakeupBackupSelector(WakeupCode.BackupRunWindowChanged);
            rsrc.wakeupBackupScanner();
        }
        
        // Scan dates
        public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event) {
            // Only a set that has completed a scan is reset; 1 is used instead of 0 so
            // scanRequired does not treat the set as never scanned, while
            // hasScanIntervalBeenReached sees a very old completion, so a sub-day interval is due
            // at once and a daily one at the next configured time.
            if (stats.getLastCompletedScanDate() > 0) {
                // Move the last completed scan date far into the past so the scan interval is reached again
                log.info(msg("ScanModifiedEvent: Resetting last completed scan date."));
                stats.setLastCompletedScanDate(1);
                stats.save();
            }
            rsrc.wakeupBackupScanner();
        }
        
        public void handleEvent(RetentionPolicyConfig.Events.RetentionPolicyModifiedEvent event) {
            // Stamps both the backup paths and the retention policy with the current time before
            // announcing the change.
            config.backupPaths.setLastModifiedToNow();
            config.retentionPolicy.lastModified.setValue(System.currentTimeMillis());
            rsrc.sendEvent(new BackupSetRetentionPolicyChangedEvent(getId()));
        }
        
        public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event) {
            // The new frequency becomes the watcher's scheduled delay, and each target recomputes
            // its next backup time for this set.
            rsrc.updateBackupFrequency(BackupSet.this, getScheduledDelay());
            BackupClient[] targets = getTargets();
            for (BackupClient target : targets) {
                target.setNextBackupTimestamp(getId(), "Backup frequency changed");
            }
        }

        public void handleEvent(BackupSetConfig.Events.WatchFilesModifiedEvent event) {
            rsrc.updateWatchPaths();
        }

        public void handleEvent(BackupSetConfig.Events.DestinationsModifiedEvent event) {
            // Destination changes are applied through rsrc.updateBackupSets rather than here, and
            // the paths are stamped as modified.
            config.backupPaths.setLastModifiedToNow();
            rsrc.updateBackupSets();
            rsrc.sendEvent(new BackupSetDestinationsChangedEvent(getId()));
        }
    }
    
    private String msgShort(String msg) {
        // Prefix with the set id only; used for frequent log lines that should stay short.
        return "BSM:: SET-" + config.getId() + ": " + msg;
    }

    private String msg(String msg) {
        // Adds the full toString, including rules and stats, for warnings and rarer log lines.
        return "BSM:: SET-" + config.getId() + ": " + msg + "; " + this;
    }
    
    @Override
    public int compareTo(BackupSet other) {
        // Ties under the config comparator are broken by id, so two different sets compare equal
        // only when their ids match.
        int compare = comparator.compare(config, other.config);
        if (compare == 0) {
            // Break ties by id
            compare = getId().compareTo(other.getId());
        }
        return compare;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Includes the hash code so two instances for the same set id can be told apart in the
        // logs.
        builder.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        builder.append("backupSetId=").append(getId());
        builder.append(", fileTodoSet=").append(fileTodoSet);
        builder.append(", rules=").append(rules);
        builder.append(", stats=").append(stats);
        builder.append(", #targets=").append(targets.length);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Empty class used only as the lock object for fileTodoSet.
     */
    private class FileTodoSetMonitor {
    }
    
    /**
     * Empty class used only as the lock object for targets.
     */
    private class BackupClientsMonitor {
    }
    
    /**
     * State carried through one recursive walk: a scan shares one Context across all backup paths,
     * while each watcher action gets its own.
     */
    private class Context {
        /**
         * Passed to the backup queues with each file; scans set it from the delete check flag,
         * watcher actions always set it true.
         */
        private boolean checkForMetadata;
        /**
         * Lets a walk descend into Macintosh directories under /Volumes/; set only by
         * scanBackupPaths.
         */
        private boolean followVolumes;
        /**
         * True for a full scan, false for watcher actions; it picks which stop check applies and
         * whether missing files are ignored or queued as deleted.
         */
        private final boolean scan;
        private Context(boolean scan) {
            this.scan = scan;
        }
    }
}
