/*
 * Runs ABackgroundWork items on a pool of threads that share one PriorityBlockingQueue. The
 * constructor starts numWorkers BackgroundWorker threads, and each one loops on take(). enqueue
 * stamps each item with a strictly increasing timestamp, so items of equal priority run first-in
 * first-out. It can also add threads up to maxWorkers when every worker is busy. busyWorkerCount
 * and workerCount are updated under this instance's monitor. close() sets closed and enqueues one
 * StopWork per worker, so that each worker's take() returns and its loop can end.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BackgroundWorkQueue {
    private static final Logger log = Logger.getLogger(BackgroundWorkQueue.class.getName());
    
    private int busyWorkerCount;
    private int workerCount;
    private boolean closed;
    private long lastEnqueueTimestamp;
    /**
     * The comparator puts higher priority first and, on equal priority, the earlier enqueue
     * timestamp first.
     */
    private final PriorityBlockingQueue<ABackgroundWork> queue = new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator());
    /**
     * The list is synchronized because addWorker can run on any thread that calls enqueue, while
     * close reads and clears the list.
     */
    private final List<BackgroundWorker> workers = Collections.synchronizedList(new ArrayList<BackgroundWorker>());
    /**
     * This zero-length array serves only as the lock that guards lastEnqueueTimestamp.
     */
    private Object[] enqeueTimestampMonitor = new Object[0];
    private Level level = Level.INFO;

    /**
     * Zero disables growth beyond numWorkers, and close resets it to zero.
     */
    private int maxWorkers = 0;
    
    private final String name;
    private final int numWorkers;

    public BackgroundWorkQueue(String name, int numWorkers) {
        // For example, name "mail" gives the log prefix "BWQ-mail::" and thread names
        // "BWQ-mail::-0", "BWQ-mail::-1" and so on.
        this.name = "BWQ-" + name + "::";
        this.numWorkers = numWorkers;
        
        for(int i=0; i<numWorkers; i++) {
            addWorker();
        }
        
        log("Initialized - numWorkers=" + numWorkers);
    }
    
    private void addWorker() {
        BackgroundWorker worker = new BackgroundWorker(queue);
        workers.add(worker);
        // The thread name uses workerCount before the increment, so thread indexes start at 0.
        new Thread(worker, name + "-" + workerCount).start();
        workerCount++;        
    }
    
    public void setMaxWorkers(int maxWorkers) {
        // A cap below the fixed pool size is rejected; for example, numWorkers 3 with maxWorkers 2
        // throws.
        if (maxWorkers < numWorkers) {
            throw new RuntimeException("Invalid max workers! maxWorkers=" + maxWorkers + ", numWorkers=" + numWorkers);
        }
        this.maxWorkers = maxWorkers; 
        log("maxWorkers=" + maxWorkers);               
    }
    
    public Level getLevel() {
        return level;
    }
    
    public void setLevel(Level level) {
        this.level = level;
    }
    
    public void close() {        
        this.closed = true;
        // Clearing the cap keeps the StopWork enqueues below from starting new workers.
        this.maxWorkers = 0;
        
        int numWorkers = workers.size();
        for(int i=0; i<numWorkers; i++) {
            // StopWork has priority Integer.MAX_VALUE, so these items sort ahead of any pending
            // work and each worker takes one next. Work still queued stays in the queue.
            enqueue(new StopWork());
        }
        
        // Threads that are still finishing their current work are no longer tracked after this.
        workers.clear();
    }
    
    public int size() {
        return queue.size();
    }
    
    /**
     * Purges all work in the queue.
     * @return Array of removed work.
     */
    public ABackgroundWork[] clear() {
        List<ABackgroundWork> drained = new ArrayList<ABackgroundWork>();
        // drainTo removes only queued items; work that a worker has already taken is not returned.
        queue.drainTo(drained);
        return drained.toArray(new ABackgroundWork[drained.size()]);
    }

    public void enqueue(ABackgroundWork work) {
        // The timestamp is set before offer so that the comparator sees it when the item is
        // placed.
        long next = getNextEnqueueTimestamp();
        work.setEnqueueTimestamp(next);
        queue.offer(work);
    
        log("after enqueue - size=" + queue.size() + ", #busy=" + busyWorkerCount + ", #=" + workerCount + ", " + tos(work));
        
        synchronized (this) {
            // Growth needs a cap, all current workers busy, and room under the cap. For example,
            // workerCount 2, busy 2 and maxWorkers 4 adds a third worker. The check runs under the
            // same lock that workers use to change busyWorkerCount.
            if (maxWorkers > 0 && busyWorkerCount >= workerCount && workerCount < maxWorkers) {
                log("after enqueue, adding worker. #workers=" + workerCount + ", #busy=" + busyWorkerCount + ", maxWorkers=" + maxWorkers);
                addWorker();
            }
        }
    }
    
    /**
     * Returns a strictly increasing value: if the clock has not moved past the last stamp, the
     * result is last+1. For example, two calls within millisecond 1000 yield 1000 and 1001.
     */
    private long getNextEnqueueTimestamp() {
        synchronized(enqeueTimestampMonitor) {
            long ts = System.currentTimeMillis();
            if (ts > lastEnqueueTimestamp) {
                lastEnqueueTimestamp = ts;
                return lastEnqueueTimestamp;
            }
            lastEnqueueTimestamp++;
            return lastEnqueueTimestamp;
        }
    }
    
    private static String tos(ABackgroundWork work) {
        return work != null ? "work(" + work.getPriority() + ")=" + work : null;
    }
    
    /**
     * The configurable level governs all routine messages here; worker exceptions are always
     * logged at warn.
     */
    private void log(String msg) {
        if (log.isEnabledFor(level)) {
            log.log(level, name + " " + msg);
        }
    }
    
    public void log() {
        // toArray is a snapshot, and PriorityBlockingQueue gives its items in no particular order.
        Object[] objects = queue.toArray();
        
        log.info("================ " + name + " - #items=" + objects.length + " ================");
        log.info("numWorkers=" + numWorkers);
                
        if (maxWorkers > 0) {
            log.info("maxWorkers=" + maxWorkers);        
            log.info("workerCount=" + workerCount);                    
        }
        
        log.info("busyWorkerCount=" + busyWorkerCount);
        for(Object object : objects) {
            log.info("BWQ item: " + object);
        }
    }
    
    private class BackgroundWorker implements Runnable {

        private PriorityBlockingQueue<ABackgroundWork> myQueue;
        /**
         * Holds the item in progress so toString can show it in log lines; it is reset to null
         * after each item.
         */
        private ABackgroundWork work;
        
        public BackgroundWorker(PriorityBlockingQueue<ABackgroundWork> queue) {
            this.myQueue = queue;
        }
        
        public void run() {
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            
            while(!closed) {
                try {
                    work = myQueue.take();
                    if (work == null) {
                        continue;
                    }
                    
                    // The item counts as busy from before isValid until the finally block,
                    // including invalid items that are skipped.
                    synchronized (BackgroundWorkQueue.this) {
                        busyWorkerCount++;
                    }
                    boolean valid = work.isValid();
                    if (valid) {
                        long start = System.currentTimeMillis();
                        try {
                            // The thread is named after the work id while it runs, and the finally
                            // block restores the name even if performWork throws.
                            thread.setName(threadName + "_" + work.getId());
                            work.performWork();
                        } finally {
                            thread.setName(threadName);
                        }
                        long duration = System.currentTimeMillis() - start;

                        log("Completed work - duration(ms)=" + duration + ", " + this);
                    }
                    else {
                        log("Skipping invalid work. " + this);
                    }
                    
                    log("after dequeue - size=" + myQueue.size() + ", #busy=" + busyWorkerCount + ", " + this);

                } catch (Throwable e) {
                    log.warn(name + " Unexpected exception in BackgroundWorkQueue " + e + ", " + this, e);
                }
                finally {
                    // The counter is decremented only when an item was taken; if take() throws,
                    // work is still null and the count is left alone.
                    if (work != null) {
                        synchronized (BackgroundWorkQueue.this) {
                            busyWorkerCount--;
                        }
                        work = null;
                    }                    
                }
            }
        
            log.debug(name + " BackgroundWorker finished.." + this);
        }
        
        public String toString() {
            return Thread.currentThread().getName() + "; " + tos(work);
        }
        
    }
    
    /**
     * Sentinel used only by close, with an empty performWork.
     */
    private static class StopWork extends ABackgroundWork {

        public int getPriority() {
            return Integer.MAX_VALUE;
        }        
        
        public boolean isValid() {
            return true;
        }
        
        public void performWork() {
            
        }        
        
        public String getId() {
            return "StopWork";
        }
    }
    
    private static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {

        /**
         * A higher priority returns -1 and so sorts first; ties fall back to the earlier
         * timestamp. For example, priority 5 runs before priority 3, and two items of priority 5
         * stamped 1000 and 1001 run in that order.
         */
        public int compare(ABackgroundWork o1, ABackgroundWork o2) {
            int compare;
            
            int p1 = o1.getPriority();
            int p2 = o2.getPriority();
            if (p1 > p2) {
                compare = -1;
            }
            else if (p1 == p2) {
                compare = 0;
            }
            else {
                compare = 1;
            }
            
            if (compare == 0) {
                long t1 = o1.getEnqueueTimestamp();
                long t2 = o2.getEnqueueTimestamp();

                if (t1 < t2) {
                    compare = -1;
                }
                else if (t1 == t2) {
                    compare = 0;
                }
                else {
                    compare = 1;
                }
            }
            
            return compare;
        }
        
    }
    
}
