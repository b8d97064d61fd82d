package com.renrilin.backup.watcher;

import com.renrilin.io.path.Path;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects file change events per watched path set, keeping at most one pending action per file,
 * due scheduledDelay after the event. A check worker hands due actions to the file paths in
 * batches. A second worker reports queue stats no more often than every CHANGE_DELAY ms. Queue
 * state is guarded by the actions map's monitor, and the check worker also waits on that monitor.
 */
public class ScheduledFileQueue
{
    private static final Logger log = Logger.getLogger(ScheduledFileQueue.class.getName());

    /**
     * Floor for scheduledDelay: 1 s in a dev environment, 1 minute otherwise.
     */
    private static final long MINIMUM_DELAY = SystemProperties.isDevEnv() ? 1000 : 60000;
    private final Map<File, ScheduledFileAction> actions = new HashMap<File, ScheduledFileAction>();
    /**
     * Default of 5 minutes. The constructor replaces it with the delay given by the file paths.
     */
    private long scheduledDelay = 5 * 60 * 1000L;
    private final ScheduledFileQueueManager mgr;
    private final IScheduledFilePaths filePaths;
    private final CheckWorker checkWorker;
    private final QueueChangeWorker queueChangeWorker;
    private boolean flushing;
    /**
     * When the check worker next expects to wake. An added action due earlier than this wakes it
     * right away.
     */
    private long nextScheduledTime;
    private boolean notifyNow;
    private boolean fileCheckInProgress;

    // *************************************************************************
    // Constructors
    // *************************************************************************

    ScheduledFileQueue(ScheduledFileQueueManager mgr, IScheduledFilePaths paths)
    {
        this.mgr = mgr;
        this.filePaths = paths;
        this.checkWorker = new CheckWorker("SFQ-CW-" + paths.getId());
        this.queueChangeWorker = new QueueChangeWorker("SFQ-QW-" + paths.getId());
        // Must run after both workers exist, because a delay change wakes the check worker and may
        // queue a change.
        setScheduledDelay(paths.getScheduledDelay());

    }

    // *************************************************************************
    // Package methods
    // *************************************************************************

    Collection<Path> getPathsToWatch()
    {
        return filePaths.getPathsToWatch();
    }

    boolean isSelected(Path path)
    {
        return filePaths.isSelected(path);
    }

    boolean isRunning()
    {
        return checkWorker.isRunning();
    }

    void setScheduledDelay(long _scheduledDelay)
    {
        log.info(msg("set scheduledDelay=" + _scheduledDelay));
        final long oldDelay = scheduledDelay;
        this.scheduledDelay = _scheduledDelay;

        // Example: a request of 10000 ms becomes 60000 ms outside a dev environment.
        if (scheduledDelay < MINIMUM_DELAY) scheduledDelay = MINIMUM_DELAY;

        // Pending actions are only shifted when the effective delay really changes.
        if (oldDelay != scheduledDelay)
        {
            nextScheduledTime = System.currentTimeMillis() + scheduledDelay;
            adjustScheduledTimes(oldDelay, scheduledDelay);
        }

    }

    void start()
    {
        log.info(msg("Start schedule"));

        synchronized (actions)
        {

            if (!checkWorker.isRunning())
            {
                checkWorker.start();
            }
            if (!queueChangeWorker.isRunning())
            {
                queueChangeWorker.start();
            }
            
            nextScheduledTime = System.currentTimeMillis() + scheduledDelay;
        
        }

    }

    void stop()
    {
        log.info(msg("Stop schedule"));
        synchronized (actions)
        {
            checkWorker.stop();
            queueChangeWorker.stop();
        }
    }

    void clearPendingActions()
    {
        synchronized (actions)
        {
            actions.clear();
        }

        queueChangeWorker.queueChange();
    }

    void addAction(String filepath, Boolean directory, int action)
    {
        long scheduledTime = System.currentTimeMillis() + scheduledDelay;        
        addAction(filepath, directory, action, scheduledTime);
    }
    
