package com.renrilin.event;

import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;

/**
 * Extension of a Publisher that forces all events through a message queue.
 * <p/>
 * If an object listens for a number of events and in one of them sends an event that another listener
 * is listening for, we're effectively making a recursive call.  By putting the event in a queue to be handled,
 * we keep the stack traces much smaller, which is good for debugging
 * <p/>
 * There is some overhead, so if speed is a essential, the QueuePublisher might not be the best option.
 *
 */

public class QueuePublisher extends Publisher {

  private final Queue<IEvent> queue = new Queue<IEvent>();

  public QueuePublisher(String workerName) {
    workerName = workerName == null ? hashCode() + "" : workerName;
    new PublisherWorker("QPub-" + workerName, queue).start();
  }

  public QueuePublisher() {
    this(null);
  }

  public void close() {
    queue.close();
  }

  public void send(IEvent event) {
    queue.add(event);
  }

  /*Use this to avoid the queue (for efficiency)*/

  public void sendSynch(IEvent event) {
    sendEvent(event);
  }

  private class PublisherWorker extends QueueWorker<IEvent> {
    public PublisherWorker(String threadName, Queue<IEvent> queue) {
      super(threadName, queue);
    }

    protected void handle(IEvent event) {
      QueuePublisher.this.sendEvent(event);
    }
  }
}
