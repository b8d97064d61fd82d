package com.renrilin.crashplan.android.util;

/**
 * Utility class to block a caller thread until the block caller unblocks it
 *
 */
public class ThreadBlocker {
    private final String TAG = getClass().getSimpleName();

    /**
     * Autoboxing 'a' yields the cached Character, so every ThreadBlocker locks the same object.
     * notifyAll then wakes waiters of other instances too, and the while loop sends them back to
     * waiting.
     */
    final Character monitor = 'a';
    /** shared flag that will be read after the wait releases (to prevent a Spurrious wakeup) */
    boolean wasSignalled = false;

    /** block until unblock is called  */
    public void block() {
        CPLog.d(TAG, "Blocking");
        synchronized (monitor) {
            // The flag is sticky, so if unblock runs before block, block returns at once instead
            // of waiting forever.
            while (! wasSignalled ) {
                try {
                    monitor.wait(); // blocks until notify is called
                } catch(InterruptedException e) {
                    // An interrupt is only logged; the loop keeps waiting until unblock is called.
                    CPLog.wtf(TAG, "Thread interrupted?!");
                }
            }
            // The flag is reset under the lock so the next block call waits for a fresh unblock,
            // and an unblock that comes after this point is kept.
            wasSignalled = false;
        }
    }

    /** signal the notify function to wake up any threads waiting at block */
    public void unblock() {
        CPLog.d(TAG, "Unblocking");
        synchronized (monitor) {
            wasSignalled = true;
            monitor.notifyAll();
        }
    }
}
