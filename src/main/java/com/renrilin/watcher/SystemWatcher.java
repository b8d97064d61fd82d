/*
 * Runs registered system checks on a single background worker. Each check sits in an Entry with a
 * scheduled flag and the time it was last scheduled; on every pass the worker picks entries whose
 * own getDelay has elapsed, unschedules them and runs them outside the lock. A check whose
 * performCheck returns true is rescheduled, and one that returns false or throws is removed on the
 * next pass. The check list and the started flag are guarded by the shared monitor, and adding a
 * check starts the worker if it is not running.
 */
package com.renrilin.watcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.SystemOut;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SystemWatcher {
    private static final Logger log = Logger.getLogger(SystemWatcher.class.getName());

    private static boolean started = false;

    private static Monitor monitor = new Monitor();

    private static List<Entry> checks = new ArrayList<>();

    private static Worker worker = new Worker();

    /**
     * Milliseconds the worker waits between passes; 60000 is one minute.
     */
    private static long checkDelay = 60000;

    private static class Entry {
        private boolean scheduled;
        private long scheduledTz;
        private final ISystemCheck check;

        public Entry(ISystemCheck check) {
            this.check = check;
            schedule();
        }

        public boolean isScheduled() {
            return scheduled;
        }

        public void schedule() {
            scheduled = true;
            // A check's getDelay is measured from this time, so it becomes due once now minus
            // scheduledTz reaches that delay.
            scheduledTz = System.currentTimeMillis();
        }

        public void unSchedule() {
            scheduled = false;
        }

        @Override
        public String toString() {
            return "Entry [scheduledTz=" + scheduledTz + ", scheduled=" + scheduled + ", check=" + check + "]";
        }
    }

    private static class Worker extends AWorker {
        public Worker() {
            super("SystemWatcher");
        }

        @Override
        protected void doWork() throws Exception {
            runCheck();
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            synchronized (this) {
                // Waits up to checkDelay milliseconds on the worker's own monitor after the base
                // class delay, which sets the pause between passes.
                wait(checkDelay);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.warn("Exception in system watcher worker " + e, e);
            return true;
        }

        @Override
        public void start() {
            super.start(true);
        }
    }

    private static class Monitor {
    }

    public static void start() {
        synchronized (monitor) {
            if (!started) {
                started = true;
                worker.start();
            }
        }
    }

    public static void stop() {
        synchronized (monitor) {
            if (started) {
                worker.stop();
                started = false;
            } else {
                log.warn("Attempting to stop and SystemWatcher NOT started!");
            }
        }
        SystemOut.info(SystemWatcher.class, "stop", "SystemWatcher stopped.");
    }

    public static void setCheckDelay(long checkDelay) {
        SystemWatcher.checkDelay = checkDelay;
        worker.wakeup();
    }

    public static void addSystemCheck(ISystemCheck systemCheck) {
        synchronized (monitor) {
            checks.add(new Entry(systemCheck));
            if (!started) {
                start();
            }
        }
    }

    public static void removeSystemCheck(ISystemCheck systemCheck) {
        if (systemCheck != null) {
            synchronized (monitor) {
                for (Iterator<Entry> iterator = checks.iterator(); iterator.hasNext();) {
                    Entry entry = iterator.next();
                    // Removes only the first entry whose check equals the argument, so a check
                    // added twice needs two calls.
                    if (entry.check.equals(systemCheck)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Works in two phases: due entries are picked and unscheduled under the lock, then run without
     * it so a slow check does not block add, remove or stop callers.
     */
    private static void runCheck() {
        Collection<Entry> toCheck = new ArrayList<>();
        synchronized (monitor) {
            long now = System.currentTimeMillis();
            for (Iterator<Entry> iter = checks.iterator(); iter.hasNext();) {
                Entry entry = iter.next();
                try {
                    if (entry.isScheduled()) {
                        long delay = entry.check.getDelay();
                        // Example: scheduled at 10000 with getDelay 30000, the entry becomes due
                        // on the first pass at or after 40000.
                        if ((now - entry.scheduledTz) >= delay) {
                            entry.unSchedule();
                            toCheck.add(entry);
                        }
                    } else {
                        iter.remove();
                    }
                } catch (Throwable e) {
                    // A throwing getDelay leaves the entry scheduled, so it is retried on every
                    // pass.
                    log.error("Unexpected Throwable getting system check delay! " + e + ", entry=" + entry, e);
                }
            }
        }
        for (Entry entry : toCheck) {
            try {
                long start = System.currentTimeMillis();
                if (entry.check.performCheck()) {
                    // Rescheduling sets a fresh timestamp, so the next delay counts from the end
                    // of this check rather than from when it became due.
                    entry.schedule();
                }
                long duration = System.currentTimeMillis() - start;
                if (duration > 5000L) {
                    log.debug("System check took > 5s. duration(ms)=" + duration + ", check=" + entry.check);
                }
            } catch (Throwable e) {
                log.error("Unexpected Throwable performing system check! " + e + ", check=" + entry.check, e);
            }
        }
    }

    public static void log() {
        synchronized (monitor) {
            log.info("SystemWatcher.checkDelay=" + checkDelay);
            log.info("SystemWatcher.checks(" + checks.size() + ")=" + checks);
        }
    }

    public static int getNumChecks() {
        synchronized (monitor) {
            return checks.size();
        }
    }

}
