/*
 * Thread that takes items from a Queue and passes each one to handle until the queue reports
 * closed; getItem exposes the item being handled.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;

public abstract class QueueWorker<T> extends Thread {
    private static final Logger log = Logger.getLogger(QueueWorker.class.getName());

    protected final Queue<T> queue;
    private T item;

    public QueueWorker(String threadName, Queue<T> queue) {
        super(threadName);
        this.queue = queue;
    }

    public T getItem() {
        return item;
    }

    @Override
    public void run() {
        while (!this.queue.isClosed())
            try {
                T dvc;
                // Queue.removeFirst waits when the list is empty and then returns null after any
                // notify, so a null result just loops back.
                synchronized (this.queue) {
                    dvc = this.queue.removeFirst();
                    item = dvc;
                }
                if (dvc != null) {
                    handle(dvc);
                    item = null;
                }
            } catch (Throwable e) {
                log.warn("Exception handling item in QueueWorker! " + e + ", " + this, e);
            }
    }

    protected abstract void handle(T dvc);
}
