/*
 * Runs a Selector on a dedicated thread and hands each non-empty set of selected keys to a
 * SelectorListener. The same engine registers channels and changes interest ops from other
 * threads. Those calls and the loop share a lock object: a caller wakes the selector while holding
 * the lock, and the loop waits on that lock before it reads the keys. start must be called first
 * to launch the thread, and stop clears the run flag and wakes the selector so the loop ends. A
 * count of empty selects makes the thread rest briefly once too many pile up.
 */
package com.renrilin.nio;

import com.renrilin.logging.SystemOut;
import com.renrilin.nio.net.NoInterestAcceptingChannel;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SelectorEngine runs the selector on its own thread - in the background - and hands the selected keys to a
 * {@link SelectorListener}. After too many selects without selected keys the selector rests for a short delay.
 */
public class SelectorEngine implements Runnable, ISelectorEngine {
	private static final Logger log = LoggerFactory.getLogger(SelectorEngine.class.getName());

    /**
     * Length of each rest. Nothing in this class calls notify on the engine, so a rest lasts the
     * full delay unless the thread is interrupted.
     */
    private static long         NO_ACTIVITY_DELAY = 250; // milliseconds

    /**
     * Because the count is post-incremented, the 77th empty select since the last rest (when the
     * count reaches 76) is the one that triggers a rest. Selects that return keys do not reset the
     * count.
     */
    private static int          MAX_EMPTY_KEYS    = 75;

    private Thread              myThread;

    /**
     * Only serves as a lock that keeps the loop from going back into select while a registration
     * or an interest-op change is under way.
     */
    private final Object[]      INTERESTOP_MONITOR = new Object[0];
    
    private volatile boolean    shouldRun         = false;

    private SelectorListener    consumer;

    private final String threadName;
    private final Selector      selector;

    /**
     * An IOException from opening the selector is rethrown unchecked.
     */
    public SelectorEngine(SelectorListener consumer, String threadName) {
        try {
            this.consumer = consumer;
            this.threadName = threadName;
            this.selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException("Unexpected IO Exception constructing selector engine - e=" + e, e);
        }
    }

    @Override
    public void start() {
        // Starts a thread only when the flag is clear, so repeated calls launch no extra loops.
        if (!this.shouldRun) {
            this.shouldRun = true;
            myThread = new Thread(this, "Sel-" + threadName);
            myThread.start();
        } else {
            log.warn("SelectorEngine already running");
        }
    }

    @Override
    public void stop() {
        log.info("Selector shutting down...");
        SystemOut.info(SelectorEngine.class, "stop", "Selector shutting down...");
        this.shouldRun = false;
        // Wakes a select that is blocked so the loop can see the cleared flag, but a loop that is
        // resting finishes its delay first.
        selector.wakeup();
    }
    
    @Override
    public boolean isRunning() {
        return this.shouldRun;
    }

    @Override
    public void run() {
        int acceptCount = 0;
        NullPointerException npe = null;
        while (this.shouldRun) {
            try {

                // This is "the loop" that blocks until a socket wants to be notified.
                this.selector.select();

                // wait for any pending interest op changes or registrations to finish
                synchronized (INTERESTOP_MONITOR) {
                	// noop
                }
                Set<SelectionKey> ops = selector.selectedKeys();
                if (ops == null || ops.isEmpty()) {
                    // Example: after the 77th empty select the thread waits 250 ms and the count
                    // drops back to 0.
                    if (acceptCount++ > MAX_EMPTY_KEYS) {

                        if (log.isTraceEnabled()) {
                            log.trace("Selector resting - empty key count exceeded " + MAX_EMPTY_KEYS);
                        }

                        try {
                            synchronized (this) {
                                this.wait(NO_ACTIVITY_DELAY);
                                acceptCount = 0;
                            }
                        } catch (InterruptedException e) {
                            log.info("Sleeping Selector Interrupted!");
                        }
                    }
                } else {
                    try {
                        this.consumer.processKeys(ops);
                    } finally {
                        // The selector never clears its selected-key set, so clearing it here
                        // stops the same keys from being passed on again after the next select,
                        // even if processKeys throws.
                        ops.clear();
                    }
                }

            } catch (NullPointerException e) {
                // Kept and logged below only in a development environment, and then cleared so the
                // loop carries on.
                npe = e;
            } catch (ClosedSelectorException e) {
                log.info("Selector closed exception - stopping!");
                // The selector cannot be used once closed, so the loop is stopped.
                this.stop();
            } catch (CancelledKeyException cke) {
                log.trace("Key cancelled - skipping");
            } catch (Exception e) {
                // catch the full monty here
                try {
                    String msg = e.getMessage();
                    // Messages containing this text are logged at debug level, and every other
                    // exception is logged as an error before the loop goes on.
                    if (msg != null && msg.indexOf("Operation not permitted") > -1) {
                        log.debug("EPOLL: Operation not permitted Exception " + e);
                    } else {
                        log.error("Selector Exception - e=" + e, e);
                    }
                } catch (Throwable ex) {
                    // just in case getMessage() fails ...
                    ex.printStackTrace();
                }
            }
            if (npe != null) {
                if(SystemProperties.isDevEnv()) {
                    log.warn("Selector NullPointer", npe);
                }
                npe = null;
            }
        }
        log.debug("SelectorEngine stopped.");
        SystemOut.info(SelectorEngine.class, "run", "SelectorEngine stopped.");
    }

	@Override
	public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException {
		synchronized(INTERESTOP_MONITOR) {
			// The wakeup is done while holding the lock, so the loop stays at its synchronized
			// block until the register call has returned.
			selector.wakeup();
			NoInterestAcceptingChannel wrappedChannel = new NoInterestAcceptingChannel(channel);
			SelectionKey key = wrappedChannel.register(selector, op, attachment);
			return new SelectionKeyProxy(this, key);
		}
	}
	
	@Override
	public boolean addInterestOp(SelectionKey key, int op) {
		return changeInterestOps(key, op, true);
	}

	@Override
	public boolean removeInterestOp(SelectionKey key, int op) {
		return changeInterestOps(key, op, false);
	}

	/**
	 * Returns true only if the new ops were written. A null or invalid key, or one cancelled
	 * during the change, leaves the result false.
	 */
	private boolean changeInterestOps(SelectionKey key, int op, boolean add) {
		boolean result = false;
		if ((key != null) && (key.isValid())) {
			synchronized (INTERESTOP_MONITOR) {
				try {
					selector.wakeup();
					int ops = key.interestOps();
		            if (add) {
		                ops |= op;
		            } else {
		                // Clears the op bits from the mask. Example: interest 5 (read and write)
		                // with op 4 gives 5 & 0x7ffffffb = 1, which leaves read only.
		                ops &= 0x7fffffff ^ op;
		            }
		            key.interestOps(ops);
		            result = true;
				} catch (CancelledKeyException cke) {
		            log.trace("SelectorEngine - attempt to change ops on cancelled key");
		        } catch (NullPointerException npe) {
		            log.trace("NPE changing interest ops...ignoring - key=" + key);
		        }
			}
		}
		return result;
	}
}
