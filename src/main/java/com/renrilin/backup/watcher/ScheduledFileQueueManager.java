/*
 * Keeps a set of ScheduledFileQueue objects, keyed by the id of their IScheduledFilePaths, and
 * feeds them file-change events from a driver-backed publisher and from an optional cache-driver
 * publisher for manual paths. setUp registers a periodic system check, and initFileWatcher creates
 * the main publisher and subscribes the shared listener. start then marks the manager running,
 * starts every queue and computes the paths to watch, and each event received is passed to every
 * queue. The queue map and the watched-file set are each guarded by synchronizing on themselves,
 * and most iteration works on a snapshot from getQueues. initFileWatcher must run before start, or
 * updateWatchPaths only logs and watches nothing.
 */
package com.renrilin.backup.watcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ScheduledFileQueueManager {
    /**
     * Lower bound in milliseconds for the manual check interval; setManualFileChangeCheckInterval
     * raises smaller values to this.
     */
    private static final long MINUMUM_MANUAL_CHECK_INTERVAL = 5000L;

    private static final Logger log = Logger.getLogger(ScheduledFileQueueManager.class.getName());

    /**
     * Gates the starting of queues in addQueue and confirmQueuesRunning, and the watching done in
     * updateWatchPaths and startManualWatching.
     */
    private boolean running;

    private FileChangePublisher fileChangePublisher;
    private FileChangePublisher manualFileChangePublisher;

    /**
     * Defaults to 30 seconds. It is read only when the manual publisher is created, so a change
     * takes effect after stopManualWatching clears that publisher and startManualWatching builds a
     * new one.
     */
    private long manualFileChangeCheckInterval = 30 * 1000L;
    private boolean delayCheck;

    /**
     * Files currently handed to the main publisher; stopWatchingAll passes this set back to the
     * publisher and then empties it.
     */
    private final HashSet<File> watchPaths = new HashSet<File>();
    /**
     * Insertion order makes getQueues return queues in the order their ids were first added;
     * re-adding an existing id keeps its original position.
     */
    private LinkedHashMap<Long, ScheduledFileQueue> queues = new LinkedHashMap<Long, ScheduledFileQueue>();

    /**
     * The same listener instance is subscribed to both publishers, so events from either one reach
     * every queue.
     */
    private final Listener watcherListener = new Listener(new FileEventListener());
    private final ScheduleFileQueueSystemCheck check = new ScheduleFileQueueSystemCheck();

    public void setUp() {
        SystemWatcher.addSystemCheck(check);
    }

    /**
     * Stops all watching and every queue first, then unregisters the check, drops the queues and
     * detaches the listener from the main publisher, so a later start needs a fresh
     * initFileWatcher.
     */
    public void tearDown() {
        stop();
        SystemWatcher.removeSystemCheck(check);
        synchronized (queues) {
            queues.clear();
        }
        if (fileChangePublisher != null) {
            fileChangePublisher.removeListener(watcherListener);
            fileChangePublisher = null;
        }
    }

    /**
     * For example, 1000 is replaced by 5000, while 60000 is kept as given.
     */
    public void setManualFileChangeCheckInterval(long interval) {
        if (interval >= MINUMUM_MANUAL_CHECK_INTERVAL) {
            log.info(msg("Setting manualFileChangeCheckInterval=" + interval));
            this.manualFileChangeCheckInterval = interval;
        } else {
            log.info(msg("Manual check interval too small (" + interval + "), using minimum="
                    + MINUMUM_MANUAL_CHECK_INTERVAL));
            this.manualFileChangeCheckInterval = MINUMUM_MANUAL_CHECK_INTERVAL;
        }
    }

    public void initFileWatcher(IFileWatcherDriver driver, boolean delayCheck) {
        this.delayCheck = delayCheck;
        fileChangePublisher = new FileChangePublisher(driver);
        fileChangePublisher.addListener(watcherListener, IEvent.class);
    }

    public boolean isFileWatcherInitialized() {
        return fileChangePublisher != null;
    }

    boolean isDelayCheck() {
        return delayCheck;
    }

    /**
     * Copying under the lock lets callers iterate and call into queues without holding it, while
     * addQueue and removeQueue may change the map concurrently.
     */
    private ArrayList<ScheduledFileQueue> getQueues() {
        synchronized (queues) {
            return new ArrayList<ScheduledFileQueue>(queues.values());
        }
    }

    /**
     * A queue already under the same id is replaced and stopped outside the lock. The new queue
     * starts only while running, otherwise start picks it up, and its paths are not watched until
     * updateWatchPaths runs.
     */
    public void addQueue(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue = new ScheduledFileQueue(this, filePaths);
        ScheduledFileQueue old;
        synchronized (queues) {
            old = queues.put(filePaths.getId(), queue);
        }
        if (old != null)
            old.stop();
        if (running) {
            queue.start();
        }
    }

    private ScheduledFileQueue getQueue(IScheduledFilePaths filePaths) {
        synchronized (queues) {
            return queues.get(filePaths.getId());
        }
    }

    public void removeQueue(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue;
        synchronized (queues) {
            queue = queues.remove(filePaths.getId());
        }
        if (queue != null)
            queue.stop();
    }

    public boolean isFileCheckInProgress() {
        for (ScheduledFileQueue queue : getQueues()) {
            if (queue.isFileCheckInProgress())
                return true;
        }
        return false;
    }

    /**
     * Called every 60 seconds by the system check; queues are restarted only while the manager
     * itself is running.
     */
    private void confirmQueuesRunning() {
        if (running) {
            for (ScheduledFileQueue queue : getQueues()) {
                if (!queue.isRunning()) {
                    log.warn(msg("Queue was not running, starting. " + queue));
                    queue.start();
                }
            }
        }
    }

    public int getNumQueues() {
        return queues.size();
    }

    public int getNumRunningQueues() {
        int numRunning = 0;
        for (ScheduledFileQueue queue : getQueues()) {
            if (queue.isRunning())
                numRunning++;
        }
        return numRunning;
    }

    /**
     * running is set first, because updateWatchPaths does nothing unless it is true.
     */
    public void start() {
        log.info(msg("Start"));
        running = true;
        for (ScheduledFileQueue queue : getQueues()) {
            queue.start();
        }
        updateWatchPaths();
    }

    /**
     * Manual watching ends first, then main watching, which also clears pending actions, then the
     * queues and the publisher stop. The publisher reference is kept, so start can resume watching
     * without initFileWatcher.
     */
    public void stop() {
        stopManualWatching();
        stopWatchingAll();
        for (ScheduledFileQueue queue : getQueues()) {
            queue.stop();
        }
        if (fileChangePublisher != null) {
            fileChangePublisher.stop();
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Rebuilds watching from scratch: all old watches are dropped, then each top-level path
     * flagged for watching is passed on. A failure to start is logged, not thrown, and the debug
     * line is still logged.
     */
    public void updateWatchPaths() {
        if (running) {
            Collection<Path> pathsToWatch = getPathsToWatchOrFlush();
            stopWatchingAll();
            if (fileChangePublisher != null) {
                Collection<File> files = new HashSet<File>();
                // this is the top level in the tree where all sub nodes are included
                for (Path backupPath : pathsToWatch) {
                    if (backupPath.isWatch()) {
                        File file = new File(backupPath.getSafePath());
                        files.add(file);
                    }
                }
                try {
                    startWatching(files);
                } catch (Exception e) {
                    String msg = msg("Exception watching backup paths! " + files + ", " + e);
                    log.warn(msg, new DebugException(msg, e));
                }
                log.debug(msg("Watching started."));
            } else {
                log.info(msg("No file change publisher when updating watch paths."));
            }
        } else {
            log.info(msg("Not running when updating watch paths."));
        }
    }

    /**
     * A queue that returns null paths adds nothing and is instead flushed with a 2000 ms wait.
     */
    private Collection<Path> getPathsToWatchOrFlush() {
        PathSet paths = new PathSet();
        ArrayList<ScheduledFileQueue> copy = getQueues();
        for (ScheduledFileQueue queue : copy) {
            Collection<Path> toWatch = queue.getPathsToWatch();
            if (toWatch != null) {
                paths.addPaths(toWatch);
            } else {
                queue.flushScheduledFiles(2000L);
            }
        }
        Collection<Path> topLevelPaths = paths.getTopLevelPaths();

        // on Windows watch whole fixed drives (e.g. C:\) instead of the selected paths
        if (SystemProperties.isOs(Os.Windows)) {
            Collection<Path> pathsToWatch = getWindowsPathsToWatch(copy, topLevelPaths);
            topLevelPaths = pathsToWatch;
        }
        return topLevelPaths;
    }

    /**
     * Collects the fixed volume roots and keeps a root only if some queue selects the root itself
     * or some top-level path lies inside it. For example, with roots C:\ and D:\ and selections
     * only under C:\, only C:\ is watched.
     */
    private Collection<Path> getWindowsPathsToWatch(ArrayList<ScheduledFileQueue> queues,
                                                    Collection<Path> topLevelPaths) {
        assert SystemProperties.isOs(Os.Windows);
        Collection<Volume> rootFiles = RootPaths.getFixedRootFiles();
        PathSet p = new PathSet();
        for (Volume file : rootFiles) {
            p.addPath(file.getRootDir());
        }
        Collection<Path> pathsToWatch = p.getTopLevelPaths();
        Iterator<Path> iterator = pathsToWatch.iterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();
            // always watch entire drives that have selected files
            if (!isSelected(queues, path) && !hasSelectedFiles(path, topLevelPaths)) {
                iterator.remove();
            }
        }
        return pathsToWatch;
    }

    private static boolean isSelected(ArrayList<ScheduledFileQueue> queues, Path path) {
        for (ScheduledFileQueue queue : queues) {
            if (queue.isSelected(path))
                return true;
        }
        return false;
    }

    /**
     * Returns true at the first top-level path inside the drive; an empty collection gives false.
     */
    private boolean hasSelectedFiles(Path drive, Collection<Path> topLevel) {
        for (Path top : topLevel) {
            if (drive.contains(top))
                return true;
        }
        return false;
    }

    /**
     * Paths are recorded before the publisher is called, so if startWatching throws, the next
     * stopWatchingAll still hands them back to the publisher.
     */
    private void startWatching(Collection<File> paths) throws Exception {
        synchronized (watchPaths) {
            watchPaths.addAll(paths);
        }
        log.info(msgShort("Watching " + paths));
        fileChangePublisher.startWatching(paths);
    }

    /**
     * The set is copied and cleared under its lock, and the publisher is called outside it.
     */
    private void stopWatchingAll() {
        Collection<File> copy;
        synchronized (watchPaths) {
            copy = new ArrayList<File>(watchPaths);
            watchPaths.clear();
        }
        if (fileChangePublisher != null) {
            log.info(msgShort("Stop watching all paths " + copy));
            fileChangePublisher.stopWatchingAll(copy);
        }
        // drop the actions queued for the paths no longer watched
        for (ScheduledFileQueue queue : getQueues()) {
            queue.clearPendingActions();
        }
    }

    public Collection<File> getWatchPaths() {
        synchronized (watchPaths) {
            return new ArrayList<File>(watchPaths);
        }
    }

    /**
     * Start watching the path with the cache file change driver, creating it on first use.
     */
    public void startManualWatching(File path) throws Exception {
        // The cache driver is created on the first call made while running, taking the current
        // check interval and recording last-modified times; later calls reuse it.
        if (running) {
            if (manualFileChangePublisher == null) {
                CacheFileWatcherDriver cacheDriver = new CacheFileWatcherDriver();
                cacheDriver.setCheckInterval(manualFileChangeCheckInterval);
                cacheDriver.setRecordLastModified(true);
                manualFileChangePublisher = new FileChangePublisher(cacheDriver);
                manualFileChangePublisher.addListener(watcherListener, IEvent.class);
            }
            manualFileChangePublisher.startWatching(path, false);
        } else {
            log.info(msg("Not running when adding a manual watch path=" + path));
        }
    }

    // stops the cache file change driver watching the manual watch paths
    private void stopManualWatching() {
        // Stopping the publisher and then detaching the listener means no further events reach the
        // queues, and nulling it makes the next startManualWatching build a new driver.
        if (manualFileChangePublisher != null) {
            manualFileChangePublisher.stop();
            manualFileChangePublisher.removeListener(watcherListener);
            manualFileChangePublisher = null;
        }
    }

    /**
     * An id with no queue is ignored, as in addRetry and the per-queue flush.
     */
    public void setScheduledDelay(IScheduledFilePaths filePaths, long scheduledDelay) {
        ScheduledFileQueue queue = getQueue(filePaths);
        if (queue != null) {
            queue.setScheduledDelay(scheduledDelay);
        }
    }

    public void flushScheduledFiles(long waitTime) {
        for (ScheduledFileQueue queue : getQueues()) {
            queue.flushScheduledFiles(waitTime);
        }
    }

    public void flushScheduledFiles(IScheduledFilePaths filePaths, long waitTime) {
        ScheduledFileQueue queue = getQueue(filePaths);
        if (queue != null) {
            queue.flushScheduledFiles(waitTime);
        }
    }

    public void addRetry(IScheduledFilePaths filePaths, File file, long delay) {
        ScheduledFileQueue queue = getQueue(filePaths);
        if (queue != null) {
            queue.addRetry(file, delay);
        }
    }

    /**
     * Returns null when no queue exists for the id.
     */
    public ScheduledFileQueue.ScheduledFileStats getStats(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue = getQueue(filePaths);
        return queue != null ? queue.getStats() : null;
    }

    public void updateStats() {
        for (ScheduledFileQueue queue : getQueues()) {
            queue.updateStats();
        }
    }

    private String msgShort(String msg) {
        return "SFQM: " + msg;
    }

    /**
     * Appends the full toString, which takes the queue lock through getQueues; msgShort leaves out
     * that state.
     */
    private String msg(String msg) {
        return "SFQM: " + msg + "; " + this;
    }

    /**
     * Builds its text from the live watchPaths set and a snapshot of the queues.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ScheduledFileQueueManager[");
        b.append(", watchPaths = ").append(watchPaths);
        b.append(", delayCheck = ").append(delayCheck);
        b.append(", queues = ").append(getQueues());
        b.append("]");
        return b.toString();
    }

    /**
     * Registered with SystemWatcher in setUp and removed in tearDown, and asks to run every 60
     * seconds.
     */
    private class ScheduleFileQueueSystemCheck implements ISystemCheck {
        @Override
        public long getDelay() {
            return 60 * 1000L;
        }

        @Override
        public boolean performCheck() {
            // confirmQueuesRunning restarts only stopped queues, so the check has no failure to
            // report.
            confirmQueuesRunning();
            // the check only restarts stopped queues, so it always reports success
            return true;
        }
    }

    /**
     * Every queue receives every event regardless of its path. The last argument of addAction is 0
     * for created, 1 for modified and 2 for deleted.
     */
    public final class FileEventListener {
        public void handleFileCreatedEvent(FileCreatedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                queue.addAction(event.getFilepath(), event.getDirectory(), 0);
            }
        }

        public void handleFileModifiedEvent(FileModifiedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                queue.addAction(event.getFilepath(), event.getDirectory(), 1);
            }
        }

        public void handleFileDeletedEvent(FileDeletedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                queue.addAction(event.getFilepath(), event.getDirectory(), 2);
            }
        }

        /**
         * A finished event only wakes each queue's check worker and adds no action.
         */
        public void handleFinishedEvent(FinishedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                queue.wakeupCheckWorker();
            }
        }

        /**
         * Logs a warning for any event passed to this method, and no queue is told about it.
         */
        public void handleEvent(IEvent event) {
            log.warn(msg("Default handleEvent - event=" + event));
        }
    }
}
