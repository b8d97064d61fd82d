package com.renrilin.nio.net;

import com.renrilin.logging.Logger;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Thread-aware, monitored queue for Buffers.
 */
public final class SendBufferQueue {
	private static final Logger log = Logger.getLogger(SendBufferQueue.class.getName());

	/**
	 * A private lock object, so outside code cannot synchronize or wait on the queue's monitor.
	 */
	private final class Monitor {}
	
	/**
	 * Thrown when this queue has been closed.
	 */
	public static final class ClosedException extends IOException {
		private static final long serialVersionUID = 1711111891558207824L;
		
		public ClosedException(SendBufferQueue bq) {
			super("BlockingQueue has been closed. " + bq);
		}
		@Override
		public String toString() {
			return "SendBufferQueue.Closed: " + getMessage();
		}
	}
	
	/**
	 * Thrown when items are discarded
	 */
	public static final class DiscardedException extends IOException {
		private static final long serialVersionUID = 1749899363436468020L;
	}
	
	private final LinkedList<DataBufferList> items = new LinkedList<DataBufferList>();
	private final LinkedList<DataBufferList> priorityItems = new LinkedList<DataBufferList>();
	
	private DataBufferList current;
	private boolean closed;
	
	/**
	 * queueSize is the sum of getOriginalTotalBytes over both lists, and numItems is their
	 * combined count. Both change only under monitor.
	 */
	private int queueSize;
	private int maxSize;
	/**
	 * Starts at 0, so priority items get no extra room until setPriorityOverflow is called.
	 */
	private int priorityOverflow;
	private int numItems;
	private int waitingCount;
	private int waitingPriorityCount;
	
	private final Monitor monitor = new Monitor();
	private final IConnection connection;
	
	public SendBufferQueue(IConnection connection, int maxSize) {
		// Unlike the assert in setMaxSize, this check runs even with assertions disabled.
		if (maxSize < 1)
			throw new RuntimeException("Queue size must be at least 1!");
		this.connection = connection;
		this.maxSize = maxSize;
	}
	
	/**
	 * Set the max size of this queue in bytes.
	 * 
	 * @param maxSize Max size in bytes.
	 */
	public final void setMaxSize(final int maxSize) {
		assert maxSize > 0;
		synchronized (monitor) {
			this.maxSize = maxSize;
		}
	}
	
	/**
	 * Set the (extra) size that priority DataBufferLists are allowed to be to the main queue size.
	 * 
	 * @param priorityOverflow bytes
	 */
	public void setPriorityOverflow(final int priorityOverflow) {
	    assert priorityOverflow > 0;
		synchronized (monitor) {
		    this.priorityOverflow = priorityOverflow;
		}
    }

    /**
	 * Add an item to this queue, waiting for capacity if necessary.
	 * 
	 * @param newItem Item to add.
	 * @throws ClosedException If the queue has been closed.
	 * @throws DiscardedException If the queue is full and the item is discardable.
	 */
	public final void enqueue(final DataBufferList newItem)
		throws ClosedException, DiscardedException
	{
		synchronized (monitor) {
			checkClosed();
			
			if (addToList(newItem))
				return;
			
			final boolean finer = log.isTraceEnabled();
			
			// Discardable items never wait: a full queue rejects them at once.
			if (newItem.isDiscardable()) {
				if (finer)
					finer("enqueue...discarding: newItem="+newItem.hashCode() +":"+ newItem);

				throw new DiscardedException();
			}
			boolean justCheckedCapacity = true;
			// getNext and close use the waiter counts to decide whether to notify. close zeroes
			// them because a waiter that leaves through ClosedException skips the decrements
			// below.
			waitingCount++;
			final boolean priority = newItem.isPriority();
			if (priority)
			    waitingPriorityCount++;
			if (finer)
				finer("enqueue...waiting: newItem="+newItem.hashCode() +":"+ newItem);
			
			long startTime = System.currentTimeMillis();
			// The first pass skips the capacity check that just failed and waits for a notify.
			// Non-priority items are not added while priority items are waiting.
		    for (;;) {
				checkClosed();
    			if ((priority || waitingPriorityCount == 0) && !justCheckedCapacity && addToList(newItem)) {
    				break;
    			}
    			// Start waiting (and looping). 
    			if (justCheckedCapacity)
    				justCheckedCapacity = false;
				// An interrupt clears the flag and the thread keeps waiting; only close or free
				// capacity ends the wait.
				try {
					monitor.wait();
				} catch (InterruptedException ie) {
					// ignore
					Thread.interrupted();
				}
			}
		    if (finer)
		    	finer("Waiting item has been added...returning: waited(ms)="+(System.currentTimeMillis()-startTime)
		    		+", cnt="+waitingCount+", pcnt="+waitingPriorityCount+", newItem="+newItem.hashCode()+":"+newItem);
			if (priority)
			    waitingPriorityCount--;
		    waitingCount--;
		    // Wake the remaining waiting threads.
		    if (waitingCount > 0)
		    	monitor.notifyAll();
		}
	}

