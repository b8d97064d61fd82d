package com.renrilin.utils;

import com.renrilin.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;

/**
 * A Pool is a thread safe collection of shared objects. A Poolable object is an object that can be pooled. Poolable
 * objects are "copied", NOT shared. The other threads are NOT blocked while the current thread uses it's copy of the
 * poolable item. Access and pooling of this object is therefore extremely speedy. To use a Pool, the following must be
 * done: 1) The items to be pooled must implement the Poolable interface. 2) You must initialize the pool with a sample
 * item. 3) When you want to use an instance per thread, you must call "checkout()", and when you are done, you must call
 * "checkin()".
 * 
 * When using Pools, be aware of the following: 1) Be sure that you really do call "checkout" and "checkin" when you
 * need an item. If not, the pool may still grow as those items are releases for garbage collection. 2) If using Pools as
 * a throttling mechanism, you might want to keep a copy of the "origin" pool item and "retire" items.
 * 
 * WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING
 * 
 * When "retiring" or "checking in" items to a pool, be sure that the clients have released the object.
 */

public class Pool {
    private static final Logger log = Logger.getLogger(Pool.class.getName());
    private final Poolable item;
    private final Stack<Poolable> pool = new Stack<Poolable>();
    private final int maxSize;
    private int checkedOut;

    /**
     * @param item the item that will be copied from when adding a poolable item.
     * @param initSize the initial size of the pool.
     * @param maxSize the maximum size of the pool. checkout() will wait to obtain the pooled item or block until one
     *        becomes available.
     */
    public Pool(Poolable item, int initSize, int maxSize) {
        // With maxSize below 1 the second check always fails as well, since initSize is at least 1
        // here.
        if (initSize < 1) throw new RuntimeException("Initial size must be AT LEAST 1!");
        if (initSize > maxSize) throw new RuntimeException("Initial size LARGER than maximum size!");
        this.item = item;
        this.maxSize = maxSize;
        // The master item is pooled too, so it counts toward maxSize and can be handed out by
        // checkout().
        this.pool.push(item); // always add the master item
        // The master already fills one slot, so this adds initSize more copies, capped at maxSize.
        // For example, (3, 5) gives 4 items, and (1, 1) gives only the master.
        grow(initSize);
    }

    public Pool(Poolable item) {
        this(item, 1);
    }

    public Pool(Poolable item, int initSize) {
        this(item, initSize, Integer.MAX_VALUE);
    }

    /**
     * Increases the size of the pool.
     * 
     * @param number The amount to increase the pool by.
     */
    public void grow(int number) {
        synchronized (this) {
            // Capacity counts items in the stack plus those handed out. Retired items leave the
            // count, so their slots can be refilled.
            int total = pool.size() + checkedOut;

            // ensure we don't ever allocate more than our max
            if (total + number > maxSize) {
                // If the pool is already full, number drops to zero or below and the loop adds
                // nothing.
                number = maxSize - total;
            }
            if (log.isTraceEnabled()) {
                log.trace("grow(): number=" + number + ", total=" + total + ", maxSize=" + maxSize + ", checkedOut="
                        + checkedOut);
            }
            for (int n = 0; n < number; ++n) {
                // this protects us from a bad implementation of 'getCopy'
                Poolable copy;
                try {
                    copy = (Poolable) item.getCopy();
                    // Copies that come back null or throw are skipped, so the pool can grow by
                    // fewer than number.
                    if (copy == null) // protects us from bad implementations
                        continue;
                } catch (Exception ex) {
                    log.warn("Pool: Exception making a copy...ignoring" + ex, ex);
                    continue;
                }
                pool.push(copy);

                // wake a thread waiting for an available item
                notify();
            }
        }
    }

    /**
     * Adds a poolable item back into the pool.
     * 
     * @param returnedItem the item to add to the pool.
     */
    public void checkin(Poolable returnedItem) {
        synchronized (this) {
            // An item returned while nothing is counted as checked out is logged and dropped, not
            // pooled.
            if (checkedOut == 0) {
                log.error("Checkin with pool size 0!! - returnedItem=" + returnedItem);
            } else {
                --checkedOut;
                pool.push(returnedItem);
            }
            if (log.isTraceEnabled()) {
                log.trace("checkin(): checkedOut=" + checkedOut);
            }
            // Notify runs even when the item was dropped. A woken waiter finds the stack still
            // empty and waits again.
            notify();
        }
    }

    public class TimeoutException extends RuntimeException {
        private static final long serialVersionUID = 6538203984417738198L;

        public TimeoutException() {
            super("Pool timed out waiting for available items");
        }
    }

    /**
     * Retrieves a poolable item. This method will block until an item is available.
     * 
     * @return a poolable item.
     */
    public Object checkout() {
        return checkout(0);
    }

