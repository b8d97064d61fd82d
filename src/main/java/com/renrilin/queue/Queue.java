package com.renrilin.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple queue allowing threads to wait until an item is added.
 */
public class Queue<T> {
    private final LinkedList<T> list = new LinkedList<T>();
    private boolean closed;

    /**
     * Adds object to the end of the Queue.
     * @param obj
     */
    public synchronized void add(T obj) {
        list.add(obj);
        // notify wakes a single waiter, matching the single item added.
        notify();
    }

    /**
     * Add an object to the queue. If first, add to the top of the queue.
     * @param obj
     * @param first
     */
    public synchronized void add(T obj, boolean first) {
        if (first) {
            list.addFirst(obj);
        }
        else {
            list.add(obj);
        }
        notify();
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized boolean remove(T obj) {
        boolean removed = list.remove(obj);
        notify();
        return removed;
    }

    public synchronized boolean contains(T obj) {
        return list.contains(obj);
    }

    public synchronized List<T> getCopy() {
        return new ArrayList<T>(list);
    }

    public synchronized List<T> getCopy(int num) {
        int toIndex = Math.min(num, list.size());
        return new ArrayList<T>(list.subList(0, toIndex));
    }

    /**
     * closed is set before clearing so isClosed loops stop; notifyAll wakes every thread waiting
     * in removeFirst.
     */
    public void close() {
        closed = true;
        synchronized (this) {
            list.clear();
            notifyAll();
        }
    }

    /**
     * Does not loop. When empty it waits once and returns null, so callers must accept null and
     * call again. An interrupt also yields null, with the status left cleared.
     */
    public synchronized T removeFirst() {
        T obj;
        if (list.size() > 0)
            obj = list.removeFirst();
        else
            obj = null;
        if (obj == null)
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        return obj;
    }

    /**
     * 
     * @return number of jobs in the queue
     */
    public int size() {
        return list.size();
    }
}
