/*
 * Sends one protobuf request to a remote peer and blocks the calling thread until a response
 * arrives, stop is called, or the wait time runs out. sendAndBlock takes the shared WaitLock,
 * sends with this object as the reply target, and waits on the lock. receiveMessage, called by the
 * messaging layer, stores the reply and signals the same lock to wake the waiter. run lets it
 * execute on another thread and passes the result to the finishRun hook.
 */
package com.ixlatra.common.peer;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.google.protobuf.GeneratedMessage;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Self-blocking, peer requester.
 */
public class BlockingProtoRequester<Response extends GeneratedMessage> implements IMessageReceiverProxyTarget, Runnable {

    private static final Logger log = LoggerFactory.getLogger(BlockingRequester.class.getName());

    private static final long DEFAULT_WAIT_TIME = 60 * 1000; // 1 minutes is the default wait time
    protected final RemotePeer recipient;
    protected final RequestProtoWrapper requestMessage;
    private ResponseProtoWrapper response;
    /**
     * Maximum wait in milliseconds; it must be positive, which the assert in sendAndBlock checks
     * only when assertions are enabled.
     */
    protected long waitTime = DEFAULT_WAIT_TIME;
    protected final WaitLock lock = new WaitLock();

    public BlockingProtoRequester(final RemotePeer recipient, final RequestProtoWrapper request) {
        this.recipient = recipient;
        this.requestMessage = request;
    }

    /**
     * Returns this so the call can be chained before run or sendAndBlock.
     */
    public BlockingProtoRequester setWaitTime(long delay) {
        this.waitTime = delay;
        return this;
    }

    @Override
    public void run() {
        final ResponseProtoWrapper response = sendAndBlock();
        finishRun(response);
    }

    /**
     * Called by run with the same value sendAndBlock returned, which may be null.
     */
    public void finishRun(final ResponseProtoWrapper response) {
        // override to perform last updates.
    }


    /**
     * Returns null when sending fails, the wait times out or is interrupted, or stop wakes it
     * before a reply; otherwise it returns the stored reply.
     */
    public ResponseProtoWrapper sendAndBlock() {

        ResponseProtoWrapper wrapper = null;

        assert (waitTime > 0);

        long start = System.currentTimeMillis();
        boolean signaled = false;
        try {
            lock.lock();
            if (log.isTraceEnabled()) {
                log.trace("BLOCKING REQUEST:: SEND & WAIT " + requestMessage + " to " + recipient + ", waitTime=" + waitTime);
            }
            boolean sent = false;
            try {
                recipient.sendRequest(this.requestMessage, this);
                sent = true;
            } catch (PeerUnavailableException e) {
                log.debug("BLOCKING REQUEST:: Peer unavailable while sending message to peer=" + recipient + ", message="
                        + this.requestMessage.getClass().getName());
            } catch (PeerException e) {
                log.warn("BLOCKING REQUEST:: Unable to send message to peer=" + recipient + ", message="
                        + this.requestMessage.getClass().getName() + " : " + e, e);
            }
            if (!sent) {
                log.debug("BLOCKING REQUEST:: Unable to send, probably not connected to recipient=" + recipient);
                // Returning here still runs the finally block, so the lock is released and cleanup
                // runs even when nothing was sent.
                return wrapper;
            }

            signaled = await();

        } catch (InterruptedException e) {
            // Keep the interrupt status so callers can see it.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
            cleanup();
        }

        // Measured from before the lock was taken, so it includes any time spent waiting for the
        // lock and sending.
        long duration = System.currentTimeMillis() - start;
        if (!signaled) {
            log.debug("BLOCKING REQUEST:: No response, done waiting for response. duration(ms)=" + duration + ", " + this
                    + ", peer=" + recipient);
            return wrapper;
        } else if (response == null) {
            log.debug("BLOCKING REQUEST:: No response, stopped. duration(ms)=" + duration + ", " + this
                    + ", peer=" + recipient);
        }

        return this.response;
    }

    /**
     * Stop waiting for the response before the waitTime has expired.
     */
    public void stop() {
        log.info("BLOCKING REQUEST:: STOP CALLED. " + this + ", peer=" + recipient);
        // Signals the same lock as receiveMessage, so the waiter cannot tell a stop from a reply
        // except by the null response.
        WaitLock.signalAll(lock);
    }

    protected boolean await() throws InterruptedException {
        // Its result becomes signaled in sendAndBlock, where false is treated as a timeout.
        boolean signaled = lock.await(waitTime, TimeUnit.MILLISECONDS);
        return signaled;
    }

    protected void cleanup() {
        // NOTHING
    }


    @SuppressWarnings("unchecked")
    public void receiveMessage(final ProtoWrapper wrapper, final Response responseMessage) {
        // The wrapper must be a ResponseProtoWrapper, or this cast throws before the waiter is
        // signaled.
        this.response = (ResponseProtoWrapper) wrapper;
        if (log.isTraceEnabled()) {
            log.trace("BLOCKING REQUEST:: RECEIVE " + responseMessage + " for " + requestMessage + " to " + recipient);
        }
        WaitLock.signalAll(lock);

    }

    public ResponseProtoWrapper getResponseMessage() {
        return this.response;
    }

}
