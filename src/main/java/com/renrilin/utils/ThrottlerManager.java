package com.renrilin.utils;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;

import java.util.Date;
import java.util.WeakHashMap;

/**
 * 
 * Thread throttler class, reduces CPU load for a thread.
 * 
 */
public final class ThrottlerManager {
    private static final Logger log = Logger.getLogger(ThrottlerManager.class.getName());

    /**
     * Holds every instance handed out and still in use, so that setRunDuration can reach all of
     * them. Always guarded by this manager's lock.
     */
    private WeakHashMap<ThrottlerInstance, ThrottlerInstance> cache = new WeakHashMap<ThrottlerInstance, ThrottlerInstance>();
    private final long cycleDuration;
    private long runDuration;

    /**
     * Constructor, thread priority is set to 100%.
     * 
     * @param cycleDuration how long is a full cycle.
     */
    public ThrottlerManager(long cycleDuration) {
        this.cycleDuration = cycleDuration;
        // Starts at the full cycle, so new instances get noDelay and never sleep until the
        // priority is lowered.
        this.setRunDuration(cycleDuration);
    }

    /**
     * Change priority of ThrottlerInstance
     * 
     * @param runDuration how long is the duration the thread is allowed to run.
     */
    public final synchronized void setRunDuration(long runDuration) {
        // Precondition: 1..cycleDuration ms. This is checked only when assertions are enabled.
        assert runDuration > 0 && runDuration <= this.cycleDuration;
        this.runDuration = runDuration;
        // Each instance also restarts its run window from now.
        for (ThrottlerInstance t : this.cache.keySet()) {
            t.setRunDuration(runDuration);
        }
    }

    /**
     * Change priority of ThrottlerInstance
     * 
     * @param percentage range should be 1 to 100 percent, value will be bounded.
     */
    public final synchronized void setPriority(int percentage) {
        percentage = LangUtils.boundValue(percentage, 1, 100);
        // Map to 1..cycleDuration
        long duration = (long) ((this.cycleDuration) * ((double) percentage / 100));
        this.setRunDuration(duration);
    }

    /**
     * Creates an instance for an individual thread.
     * 
     * @return an instance to allow each thread to be individually throttled.
     */
    public final synchronized ThrottlerInstance getInstance() {
        // Takes the current durations. Later changes reach it through the cache.
        ThrottlerInstance t = new ThrottlerInstance(this.cycleDuration, this.runDuration);
        // No value: a value referring to its key would keep the entry from ever being cleared.
        this.cache.put(t, null);
        return t;
    }

    /**
     * Get the priority information. The value to display is (runDuration / cycleDuration).
     */
    public String getInfo() {
        return runDuration + "/" + cycleDuration;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        b.append("cycleDuration = ").append(this.cycleDuration);
        b.append(", runDuration = ").append(this.runDuration);
        // The map is not thread-safe and is changed under this lock, so it is read only while
        // holding it.
        synchronized (this) {
            b.append(", cache.size() = ").append(this.cache.size());
            if (log.isTraceEnabled()) {
                b.append(", cache = ").append(this.cache);
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Testing.
     */
    public static void main(String[] args) {
        System.out.println("Starting CPU user " + new Date());
        ThrottlerManager tm = new ThrottlerManager(100);
        tm.setRunDuration(80);
        ThrottlerInstance ti = tm.getInstance();
        for (long l = 0; l < Integer.MAX_VALUE; l++) {
            for (int i = 1; i < 10000; i++) {
                @SuppressWarnings("unused")
                long u = Long.MAX_VALUE / i;
            }
            ti.throttle();
        }
        System.out.println("Done! " + new Date());
    }

    /**
     * Thread throttler class, reduces CPU load for a single thread. Thread is throttled by slowing the execution down,
     * thread passes on 'throttle()' call until allotted execution duration has passed then the object blocks/sleeps
     * until the end of the cycle.
     */
    public final class ThrottlerInstance implements Control {
        private final long cycleDuration;
        private long runDuration;
        private boolean noDelay;
        private long nextDelayTimestamp;

        /**
         * Constructor.
         * 
         * @param cycleDuration how long is a full cycle, in ms.
         * @param runDuration how long the thread is allowed to run per cycle, in ms.
         */
        public ThrottlerInstance(long cycleDuration, long runDuration) {
            this.cycleDuration = cycleDuration;
            setRunDuration(runDuration);
        }

        /**
         * @return the cycleDuration
         */
        public long getCycleDuration() {
            return cycleDuration;
        }

        /**
         * @return the runDuration
         */
        public long getRunDuration() {
            return runDuration;
        }

        /**
         * @return the noDelay
         */
        public boolean isNoDelay() {
            return noDelay;
        }

        /**
         * @return the nextDelayTimestamp
         */
        public long getNextDelayTimestamp() {
            return nextDelayTimestamp;
        }

        /**
         * Set how long the thread is allowed to run.
         * 
         * @param runDuration in ms, between 1 and cycleDuration
         */
        private final void setRunDuration(long runDuration) {
            this.runDuration = runDuration;
            this.nextDelayTimestamp = System.currentTimeMillis() + runDuration;
            // A run of the whole cycle leaves no time to sleep, so throttle() returns at once.
            this.noDelay = runDuration == this.cycleDuration;
            if (log.isTraceEnabled()) {
                log.trace("THROTTLER:: setRunDuration(): " + this);
            }
        }

        /** Throttle the CPU time for the thread */
        public final void throttle() {
            if (this.noDelay) {
                if (log.isTraceEnabled()) {
                    log.trace("THROTTLER:: throttle(): no delay. " + this);
                }
                return;
            }
            long now = System.currentTimeMillis();
            // Time is checked only when throttle() is called, so a thread can overrun its window
            // by the gap between calls. The next window is counted from now, not from the missed
            // deadline, so lateness never piles up. For example, with cycle 100 and run 80 the
            // thread sleeps 20 ms, then gets about 80 ms more.
            if (now >= this.nextDelayTimestamp) {
                this.nextDelayTimestamp = now + this.cycleDuration;
                try {
                    long sleepDuration = this.cycleDuration - this.runDuration;
                    if (log.isTraceEnabled()) {
                        log.trace("THROTTLER:: throttle(): sleeping. sleepDuration=" + sleepDuration + ", " + this);
                    }
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException e) {
                    // The interrupt is swallowed: the flag stays cleared and the thread carries
                    // on.
                    Thread.interrupted();
                }
            }
        }

        /**
         * @see com.renrilin.io.Control#check()
         */
        @Override
        public void check() throws ControlException {
            // Lets code that polls a Control be throttled. This check itself never throws
            // ControlException.
            this.throttle();
        }

        /**
         * Get the priority information. The value to display is (runDuration / cycleDuration).
         */
        public String getInfo() {
            return runDuration + "/" + cycleDuration;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
            b.append("cycleDuration = ").append(this.cycleDuration);
            b.append(", runDuration = ").append(this.runDuration);
            b.append(", noDelay = ").append(this.noDelay);
            b.append(", nextDelayTimestamp = ").append(this.nextDelayTimestamp);
            b.append("]");
            return b.toString();
        }
    }
}