	private final void checkClosed() throws ClosedException {
		if (closed)
			throw new ClosedException(this);
	}

	/**
	 * Try to add item to list.  Check queue's capacity and return true only if added.
	 *
	 * @param newItem The item to add.
	 * @return true if the item was added.
	 */
	private final boolean addToList(final DataBufferList newItem) {
		boolean added = false;
		if (isCapacityAvailable(newItem)) {
			final int numBytes = newItem.getOriginalTotalBytes();
			if (newItem.isPriority())
			    priorityItems.add(newItem);
			else
			    items.add(newItem);
			queueSize += numBytes;
			numItems++;
			added = true;
			// Every successful add requests write interest, even when it is already set.
			connection.getContext().addWriteInterest();
		}
		return added;
	}

	/**
	 * Returns true if adding this item will not increase the queue's size
	 * beyond its max configured size (plus the priority overflow for priority items).
	 * <p>
	 * The first item in the queue is always allowed.
	 * 
	 * @param item The item to check. Do not modify this item ever.
	 * @return boolean
	 */
	private final boolean isCapacityAvailable(final DataBufferList item) {
		// Shortcut for the first item in the queue.
		if (numItems == 0)
			return true;
		
		// An item larger than maxSize is still taken when the queue is empty. Example: maxSize
		// 1000, priorityOverflow 200, queueSize 900. A 150-byte normal item is refused (1050 >
		// 1000), while a 150-byte priority item is accepted (1050 <= 1200).
		int numBytes = item.getOriginalTotalBytes();
		int i = queueSize + numBytes;
		int maxSize = this.maxSize;
		return i <= maxSize + (item.isPriority() ? priorityOverflow : 0);
	}
	

	/**
	 * Get the next item on the queue.  Assumes the caller is fully done (successfully)
	 * with the current item and should be discarded.
	 * 
	 * @return the next item in the queue or null if none.
	 * @throws ClosedException If the queue has been closed.
	 */
    public final DataBufferList getNext() throws ClosedException {
		synchronized (monitor) {
			checkClosed();
			
			final boolean finest = log.isTraceEnabled();
		
			// On the first call current is null, so nothing is removed and the head is returned.
			if (current != null) {
				if (finest)
					log.trace("getNext(): Removing current. "+this);
							    
			    // current was the head of one list. Removing by its priority flag takes it from
			    // the right list even if priority items arrived after it was chosen.
			    if (current.isPriority())
			    	priorityItems.removeFirst();
			    else
			    	items.removeFirst();
				queueSize -= current.getOriginalTotalBytes();
				numItems--;
			}
			
			// Even if we're done, we should notify existing (waiting) threads
			if (waitingCount > 0)
			    monitor.notifyAll();
			
			if (numItems == 0) {
				assert(queueSize == 0);

				// remove interest because all items are complete.
				connection.getContext().removeWriteInterest();
                current = null;
			} else {
			    // Priority items go before ordinary ones, and each list is taken in FIFO order.
			    if (priorityItems.size() > 0) {
			        current = priorityItems.getFirst();
			    } else
			        current = items.getFirst();
			}
			
			if (finest)
				log.trace("getNext(): Returning current. "+this);
			
			return current;
		}
	}
	
	/**
	 * Close this queue.
	 */
	public final void close() {
		synchronized (monitor) {
			// Pending items are dropped, and waiting enqueuers wake up and throw ClosedException.
			closed = true;
			waitingCount = 0;
			waitingPriorityCount = 0;
			items.clear();
			priorityItems.clear();
			numItems = 0;
			current = null;
			monitor.notifyAll();
		}
	}
	
	
	private final void finer(String msg) {
		log.trace(msg+": "+this);
	}
	/**
	 * @return The contents of this queue as a String.
	 */
	@Override
	public String toString() {
		// Do not synchronize on monitor in this method.
		StringBuilder buffer = new StringBuilder();
		buffer.append("SendBufferQueue[");
		buffer.append("current=").append(current);
		buffer.append(", closed=").append(closed);
		buffer.append(", queueSize=").append(queueSize);
		buffer.append(", maxSize=").append(maxSize);
		buffer.append(", numItems=").append(numItems);
		buffer.append(", waitingCount=").append(waitingCount);
		buffer.append(", waitingPriorityCount=").append(waitingPriorityCount);
		buffer.append(", items.size()=").append(items.size());
		buffer.append(", priorityItems.size()=").append(priorityItems.size());
		buffer.append("]");
		return buffer.toString();
	}
}
