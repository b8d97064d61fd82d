/*
 * Restores a job by walking each restore group and, within it, the manifest tree from the
 * top-level file ids down through their children. Each selected file version goes through a new
 * RestoreHandler. start sets queueRunning and starts the RestoreWorker, whose doWork runs
 * restoreFiles and then calls stop without waiting. stop clears the flag, stops the worker,
 * optionally polls for it and closes the shared RestoreEnv. Subclasses supply the notifications,
 * the per-file processing and the isOk health check that checkRunning uses.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Stopwatch;

import java.util.Collection;
import java.util.Iterator;

public abstract class RestoreQueue {
    
    private final static Logger log = Logger.getLogger(RestoreQueue.class.getName());
    
    protected final BackupServer backupSource;
    protected final RestoreJob restoreJob;
    private final RestoreEnv env;
    private final RestoreWorker worker;
    
    /**
     * Count of files handed to processRestoreTodo in the current pass, reset at the start of
     * restoreFiles; files dropped while seeking the resume point are not counted.
     */
    private int numRestored;
    /**
     * True while restoreFile is still dropping files up to and including the job's last restored
     * file id; once that id is seen it stays false, and if it never appears no file is restored in
     * the pass.
     */
    private boolean resume;
    /**
     * Volatile so that clearing it in stop is seen by checkRunning on any thread, which turns a
     * false value into QueueNotRunning at the next group, file or handler check.
     */
    private volatile boolean queueRunning;
    /**
     * Handler of the most recent file processed, replaced for each file and exposed through
     * getCurrentHandler; it stays null until the first file past any resume point.
     */
    private RestoreHandler restoreHandler;
    
    public RestoreQueue(BackupServer backupSource, ManifestManager manifestManager, RestoreJob job) {
        this.backupSource = backupSource;
        // The env is built with this queue, and the same env serves every handler created in
        // restoreFile until stop closes it.
        this.env = new RestoreEnv(backupSource, manifestManager, this);
        restoreJob = job;
        // If we are initialized with a last restored file, we are obviously in the middle of a restore.
        if (restoreJob.getLastRestoreFileId() != null) {
            resume = true;
        }
        worker = new RestoreWorker();
    }
    
    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
    
    protected RestoreHandler getCurrentHandler() {
        return restoreHandler;
    }

    /**
     * Hook for subclasses; a true result skips this version and also keeps the walk from
     * descending into its children, because the recursion sits only in the final else branch.
     */
    protected boolean shouldSkipFile(IBackupFile backupFile) {
        return false;
    }
    
    public boolean isQueueRunning() {
        return queueRunning;
    }
    
    public void start() {
        if (finer())
            logEnter("start", "queueRunning=" + queueRunning + ", isOk=" + isOk());
        
        try {
            // A second start while the flag is set only logs, so restoreStarted and the worker
            // start are not repeated.
            if (!queueRunning) {
                log.info(msg("Starting restore queue."));
                
                // Set before restoreStarted and the worker start so that the first checkRunning in
                // restoreFiles passes.
                queueRunning = true;
                restoreStarted(restoreJob);
                worker.start(true);
            } else {
                log.info(msg("RestoreQueue is already running."));
            }
        } catch (Exception e) {
            kill("Exception starting restore queue...killing restore & closing session! ", e);
        }
    }
    
    /**
     * A null cancelled leaves the job's cancel state as it is, which is how the worker calls this
     * after a pass; a waitTime of zero or less returns without polling. The worker stop and env
     * close run even when the queue was already stopped.
     */
    public void stop(Boolean cancelled, long waitTime) {
        if (finer())
            logEnter("stop", "queueRunning=" + queueRunning + ", cancelled=" + cancelled);
        
        if (cancelled != null)
            restoreJob.setCanceled(cancelled);
        
        if (queueRunning) {
            log.info(msg("Stopping restore queue. waitTime=" + waitTime + ", cancelled=" + cancelled));
            queueRunning = false;
        }
        
        worker.stop();
        waitForStop(waitTime);
        
        // Closed only after the wait, which ends when the worker reports stopped or waitTime runs
        // out, whichever comes first.
        env.close();
    }
    
    /**
     * Waits up to waitTime milliseconds for the restore worker to stop.
     */
    private void waitForStop(long waitTime) {
        // Polls every 50 ms; for waitTime 200 the loop checks at roughly 0, 50, 100 and 150 ms and
        // leaves once waited reaches 200 or the worker stops, and waited holds the time of the
        // last check.
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            long waited = 0;
            while (!worker.isStopped()) {
                waited = System.currentTimeMillis() - start;
                if (waited >= waitTime)
                    break;
                ThreadUtils.delay(50);
            }
            
            if (finer())
                log.trace("...waited=" + waited);
        }
    }
    
    /**
     * The base version only logs the message and exception at warn level; it stops nothing itself.
     */
    protected void kill(String msg, Throwable e) {
        log.warn(msg(msg + ", " + e), e);
    }
    
    /**
     * Worker that does the restoring of files.
     */
    private class RestoreWorker extends AWorker {

        public RestoreWorker() {
            super("RstWrk-" + RestoreQueue.this.backupSource.getIdPair());
        }
        
        @Override
        protected void doWork() throws Exception {
            // restoreFiles catches its own exceptions, so stop is reached after a completed,
            // interrupted or failed pass; null keeps the cancel flag and zero skips the wait loop.
            restoreFiles();
            
            RestoreQueue.this.stop(null, 0);
        }

        @Override
        protected boolean handleException(Throwable e) {
            RestoreQueue.this.kill("Caught unexpected exception restoring files...killing restore & closing session!", e);
            return false;
        }

    }
    
    /**
     * completed is set only when every group is walked without an exception; QueueNotRunning
     * leaves both completed and error false, while any other exception sets error. restoreStopped
     * always gets these flags in finally, and its own exception is logged so the timing line still
     * runs.
     */
    private void restoreFiles() {
        numRestored = 0;
        
        log.info(msg("Restoring files."));
        
        Stopwatch st = new Stopwatch();
        boolean completed = false;
        boolean error = false;
        try {
            
            SecureRestoreJob secureJob;
            // A job that is not already a SecureRestoreJob is wrapped, so the groups, selection
            // checks and version options below all come from one type.
            if (restoreJob instanceof SecureRestoreJob)
                secureJob = (SecureRestoreJob)restoreJob;
            else
                secureJob = SecureRestoreJob.wrap(restoreJob);
            
            Iterator<SecureRestoreJob.SecureRestoreGroup> iter = secureJob.getSecureRestoreGroups().iterator();
            while (iter.hasNext()) {

                // throws QueueNotRunning
                checkRunning();
                
                SecureRestoreJob.SecureRestoreGroup group = iter.next();
                log.info(msg("Restoring restore group=" + group));
                
                group.setInProgress();
                
                Collection<FileId> parentFileIds = group.getTopLevelFileIds();
                if (finer())
                    log.trace(msg("parentFileIds=" + parentFileIds));
                
                for (final FileId fileId : parentFileIds) {
                    // A top-level id with no version for the group's timestamp is skipped together
                    // with its whole subtree.
                    SecureFileVersion fileVersion = env.getManifest().getClosestFileVersion(fileId, group.getTimestamp());
                    if (fileVersion != null) {
                        restoreFiles(secureJob, group, fileVersion);
                    }
                }
                
            }
            
            completed = true;
        } catch (QueueNotRunning e) {
            log.info(msg("Caught QueueNotRunning " + e.getMessage()));
        } catch (Exception e) {
            error = true;
            kill("Exception restoring files...killing restore & closing session! ", e);
        } finally {
            try {
                restoreStopped(completed, error);
            } catch (Exception e) {
                log.warn(msg("Exception calling restoreStopped. " + e), e);
            }
            log.info(msg("Done restoring files - time(ms)=" + st.stop() + ", completed=" + completed + (error ? ", ERROR" : "")));
        }
    }
    
    /**
     * Depth-first walk from one file version: check running, apply skip and selection rules,
     * restore this entry, then recurse into the children of fileId at the group timestamp. Ids not
     * selected in this group, or selected in another group, are excluded with their descendants.
     * Children are also looked up for plain files, and a null set ends that branch.
     */
    private void restoreFiles(SecureRestoreJob secureJob, SecureRestoreJob.SecureRestoreGroup group, SecureFileVersion fileVersion) throws QueueNotRunning, Exception {
        // throws QueueNotRunning
        checkRunning();
        
        FileId fileId = fileVersion.getFileId();
        
        if (shouldSkipFile(fileVersion.getBackupFile())) {
            if (finer())
                log.trace("Ineligible file type for restore...skipping - fileId=" + fileId + ", fileType=" + (int) fileVersion.getBackupFile().getFileType());
        } else if (group.isNotSelected(fileId) || secureJob.isSelectedInAnotherGroup(fileId)) {
            // EXCLUDE
        } else {
            // Directories take this single-version path even when all versions are requested; for
            // example, with isAllVersions true a plain file goes to the else branch and gets every
            // non-deleted version, while a directory gets just this one.
            if (fileVersion.isDirectory() || secureJob.isAllVersions() == false) {
                if (fileVersion.getVersion().isDeleted() == false) {
                    restoreFile(fileVersion);
                } else {
                    // For a deleted version with include-deleted on, the version history supplies
                    // the closest non-deleted version, restored under the same backup file; with
                    // no such version or a removed manifest entry, only a log line results and the
                    // children are still walked.
                    if (secureJob.isIncludeDeleted()) {
                        try {
                            // go look for the next non-deleted file version.
                            VersionHistory vh = env.getManifest().getFileManifest().getVersionHistory(fileId);
                            Version version = null;
                            if (vh != null) {
                                version = vh.getClosestNonDeletedVersion(fileVersion.getTimestamp());
                            }
                            if (version != null) {
                                log.trace("Restore: Restoring older non-deleted version=" + version);
                                restoreFile(new SecureFileVersion(fileVersion.getBackupFile(), version));
                            } else {
                                log.info("Restore: Unabled to find an older non-deleted version for fileVersion=" + fileVersion);
                            }
                        } catch (FileManifest.FileManifestEntryRemovedException e) {
                            log.warn("Restore: Bad FMF entry was removed while restoring files, ignoring - fileId=" + fileId);
                        }
                    } else {
                        if (log.isTraceEnabled())
                            log.trace("Skipping deleted version while restoring fileVersion=" + fileVersion);
                    }
                }
            } else {
                // get all versions
                Collection<Version> versions = env.getManifest().getVersions(fileId);
                // A null or empty version list restores nothing for this file, but its children
                // are still walked below.
                if (versions != null && versions.size() > 0) {
                    for (Version version : versions) {
                        if (version.isDeleted() == false) {
                            SecureFileVersion fileVersionToRestore = new SecureFileVersion(fileVersion.getBackupFile(), version);
                            restoreFile(fileVersionToRestore);
                        } else {
                            log.trace("Skipping deleted version when restoring all versions for fileVersion=" + fileVersion);
                        }
                    }
                }
            }
            
            // recurse
            SecureFileVersionSet fileVersionSet;
            // Uses the group timestamp, so children are chosen for the same point in time as the
            // top-level ids, and the job's own include-deleted flag.
            fileVersionSet = env.getManifest().getChildrenFileVersions(fileId, group.getTimestamp(), restoreJob.isIncludeDeleted());
            if (fileVersionSet != null) {
                for (SecureFileVersion child : fileVersionSet.getFileVersions()) {
                    restoreFiles(secureJob, group, child);
                }
            }
        }
    }
    
    /**
     * While resuming, each file is compared with the last restored id and dropped, and the
     * matching file itself is dropped too, so restoring starts with the next call. Otherwise the
     * subclass processes a fresh handler; a null or not-ok result is reported as failed, and the
     * counter rises either way, logging at 1000, 2000 and so on.
     */
    private void restoreFile(SecureFileVersion fileVersion) throws QueueNotRunning, Exception {
        FileId fileId = fileVersion.getFileId();
        
        if (resume) {
            if (fileId.equals(restoreJob.getLastRestoreFileId())) {
                resume = false;
                log.info(msg("Found resume point - " + fileVersion.getFileId()));
            }
        } else {
            // The RestoreControl gives the handler checkRunning through Control.check.
            RestoreHandler handler = new RestoreHandler(env, new RestoreControl(), getRestoreJob(), fileVersion);
            restoreHandler = handler;
            notifyFileRestoreStarted(fileVersion);
            RestoreResult result = processRestoreTodo(handler);
            if (result != null && result.isOk()) {
                notifyFileRestoreDone(fileVersion);
            } else {
                notifyFileRestoreFailed(fileVersion, result);
            }
            numRestored++;
            if (numRestored % 1000 == 0)
                log.info(msg("...restoring files - numRestored=" + numRestored));
        }
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(backupSource.getIdPair());
        buffer.append(", queueRunning=").append(Bool.toChar(queueRunning));
        buffer.append(", numRestored=").append(numRestored);
        buffer.append(", ").append(restoreJob);
        
        return buffer.toString();
    }
    
    /**
     * Appends toString, so each log line carries the id pair, running flag, count and job.
     */
    protected String msg(String msg) {
        return msg + "; " + this;
    }
    
    /**
     * fine and finer map onto the logger's debug and trace levels.
     */
    protected static boolean fine() {
        return log.isDebugEnabled();
    }
    
    protected static boolean finer() {
        return log.isTraceEnabled();
    }
    
    private void logEnter(String method, Object obj) {
        log.trace("RestoreQueue", method, backupSource.getIdPair() + ": " + obj);
    }
    
    /**
     * A stopped queue reports NOT RUNNING even if isOk is also false, because the flag is tested
     * first.
     */
    private void checkRunning() throws QueueNotRunning {
        if (!queueRunning)
            throw new QueueNotRunning("NOT RUNNING");
        if (!isOk())
            throw new QueueNotRunning("NOT OK");
    }
    
    protected abstract boolean isOk();
    
    protected abstract void notifyFileRestoreDone(SecureFileVersion fileVersion) throws Exception;
    
    protected abstract void notifyFileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) throws Exception;
    
    protected abstract void notifyFileRestoreStarted(SecureFileVersion fileVersion) throws Exception;
    
    protected abstract RestoreResult processRestoreTodo(RestoreHandler handler) throws Exception;
    
    protected abstract void restoreStarted(RestoreJob job) throws Exception;
    
    protected abstract void restoreStopped(boolean complete, boolean error) throws Exception;

    public abstract void trackRestoreData(BackupData data);
    
    /**
     * Handed to each RestoreHandler; check fails under the same two conditions as the walk itself.
     */
    protected class RestoreControl implements Control {
        @Override
        public void check() throws ControlException {
            checkRunning();
        }
    }
    
}
