package com.renrilin.backup.save;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.BackupEnv;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.save.task.DeleteTask;
import com.renrilin.backup.save.task.FileVersionTask;
import com.renrilin.backup.save.task.RemoveTask;
import com.renrilin.backup.save.task.SaveTask;
import com.renrilin.backup.save.task.Task;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.ReadBufferException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.renrilin.utils.UniqueTimestamp;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupQueue {

    private final static Logger log = LoggerFactory.getLogger(BackupQueue.class.getName());

    private BackupEnv env;
    private double lastCompletionRatio;
    private long lastSendProgressTimestamp;
    private long lastSendToAuthorityTimestamp;
    private boolean running;
    private boolean scanning;
    private BackupHandler todoBackupHandler; // used to close pending todo backups
    private final HashMap<Long, BackupFileTodoSet> backupFileTodoSets = new HashMap<Long, BackupFileTodoSet>();
    private final LinkedList<Task> tasks = new LinkedList<Task>();
    private final RetrySet retrySet = new RetrySet();
    private BackupStopCode stopReasonCode = BackupStopCode.NONE;
    private ParentCache parentCache = new ParentCache();
    private Manifests manifests = new Manifests();
    private final UniqueTimestamp ut = new UniqueTimestamp();
    private final BackupClient target;
    private final BackupManager bm;
    private final IMetadataHandler metadataHandler;
    private final BackupStatsManager statsMgr;
    private final RootPaths roots;
    private TodoWorker todoWorker;
    private TaskWorker taskWorker;
    private final ThrottlerManager.ThrottlerInstance throttlerInstance;
    private final BackupFileTodoSet.Handler todoSetHandler;

    /**
     * Constructs a backup queue with the specified target.
     * @param target the target client to backup to
     */
    public BackupQueue(BackupClient target) {
        this.target = target;
        bm = target.getBackupManager();
        metadataHandler = MetadataServices.getInstance().getHandler();
        statsMgr = new BackupStatsManager(this.target.getStats());
        roots = bm.getRoots();
        todoWorker = new TodoWorker();
        taskWorker = new TaskWorker();
        throttlerInstance = target.getThrottlerInstance();
        todoSetHandler = new BackupFileTodoSet.Handler() {
            @Override
            public void rescan(Long backupSetId) {
                target.sendEvent(new ErrorRescanEvent(target, backupSetId));
            }
        };
    }

    /**
     * Adds a backup file todo set with the specified backupSetId and optionally copy todos.
     * @param backupSetId the backupSetId
     * @param anotherFileTodoSet the optional todo set to copy
     * @throws IOException
     */
    public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
        // The set is registered before any copy, so clearFileTodos() below can find it by id.
        BackupFileTodoSet set = addBackupFileTodoSet(backupSetId);
        if (anotherFileTodoSet != null) {
            log.info(msg("addBackupFileTodoSet backupSetId=" + backupSetId + ", toCopy=" + anotherFileTodoSet));
            clearFileTodos(backupSetId); // clear current sets in case we're copying (selectively resetting) todos
            set.copy(anotherFileTodoSet);
        }
    }

    /**
     * Creates and adds a backup file todo set for the specified backupSetId.
     * @param backupSetId the backupSetId
     * @return the created BackupFileTodoSet
     */
    private BackupFileTodoSet addBackupFileTodoSet(Long backupSetId) {
        String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
        BackupFileTodoSet set = new BackupFileTodoSet(backupSetId, target.getTargetId(), cachePath, statsMgr,
            todoSetHandler);
        synchronized (backupFileTodoSets) {
            // Only one set per backupSetId. The check runs only when assertions are enabled.
            assert !backupFileTodoSets.containsKey(backupSetId);
            backupFileTodoSets.put(backupSetId, set);
        }
        return set;
    }

    /**
     * Deletes the BackupFileTodoSet for the specified backupSetId.
     * @param backupSetId the backupSetId
     */
    public void deleteBackupFileTodoSet(Long backupSetId) {
        BackupFileTodoSet removed;
        synchronized (backupFileTodoSets) {
            removed = backupFileTodoSets.remove(backupSetId);
        }
        if (removed != null) {
            // The set is deleted outside the lock, so a slow delete does not block other lookups.
            removed.delete();
        }
    }

    /**
     * Gets the BackupFileTodoSet for the specified backupSetId.
     * @param backupSetId the backupSetId
     * @return the BackupFileTodoSet for the specified backupSetId
     * @throws RuntimeException if todo set for backupSetId is not found.
     */
    private BackupFileTodoSet getBackupFileTodoSet(Long backupSetId) {
        synchronized (backupFileTodoSets) {
            BackupFileTodoSet set = backupFileTodoSets.get(backupSetId);
            if (set == null) {
                throw new RuntimeException(msg("BackupSet MISSING for backupSetId=" + backupSetId));
            }
            return set;
        }
    }

    /**
     * Gets the collection of BackupFileTodoSets for this backup queue.
     * @return the collection of BackupFileTodoSets
     */
    private Collection<BackupFileTodoSet> getBackupFileTodoSets() {
        synchronized (backupFileTodoSets) {
            // A copy is returned so that callers like close() can act on each set without holding
            // the lock.
            return new ArrayList<BackupFileTodoSet>(backupFileTodoSets.values());
        }
    }

    /**
     * Gets the throttler instance for this queue.
     * @return the throttler instance for this queue.
     */
    public ThrottlerManager.ThrottlerInstance getThrottlerInstance() {
        return throttlerInstance;
    }

    /**
     * Closes this backup queue.
     */
    public void close() {
        stopBackup(BackupStopCode.CLOSED);
        for (BackupFileTodoSet set : getBackupFileTodoSets()) {
            set.close();
        }
    }

    /**
     * Gets the list of files to retry.
     * @return the list of files to retry (if any).
     */
    public Collection<File> getRetryFiles() {
        return retrySet.getFiles();
    }

    /**
     * Clears the retry set for the specified backupSetId in this queue.
     */
    public void clearRetries(Long backupSetId) {
        // The retry set is shared by all backup sets, so every file is cleared; only the stats are
        // cleared per backupSetId.
        retrySet.clear();
        statsMgr.clearRetries(backupSetId);
    }

    /**
     * Starts backup for the specified backupSetId.
     * @throws IOException
     */
    public void startBackup(Long backupSetId) throws IOException {
        assert (backupSetId != null);
        synchronized (target) {
            log.info(msg("startBackup. backupSetId=" + backupSetId));
            if (!running) {
                BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);

                int count = 0;
                // Both workers must be stopped before either is started again. Each pass either
                // waits up to 5 secs for the old threads or starts the new run. The running check
                // also ends the loop if another caller starts the queue while this one is waiting.
                while (!running) {
                    if (!todoWorker.isStopped() || !taskWorker.isStopped()) {
                        waitToStopWhileStarting(count++);
                        continue;
                    }
                    running = true;
                    stopReasonCode = BackupStopCode.NONE;
                    todoSet.open();
                    todoWorker.start(todoSet);
                    taskWorker.start(todoSet);
                    log.debug(msg("BackupQueue started for backupSetId=" + backupSetId + "..."));
                }
            } else {
                log.debug(msg("BackupQueue backup is already running. backupSetId=" + backupSetId));
            }
        }
    }

    private void waitToStopWhileStarting(int count) {
        log.debug(msg("BackupQueue worker not stopped...waiting"));
        // stop() is sent again on every pass so that a worker blocked in a wait wakes up and sees
        // the stop request.
        taskWorker.stop(); // send stop again to wake up workers
        todoWorker.stop(); // send stop again to wake up workers
        // after about 30 secs replace workers that still have not stopped
        if (count > 6) {  // 6 * 5 secs = 30 secs
            if (!taskWorker.isStopped()) {
                // create new worker instance since old worker didn't stop and second start will use this new worker then
                DebugException d = new DebugException(msg("BackupQueue FAILED to start. TaskWorker didn't stop."
                    + " Initializing new BackupWorker!  ThreadDump:\n" + ThreadUtils.dumpThreads(true)));
                log.warn(d.getMessage(), d);
                taskWorker = new TaskWorker();
            }
            if (!todoWorker.isStopped()) {
                // create new worker instance since old worker didn't stop and second start will use this new worker then
                DebugException d = new DebugException(msg("BackupQueue FAILED to start. TodoWorker didn't stop."
                    + " Initializing new BackupWorker!  ThreadDump:\n" + ThreadUtils.dumpThreads(true)));
                log.warn(d.getMessage(), d);
                todoWorker = new TodoWorker();
            }
        }
        // wait for workers to stop
        try {
            // Object.wait() needs the monitor of target, so this method must only be called from
            // inside synchronized (target), as startBackup does. Waiting releases that monitor, so
            // backupStopped() and TaskWorker.finish() can take it and call notifyAll(). Without
            // the notify, each round still ends after 5 secs.
            target.wait(5000); // 5 secs - notifyAll in backupStopped
        } catch (InterruptedException e) {
            Thread.interrupted();
        }
    }

    /**
     * Stops this backup queue.
     * @param stopReasonCode the reason for stopping the backup
     */
    public void stopBackup(BackupStopCode stopReasonCode) {
        synchronized (target) {
            if (running) {
                log.info(msg("Stopping save queue backup...stopReasonCode=" + stopReasonCode));
                // stop backup queue thread first before closing handlers and then waiting for threads to stop
                running = false;
                this.stopReasonCode = stopReasonCode; // used to send backupStopped event as soon as thread stops
                taskWorker.stop();
                todoWorker.stop();
                // Handlers and queued tasks are closed before the wait so that a worker blocked in
                // a save or send can give up. The env is closed only after the wait, because a
                // worker may still read it until then. Stopping can return while the threads are
                // still running: after 1 sec it goes on anyway.
                closeHandlers();
                waitForStop(1000); // wait up to 1 sec for worker to stop
                closeEnv();
                log.debug(msg("...BackupQueue stopped."));
            } else {
                log.debug(msg("BackupQueue already stopped."));
            }
        }
    }

    /**
     * Waits the specified amount of time to see if worker threads have stopped.
     * @param waitTime the time in msecs to wait for worker threads to stop
     */
    private void waitForStop(long waitTime) {
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            long waited = 0;
            // Polls every 25 ms until both workers report stopped or waitTime runs out. For
            // example, waitTime 1000 gives at most about 40 polls.
            while (!taskWorker.isStopped() || !todoWorker.isStopped()) {
                waited = System.currentTimeMillis() - start;
                if (waited >= waitTime) {
                    break; // stop waiting
                }
                ThreadUtils.delay(25);  // wait a bit
            }
            if (finer()) {
                log.trace("...waited=" + waited);
            }
        }
    }

    /**
     * Returns true if this queue belonging to the target instance is running.
     * @return true if this queue belonging to the target instance is running
     */
    public final boolean isRunning() {
        synchronized (target) {
            return running;
        }
    }

    /**
     * Clears any file todos in this queue for the specified backupSetId.
     */
    public void clearFileTodos(Long backupSetId) {
        try {
            parentCache.clear();
            clearRetries(backupSetId);
            getBackupFileTodoSet(backupSetId).clear();
            clearTasks();
        } catch (IOException e) {
            DebugException d = new DebugException(msg("Exception in clearFileTodos() backupSetId=" + backupSetId + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    private void clearTasks() {
        synchronized (tasks) {
            if (!tasks.isEmpty()) {
                log.debug(msg("Clearing tasks - #tasks=" + tasks.size()));
                for (Task task : tasks) {
                    if (task instanceof SaveTask) {
                        ((SaveTask) task).closeHandler();
                    }
                }
                tasks.clear();
            }
        }
    }

    /**
     * Called when scan has started for specified backupSetId.
     * @param backupSetId the backupSetId
     * @throws IOException
     */
    public void scanStarted(Long backupSetId) throws IOException {
        log.info(msg("scanStarted. backupSetId=" + backupSetId));
        BackupFileTodoSet set = getBackupFileTodoSet(backupSetId);
        set.open();
        set.startLoading();
        parentCache.clear();
        scanning = true;
        statsMgr.updateScan(backupSetId, true, 0, 0);
    }

    /**
     * Called when scan done for specified backupSetId.
     */
    public void scanDone(Long backupSetId, int numFiles, long numBytes) {
        log.info(msg("scanDone. backupSetId=" + backupSetId + ", numFiles=" + numFiles + ", numBytes=" + numBytes));
        doneLoading(backupSetId);
        scanning = false;
        statsMgr.updateScan(backupSetId, false, numFiles, numBytes);
        boolean backupComplete = false;
        int numRemainingFilesToBackup = statsMgr.getStats().getFileTodoStats(backupSetId).getNumRemainingFilesToBackup();
        // When the scan leaves nothing to back up, the backup is reported complete and its
        // backupSetId is passed along. Otherwise null is passed.
        if (numRemainingFilesToBackup == 0) {
            log.info(msg("Scan done and nothing to do, indicate backup complete - backupSetId=" + backupSetId + ", stats=" + statsMgr));
            backupComplete = true;
        }
        target.updateAndSendBackupUsageStats(true, backupComplete, backupComplete ? backupSetId : null);
        manifests.close();
    }

    /**
     * Called when checking files has started for the specified backupSetId.
     * @param backupSetId the backupSetId
     * @throws IOException
     */
    public void fileCheckStarted(Long backupSetId) throws IOException {
        BackupFileTodoSet set = getBackupFileTodoSet(backupSetId);
        set.open();
        set.startLoading();
    }

    /**
     * Called when checking files has stopped for the specified backupSetId.
     * @param backupSetId the backupSetId
     */
    public void fileCheckDone(Long backupSetId) {
        // While a scan is running, the scan's own scanDone() marks loading done, so this check
        // does not end loading early.
        if (!scanning) {
            doneLoading(backupSetId);
        }
        manifests.close();
    }

    /**
     * Called when done loading todos for the specified backupSetId.
     * @param backupSetId the backupSetId
     */
    private void doneLoading(Long backupSetId) {
        getBackupFileTodoSet(backupSetId).doneLoading();
        todoWorker.wakeup();
    }

    /**
     * Returns true if loading of todos is done and no tasks are pending.
     * @param todoSet the BackupFileTodoSet
     * @return true if loading of todos is done and no tasks are pending
     * @throws IOException
     */
    private boolean isBackupDone(BackupFileTodoSet todoSet) throws IOException {
        boolean done = false;
        if (todoSet.isDoneLoading()) {
            synchronized (tasks) { // quick check if any pending saves
                if (tasks.size() == 0) {
                    done = true;
                }
            }
        }
        return done;
    }

    /**
     * Adds deleted file todos for the tree rooted at the specified parent fileId.
     * @param backupSetId the backupSetId
     * @param parentFileId the parent fileId
     * @throws IOException
     * @throws CryptoException
     */
    public void addDeletedTree(Long backupSetId, FileId parentFileId) throws IOException, CryptoException {
        Manifest manifest = manifests.get();
        if (manifest != null) {
            SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);
            if (entry != null) {
                addDeleteFiles(getBackupFileTodoSet(backupSetId), manifest, entry);
            }
        }
    }

    /**
     * Adds the backup file and its children as deleted todos to the specified todo set.
     * @param todoSet the BackupFileTodoSet
     * @param manifest the Manifest
     * @param entry the SecureFileVersion entry
     * @throws IOException
     * @throws CryptoException
     */
    private void addDeleteFiles(BackupFileTodoSet todoSet, Manifest manifest, SecureFileVersion entry) throws IOException, CryptoException {
        BackupFile backupFile = entry.getBackupFile().toBackupFile(bm.getDefaultCipherPair128());
        addDeletedFileTodoIndex(todoSet, backupFile, entry.getVersion());
        Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());
        if (children != null && children.size() > 0) {
            for (SecureFileVersion child : children) {
                addDeleteFiles(todoSet, manifest, child);
            }
        }
    }

    /**
     * Adds a file todo directly to this backup queue as marked deleted.
     * No stats or rates are gathered.
     * @param backupSetId the backupSetId
     * @param backupFile the BackupFile
     * @param lastVersion the last version of the file
     * @throws IOException
     */
    public boolean addDeletedFileTodoIndex(Long backupSetId, BackupFile backupFile, Version lastVersion) throws IOException {
        return addDeletedFileTodoIndex(getBackupFileTodoSet(backupSetId), backupFile, lastVersion);
    }

    /**
     * Adds a file todo directly to this backup queue as marked deleted.
     * No stats or rates are gathered.
     * @param todoSet the BackupFileTodoSet
     * @param backupFile the BackupFile
     * @param lastVersion the last version of the file
     * @throws IOException
     */
    private boolean addDeletedFileTodoIndex(BackupFileTodoSet todoSet, BackupFile backupFile, Version lastVersion) throws IOException {
        boolean added;
        if (lastVersion != null && !lastVersion.isDeleted()) {
            // only add delete index if not currently marked deleted
            FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
            todoSet.addFileTodoIndex(deletedIndex);
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    /**
     * Adds a file todo directly to this backup queue as marked removed.
     * No stats or rates are gathered.
     * @param backupSetId the backupSetId
     * @param backupFile the BackupFile
     * @throws IOException
     */
    public void addRemovedFileTodoIndex(Long backupSetId, BackupFile backupFile) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    /**
     * Adds a file todo directly to this backup queue for refreshing file chunks.
     * No stats or rates are gathered.
     * @param backupSetId the backupSetId
     * @param backupFile the BackupFile
     * @param length the numer of bytes to be refreshed
     * @throws IOException
     */
    public void addRefreshFileTodoIndex(Long backupSetId, BackupFile backupFile, long length) throws IOException {
        FileTodoIndex index = FileTodoIndex.newRefreshIndex(backupFile, length);
        getBackupFileTodoSet(backupSetId).addFileTodoIndex(index);
    }

    /**
     * Adds a file todo if the file has changed since its last version.
     * @param backupSetId the backupSetId
     * @param backupFile the BackupFile
     * @param fileStat the FileStat
     * @param topLevel true if this is a top level path
     * @param checkForMetadata true if should check for metadata changes
     * @return true if todo was added
     * @throws IOException
     */
    public final boolean addFile(
        Long backupSetId, BackupFile backupFile, FileStat fileStat, boolean topLevel, boolean checkForMetadata) throws IOException {
        BackupFileTodoSet todoSet = getBackupFileTodoSet(backupSetId);
        return addFile(todoSet, backupFile, fileStat, topLevel, checkForMetadata);
    }

    /**
     * Adds a file todo if the file has changed since its last version.
     * @param todoSet the BackupFileTodoSet
     * @param backupFile the BackupFile
     * @param fileStat the FileStat
     * @param topLevel true if this is a top level path
     * @param checkForMetadata true if should check for metadata changes
     * @return true if todo was added
     * @throws IOException
     */
    private final boolean addFile(
        BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat, boolean topLevel, boolean checkForMetadata) throws IOException {
        try {
            boolean added = false;
            Manifest manifest = manifests.get();
            FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, checkForMetadata);
            if (fileTodo == null) {
                // top level means that the file exists locally and should be checked to be backed up
                if (topLevel) {
                    log.debug(msg("Checking top level file " + backupFile));
                    try {
                        // An unchanged top-level file still has its parents checked, so missing
                        // folder entries are added. A skip from that check only means a parent is
                        // excluded, and it is ignored.
                        addParentFileTodoIfNecessary(todoSet, backupFile, false);
                    } catch (SkipFileTodoException e) { //NOSONAR
                        // empty
                    }
                }
            } else {
                todoSet.addFileTodoIndex(fileTodo.getFileTodoIndex());
                added = true;
            }
            return added;
        } catch (DataFileClosedException e) {
            todoSet.close();
            throw e;
        }
    }

    /**
     * Called when a file is being directly processed as a todo.
     * @param todoSet the BackupFileTodoSet
     * @param backupFile the BackupFile
     * @param fileStat the FileStat
     * @return true if the todo was added
     * @throws SkipFileTodoException
     * @throws IOException
     */
    private boolean addFileDirectly(BackupFileTodoSet todoSet, BackupFile backupFile, FileStat fileStat) throws SkipFileTodoException, IOException {
        boolean added = false;
        Manifest manifest = manifests.get();
        FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat, false);
        if (fileTodo != null) {
            processTodo(todoSet, fileTodo);
            added = true;
        }
        return added;
    }

    /**
     * Returns a FileTodo if the last version is not the same as the current version or the metadata has changed.
     * @param manifest the Manifest
     * @param backupFile the BackupFile
     * @param fileStat the FileStat
     * @param checkForMetadata true if metadata check should be done, otherwise just assumes it has not changed
     * @return a FileTodo if the last version is not the same as the current version
     * @throws IOException
     */
    private FileTodo getFileTodo(Manifest manifest, BackupFile backupFile, FileStat fileStat, boolean checkForMetadata) throws IOException {
        FileId fileId = backupFile.getFileId();
        Version lastVersion = manifest.getLastVersion(fileId);
        boolean newFile = true;
        boolean metadataOnly = false;
        if (lastVersion != null) {
            newFile = false;
            // A directory of the same type that is not deleted is always skipped. Any other file
            // is skipped only when both its last-modified time and length equal the last
            // version's.
            if (shouldSkipFile(fileStat, lastVersion)) {
                boolean metadataChanged;
                if (checkForMetadata) {
                    metadataChanged = hasMetadataChanged(manifest, backupFile, fileStat);
                } else {
                    metadataChanged = false; // assume metadata has NOT changed
                }
                if (!metadataChanged) {
                    return null; // nothing to do
                }
                // metadata changed
                metadataOnly = true;
            }
        }
        // metadataOnly is true only for an existing file whose content is unchanged but whose
        // metadata differs.
        FileTodoIndex index = FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified(), metadataOnly);
        FileTodo todo = new FileTodo(index);
        todo.setLastVersion(lastVersion); // avoids second lookup later
        todo.setFileStat(fileStat);
        return todo;
    }

    /**
     * Returns true if the metadata is determined to have changed.
     * @param manifest the manifest
     * @param backupFile the backupFile
     * @param fileStat the fileStat
     * @return true if the metadata is determined to have changed.
     * @throws IOException
     */
    private boolean hasMetadataChanged(Manifest manifest, BackupFile backupFile, FileStat fileStat) throws IOException {
        boolean changed = false;
        FileHistory fileHistory = manifest.getFileManifest().getFileHistory(backupFile.getFileId());
        VersionData lastVersionData = fileHistory.getLastVersionData();
        long metadataBlockNum = lastVersionData.getMetadataBlockNumber(); // prior metadata block number
        // -1 means the last version has no metadata block. Metadata is then treated as unchanged,
        // and so is a removed block or null metadata bytes.
        if (metadataBlockNum != -1L) {
            SourceBlock sourceBlock = manifest.getSourceBlockManifest().getSourceBlock(metadataBlockNum);
            if (sourceBlock != null && !sourceBlock.isRemoved()) {
                // changed if the strong checksum of the current metadata differs from the prior one
                try {
                    byte[] metadataBytes = MetadataServices.getInstance().getMetadataBytes(fileStat.getFile());
                    if (metadataBytes != null) {
                        MD5Value newChecksum = new MD5Value(MD5.generateChecksum(metadataBytes));
                        boolean matches = newChecksum.equals(sourceBlock.getSourceStrongChecksum());
                        if (!matches) {
                            changed = true;
                        }
                    }
                } catch (Exception e) {
                    log.warn(msg("Exception getting metadata for " + fileStat + ", " + e));
                }
            }
        }
        return changed;
    }

    /**
     * Returns true if the file should be skipped. Don't skip if previously deleted.
     * @param fileStat the FileStat
     * @param version the Version
     * @return true if the file should be skipped
     */
    private boolean shouldSkipFile(FileStat fileStat, Version version) {
        boolean skip = false;
        if (!version.isDeleted() && fileStat.getFileType() == version.getFileType()) {
            if (fileStat.isDirectory()) {
                skip = true;
            } else if (fileStat.lastModified() == version.getSourceLastModified() && fileStat.length() == version.getSourceLength()) {
                skip = true;
            }
        }
        return skip;
    }

    /**
     * Processes the specified file todo.
     * @param todoSet the BackupFileTodoSet
     * @param fileTodo the FileTodo to process
     * @throws SkipFileTodoException
     * @throws IOException
     */
    private void processTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws SkipFileTodoException, IOException {
        throttlerInstance.throttle();

        fileTodo.setBackupSetId(todoSet.getBackupSetId());
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        BackupFile backupFile = fileTodoIndex.getBackupFile();
        boolean skipped = false;
        boolean removeInProgressTodo = false;
        boolean saved = false;
        int retryCount = 0;
        boolean retry;

        do {
            retry = false; // exit the loop by default
            try {
                loadFileTodo(todoSet, fileTodo);
                // validate that the parent exists if (meta)data is to be saved
                if ((fileTodoIndex.isStateSave() || fileTodoIndex.isStateRefresh()) && !backupFile.isResourceFile()) {
                    addParentFileTodoIfNecessary(todoSet, backupFile, true);
                }

                FileStat fileStat = fileTodo.getFileStat();

                statsMgr.setAnalyzingFileTodo(todoSet.getBackupSetId(), fileTodo);
                target.gatherRate();

                // must check remove or delete before checking for existence
                if (fileTodoIndex.isStateRemoved()) {
                    removeFile(fileTodo);
                } else if (fileTodoIndex.isStateDeleted()) {
                    if (fileStat.exists()) {
                        if (backupFile.getFileId().equals(FileId.getFileId(fileStat.getSafePath()))) { // paranoid check in case server is incorrect
                            log.debug("Delete indicated but file *does* exists...skipping " + fileTodoIndex);
                            throw new SkipFileTodoException();
                        } else {
                            log.trace("Deleting legacy fileId " + fileTodoIndex);
                        }
                    }
                    deleteFile(fileTodo);
                } else {
                    if (!fileStat.exists()) {
                        if (!roots.hasRoot(backupFile.getPath())) {
                            // file is not under any root so keep as a todo
                            log.debug("Save indicated but file doesn't exists because there is NO root path...keeping " + fileTodoIndex);
                            throw new KeepFileTodoException();
                        } else {
                            // file has been deleted locally so skip it
                            log.debug("Save indicated but file no longer exists...skipping " + fileTodoIndex);
                            throw new SkipFileTodoException();
                        }
                    } else {
                        // file exists so back up the latest version
                        saveFile(todoSet, fileTodo, new Version(ut.getNextTimestamp(), fileStat));
                        saved = true;
                    }
                }
                fileTodo.doneAnalyzing();
                // on success the in-progress todo is left for the task worker to remove once sent
            } catch (KeepFileTodoException e) {
                // leave the todo as is
                removeInProgressTodo = false;  // indicate not to remove todo
            } catch (SkipFileTodoException e) {
                skipped = true;
                removeInProgressTodo = true;  // indicate to remove todo
            } catch (Throwable e) {
                try {
                    removeInProgressTodo = handleException(todoSet, fileTodo, e, true);
                } catch (RetryWithVSSFileTodoException e2) {
                    if (retryCount == 0) {
                        // retry only once
                        log.info(msg("Retrying..." + fileTodo));
                        retryCount++;
                        retry = true;
                    }
                }
            } finally {
                if (removeInProgressTodo) {
                    todoSet.removeInProgressFileTodo(fileTodo);
                    sendProgress(todoSet.getBackupSetId());
                }
            }
        } while (retry); // if retry then loop once more

        if (saved) {
            // add any todos for resource files that belong to the same file
            if (backupFile.isFile() && !fileTodoIndex.isStateMetadataOnly()) { //NOSONAR
                addResourceFileTodos(todoSet, backupFile);
            }
        }
        if (skipped) {
            throw new SkipFileTodoException(); // signal for caller to remove all related todos
        }
    }

    /**
     * Loads the FileTodo by setting the version and filestat fields.
     * @param fileTodo the FileTodo to process
     * @throws SkipFileTodoException if last version is not ok
     * @throws IOException
     */
    private void loadFileTodo(BackupFileTodoSet todoSet, FileTodo fileTodo) throws SkipFileTodoException, IOException {
        // find latest version of this file in the backup archive - version is null for new files
        FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
        FileId fileId = fileTodoIndex.getFileId();
        BackupFile backupFile = fileTodoIndex.getBackupFile();
        Version lastVersion = fileTodo.getLastVersion();
        if (lastVersion == null) {
            lastVersion = manifests.get().getLastVersion(fileId);
        }
        if (!fileTodoIndex.isNewFile() && !fileTodoIndex.isStateRefresh() && lastVersion == null) { // should not happen
            if (!fileTodoIndex.isStateRemoved()) { // not new, should have version
                log.warn("Analyze: Last Version is null for non-new file...skipping - " + fileTodoIndex);
            } else {
                // removed but already gone from backup archive
                log.debug("Analyze: Last Version is null for removed file...skipping - " + fileTodoIndex);
            }
            throw new SkipFileTodoException();
        } else if (lastVersion != null) {
            fileTodo.setLastVersion(lastVersion); // avoids second lookup later
        }

        File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());
        FileStat fileStat = fileTodo.getFileStat();  // may already be set
        if (fileStat == null) {
            fileStat = FileStat.getFileStat(file, backupFile.getFileType());
            fileTodo.setFileStat(fileStat);
        }

        if (lastVersion != null) {
            // look for "unchanged" files first and return early if found
            // only skip same file if save otherwise can be deleted or removed
            if (fileTodoIndex.isStateSave() && shouldSkipFile(fileStat, lastVersion)) { // handles DIR case
                if (finer()) {
                    log.trace("Analyze: Last Version is current...skipping. " + fileTodoIndex);
                }
                throw new SkipFileTodoException();
            }
            if (fileTodoIndex.isStateDeleted() && lastVersion.isDeleted()) {
                if (finer()) {
                    log.trace("Analyze: Last Version is already deleted...skipping. " + fileTodoIndex);
                }
                throw new SkipFileTodoException();
            }
        }
        boolean excludedFromBackup = metadataHandler.isExcluded(fileStat);
        if (excludedFromBackup) {
            log.debug("Analyze: File flagged as exclude from backup...skipping. " + fileTodo);
            throw new SkipFileTodoException();
        }
        fileTodo.setStartTime(System.currentTimeMillis());
    }

    private void addParentFileTodoIfNecessary(BackupFileTodoSet todoSet, BackupFile backupFile, boolean direct) throws SkipFileTodoException {
        try {
            FileId parentFileId = backupFile.getParentFileId();
            // optimization to not add todos for parents already added for other children
            Boolean excluded = parentCache.get(parentFileId);
            // The cache maps a parent fileId to whether that parent is excluded, so siblings do
            // not check the same parent again. A cached TRUE makes every child of that parent
            // skipped.
            if (excluded == null) {
                excluded = Boolean.FALSE;  // assume parent is ok and check it because is not in cache

                File parent = backupFile.getSourceFile().getParentFile();
                if (parent != null) {
                    FileId parentParentFileId = FileId.getParentFileId(parent);
                    FileStat fileStat = FileStat.getFileStat(parent);
                    // A resource file's parent is a data file, so only ordinary children have a
                    // symlinked parent turned into a directory.
                    if (fileStat.isSymlink() && !backupFile.isResourceFile()) {
                        // re-configure fileStat to be a directory - parents always are directories
                        log.info("Treating parent symlink as a directory - parent=" + parent + ", child backupFile=" + backupFile);
                        fileStat = FileStat.getFileStat(parent, (byte) 1);
                    }
                    BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(), parentParentFileId, fileStat);
                    if (!fileStat.exists()) {
                        log.warn("Parent file not found! Skipping parent=" + parent + ", backupFile=" + backupFile + ", direct=" + direct);
                        // This return happens before the cache update, so a missing parent is
                        // checked again for the next child. The child itself is not skipped.
                        return;
                    }

                    // recursively find parent paths to add if necessary
                    boolean excludedFromBackup = metadataHandler.isExcluded(fileStat);
                    if (excludedFromBackup) {
                        log.debug("addParent: File flagged as exclude from backup...skipping - " + parentBackupFile);
                        excluded = Boolean.TRUE;
                    }
                    try {
                        if (!excluded) {
                            boolean added;
                            if (direct) {
                                added = addFileDirectly(todoSet, parentBackupFile, fileStat);
                            } else {
                                added = addFile(todoSet, parentBackupFile, fileStat, false, false);
                            }
                            if (!added) {
                                log.trace("Parent was not added as a todo so checking parentBackupFile=" + parentBackupFile);
                                addParentFileTodoIfNecessary(todoSet, parentBackupFile, direct);
                            }
                        }
                    } catch (SkipFileTodoException e) {
                        excluded = Boolean.TRUE;
                    }
                }
                parentCache.put(parentFileId, excluded);
            }
            if (excluded) {
                if (log.isTraceEnabled()) {
                    log.trace("addParent: Parent cached as exclude from backup...skipping - " + backupFile);
                }
                throw new SkipFileTodoException();
            }
        } catch (IOException e) {
            DebugException d = new DebugException(msg("Exception adding parent todo - " + backupFile + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Adds resource files that are part of the specified backup file to the todo set.
     * @param todoSet the BackupFileTodoSet
     * @param backupFile the BackupFile
     * @throws SkipFileTodoException
     */
    private void addResourceFileTodos(BackupFileTodoSet todoSet, BackupFile backupFile) throws SkipFileTodoException {
        File sourceFile = backupFile.getSourceFile();
        File[] resourceFiles = metadataHandler.getResourceFiles(sourceFile);
        if (resourceFiles != null && resourceFiles.length > 0) {
            // A SkipFileTodoException from one resource file is not caught here. It ends the
            // remaining resource files and reaches the caller of processTodo(). An IOException
            // only skips that one resource file.
            for (File rsrcFile : resourceFiles) {
                try {
                    FileId rsrcFileId = FileId.getFileId(rsrcFile);
                    FileStat fileStat = FileStat.getFileStat(rsrcFile);
                    BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, backupFile.getFileId(), fileStat);
                    addFileDirectly(todoSet, rsrcBackupFile, fileStat);
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception adding resource todo - " + backupFile + ", rsrcFile=" + rsrcFile + ", " + e), e);
                    log.warn(d.getMessage(), d);
                }
            }
        }
    }

    /**
     * Handles any exceptions.
     * @param todoSet the BackupFileTodoSet
     * @param fileTodo the FileTodo
     * @param e the Throwable
     * @param todoWorker true if thrown from todoWorker, false from taskWorker
     * @return true if the todo should be removed
     * @throws RetryWithVSSFileTodoException
     */
    private boolean handleException(BackupFileTodoSet todoSet, FileTodo fileTodo, Throwable e, boolean todoWorker) throws RetryWithVSSFileTodoException {
        boolean removeInProgress;
        if (e instanceof QueueNotRunning || e instanceof SharedMemory.SharedMemoryClosedException) {
            log.debug(msg("BackupQueue: Caught " + e.getClass().getSimpleName() + ": " + e + " - Skip! " + fileTodo));
            target.stopBackup(BackupStopCode.NORMAL);
            removeInProgress = false;
        } else if (e instanceof DebugRuntimeException) {
            String msg = msg("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
            target.logAndClose(msg, e);
            target.stop(BackupStopCode.DISCONNECT);
            removeInProgress = false;
        } else {
            BackupFile backupFile = fileTodo.getBackupFile();
            boolean retry = false;
            if (e instanceof DataFileIOException) {
                if (!target.isClosing()) {
                    String msg = msg("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);
                    if (e instanceof DataFileClosedException) {
                        log.info(msg);
                    } else {
                        log.warn(msg, new DebugException(msg, e));
                    }
                    // The session is closed before stop() so that the target is already in the
                    // closing state when it stops. Later failures then see isClosing() and do not
                    // close again.
                    target.closeSession(); // close then stop so that state CLOSING is known
                    target.stop(BackupStopCode.NONE);
                }
            } else if (e instanceof OutOfMemoryError) {
                bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue! " + fileTodo));
            } else if (e instanceof MessageException) {
                if (!target.isClosing()) {
                    log.info(msg("Caught MessageException. Closing session! " + fileTodo + ", " + e));
                    target.closeSession(); // close then stop so that state CLOSING is known
                    target.stop(BackupStopCode.DISCONNECT);
                }
            } else if (e instanceof FileNotFoundException) {
                if (backupFile != null) {
                    File srcFile = backupFile.getSourceFile();
                    if (todoWorker && srcFile.exists()) {
                        // file still exists so retry it later
                        log.warn(msg("Caught " + LangUtils.getClassShortName(e.getClass()) + ". Skip and retry later! " + fileTodo + ", " + e));
                        retry = true;
                    }
                }
                if (!retry) {
                    log.warn(msg("Caught FileNotFoundException. Skipping! " + fileTodo + ", " + e));
                }
            } else if (e instanceof ReadBufferException) {
                log.warn(msg("Caught ReadBufferException. Skip and retry later! " + fileTodo + ", " + e));
                retry = true;
            } else if (e instanceof IOException) {
                retry = true;
                // determine if the IOException is because the manifest is no longer initialized
                if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
                    log.warn(msg("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup. " + fileTodo));
                    target.closeSession(); // close then stop so that state CLOSING is known
                    target.stop(BackupStopCode.NONE);
                } else if (todoWorker) {
                    log.warn(msg("Caught " + LangUtils.getClassShortName(e.getClass()) + ". Skip and retry later! " + fileTodo + ", " + e));
                }
            } else {
                String msg = msg("Exception: " + e + ", Skipping and removing! " + fileTodo);
                log.warn(msg, new DebugException(msg, e));
            }
            if (todoWorker && retry && backupFile != null) {
                // keep the todo and retry the file later
                boolean added = retrySet.add(backupFile.getSourceFile());
                if (added) {
                    statsMgr.adjustNumRetries(todoSet.getBackupSetId(), 1);
                }
                removeInProgress = false;
            } else {
                removeInProgress = true;
            }
        }
        return removeInProgress;
    }

    /**
     * Saves a file by adding a SaveTask to the task queue.
     * @param todoSet the BackupFileTodoSet
     * @param fileTodo the FileTodo
     * @throws Exception
     */
    private void saveFile(BackupFileTodoSet todoSet, FileTodo fileTodo, Version newVersion) throws Exception {
        BackupFile backupFile = fileTodo.getBackupFile();

        FileVersion fileVersion = new FileVersion(backupFile, newVersion);
        SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, bm.getDefaultCipherPair128());

        SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());

        // get corresponding backup rule
        IBackupRule rule = BackupRuleFactory.getRuleByFileTodo(fileTodo);
        BackupHandler handler = new BackupHandler(env, todoSet.getBackupSetId(), saveControl, fileEntryVersion, rule);
        todoBackupHandler = handler;
        BackupHandler.SaveResult result = handler.executeSave(saveControl);
        saveControl.check(); // throws if queue is no longer running
        addTask(new SaveTask(handler, fileTodo, fileVersion, result.versionData, result.deltaStats));
    }

    /**
     * Removes a file todo.
     * @param fileTodo the FileTodo
     */
    private void removeFile(FileTodo fileTodo) throws Exception {
        BackupFile backupFile = fileTodo.getBackupFile();
        addTask(new RemoveTask(fileTodo));
        log.debug(target.getTargetId() + " Removed: " + backupFile.getFileId() + " " + backupFile.getSourcePath());
    }
    /**
     * Deletes a file todo.
     * @param fileTodo the FileTodo
     * @throws Exception
     */
    private void deleteFile(FileTodo fileTodo) throws Exception {
        Version version = fileTodo.getLastVersion();
        // The last version from the manifest is marked deleted in place with a fresh timestamp.
        // The DeleteTask reads this object later, so the file version it sends carries the delete.
        version.deleted(ut.getNextTimestamp());
        BackupFile backupFile = fileTodo.getBackupFile();
        assert (fileTodo.getLastVersion().isDeleted()); // check that version was updated
        addTask(new DeleteTask(fileTodo));
        log.debug(target.getTargetId() + " Deleted: " + backupFile.getFileId() + " " + backupFile.getSourcePath());
    }

    /**
     * Add a new block todo.
     * @param backupHandler the BackupHandler
     * @param fileTodo the FileTodo
     * @param data the data block
     * @param sourceBlock the SourceBlock
     * @param specialData true if the data is a metadata block
     * @throws IOException
     */
    public void addNewBlock(BackupHandler backupHandler, FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock, boolean specialData) throws IOException {
        int numSourceBytes = sourceBlock.getSourceLength();

        // only gather stats for regular data
        if (!specialData) {
            statsMgr.addBackupData(fileTodo, numSourceBytes);
        }

        int outputLen = data.remaining(); // data size in bytes
        // When the env is gone, because the backup was stopped and closeEnv() ran, the block is
        // not queued. Its source bytes were still added to the stats above.
        BackupEnv env = this.env;
        if (env != null) {
            SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(outputLen);

            // copy the data to shared memory
            ByteBuffer output = sharedMem.getBuffer();
            // This copies all remaining bytes of data into shared memory sized to outputLen, which
            // consumes data. Buffer.reset() then moves the position back to the buffer's mark; it
            // throws InvalidMarkException if no mark was set.
            output.put(data);
            ((Buffer) output).reset();
            addTask(new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData));
        }
    }

    /**
     * Adds a task to the queue and wakes up the task worker.
     * @param task the Task to add
     */
    private void addTask(Task task) {
        synchronized (tasks) {
            tasks.add(task);
            // notify() wakes only one waiter. That is enough only while the task worker is the
            // sole thread that waits on tasks.
            tasks.notify(); // only sending worker waits
        }
    }

    /**
     * Removes the next task.
     * @return the removed task
     */
    private Task removeNextTask() {
        synchronized (tasks) {
            Task task;

            if (tasks.size() > 0) {
                // Waking here lets a thread waiting on tasks recheck the list once this task is
                // taken.
                tasks.notify();
                task = tasks.removeFirst();
            } else {
                // wait for data if no tasks
                try {
                    Stopwatch st = new Stopwatch();
                    // The wait is bounded so the task worker returns null at least every 5 secs.
                    // doWork() can then check whether it is still running and whether the backup
                    // is done, even without a notify.
                    tasks.wait(5000); // wait up to 5 secs for new tasks
                    if (finest()) {
                        log.trace("removeNextTask...waited(ms): " + st.stop() + ", " + tasks);
                    }
                } catch (InterruptedException e) {
                    // ignore if waiting on shutdown
                    Thread.interrupted();
                }
                task = null;
            }
            return task;
        }
    }

    /**
     * Processes the specified task.
     * @param todoSet the BackupFileTodoSet
     * @param task the Task to process
     * @throws IOException
     */
    private void processTask(BackupFileTodoSet todoSet, Task task) throws IOException {
        boolean removeInProgressTodo = false;
        FileTodo todo = task.getFileTodo();
        try {
            statsMgr.setSendingFileTodo(todoSet.getBackupSetId(), todo);
            target.gatherRate();
            if (task instanceof BackupDataTask) {
                // send data block; the in-progress todo stays until its file version task is done
                BackupDataTask dataTask = (BackupDataTask) task;
                BackupHandler backupHandler = dataTask.getBackupHandler();
                backupHandler.processBackupDataTask(dataTask);
            } else {
                Manifest manifest = manifests.get();
                if (task instanceof RemoveTask) {
                    // remove file tree from the backup archive
                    if (finer()) {
                        log.trace(msg("Removing... " + task));
                    }
                    // Removals are stamped with the wall clock. Saves and deletes take their
                    // timestamps from the UniqueTimestamp in processTodo() and deleteFile().
                    long timestamp = System.currentTimeMillis();
                    FileId fileId = todo.getFileTodoIndex().getFileId();
                    manifest.removeBackupFile(fileId, timestamp, true);
                    target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
                    target.sendEvent(new FileRemoveDoneEvent(target, todo.getBackupFile()));
                } else if (task instanceof FileVersionTask) {
                    FileVersionTask fvTask = (FileVersionTask) task;
                    boolean sendEvent = true;
                    DeltaBlockStats deltaStats = null;
                    FileVersion fileVersion = fvTask.getFileVersion();
                    SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, bm.getDefaultCipherPair128());
                    if (task instanceof SaveTask) {
                        // add/update files and folders
                        SaveTask st = (SaveTask) task;
                        if (finer()) {
                            log.trace(msg("Saving... " + st));
                        }
                        VersionData versionData = st.getVersionData();
                        FileTodo fileTodo = st.getFileTodo();
                        Version lastVersion = fileTodo.getLastVersion();
                        boolean ok = true;

                        if (fileVersion.isDirectory() && !fileTodo.getFileTodoIndex().isStateMetadataOnly()) {
                            // skip saving the directory entry if the directory already exists
                            if (existsAsDirectory(lastVersion, manifest, fileVersion.getFileId())) {
                                if (finer()) {
                                    log.trace(new StringBuilder().append("FMF Directory entry already exists...skipping! ").append(todo).append(", ").append(this)
                                            .toString());
                                }
                                ok = false;
                                sendEvent = false;
                            }
                        }
                        if (ok) {
                            // The local manifest is updated first and then the same entry is sent
                            // to the target, so both see the same version data.
                            manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());
                            target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData));
                            deltaStats = st.getDeltaStats();
                            if (deltaStats != null) {
                                statsMgr.adjustSessionDeltaSummary(deltaStats);
                            }
                        }
                    } else if (task instanceof DeleteTask) {
                        // mark node, directory or tree as deleted
                        if (finer()) {
                            log.trace(msg("Deleting... " + task));
                        }
                        manifest.deleteBackupFile(fileEntryVersion);
                        target.sendMessage(new DeleteBackupFileMessage(fileEntryVersion));
                    } else {
                        throw new Exception(msg("Unexpected file version task type! " + task));
                    }
                    if (sendEvent) {
                        target.sendEvent(new FileBackupDoneEvent(target, fileVersion, deltaStats));
                    }
                } else {
                    throw new Exception(msg("Unexpected task type! " + task));
                }
                // Reached only for remove, save and delete tasks. A data task returns before this
                // point, because its file's version task still follows.
                todo.doneSending();
                removeInProgressTodo = true;
            }
        } catch (Throwable e) {
            try {
                removeInProgressTodo = handleException(todoSet, task.getFileTodo(), e, false);
            } catch (RetryWithVSSFileTodoException e2) {
                // ignored
            }
        } finally {
            if (removeInProgressTodo) {
                todoSet.removeInProgressFileTodo(todo);
                boolean removedRetry = retrySet.remove(todo);
                if (removedRetry) {
                    statsMgr.adjustNumRetries(todoSet.getBackupSetId(), -1);
                }
                sendProgress(todoSet.getBackupSetId());
            }
        }
    }

    /**
     * Returns true if the specified fileId exists as a directory.
     * @param lastVersion the last version or null if unknown
     * @param manifest the Manifest
     * @param fileId the fileId
     */
    private boolean existsAsDirectory(Version lastVersion, Manifest manifest, FileId fileId) throws IOException {
        // With a known last version, only a live directory counts. Without one, the manifest entry
        // is read instead, and a missing entry means the directory does not exist.
        boolean exists = true;
        if (lastVersion != null) {
            if (!lastVersion.isDirectory() || lastVersion.isDeleted()) {
                exists = false;
            }
        } else {
            SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
            if (sfv == null || !sfv.isDirectory()) {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Called when sending backup data.
     * @param fileTodo the FileTodo the data is from
     * @param numActualBytes number of bytes actually written to data buffer (compressed)
     * @param numSourceBytes number of bytes in the source file represented by this data
     * @param backupData the BackupData to send
     * @param specialData true if the BackupData is metadata
     * @throws MessageException
     */
    public void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes, BackupData backupData, boolean specialData) throws MessageException {
        if (!specialData) {
            statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);
            try {
                // Only regular data changes the remote manifest size. A failure here is logged and
                // the data block is still sent.
                BackupClientProperties props = target.getManifestMgr().getPropertiesWithoutInitializing();
                if (props != null) {
                    // update the remote manifest size every time data is added
                    props.setRemoteManifestSize(statsMgr.getStats().getRemoteManifestSize());
                    props.storePeriodically();
                }
            } catch (Exception e) {
                log.warn("Exception setting remote manifest size! " + e);
            }
        }
        target.sendMessage(new SaveBackupDataMessage(backupData));
        sendProgress(fileTodo.getBackupSetId());
    }

    /**
     * Called for every block that already exists in the manifest (no data transfer).
     * @param fileTodo the FileTodo
     * @param numSourceBytes the number of source bytes represented by the block
     */
    public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        statsMgr.addExistingBlock(fileTodo, numSourceBytes);
        sendProgress(fileTodo.getBackupSetId());
    }

    /**
     * Closes save handlers.
     */
    private void closeHandlers() {
        if (todoBackupHandler != null) {
            todoBackupHandler.close();
            todoBackupHandler = null;
        }
        clearTasks();
    }

    /**
     * Closes the env.
     */
    private void closeEnv() {
        if (env != null) {
            env.close();
            env = null;
        }
    }

    /**
     * Returns the string represenation of this queue.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupQueue[");
        sb.append(target.getIdPair());
        sb.append(", running=").append(Bool.toChar(running));
        sb.append(", #tasks=").append(tasks.size());
        sb.append(", sets=").append(getBackupFileTodoSets());
        sb.append(", env=").append(env);
        sb.append(", ").append(todoWorker);
        sb.append(", ").append(taskWorker);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Called when exceptions occur in the worker thread.
     * @param worker the AWorker
     * @param todoSet the BackupFileTodoSet
     * @param e the Throwable
     */
    private void handleWorkerException(AWorker worker, BackupFileTodoSet todoSet, Throwable e) {
        if (e instanceof OutOfMemoryError) {
            bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupQueue worker=" + worker));
        }
        String msg = msg("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
        log.warn(msg, new DebugException(msg, e));
        todoSet.close();
        target.closeSession();
    }

    /**
     * Called when the todoSet backup has started.
     * @param todoSet the BackupFileTodoSet
     */
    private void backupStarted(BackupFileTodoSet todoSet) {
        synchronized (target) {
            // Runs only when the target is not already backing up, so a second start does not
            // reset stats or replace the env. The env is created last, after the target was told
            // the backup started.
            if (!target.isBackingUp()) {
                todoSet.backupStarted();
                parentCache.clear();
                clearRetries(todoSet.getBackupSetId());
                // A failure to reset the block number is only logged and the backup goes on.
                try {
                    manifests.get().getSourceBlockManifest().resetNewBlockNumber();
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception resetting new block number at start of backup! " + e), e);
                    log.warn(d.getMessage(), d);
                }
                statsMgr.startBackupRun(todoSet.getBackupSetId());
                lastCompletionRatio = 0; // force first update quickly
                lastSendProgressTimestamp = System.currentTimeMillis();
                lastSendToAuthorityTimestamp = System.currentTimeMillis();

                target.backupStarted(todoSet.getBackupSetId());
                env = new BackupEnv(target, target.getManifestMgr());
            }
        }
    }

    /**
     * Called when the todoSet backup has stopped.
     * @param todoSet the BackupFileTodoSet
     */
    private void backupStopped(BackupFileTodoSet todoSet) {
        todoSet.backupStopped();

        // commit the file manifest buffer after the backup
        if (target.isUsingForBackup()) {
            // The file manifest is committed before the target is told the backup stopped, so that
            // entries saved during the run are written first.
            FileManifest fmf = manifests.get().getFileManifest();
            if (fmf != null) {
                fmf.commit();
            }
        }

        synchronized (target) {
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), stopReasonCode);
            }
            target.notifyAll(); // wake if anyone is waiting for stop in startBackup()
        }
        parentCache.clear();
        manifests.close();
        closeHandlers();
        closeEnv();
        log.info("== BackupQueue's BackupWorker stopped.");

        // gc at end of backup
        SystemProperties.gc("End of backup", Level.INFO);
    }

    /**
     * Called when the todoSet backup has been completed.
     * @param todoSet the BackupFileTodoSet
     */
    private void backupCompleted(BackupFileTodoSet todoSet) {
        synchronized (target) {
            if (target.isBackingUp()) {
                statsMgr.stopBackupRun(todoSet.getBackupSetId());
                target.backupStopped(todoSet.getBackupSetId(), BackupStopCode.NONE);
            }
            target.stopBackup(BackupStopCode.NORMAL);
        }
    }

    // --- send methods ----------------------------------------------------

    private void sendProgress(Long backupSetId) {
        long now = System.currentTimeMillis();
        // send to authority every 15 min
        boolean sendToAuthority;
        // 15 * 60 * 1000 = 900000 ms. The authority flag rides along only on a progress send that
        // happens anyway, so the gap can be longer than 15 min.
        if (now - lastSendToAuthorityTimestamp >= 15 * 60 * 1000) {
            sendToAuthority = true;
        } else {
            sendToAuthority = false;
        }
        long sinceLast = now - lastSendProgressTimestamp;
        // Hosted targets update every 5 min regardless of progress. Other targets update at most
        // once per second.
        if (target.isHosted()) {
            // update every 5 mins
            if (sinceLast >= 5 * 60 * 1000) {
                lastSendProgressTimestamp = now;
                target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
                if (sendToAuthority) {
                    lastSendToAuthorityTimestamp = now;
                }
            }
        } else if (sinceLast >= 1000) {
            // only allow every second
            BackupClientStats stats = statsMgr.getStats();
            // A send happens after 60 secs, or when progress rose by more than 0.01 since the last
            // send. For example, 0.42 to 0.431 sends, while 0.42 to 0.425 waits.
            double completionRatio = stats.getFileTodoStats(backupSetId).getCompletionRatio(true);
            // update every 1 min or 1% progress, whichever comes first
            if (sinceLast >= 60000 || completionRatio - lastCompletionRatio > 0.01) {
                lastSendProgressTimestamp = now;
                target.updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);
                lastCompletionRatio = completionRatio;
                if (sendToAuthority) {
                    lastSendToAuthorityTimestamp = now;
                }
            }
        }
    }

    /**
     * Returns true if trace logging is enabled.
     * @return true if trace logging is enabled
     */
    private static boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * Returns true if trace logging is enabled.
     * @return true if trace logging is enabled
     */
    private static boolean finest() {
        return log.isTraceEnabled();
    }

    private String msg(String msg) {
        // Every message carries the target so that log lines from several queues can be told
        // apart.
        return "BQ:: " + msg + "; " + target;
    }

    public final class SaveControl implements IDeltaBlocksContext {

        private final FileTodo fileTodo;
        private final Duration readDuration;
        private final Duration deltaDuration;
        private final Duration compressDuration;
        private final Duration encryptDuration;

        public SaveControl(FileTodo fileTodo, BackupClientStats stats) {
            this.fileTodo = fileTodo;
            readDuration = stats.getReadDuration();
            deltaDuration = stats.getDeltaDuration();
            compressDuration = stats.getCompressDuration();
            encryptDuration = stats.getEncryptDuration();
        }

        /**
         * Returns the FileTodo.
         * @return the FileTodo
         */
        @Override
        public final Object getData() {
            return fileTodo;
        }

        /**
         * Throws if the queue is no longer running, otherwise throttles.
         * @throws ControlException
         */
        @Override
        public final void check() throws ControlException {
            // Stopping the queue makes the next check throw QueueNotRunning, which ends the save
            // in progress. Otherwise the call only throttles.
            if (!BackupQueue.this.isRunning()) {
                throw new QueueNotRunning("BackupQueue not running when processing blocks! " + this);
            }
            throttlerInstance.throttle();
        }

        public final Duration getReadDuration() {
            return readDuration;
        }

        @Override
        public final Duration getDeltaDuration() {
            return deltaDuration;
        }

        public final Duration getCompressDuration() {
            return compressDuration;
        }

        public final Duration getEncryptDuration() {
            return encryptDuration;
        }
    }

    /**
     * Holds one open Manifest per thread.
     */
    private final class Manifests {

        /**
         * Each worker thread gets its own Manifest. get() reopens one that was closed, and close()
         * affects only the calling thread's manifest, which is why both workers and the scan
         * callbacks close their own.
         */
        private ThreadLocal<Manifest> manifests = new ThreadLocal<Manifest>();

        private Manifest get() {
            Manifest manifest = manifests.get();
            if (manifest == null || !manifest.isOpen()) {
                manifest = ((ClientManifestManager) target.getManifestMgr()).openManifest();
                if (manifest == null) {
                    // A null result from openManifest() is turned into a RuntimeException, so
                    // callers never get a null Manifest.
                    throw new RuntimeException(msg("Failed to open Manifest for thread=" + Thread.currentThread()));
                }
                manifests.set(manifest);
            }
            return manifest;
        }

        private void close() {
            Manifest manifest = manifests.get();
            if (manifest != null) {
                // The thread-local is cleared before the manifest is closed, so a later get() on
                // this thread opens a new one instead of reusing a closed one.
                manifests.remove();
                ((ClientManifestManager) target.getManifestMgr()).closeManifest(manifest);
                ((ClientManifestManager) target.getManifestMgr()).closeFilesIfUnused();
            }
        }
    }

    private class SkipFileTodoException extends Exception {

        private static final long serialVersionUID = -2393085757207816816L;
    }

    private class KeepFileTodoException extends Exception {

        private static final long serialVersionUID = -1143846245188719325L;
    }

    private class RetryWithVSSFileTodoException extends Exception {

        private static final long serialVersionUID = -2570235801717670095L;
    }

    private class TodoWorker extends AWorker {

        private BackupFileTodoSet currentTodoSet;
        private FileTodoIndex todoIndex;

        public TodoWorker() {
            super("BQTodoWkr-" + target.getTargetId());
        }

        public void start(BackupFileTodoSet currentTodoSet) {
            log.info(msg("TodoWorker.start: currentTodoSet=" + currentTodoSet));
            this.currentTodoSet = currentTodoSet;
            super.start();
        }

        @Override
        public void stop() {
            log.info(msg("TodoWorker.stop: currentTodoSet=" + currentTodoSet));
            super.stop();
        }

        @Override
        protected void initialize() throws Exception {
            super.initialize();
            todoIndex = null;
            backupStarted(currentTodoSet);
        }

        @Override
        protected void doWork() throws IOException {
            todoIndex = currentTodoSet.getNextFileTodo(todoIndex);
            if (todoIndex == null) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("No file todos"));
                }
                taskWorker.wakeup();
            } else {
                try {
                    processTodo(currentTodoSet, new FileTodo(todoIndex));
                } catch (SkipFileTodoException e) { //NOSONAR
                    // empty
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false; // no pause after exception
        }

        @Override
        public void wakeup() {
            BackupFileTodoSet set = currentTodoSet;
            if (set != null) {
                set.wakeup();
            }
        }

        @Override
        protected void finish() throws Exception {
            log.info(msg("TodoWorker.finishing... currentTodoSet=" + currentTodoSet));
            todoIndex = null;
            Stopwatch st = new Stopwatch();
            super.finish();
            // backupStopped() runs after the worker loop has ended. The task worker is then woken
            // so it notices the stop without waiting out its 5 sec timeout.
            backupStopped(currentTodoSet);
            taskWorker.wakeup();
            log.info(msg("TodoWorker.finished. time(ms)=" + st.stop() + ", currentTodoSet=" + currentTodoSet));
        }
    }

    /**
     * Takes tasks off the queue one at a time, sends them, and reports completion once loading is
     * done and no tasks remain.
     */
    private class TaskWorker extends AWorker {

        private BackupFileTodoSet currentTodoSet;

        public TaskWorker() {
            super("BQTaskWrk-" + target.getTargetId());
        }

        public void start(BackupFileTodoSet currentTodoSet) {
            log.info(msg("TaskWorker.start: currentTodoSet=" + currentTodoSet));
            this.currentTodoSet = currentTodoSet;
            super.start();
        }

        @Override
        public void stop() {
            log.info(msg("TaskWorker.stop: currentTodoSet=" + currentTodoSet));
            super.stop();
        }

        @Override
        protected void doWork() throws Exception {
            Task task = removeNextTask();
            if (task != null) {
                processTask(currentTodoSet, task);
            }
            if (!super.isRunning()) {
                // thread must have been stopped concurrently
                log.trace(msg("TaskWorker is no longer running...returning"));
            } else if (isBackupDone(currentTodoSet)) {
                backupCompleted(currentTodoSet);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            handleWorkerException(this, currentTodoSet, e);
            return false; // no pause after exception
        }

        @Override
        public void wakeup() {
            synchronized (tasks) {
                tasks.notify(); // only sending worker waits
            }
        }

        @Override
        public void finish() throws Exception {
            log.info(msg("TaskWorker.finishing... currentTodoSet=" + currentTodoSet));
            // Pending tasks are dropped only after the thread has stopped, so no task is taken
            // while the list is being cleared.
            super.finish();
            // AFTER calling super so clearing tasks after thread stopped
            clearTasks();
            manifests.close();
            synchronized (target) {
                // This pairs with the wait in waitToStopWhileStarting(); without it a restart
                // waits out the full 5 secs.
                target.notifyAll(); // wake if anyone is waiting for stop in startBackup()
            }
            log.info(msg("TaskWorker.finished. currentTodoSet=" + currentTodoSet));
        }
    }

    private class RetrySet {

        /**
         * Files are kept in a TreeSet, so duplicates are ignored and getFiles() returns them in
         * path order. All access is synchronized because both workers use this set.
         */
        private final Set<File> files = new TreeSet<File>();

        public synchronized boolean add(File file) {
            return files.add(file);
        }

        public synchronized boolean remove(FileTodo todo) {
            if (files.size() > 0) {
                FileStat fs = todo.getFileStat();
                if (fs != null) {
                    return files.remove(fs.getFile());
                }
            }
            return false;
        }

        public synchronized void clear() {
            files.clear();
        }

        public synchronized Collection<File> getFiles() {
            return new ArrayList<File>(files);
        }
    }

    /**
     * Remembers per parent fileId whether the parent is excluded from backup.
     */
    private static final class ParentCache extends SizedMap<FileId, Boolean> {

        public ParentCache() {
            // The cache is created with a size of 10000 entries.
            super(10000);
        }

        @Override
        public final void clear() {
            super.clear();
        }
    }

}