    /**
     * Retries are always queued as modifications and use their own delay instead of
     * scheduledDelay. The directory flag is read from disk at this moment.
     */
    void addRetry(File file, long delay)
    {
        long scheduledTime = System.currentTimeMillis() + delay;
        addAction(file.getAbsolutePath(), file.isDirectory(), ScheduledFileAction.ACTION_MODIFIED, scheduledTime);
    }

    /**
     * Add an action to the queue. Due actions are passed to
     * {@link IScheduledFilePaths#handleScheduledFileActions(Collection)}.
     * @param directory whether the path is a directory, or null if unknown
     */
    private void addAction(String filepath, Boolean directory, int actionCode, long actionScheduledTime)
    {
        try
        {
            // Selection is decided before taking the lock, since it may have to look at the file
            // system.
            if ( isPathSelected( filepath, directory ) )
            {
                final File file = new File(filepath);
                final ScheduledFileAction action = new ScheduledFileAction(file, actionCode, actionScheduledTime);

                synchronized (actions)
                {
                    boolean queueChanged = false;
                    // Defaults to the current wake time, so the wakeup test below stays false
                    // unless a queued action is due earlier.
                    long scheduledTime = nextScheduledTime;

                    // Created followed by modified stays created. Every merge keeps the original
                    // scheduled time, so repeated events never postpone a pending action.
                    ScheduledFileAction existingAction = actions.get(file);
                    if (existingAction != null)
                    {

                        /*
                         * There is an existing action for this same file.
                         */
                        int existingCode = existingAction.getAction();
                        int newCode = action.getAction();

                        /*
                         * If this is an equivalent event, do nothing. This is a general catch-all
                         * to make sure we do not get crossovers for the same filepath.
                         */
                        if (existingCode == newCode)
                        {
                            /*
                             * Do nothing - this is an equivalent event... we already have an
                             * existing action for this file.
                             */
                        }
                        /*
                         * If there is a 'create' and then a 'delete', 'remove' the scheduled action
                         * from the schedule since it was deleted before ever being backed up.
                         */
                        else if (existingCode == ScheduledFileAction.ACTION_CREATED)
                        {
                            if (newCode == ScheduledFileAction.ACTION_DELETED)
                            {
                                // A null here would mean the entry vanished after the lookup
                                // above, under the same lock. It is only logged.
                                if (actions.remove(file) == null)
                                {
                                    log.warn(msgShort("Problem removing action=" + action));
                                }
                                else
                                {
                                    queueChanged = true;
                                }
                            }
                        }
                        /*
                         * If the action has been previously 'modified' and then a 'delete', then
                         * transfer the action over.
                         */
                        else if (existingCode == ScheduledFileAction.ACTION_MODIFIED)
                        {
                            if (newCode == ScheduledFileAction.ACTION_DELETED)
                            {
                                existingAction.setAction(newCode);
                            }
                        }
                        /*
                         * If our existing state is a 'delete', then use the new one in case we have
                         * crossovers, e.g. a 'delete' followed by a 'create'.
                         */
                        else if (existingCode == ScheduledFileAction.ACTION_DELETED)
                        {
                            existingAction.setAction(newCode);
                        }

                        /*
                         * Regardless of whether we have a new state or not, if the file size has
                         * changed lets update the file size so we can keep track of this
                         * information. This way the queue shows that it is still filling up
                         * while a large file is being written.
                         */
                        if ( existingAction.setFileSize(file) )
                        {
                            queueChanged = true;
                        }

                        scheduledTime = existingAction.getScheduledTime();
                    }
                    else
                    {
                        /*
                         * Do not add this file to the scheduled queue if we have a parent already
                         * on there.
                         */
                        ScheduledFileAction parentAction;
                        // Deletes are always queued on their own. Any other action is not queued
                        // when an ancestor, up to the top-level path, already has a queued action.
                        if (action.getAction() == ScheduledFileAction.ACTION_DELETED
                                || (parentAction = getParent(file)) == null)
                        {
                            actions.put(file, action);
                            queueChanged = true;

                            scheduledTime = action.getScheduledTime();
                        }
                        else
                        {
                            if (log.isTraceEnabled()) log.trace(msgShort("Parent exists...skipping - action=" + action));

                            if (parentAction != null)
                            {
                                parentAction.trackChild(file);
                                queueChanged = true;
                            }
                        }
                    }

                    if (queueChanged)
                    {
                        queueChangeWorker.queueChange();
                    }
                    
                    // With delay check on, adding an action never wakes the worker. Only
                    // wakeupCheckWorker does.
                    if ( !mgr.isDelayCheck() )
                    {
                        /*
                         * Check to see if the scheduled time of this action is less than the
                         * scheduled time in the blocking thread we should wake it up.
                         */
                        if (scheduledTime < nextScheduledTime)
                        {
                            if (log.isTraceEnabled()) log.trace(msgShort("WAKEUP CHECK WORKER"));
                            checkWorker.wakeup();
                        }
                    }
                    else if (scheduledTime < nextScheduledTime)
                    {
                        notifyNow = true;
                    }
                    
                }
            }
            else
            {
                if (log.isTraceEnabled()) log.trace(msgShort("File not in selected path set - filepath=" + filepath));
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the event is dropped, so callers never see an exception.
            log.warn(msg("Exception adding a file change action! - filepath=" + filepath + ", actionCode="
                    + actionCode + ", e=" + e), e);
        }
    }

    private boolean isPathSelected(String filepath, Boolean directory)
    {
        final boolean selected;
        // With a known type there is a single selection lookup. With an unknown type both readings
        // are tried, and the disk is only consulted when they disagree.
        if ( directory != null )
        {
            selected = filePaths.isSelected(new Path(filepath, directory));
        }
        else
        {
            boolean dirSelected = filePaths.isSelected(new Path(filepath, true));
            boolean fileSelected = filePaths.isSelected(new Path(filepath, false));
            
            if ( dirSelected == fileSelected )
            {
                /*
                 * If they are both the same, it doesn't make a difference.
                 */
                selected = dirSelected;
            }
            else
            {
                // A path that does not exist reads as not a directory, so the file rule decides
                // it.
                boolean dir = new File( filepath ).isDirectory();
                /*
                 * If we are a directory and directory selection is turned on, then we are good. Or, if
                 * we are a file and file selection is turned on, then we are good.
                 */
                selected = (dirSelected && dir) || (fileSelected && !dir);
            }
        }
        return selected;
    }
    
    /**
     * @return ScheduledFileStats for the actions currently queued.
     */
    ScheduledFileStats getStats()
    {
        synchronized (actions)
        {
            ScheduledFileStats stats = new ScheduledFileStats();
            
            for (Object element : actions.values())
            {
                ScheduledFileAction action = (ScheduledFileAction) element;

                // Ends as the earliest due time, or stays 0 when the queue is empty.
                stats.updateNextScheduleTime(action.getScheduledTime());

                // Each action counts once, plus its numChildren.
                stats.numFiles++;
                stats.numFiles += action.getNumChildren();

                // Bytes come from the current length on disk, not from the stored fileSize.
                // Directories add nothing.
                File file = action.getFile();
                if (!file.isDirectory())
                {
                    stats.numBytes += file.length();
                }

                stats.numBytes += action.getSizeOfChildren();
            }

            return stats;
        }
    }

    void updateStats()
    {
        // Forces a stats report without marking a queue change.
        queueChangeWorker.wakeup();
    }

    // *************************************************************************
    // Private methods
    // *************************************************************************

    private ScheduledFileAction getParent(File file)
    {
        // Returns the nearest queued ancestor. A queued top-level directory is found, but nothing
        // above it is searched. Callers hold the actions lock.
        ScheduledFileAction parentAction = null;
        File parent = file.getParentFile();
        if (parent != null)
        {
            if (actions.containsKey(parent))
            {
                parentAction = actions.get(parent);
            }
            else
            {
                // Don't look for queued parents above a top-level path.
                boolean topLevel = filePaths.isTopLevel(parent);
                if (!topLevel)
                {
                    parentAction = getParent(parent);
                }
            }
        }
        return parentAction;
    }

    private void adjustScheduledTimes(long oldDelay, long newDelay)
    {
        synchronized (actions)
        {
            if (actions.size() > 0)
            {
                // Every action ends at least newDelay from now. Example: raising the delay from 5
                // to 10 minutes moves an action due in 2 minutes to 7, and the max lifts it to 10.
                long delayedTime = System.currentTimeMillis() + newDelay;
                long diff = newDelay - oldDelay;
                for (ScheduledFileAction action : actions.values())
                {
                    // Make sure the new time is either the old time plus the extra time or the
                    // delayed time.
                    action.setScheduledTime(Math.max(action.getScheduledTime() + diff, delayedTime));
                }
                queueChangeWorker.queueChange();
            }
        }
        // Wakes the worker so it recomputes its wait from the new times.
        checkWorker.wakeup();
    }

    void flushScheduledFiles(long waitTime)
    {
        synchronized (actions)
        {
            if (checkWorker.isRunning())
            {
                // One minute in the past, so every action falls well inside the worker's 30 s due
                // window.
                long past = System.currentTimeMillis() - 60000L;
                for (ScheduledFileAction action : actions.values())
                {
                    action.setScheduledTime(past);
                }
                // Only set while the worker runs, since the worker is what clears it after a pass.
                flushing = true;
            }
            checkWorker.wakeup();
        }
        /*
         * If we want our flushing method to be synchronous, the wait gives the time at which the
         * method will wait until the file actions have been processed.
         */
        if(waitTime > 0)
        {
            long start = System.currentTimeMillis();
            // Polls every 100 ms until the worker finishes a pass, stops, or waitTime runs out. A
            // waitTime of 0 or less returns at once.
            while (checkWorker.isRunning() && isFlushing() && (System.currentTimeMillis() - start < waitTime))
            {
                ThreadUtils.delay(100L);
            }   
        }
        
    }

    private boolean isFlushing()
    {
        synchronized (actions)
        {
            return flushing;
        }
    }
    
    /**
     * Returns true while the check worker is handing due file actions to the file paths.
     */
    boolean isFileCheckInProgress()
    {
        return fileCheckInProgress;
    }

    /**
     * Wakes the check worker so queued actions are checked without waiting for the scheduled
     * delay, if delay check is on and an immediate notify was requested.
     */
    void wakeupCheckWorker()
    {
        /*
         * Only wakeup the check worker if delay check is turned on.
         */
        if ( mgr.isDelayCheck() && notifyNow )
        {
            checkWorker.wakeup();
        }
    }

    // *************************************************************************
    // Logging methods
    // *************************************************************************

    private String msgShort(String msg)
    {
        return "SFQ:" + filePaths.getId() + ": " + msg;
    }
    private String msg(String msg)
    {
        // Appends the full queue description through toString, which locks actions and reads file
        // sizes. msgShort avoids that cost.
        return "SFQ:" + filePaths.getId() + ": " + msg + "; " + this;
    }

    // *************************************************************************
    // Inner classes
    // *************************************************************************

    /**
     * Continually checks the queued actions to see if any of them are due, removes those from
     * the queue and hands them to the file paths for processing.
     */
    private class CheckWorker extends AWorker
    {

        private boolean wakeup;

        public CheckWorker(String threadName)
        {
            super(threadName);
        }

        @Override
        public void start() {
            log.trace(msg("CheckWorker.start() called."));
            super.start(true);
        }

        @Override
        public void stop() {
            log.trace(msg("CheckWorker.stop() called."));
            super.stop();
        }

        @Override
        public void finish() throws Exception {
            log.trace(msg("CheckWorker.finish() called."));
            super.finish();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void doWork() throws Exception
        {
            // When nothing is queued, the default wait is one full scheduledDelay.
            long nextWaitTime = scheduledDelay;
            Logger log = ScheduledFileQueue.log;

            if (log.isTraceEnabled()) log.trace(msgShort("Check worker checking for todos"));
            try
            {
                /*
                 * If we're flushing... do not wait
                 */
                synchronized (actions)
                {
                    // Each pass first waits up to 5 s or until notified, so events arriving close
                    // together are handled as one batch. Flushing skips this wait.
                    if (!flushing)
                    {
                        actions.wait(5000);
                    }
                }

                if (!isRunning())
                {
                    flushing = false;
                    return;
                }

                ArrayList<ScheduledFileAction> todos = new ArrayList<ScheduledFileAction>();

                final long now = System.currentTimeMillis();

                synchronized (actions)
                {
                    // Reset to one full delay ahead. The loop below lowers it to the earliest
                    // action that is not yet due.
                    nextScheduledTime = scheduledDelay + now;

                    if (actions.size() > 0)
                    {
                        Iterator<ScheduledFileAction> iter = actions.values().iterator();
                        while (iter.hasNext())
                        {
                            ScheduledFileAction action = (ScheduledFileAction) iter.next();

                            long scheduledTime = action.getScheduledTime();

                            // Add to ToDo list if the scheduled time has been passed or is within
                            // 1/2 minute of now.
                            if (scheduledTime <= (now + 30000L))
                            {
                                todos.add(action);
                                iter.remove();
                            }
                            else
                            {
                                /*
                                 * Save the wait time and next scheduled time for the next time we
                                 * wake up, so the earliest remaining action is checked on time.
                                 */
                                long waitTime = scheduledTime - now;
                                if (waitTime < nextWaitTime)
                                {
                                    nextWaitTime = waitTime;
                                    nextScheduledTime = scheduledTime;
                                }
                            }
                        }
                    }
                }

                if (log.isTraceEnabled()) log.trace(msgShort("nextScheduledTime=" + new Date(nextScheduledTime)));

                if (todos.size() > 0)
                {
                    if (log.isTraceEnabled())
                        log.trace(msgShort("Check worker found some todos - num=" + todos.size()));
                    try
                    {
                    	fileCheckInProgress = true;
                        // Called outside the lock so new events can be queued while the batch
                        // runs. The taken actions were already removed and are not put back if
                        // this throws.
                        filePaths.handleScheduledFileActions(todos);
                    }
                    finally
                    {
                    	fileCheckInProgress = false;
                    }

                    queueChangeWorker.queueChange();
                }

                notifyNow = false;
            }
            catch (Throwable e)
            {
                handleException(e);
            }

            /*
             * We probably created a queue change by completing a file action... be sure we notify
             * the queue to update.
             */
            if (flushing)
            {
                queueChangeWorker.queueChange();
            }

            synchronized (actions)
            {
                flushing = false;

                // A wakeup that arrived during this pass skips the long wait, so new work is
                // looked at right away.
                if (!wakeup)
                {
                    // Object.wait(0) would block with no time limit, so a non-positive wait is
                    // raised to 1 ms.
                    if (nextWaitTime <= 0) nextWaitTime = 1;

                    if (log.isDebugEnabled())
                    {
                        log.debug(msgShort("Check worker waiting - nextWaitTime(ms)=" + nextWaitTime));
                    }

                    actions.wait(nextWaitTime);
                }

                wakeup = false;
            }
        }

        public void wakeup()
        {
            synchronized (actions)
            {
                // The flag records a wakeup that arrives while the worker is not waiting.
                actions.notifyAll();
                wakeup = true;
            }
        }

        @Override
        protected boolean handleException(Throwable e)
        {
            log.warn(msg("Exception in FileChangeManager.CheckWorker! " + e), e);
            return true;
        }
    }

    /**
     * A worker that reports the current queue stats to the file paths when the queue changes.
     */
    private class QueueChangeWorker extends AWorker
    {
        /**
         * Minimum spacing in ms between stats reports.
         */
        private static final long CHANGE_DELAY = 2000;
        private boolean queueChange;
        private long lastQueueChangeTime;
        
        public QueueChangeWorker(String threadName)
        {
            super(threadName);
        }

        @Override
        public void start() 
        {
            log.trace(msgShort("QueueChangeWorker.start() called."));
            super.start(true);
        }        
                
        @Override
        public void stop() 
        {
            log.trace(msgShort("QueueChangeWorker.stop() called."));
            super.stop();
        }        

        @Override
        public void finish() throws Exception 
        {
            log.trace(msgShort("QueueChangeWorker.finish() called."));
            super.finish();
        }        
        
        private void queueChange()
        {
            queueChange = true;
            wakeup();
        }
        
        @Override
        protected void doWork() throws Exception
        {
            long timeout;
            // With a pending change, wait 2 s so further changes are gathered. Otherwise wait(0)
            // blocks until this worker is notified.
            if (queueChange)
            {
                timeout = CHANGE_DELAY;
            }
            else
            {
                timeout = 0;
            }
            
            synchronized(this)
            {
                this.wait(timeout);
                queueChange = false;
            }
            
            if ( isRunning() )
            {
                // Don't update faster than the CHANGE_DELAY rate.
                long now = System.currentTimeMillis();
                // A report that comes sooner than CHANGE_DELAY after the last one is deferred, not
                // dropped.
                if ( now - lastQueueChangeTime >= CHANGE_DELAY )
                {
                    lastQueueChangeTime = now;
                    ScheduledFileStats stats = getStats();
                    // getStats takes the actions lock, so the report is a consistent snapshot.
                    filePaths.handleScheduledFileQueueChange(stats); 
                    
                }
                else
                {
                    queueChange = true;
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e)
        {
            log.warn(msg("Exception in FileChangeManager.QueueChangeWorker! " + e), e);
            return true;
        }
    }


    /**
     * Queue totals, filled only by getStats.
     */
    public static class ScheduledFileStats
    {
        private int numFiles;
        private long numBytes;
        private long nextScheduledTime;

        public int getNumFiles()
        {
            return numFiles;
        }

        public long getNumBytes()
        {
            return numBytes;
        }

        public long getNextScheduledTime()
        {
            return nextScheduledTime;
        }

        public void updateNextScheduleTime(long next)
        {
            // 0 means no time has been set yet, so the first time seen always wins.
            if (nextScheduledTime <= 0 || next < nextScheduledTime)
            {
                nextScheduledTime = next;
            }
        }
        
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("ScheduledFileStats[");
            sb.append("numFiles = ").append(numFiles);
            sb.append(", numBytes = ").append(numBytes);
            sb.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
            sb.append("]");
            return sb.toString();
        }
    }
    
    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder();
        b.append("ScheduledFileQueue[").append( filePaths.getId() );
        b.append(", scheduledDelay = ").append( scheduledDelay );
        b.append(", nextScheduledTime = ").append( new Date(nextScheduledTime) );
        b.append(", flushing = ").append( flushing );
        // Takes the actions lock and reads file lengths, so building this string is not cheap.
        b.append(", stats = ").append( getStats() );
        b.append(", #actions = ").append(actions.size());
        if ( log.isTraceEnabled() )
        {
            b.append(", checkWorker = ").append(checkWorker);
            b.append(", queueChangeWorker = ").append(queueChangeWorker);
        }
        b.append("]");
        return b.toString();
    }
}
