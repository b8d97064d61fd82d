/*
 * Passes messages from sending threads to one daemon receive thread, started in the constructor,
 * which hands each message to the sender's session. One monitor guards the shared state: the list,
 * the byte total and the wake-ups. Delivery itself happens outside that monitor. Capacity is the
 * sum of message lengths rather than a message count. When the queue is full, discardable messages
 * are rejected and others block until the receiver frees space or the sender closes.
 */
package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.net.IOCounter;

import java.util.LinkedList;

public class DirectMessageQueue {
  private static final Logger log = Logger.getLogger(DirectMessageQueue.class.getName());

  private int currentSize;

  private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();
  /**
   * 2 * 1024 * 1024 = 2,097,152 bytes.
   */
  private int maxSize = 1024 * 1024 * 2;
  private final Object[] monitor = new Object[0];

  private final DirectMessageSender sender;

  DirectMessageQueue(DirectMessageSender sender, String workerName) {
    this.sender = sender;
    new ReceiveWorker(workerName).start();
  }

  /**
   * Frees the shared-memory buffers of undelivered messages and wakes every waiter, so blocked
   * senders and the receiver see the closed sender and leave their loops.
   */
  void close() {
    synchronized (monitor) {
      for (IMessage pending : messageList) {
        if (pending instanceof ISharedMemoryMessage) {
          ((ISharedMemoryMessage) pending).getSharedMemoryBuffer().free();
        }
      }
      messageList.clear();
      currentSize = 0;
      monitor.notifyAll();
    }
  }

  void sendMessage(final IMessage message, final boolean discardable) throws MessageDiscardedException, MessagingClosed, MessageException {
    synchronized (monitor) {
      int len = message.length();
      // Once the sender is closed the loop ends, and the method returns without queuing the
      // message or throwing.
      while (!sender.isClosed()) {
        long now = System.currentTimeMillis();
        // An empty queue always accepts, and the check uses the total before adding, so the limit
        // can be overshot. At 2,000,000 bytes queued, a 500,000-byte message is accepted and the
        // total becomes 2,500,000; later non-discardable sends then wait.
        if (messageList.isEmpty() || currentSize < maxSize) {
          sender.getIoCounter().addWrite(len, now);
          sender.setLastWriteTime(now);
          messageList.add(message);
          currentSize += len;
          monitor.notify();
          break;
        } else if (discardable) {
          if (log.isTraceEnabled()) {
            log.trace("DIRECT send...full but discardable so return: message=" + message);
          }
          throw new MessageDiscardedException(len);
        } else {
          try {
            monitor.wait();
            if (log.isTraceEnabled()) {
              log.trace("DIRECT After waiting to enqueue. waited(ms)=" + (System.currentTimeMillis() - now));
            }
          } catch (InterruptedException e) {
            // Clears the interrupt status and loops back to re-check capacity and closure.
            Thread.interrupted();
          }
        }
      }
    }
  }

  private final void receiveMessages() {
    while (!sender.isClosed()) {
      IMessage message = null;
      synchronized (monitor) {
        if (messageList.size() > 0) {
          message = messageList.removeFirst();
        }
        if (message != null) {
          long now = System.currentTimeMillis();
          int len = message.length();
          IOCounter io = sender.getIoCounter();
          if (io != null) {
            io.addRead(len, now);
          }
          sender.setLastReadTime(now);
          currentSize -= len;
          monitor.notify();
        } else {
          long startTime = System.currentTimeMillis();
          try {
            if (!sender.isClosed()) {
              monitor.wait();
            }
          } catch (InterruptedException e) {
            Thread.interrupted();
          }
          if (log.isTraceEnabled()) {
            log.trace("DIRECT After waiting to dequeue. waited(ms)=" + (System.currentTimeMillis() - startTime));
          }
        }
      }
      // Delivery runs outside the monitor so senders can keep enqueuing while the session handles
      // this message.
      if (message != null) {
        try {
          // Messages here are passed as objects and never decoded, so a response's request context
          // is attached at this point instead of in fromBytes.
          if (message instanceof ResponseMessage) {
            ((ResponseMessage) message).loadMessageContext();
          }
          try {
            sender.getSession().receiveMessage(message);
          } finally {
            // Freed in finally so the buffer is released even when receiveMessage throws.
            if (message instanceof ISharedMemoryMessage) {
              ((ISharedMemoryMessage) message).getSharedMemoryBuffer().free();
            }
          }
        } catch (Throwable e) {
          // Any failure is logged and swallowed so the receive thread stays alive for later
          // messages.
          DebugException d = new DebugException("DIRECT Exception receiving message for session=" + sender.getSession() + ", " + e, e);
          log.warn(d.getMessage(), d);
        }
      }
    }
  }

  boolean isActive() {
    return currentSize > 0;
  }

  int getNumberPendingMessages() {
    return messageList.size();
  }

  private class ReceiveWorker extends Thread {
    public ReceiveWorker(String threadName) {
      super(threadName);
      setDaemon(true);
    }

    @Override
    public void run() {
      receiveMessages();
    }
  }
}
