package com.renrilin.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition to wait on. A waiter holds the lock and calls {@link #await}; another
 * thread wakes every waiter with {@link #signalAll(WaitLock)}.
 */
public class WaitLock extends ReentrantLock {
	private static final long serialVersionUID = -2373101452004810398L;

	private final Condition condition = newCondition();

	/** Waits, holding the lock, until signalled or the time is up; false if the time ran out. */
	public boolean await(long time, TimeUnit unit) throws InterruptedException {
		return condition.await(time, unit);
	}

	/** Takes the lock and wakes every thread waiting on it; a null lock is ignored. */
	public static void signalAll(WaitLock waitLock) {
		if (waitLock != null) {
			waitLock.lock();
			try {
				waitLock.condition.signalAll();
			} finally {
				waitLock.unlock();
			}
		}
	}
}
