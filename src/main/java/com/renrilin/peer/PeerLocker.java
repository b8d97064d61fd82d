/*
 * Hands out one Lock object per peer id, so one thread can wait on it while another stores a
 * result and wakes the waiters.
 */
package com.renrilin.peer;

import java.util.HashMap;
import java.util.Map;

class PeerLocker {

	private final Map<String, Lock> locker = new HashMap<String, Lock>();

	private static String key(long peerId) {
		return "LOCK-" + peerId;
	}

	/**
	 * Created on first request; the same instance is returned for an id until removeLock.
	 */
	Lock getLock(long peerId) {
		Lock lock;
		String key = key(peerId);
		synchronized (locker) {
			if (!locker.containsKey(key)) {
				locker.put(key, new Lock());
			}
			lock = locker.get(key);
		}
		return lock;
	}

	Lock removeLock(long peerId) {
		String key = key(peerId);
		synchronized (locker) {
			return locker.remove(key);
		}
	}

	/**
	 * Creates the lock if it is absent. A null result leaves any earlier result in place, but
	 * waiters are still woken.
	 */
	void notifyLock(long peerId, Object result) {
		Lock lock = getLock(peerId);
		if (lock != null) {
			synchronized (lock) {
				if (result != null) {
					lock.setResult(result);
				}
				lock.notifyAll();
			}
		}
	}

	static class Lock {
		private Object result;

		Object getResult() {
			return result;
		}

		void setResult(Object result) {
			this.result = result;
		}
	}
}
