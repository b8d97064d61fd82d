package com.renrilin.backup.save;

import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The BackupFileTodoSet contains the list of files that need to be backed up for an active backup.
 */
public class BackupFileTodoSet {

    private static final Logger log = Logger.getLogger(BackupFileTodoSet.class.getName());

    private final Long backupSetId;

    private final long guid;

    private final String cachePath;

    private final BackupStatsManager statsMgr;

    private final Set<FileId> inFlightTodos;

    private boolean doneLoadingTasks;

    private boolean doneLoadingFiles;

    private final FileTodoSet fileTodoSet;

    private final Handler handler;

    /**
     * Opens the file todo set for the given backup set. As a file todo is handed out, it is put into an 'in flight'
     * set so that someone else can't get it too.
     */
    public BackupFileTodoSet(Long backupSetId, long guid, String cachePath, BackupStatsManager statsMgr, Handler handler) {

        inFlightTodos = new HashSet<FileId>();
        // Starts as done loading. Without startLoading, the first call that finds nothing marks
        // the tasks as done too.
        this.doneLoadingFiles = true;

        this.backupSetId = backupSetId;
        this.guid = guid;
        this.cachePath = cachePath;
        this.statsMgr = statsMgr;
        this.handler = handler;

        fileTodoSet = new FileTodoSet(getFileTodoSetPath());
        // An open failure is logged, not thrown. The stats are then not given the set info.
        try {
            open();
            this.statsMgr.setFileTodoSetInfo(backupSetId, fileTodoSet);
        } catch (IOException e) {
            DebugException d = new DebugException(this.msg("Exception opening BackupFileTodoSet! " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    /**
     * If files under the "~ft" prefix exist, they are renamed to the "cpft" name before opening.
     */
    private String getFileTodoSetPath() {
        String ftsName = ftsName("cpft");
        String oldName = ftsName("~ft");
        if (new File(oldName).exists()) {
            FileTodoSet.renameFiles(oldName, ftsName);
        }
        return ftsName;
    }

    private String ftsName(String prefix) {
        // For example, cachePath "/c", backupSetId 7 and guid 42 give "/c/cpft7_42".
        return cachePath + "/" + prefix + backupSetId + "_" + guid;
    }

    /**
     * Open the file todo set.
     * 
     * @throws IOException
     */
    public synchronized void open() throws IOException {
        // If the tree was cleared, the handler, when there is one, is told to rescan and the open
        // is tried once more. A second failure propagates.
        try {
            fileTodoSet.open();
        } catch (BplusTreeCleared e) {
            DebugException d = new DebugException(this.msg("The file todo set was cleared...rescan!" + e), e);
            log.warn(d.getMessage(), d);
            if (handler != null) {
                handler.rescan(getBackupSetId());
            }
            fileTodoSet.open();
        }
    }

    /**
     * Delete the file todo set.
     */
    public synchronized void delete() {
        // Any failure is logged and swallowed, so callers cannot tell whether the delete happened.
        try {
            log.info(msg("Deleting backup file todo set."));
            close();
            clear();
            statsMgr.deleteFileTodoStats(getBackupSetId());
            // Now wipe it
            fileTodoSet.delete();
        } catch (Exception e) {
            final DebugException d = new DebugException(msg("Exception deleting. " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    public synchronized void clear() throws IOException {
        fileTodoSet.clear();
        inFlightTodos.clear();
        statsMgr.resetFileTodoStats(getBackupSetId());
    }

    public synchronized void close() {
        fileTodoSet.close();
    }

    public synchronized void copy(FileTodoSet anotherFileTodoSet) throws IOException {
        // Loading is marked as started before clearing, so consumers that find the set empty wait
        // instead of concluding they are done.
        startLoading();
        clear();
        fileTodoSet.copyFromAnother(anotherFileTodoSet);
        statsMgr.setFileTodoSetInfo(backupSetId, fileTodoSet);
        doneLoading();
    }

    public synchronized void addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
        // Only update the stats if the entry is new or differs from the one already in the set.
        FileTodoIndex existingFileTodo = fileTodoSet.addFileTodoIndex(fileTodoIndex);
        if (existingFileTodo != null) {
            // Reference comparison: getting the same instance back means it is already counted.
            if (fileTodoIndex != existingFileTodo) {
                // Replace the stats of the previous entry with those of the new one.
                statsMgr.removeFileTodoIndex(backupSetId, existingFileTodo);
                statsMgr.addFileTodoIndex(backupSetId, fileTodoIndex);
            }
        } else {
            statsMgr.addFileTodoIndex(backupSetId, fileTodoIndex);
        }

        // Wake up the waiters for notification. There may be more FileTodos to backup.
        notifyAll();
    }

    public synchronized void removeInProgressFileTodo(FileTodo fileTodo) throws IOException {
        FileId fileId = fileTodo.getFileTodoIndex().getFileId();
        // The in-flight id is released in every case. The stats change only when the set actually
        // held the entry.
        inFlightTodos.remove(fileId);
        boolean removed = fileTodoSet.removeFileTodoIndex(fileId);
        if (removed) {
            statsMgr.removeInProgressFileTodo(backupSetId, fileTodo);
        }
    }

    public synchronized void commitFileTodos() {
        try {
            fileTodoSet.commit();
        } catch (IOException e) {
            String msg = msg("Exception committing file todos! " + e);
            log.warn(msg, new DebugException(msg, e));
        }
    }

    /**
     * Find the next FileTodo and add it to the in-flight todos.
     * 
     * @return a file todo object, or null if there is none right now
     * @throws IOException
     */
    public synchronized FileTodoIndex getNextFileTodo(FileTodoIndex previousFileTodoIndex) throws IOException {
        if (!doneLoadingTasks) {
            if (fileTodoSet.getNumTodos() > 0) {
                // Grab the next element in the set
                FileTodoIndex nextFileTodo = fileTodoSet.getNextFileTodo(previousFileTodoIndex);
                if (nextFileTodo != null) {
                    FileId fileId = nextFileTodo.getFileId();
                    // An entry already in flight is not handed out again. Once files are done
                    // loading, this also ends the tasks.
                    if (!inFlightTodos.contains(fileId)) {
                        inFlightTodos.add(fileId);
                        return nextFileTodo;
                    }
                }
            }

            // Check to see if we're really done.
            if (doneLoadingFiles && !doneLoadingTasks) {
                doneLoadingTasks = true;
                return null; // We're done! Return null.
            }
        }
        // We're not done, so wait until we're told there's more.
        try {
            Stopwatch st = new Stopwatch();
            wait(5000);
            if (log.isTraceEnabled()) {
                log.trace("removeNextFileTodo...waited(ms): " + st.stop());
            }
        } catch (InterruptedException e) {
            // Clears the interrupt flag, and the call returns null as it does after a timeout.
            Thread.interrupted();
        }
        return null;
    }

    public synchronized void wakeup() {
        notifyAll();
    }

    /*-------------------------------------------------------------------------*
     * Loading
     *-------------------------------------------------------------------------*/

    public synchronized void startLoading() {
        // Both flags false, so consumers keep waiting until doneLoading is called.
        doneLoadingFiles = false;
        doneLoadingTasks = false;
    }

    public synchronized void doneLoading() {
        commitFileTodos();
        // Only the files flag is set here; the tasks flag is set once the consumers run out of todos.
        doneLoadingFiles = true;
    }

    public synchronized boolean isDoneLoading() {
        return doneLoadingFiles && doneLoadingTasks;
    }

    public synchronized void backupStarted() {
        // The doneLoadingTasks flag remains false until loading has completed and we're out of individual tasks.
        doneLoadingTasks = false;
        // Safe guard against any errant in-flight todos left behind.
        inFlightTodos.clear();
    }

    public synchronized void backupStopped() {
        // Safe guard against any errant in-flight todos left behind.
        inFlightTodos.clear();
        commitFileTodos();
    }

    private String msg(String msg) {
        return "FTSM::" + guid + "; " + msg;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupFileTodoSet[");
        sb.append("backupSetId=").append(this.backupSetId);
        sb.append(", guid=").append(this.guid);
        sb.append(", doneLoadingFiles=").append(Bool.toChar(this.doneLoadingFiles));
        sb.append(", doneLoadingTasks=").append(Bool.toChar(this.doneLoadingTasks));
        sb.append(", ").append(this.fileTodoSet);
        sb.append("]");
        return sb.toString();
    }

    public static interface Handler {

        /**
         * Tell the scanner a rescan is needed because the file todo set was cleared.
         * 
         * @param backupSetId
         */
        void rescan(Long backupSetId);
    }

}
