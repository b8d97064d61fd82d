package com.renrilin.utils;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>
 * Description: An implementation of Queue which blocks queue.dequeue
 * until there is at least one object to return or the timeout has been reached
 * </p>
 */

public class BlockingQueue {

	static final protected Logger log = Logger.getLogger(BlockingQueue.class.getName());

	protected final LinkedList items = new LinkedList();
	protected final LinkedList waiting = new LinkedList();
	protected final Monitor monitor = new Monitor();
	protected int maxSize;
	protected int queueSize;
	protected boolean closed;

	public BlockingQueue(final int size) {
		if (size < 1) throw new RuntimeException("Queue size must be at least 1!");
		this.maxSize = size;
		this.queueSize = 0;
	}

	public BlockingQueue() {
		this(Integer.MAX_VALUE);
	}

	/**
	 * The new limit is not checked against size or the current count; it applies at the next
	 * hasRoom call.
	 */
	public void setMaxSize(final int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Only needs to be overriden if someone wants different functionality for determining sizes
	 */
	protected void decrementQueueSize(final Object queued) {
		this.queueSize--;
	}

	/**
	 * Only needs to be overriden if someone wants different functionality for determining sizes
	 */
	protected void incrementQueueSize(final Object newItem) {
		this.queueSize++;
	}

	/**
	 * Only needs to be overriden if someone wants different functionality for determining sizes
	 */
	protected boolean hasRoom(final Object newItem) {
		return this.queueSize < this.maxSize;
	}

	/**
	 * Enqueues with no timeout (timeout = 0); if the item has to wait, this blocks until it is added
	 */
	public void enqueue(final Object newItem) throws ClosedException {
		this.enqueue(newItem, 0);
	}

	/**
	 * Adds an item to the queue - waits for either the item to be added or the timeout in ms has
	 * been reached
	 */
	public void enqueue(final Object newItem, final long waitTime) throws ClosedException {
		synchronized (this.monitor) {
			this.checkClosed();

			// Don't add until waiting is handled (if any)
			if (this.waiting.isEmpty() && this.addToList(newItem)) {
				this.monitor.notify();
			} else {
				// add item to the waiting list
				final BlockingQueue.WaitingItem wi = new BlockingQueue.WaitingItem(newItem);
				this.waiting.add(wi);

				// wait for BQ to remove from waiting and add the new item
				if (waitTime >= 0) {
					final boolean finer = BlockingQueue.log.isTraceEnabled();
					if (finer) {
						this.finer("enqueue...waiting: waitTime=" + waitTime + ", newItem=" + newItem.hashCode() + ":" + newItem);
					}
					final long startTime = System.currentTimeMillis();
					do {
						try {
							// wait(0) has no time limit, and waitedLongEnough is never true for 0,
							// so a zero waitTime loops until the item is added or the queue
							// closes.
							this.monitor.wait(waitTime);
						} catch (final InterruptedException e) {
							// An interrupt does not end the wait; the flag is cleared and the loop
							// continues.
							Thread.interrupted();
						}
						// close() wakes every waiter, and each one then leaves through
						// ClosedException.
						this.checkClosed();
					} while (!(wi.added || this.waitedLongEnough(waitTime, startTime)));
					if (finer) {
						this.finer("Waiting item has been added or we waited long enough...returning: waited(ms)=" + (System.currentTimeMillis() - startTime) +
							", newItem=" + newItem.hashCode() + ":" + newItem);
					}
				}
			}
		} // end sync
	}

	/**
	 * Determines if the BQ contains the object
	 */
	public final boolean contains(final Object o) {
		synchronized (this.monitor) {
			return items.contains(o);
		}
	}

	/**
	 * Just checks if the BQ is closed. If so, throws an exception.
	 */
	private void checkClosed() throws ClosedException {
		if (this.closed) throw new ClosedException(this);
	}

	protected boolean addToList(final Object newItem) {
		boolean added = false;
		if (this.hasRoom(newItem)) {
			this.incrementQueueSize(newItem);
			this.items.add(newItem);
			added = true;
		}
		return added;
	}

	/**
	 * Sets no timeout (timeout = 0)
	 */
	public Object dequeue() throws ClosedException {
		return this.dequeue(0);
	}

	/**
	 * A timeout of 0 waits until there is an object available; a timeout of -1 returns at once
	 */
	public Object dequeue(final long waitTime) throws ClosedException {
		return this.dequeue(waitTime, false);
	}

	public Collection dequeueAll() throws ClosedException {
		return this.dequeueAll(0);
	}

	public Collection dequeueAll(final long waitTime) throws ClosedException {
		return (Collection) this.dequeue(waitTime, true);
	}

	/**
	 * Removes the first object, or, when all is set, copies the LinkedList into a Collection and
	 * then clears the LinkedList.
	 */
	protected Object dequeue(final long waitTime, final boolean all) throws ClosedException {
		synchronized (this.monitor) {
			this.checkClosed();

			Object o = null;
			// Waits until there is an object available to return.
			if (this.hasItemToDequeue(waitTime)) {
				if (all) {
					o = new ArrayList(this.items);
					this.items.clear();
					// The queueSize field is set directly, so decrementQueueSize is not called for
					// the drained items.
					this.queueSize = 0;
				} else {
					o = this.items.removeFirst();
					this.decrementQueueSize(o);
				}
				// Releasing a waiting item if nesc.
				if (this.waiting.size() > 0) {
					// Only the head of the waiting list is moved per dequeue, even after
					// dequeueAll empties the list. notifyAll wakes every producer; the one whose
					// item was added sees added set, and the rest wait again.
					this.addWaiting();
					this.monitor.notifyAll();
				}
			}
			return o;
		} // end sync
	}

	protected void addWaiting() {
		final BlockingQueue.WaitingItem wo = (BlockingQueue.WaitingItem) this.waiting.getFirst();
		if (this.addToList(wo.newItem)) {
			if (BlockingQueue.log.isTraceEnabled()) this.finer("addWaiting...added: newItem=" + wo.newItem.hashCode() + ":" + wo.newItem);
			wo.added = true;
			this.waiting.removeFirst();
		}
	}

	/**
	 * A waitTime of -1 checks once, 0 waits until an item arrives, and a positive value waits
	 * about that many ms. startTime is only needed in the positive case.
	 */
	private boolean hasItemToDequeue(final long waitTime) {
		long startTime = 0;
		if (waitTime > 0) startTime = System.currentTimeMillis();
		while (this.items.size() == 0) {
			if (this.waiting.size() > 0) {
				final String msg = "SEVERE! items list is empty but waiting has items...unexpected situation!! - items.size=" + this.items.size() +
					", waiting.size=" + this.waiting.size() + ", waiting=" + this.waiting;
				BlockingQueue.log.error(msg, new DebugException(msg));
			}
			if (waitTime == -1) break;
			try {
				this.monitor.wait(waitTime);
			} catch (final InterruptedException e) {
				Thread.interrupted();
			}
			this.checkClosed();
			if (this.items.size() == 0 && this.waitedLongEnough(waitTime, startTime)) break;
		}
		return this.items.size() != 0;
	}

	private boolean waitedLongEnough(final long waitTime, final long startTime) {
		// Zero and negative waitTimes never time out here.
		return waitTime > 0 ? (System.currentTimeMillis() - startTime >= waitTime) : false;
	}

	/**
	 * A null result means the queue is empty, unless a null was enqueued.
	 */
	public final Object front() {
		synchronized (this.monitor) {
			final Object o = (this.items.size() > 0) ? this.items.getFirst() : null;
			return o;
		}
	}

	public void close() {
		synchronized (this.monitor) {
			this.closed = true;
			this.items.clear();
			this.waiting.clear();
			this.monitor.notifyAll();
		}
	}

	public final int size() {
		synchronized (this.monitor) {
			return this.items.size();
		}
	}

	/**
	 * A private lock type keeps outside code from synchronizing or notifying on the queue's
	 * monitor.
	 */
	private class Monitor {
	}

	protected final class WaitingItem {

		public WaitingItem(final Object newObject) {
			this.newItem = newObject;
		}

		public boolean added;
		public Object newItem;
	}

	protected final void finer(final String msg) {
		BlockingQueue.log.trace("BQ-" + this.hashCode() + ": " + msg);
	}

	public static class ClosedException extends RuntimeException {
		public ClosedException(final BlockingQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}

		private static final long serialVersionUID = 1711111891558207824L;
	}

}