    /**
     * Retrieves a poolable item. This method will block until an item is available. This method will only wait for the
     * specified number of milliseconds (<code>waitPeriod</code>) before it throws a TimeoutException.
     * 
     * @param waitPeriod the required time interval (in milliseconds) between each check
     * @return a poolable item (never null)
     * @throws TimeoutException if the wait period expires
     */
    public Object checkout(long waitPeriod) {
        synchronized (this) {
            if (pool.isEmpty()) { // empty
                if (pool.size() + checkedOut < maxSize) { // still room to grow
                    // Monitors are reentrant, so grow() can take this lock again while checkout()
                    // holds it.
                    grow(1);
                } else { // wait for an item to be placed on the pool, then grab it off
                    while (pool.isEmpty()) {
                        try {
                            log.warn("\n\n\n ******* checkout(): empty...waiting!");
                            // A waitPeriod of 0 waits with no time limit until checkin() or grow()
                            // notifies.
                            wait(waitPeriod);

                            // With a timeout only one wait is allowed. A spurious wakeup, or a
                            // notify whose item another thread took first, also ends in
                            // TimeoutException.
                            if (waitPeriod > 0) {
                                // fail immediately if the pool is still empty
                                if (pool.isEmpty()) throw new TimeoutException();
                            }

                        } catch (InterruptedException e) {
                            // Interruption does not end checkout(). The loop waits again, and for
                            // a timed call that restarts the full period.
                            Thread.interrupted();
                        }

                    }
                }
            }

            // else - we got an item!
            if (log.isTraceEnabled()) {
                log.trace("checkout(): total=" + (pool.size() + checkedOut) + ", pool size=" + pool.size()
                        + ", maxSize=" + maxSize + ", checkedOut=" + checkedOut);
            }
            // Counted once the pop succeeds, so size() + checkedOut stays unchanged by a checkout,
            // also when grow() could add nothing and the pop throws.
            Object popped = pool.pop();
            ++checkedOut;
            return popped;
        }
    }

    /**
     * Retires a checked-out poolable item: it is no longer counted as checked out and will never be pooled again. This
     * should only be done if the item throws some type of error one might expect that the item is corrupt.
     * 
     * WARNING: Do not call this if you intend to call "checkin()" on the item.
     */
    public void retire() {
        synchronized (this) {
            if (checkedOut == 0) {
                log.error("Retire with pool size 0!!");
            } else {
                // The item is not pushed back, so the freed slot lets a later checkout() grow a
                // replacement copy.
                --checkedOut;
            }
        }
    }

    /**
     * Returns the items currently available in the pool.
     * 
     * @return the enumeration of poolable objects.
     */
    public Enumeration<Poolable> getAllPooled() {
        // This enumerates the live stack outside the lock, so it can change while checkout() and
        // checkin() run.
        return pool.elements();
    }

    /**
     * Defines how to copy the object for the pool. At a minimum, this is a "light weight" method that copies the
     * "configuration" settings over to the returned object.
     * 
     * If this method throws an exception, the class handles it and ignores it. Thus, you can throw an exception if you
     * don't want something to be pooled.
     */
    public interface Poolable {
        /**
         * Make this object a copy of the current object.
         * 
         * @return the returned object must be of the same type as this one and initialized to the current state of the
         *         class.
         */
        public Object getCopy() throws Exception;
    }

    private static class TestItem implements Poolable {
        public String data;

        @Override
        public Object getCopy() {
            TestItem item = new TestItem();
            item.data = this.data;
            return item;
        }

        @Override
        public String toString() {
            // The hash code tells instances apart in the test output.
            return "" + hashCode();
        }
    }

    private static class TestThread implements Runnable {
        private final String name;
        private final Pool pool;

        public TestThread(String name, Pool pool) {
            this.name = name;
            this.pool = pool;
        }

        @Override
        public void run() {
            try {
                TestItem item = (TestItem) pool.checkout(5000);
                System.out.println("Thread[" + name + "]: got an item from the pool - item=" + item);
                System.out.println("Thread[" + name + "]: Hit enter to check item in...");
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                in.readLine();

                System.out.println("Thread[" + name + "]: Checking item into pool");
                pool.checkin(item);

            } catch (TimeoutException e) {
                System.out.println("Thread[" + name + "]: Timeout waiting for an item!!");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void main(String[] args) {
        TestItem item = new TestItem();
        item.data = "data";
        // The pool holds only the master, so the three threads compete for one item. Those not
        // served within 5 s of a checkin get TimeoutException.
        Pool pool = new Pool(item, 1, 1);
        new Thread(new TestThread("test1", pool)).start();
        new Thread(new TestThread("test2", pool)).start();
        new Thread(new TestThread("test3", pool)).start();
    }

}
