/*
 * Sends one typed request message to a remote peer and blocks the caller until a typed response
 * arrives, stop is called, or the wait time runs out. sendAndBlock takes the shared WaitLock,
 * sends with this object as the reply target, then waits. receiveMessage stores the reply and
 * signals that lock to wake the waiter. run executes the same exchange for use on another thread
 * and hands the result to the overridable finishRun.
 */
package com.ixlatra.common.peer;

import com.renrilin.concurrent.WaitLock;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.util.concurrent.TimeUnit;

/**
 * Self-blocking, peer requester.
 */
public class BlockingRequester<Request extends RequestMessage, Response extends ResponseMessage> implements IMessageReceiverProxyTarget, Runnable {

    private static final Logger log = Logger.getLogger(BlockingRequester.class.getName());

    private static final long DEFAULT_WAIT_TIME = 60 * 1000; // 1 minutes is the default wait time
    protected final RemotePeer recipient;
    protected final Request requestMessage;
    private Response responseMessage;
    /**
     * Maximum wait in milliseconds; it must be positive, which the assert in sendAndBlock checks
     * only when assertions are enabled.
     */
    protected long waitTime = DEFAULT_WAIT_TIME;
    protected final WaitLock lock = new WaitLock();

    public BlockingRequester(final RemotePeer recipient, final Request requestMessage) {
        this.recipient = recipient;
        this.requestMessage = requestMessage;
    }

    /**
     * Returns this for chaining before run or sendAndBlock.
     */
    public BlockingRequester setWaitTime(long delay) {
        this.waitTime = delay;
        return this;
    }

    @Override
    public void run() {
        final Response response = sendAndBlock();
        finishRun(response);
    }

    /**
     * Receives exactly what sendAndBlock returned, null included.
     */
    public void finishRun(final Response response) {
        // override to perform last updates.
    }


    /**
     * The local response stays null, so every early return below yields null, and only a stored
     * reply is returned.
     */
    public Response sendAndBlock() {

        Response response = null;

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
                recipient.sendRequest(requestMessage, this);
                sent = true;
            } catch (PeerUnavailableException e) {
                log.debug("BLOCKING REQUEST:: Peer unavailable while sending message to peer=" + recipient + ", message="
                        + requestMessage.getClass().getName());
            } catch (PeerException e) {
                log.warn("BLOCKING REQUEST:: Unable to send message to peer=" + recipient + ", message="
                        + requestMessage.getClass().getName() + " : " + e, e);
            }
            if (!sent) {
                log.debug("BLOCKING REQUEST:: Unable to send, probably not connected to recipient=" + recipient);
                // The finally block still releases the lock and calls cleanup on this path.
                return response;
            }

            signaled = await();

        } catch (InterruptedException e) {
            // keep the interrupt status for the caller
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
            cleanup();
        }

        long duration = System.currentTimeMillis() - start;
        if (!signaled) {
            log.debug("BLOCKING REQUEST:: No response, done waiting for response. duration(ms)=" + duration + ", " + this
                    + ", peer=" + recipient);
            return response;
        } else if (responseMessage == null) {
            log.debug("BLOCKING REQUEST:: No response, stopped. duration(ms)=" + duration + ", " + this
                    + ", peer=" + recipient);
            return response;
        }

        return responseMessage;
    }

    /**
     * Stop waiting for the response before the waitTime has expired.
     */
    public void stop() {
        log.info("BLOCKING REQUEST:: STOP CALLED. " + this + ", peer=" + recipient);
        // Uses the same signal as a reply, so sendAndBlock tells the two apart only by whether
        // responseMessage is set.
        WaitLock.signalAll(lock);
    }

    protected boolean await() throws InterruptedException {
        // Its result is the signaled flag checked in sendAndBlock.
        boolean signaled = lock.await(waitTime, TimeUnit.MILLISECONDS);
        return signaled;
    }

    protected void cleanup() {
        // NOTHING
    }


    @SuppressWarnings("unchecked")
    public void receiveMessage(final Response responseMessage) {
        // The reply is stored before the signal, so a woken sendAndBlock can read it.
        this.responseMessage = responseMessage;
        if (log.isTraceEnabled()) {
            log.trace("BLOCKING REQUEST:: RECEIVE " + responseMessage + " for " + requestMessage + " to " + recipient);
        }
        WaitLock.signalAll(lock);

    }

    public Response getResponseMessage() {
        // Returns the last stored reply, or null if none arrived.
        return responseMessage;
    }

}
