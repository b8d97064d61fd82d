package com.renrilin.utils;

import com.renrilin.logging.Logger;

public abstract class AWorker implements Runnable {
    private static final Logger log = Logger.getLogger(AWorker.class.getName());

    /**
     * Replaced on every start; it identifies which thread may run the loop and set stopped.
     */
    private WorkerThread t;
    private boolean stopped = true;
    private String threadName;

    public AWorker(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public void setThreadName(String name) {
        this.threadName = name;
    }

    /**
     * Returns true if the worker is in its {@link #doWork()} loop.
     * @return
     */
    public boolean isRunning() {
        WorkerThread wt = getCurrentWorkerThread();
        // Inside a worker thread, report that thread's own flag, so a replaced thread sees it was
        // stopped. Other callers see the latest thread.
        return wt != null ? wt.running : t != null ? t.running : false;
    }

    private WorkerThread getCurrentWorkerThread() {
        if (Thread.currentThread() instanceof WorkerThread) {
            WorkerThread wt = (WorkerThread)Thread.currentThread();
            if (wt.owner.equals(this)) {
                return wt;
            }
        }
        return null;
    }

    /**
     * Returns true if the worker has finished the {@link #finish()} part of its run loop.
     * @return
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Called once, prior to the {@link #doWork()} loop.
     */
    protected void initialize() throws Exception {}

    /**
     * Called once, prior to exiting the {@link #doWork()} loop.
     */
    protected void finish() throws Exception {}

    /**
     * Called between doWork() calls in the main run loop.
     * 
     * @throws InterruptedException
     */
    protected void delay() throws InterruptedException {}

    /**
     * Called from the main run loop. This method should throw an exception if it is intended to break from the loop!
     * 
     * @throws Throwable
     */
    protected abstract void doWork() throws Throwable;

    /**
     * Called from within main run loop when an exception is thrown.
     * 
     * @param t
     * @return true, run will continue, false to break out of run loop.
     */
    protected abstract boolean handleException(Throwable t);

    /**
     * Thread run loop.
     */
    public final void run() {
        WorkerThread wt = getCurrentWorkerThread();
        // Only the thread most recently started for this worker runs the loop. A direct call from
        // another thread, or a thread already replaced by a later start, returns at once.
        if (wt == null || !wt.equals(t)) {
            return;
        }

        stopped = false;

        try {
            initialize();
        } catch (Throwable t) {
            // An initialize failure goes to handleException, but its return value is ignored and
            // the loop still runs.
            handleException(t);
        }

        // Tests wt.running, not t.running. A restart clears this thread's flag even though t now
        // names the new thread.
        while (wt.running) {
            try {
                doWork();
            } catch (Throwable t) {
                // handleException decides: true keeps looping, false goes straight to finish().
                if (!handleException(t)) {
                    break;
                }
            }
            // After stop there is no delay, so finish runs promptly.
            if (wt.running) {
                try {
                    delay();
                } catch (InterruptedException t) {
                    // An interrupt only ends the current delay; looping continues while running is
                    // true.
                    Thread.interrupted();
                }
            }
        }

        try {
            finish();
        } catch (Throwable t) {
            handleException(t);
        }

        // A thread replaced by a later start leaves stopped alone, so it cannot mark the newer run
        // as stopped.
        if (wt.equals(t)) {
            stopped = true;

            if (log.isTraceEnabled()) {
                log.trace("AWorker stopped " + this);
            }
        }

    }

    /**
     * Starts this as a non-daemon thread.
     */
    public void start() {
        start(false);
    }

    /**
     * Starts this thread.
     * 
     * @param daemon
     */
    public void start(boolean daemon) {
        start(daemon, Thread.NORM_PRIORITY);
    }

    public void start(boolean daemon, int threadPriority) {
        // The previous thread is told to stop but not waited for, so old and new threads can
        // briefly overlap.
        stop();
        t = new WorkerThread(this);
        t.setName("W" + t.hashCode() + "_" + threadName);
        t.setDaemon(daemon);
        t.setPriority(threadPriority);
        t.start();
    }

    public void stop() {
        if (t != null) {
            t.running = false;
            // Wakes a doWork or delay waiting on this object, so the cleared flag is seen without
            // waiting out a timeout.
            wakeup();
        }
    }

    public void wakeup() {
        synchronized (this) {
            notifyAll();
        }
    }

    protected void interrupt() {
        if (t != null) {
            t.interrupt();
        }
    }

    protected boolean isInterrupted() {
        return t != null ? t.isInterrupted() : false;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("threadName = ").append(threadName);
        buffer.append(", stopped = ").append(stopped);
        if (t != null) {
            buffer.append(", running = ").append(t.running);
            buffer.append(", thread.isDaemon = ").append(t.isDaemon());
            buffer.append(", thread.isAlive = ").append(t.isAlive());
            buffer.append(", thread = ").append(t);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * A simple Thread which calls AWorker.run().
     */
    private class WorkerThread extends Thread {

        private volatile boolean running;
        private final AWorker owner;

        public WorkerThread(AWorker owner) {
            super(owner);
            this.owner = owner;
        }

        /**
         * Overrides Thread.start() to correctly set the running state.
         */
        public synchronized void start() {
            // running is set before the thread starts, so run's loop condition already holds.
            running = true;
            super.start();
        }
    }

    // *********************************************************************************************************
    // ** ----- TEST METHODS ----- **
    // *********************************************************************************************************

    public static void main(String[] args) {
        TestWorker worker = new TestWorker("Test");
        worker.start();
        delay(3000);
        worker.start();
        delay(2000);
        worker.stop();
        worker.start();
        worker.stop();
        worker.start();
        delay(4000);
        worker.stop();
        System.out.println("worker=" + worker);
    }

    private static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Test worker implementation.
     */
    private static class TestWorker extends AWorker {

        public TestWorker(String name) {
            super(name);
        }

        @Override
        protected boolean handleException(Throwable t) {
            return true;
        }

        @Override
        protected void doWork() throws Exception {
            System.out.println("DO WORK");
            synchronized (this) {
                wait(1000);
            }
        }
    }
}
