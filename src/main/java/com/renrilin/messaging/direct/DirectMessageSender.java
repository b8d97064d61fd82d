/*
 * Acts as the sending side of an in-process session by routing each message into one of two
 * DirectMessageQueue instances. Messages implementing IInboundDirectMessage go to the inbound
 * queue and all others go to the outbound queue. Each queue is drained by its own thread into the
 * same session. The queues update this object's I/O counter and its last read and write times,
 * which the rate getters report. setSession creates both queues, so it must be called before
 * sendMessage, close, isActive or getNumberPendingMessages.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.net.IOCounter;
import com.renrilin.utils.Formatter;

public class DirectMessageSender implements IMessageSender {

  private Session session;
  private final IOCounter ioCounter = new IOCounter();
  private boolean closed;
  private DirectMessageQueue outboundQueue;
  private DirectMessageQueue inboundQueue;
  private long lastReadTime = System.currentTimeMillis();
  private long lastWriteTime = System.currentTimeMillis();

  void setSession(Session session) {
    this.session = session;
    String sid = Formatter.leftTrim("" + session.getSessionId(), 4);
    outboundQueue = new DirectMessageQueue(this, "DMORcvW-sId" + sid);
    inboundQueue = new DirectMessageQueue(this, "DMIRcvW-sId" + sid);
  }

  Session getSession() {
    return session;
  }

  @Override
  public void close() {
    // The old flag is read and the new one set under the lock, so only the first close calls
    // session.close; later calls still clear both queues.
    boolean alreadyClosed = false;
    synchronized (this) {
      alreadyClosed = closed;
      closed = true;
      // closed is set before the queues close, so their waiting threads see it when woken.
      outboundQueue.close();
      inboundQueue.close();
    }
    if (!alreadyClosed) {
      session.close();
    }
  }

  boolean isClosed() {
    return closed;
  }

  @Override
  public void sendMessage(final IMessage message) throws MessagingClosed, MessageException {
    // When their queue is full, discardable messages are rejected with MessageDiscardedException
    // instead of blocking the caller.
    boolean discardable = message instanceof IDiscardableMessage;
    boolean inbound = (message instanceof IInboundDirectMessage);
    if (inbound) {
      inboundQueue.sendMessage(message, discardable);
    } else {
      outboundQueue.sendMessage(message, discardable);
    }
  }

  @Override
  public long getLastReadTime() {
    return lastReadTime;
  }

  @Override
  public void setLastReadTime(long lastReadTime) {
    this.lastReadTime = lastReadTime;
  }

  @Override
  public long getLastWriteTime() {
    return lastWriteTime;
  }

  @Override
  public void setLastWriteTime(long lastWriteTime) {
    this.lastWriteTime = lastWriteTime;
  }

  @Override
  public IOCounter getIoCounter() {
    return ioCounter;
  }

  @Override
  public double getReadRateInBytesPerSec() {
    return ioCounter.getReadCounter().getRate();
  }

  @Override
  public double getAverageReadRateInBytesPerSec() {
    return ioCounter.getReadCounter().getAverageRate();
  }

  @Override
  public double getWriteRateInBytesPerSec() {
    return ioCounter.getWriteCounter().getRate();
  }

  @Override
  public double getAverageWriteRateInBytesPerSec() {
    return ioCounter.getWriteCounter().getAverageRate();
  }

  @Override
  public boolean isActive() {
    return outboundQueue.isActive() || inboundQueue.isActive();
  }

  @Override
  public int getNumberPendingMessages() {
    return outboundQueue.getNumberPendingMessages() + inboundQueue.getNumberPendingMessages();
  }
}
