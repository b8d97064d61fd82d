/*
 * Keeps the state of one messaging connection: receivers registered per message type, a key/value
 * container that holds the MessageContext of each pending request under its request id, cipher
 * pairs, MAC secrets and per-direction nonce managers. Incoming messages pass through
 * receiveMessage, which picks a receiver with findReceiver and, if none matches, retries once with
 * the legacy equivalent of a proto message. Outgoing messages pass through sendMessage, which
 * converts between proto and legacy form according to usingProtoMoverHeaders before handing them
 * to the sender. sendRequest must store the request's context before sending, so that
 * ResponseProtoWrapper.fromBytes can load it by requestId and then remove it.
 */
package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.net.Inet4Address;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.utils.Time;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Session {

    /**
     * Minimum gap, one minute in milliseconds, between two discard warnings written by
     * trackDiscarded; discards within the gap are only counted.
     */
    private static final long DISCARDED_LOG_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private static final Logger log = Logger.getLogger(Session.class.getName());

    /**
     * One receiver registration; because matching uses isAssignableFrom, a pair also covers every
     * subclass or implementation of its type.
     */
    private class Pair {

        Class<?> type;

        IMessageReceiver receiver;

        Pair(Class<?> type, IMessageReceiver receiver) {
            this.type = type;
            this.receiver = receiver;
        }
    }

    private final long sessionId;

    private final IMessageSender sender;

    private IMessageFactory messageFactory;

    private IMessageProvider messageProvider;

    private ISessionListener listener;

    private ICipherPair cipherPair;

    private ICipherPair headerCipherPair;

    private byte[] clientWriteMacSecret;

    private byte[] serverWriteMacSecret;

    private boolean isLocal = false;

    /**
     * Ordered so that a type always sits before its registered subtypes; findReceiver scans from
     * the end, so the most specific match wins.
     */
    private final ArrayList<Pair> messageTypes = new ArrayList<Pair>();

    /**
     * Shared by arbitrary put/get callers and by the request contexts stored under boxed Long
     * request ids; getMessageContext casts whatever is stored under such a key, so other values
     * must not use those keys.
     */
    private final Map<Object, Object> container = new HashMap<Object, Object>();

    private Location localLocation;

    private Location remoteLocation;

    private final long startedTime;

    private boolean closed;

    private boolean direct;

    private Exception startException;

    private boolean usingProtoMoverHeaders = false;
    private boolean hasEncryptedHeaders = false;
    /**
     * Cleared again by close().
     */
    private boolean blacklisted;

    /**
     * Totals never reset; the SinceLastLog counters are zeroed after each warning, and
     * lastDiscardedLogTz starts at 0 so the first discard always logs.
     */
    private int discardedCount;
    private long discardedBytes;
    private int discardedCountSinceLastLog;
    private long discardedBytesSinceLastLog;
    private long lastDiscardedLogTz;
    /**
     * Sending and receiving each get their own manager, created once in the constructor and never
     * replaced.
     */
    private final NonceManager sendingNonceManager;
    private final NonceManager receivingNonceManager;

    /**
     * Listener, factory and provider stay null until set; close() only warns if no provider was
     * set.
     */
    public Session(long sessionId, IMessageSender sender) {
        sendingNonceManager = NonceManager.CreateNonceManager();
        receivingNonceManager = NonceManager.CreateNonceManager();
        this.sessionId = sessionId;
        this.sender = sender;

        this.startedTime = Time.getNowInMillis();
    }

    public Session(long sessionId, IMessageSender sender, ISessionListener listener) {
        this(sessionId, sender);
        this.listener = listener;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public IMessageFactory getMessageFactory() {
        return messageFactory;
    }

    public void setMessageFactory(IMessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public IMessageProvider getMessageProvider() {
        return messageProvider;
    }

    public void setMessageProvider(IMessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public ISessionListener getSessionListener() {
        return listener;
    }

    public IMessageSender getMessageSender() {
        return sender;
    }

    /**
     * Rejects with ClassCastException any type that is neither an IMessage nor a protobuf Message,
     * so protobuf classes can be registered directly.
     */
    public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) {
        if (!IMessage.class.isAssignableFrom(messageType) && !Message.class.isAssignableFrom(messageType)) {
            throw new ClassCastException("Attempt to receiver for a non-message type: " + messageType);
        }

        // determine location where to insert pair so it is later found first
        int size = messageTypes.size();
        int i;
        Pair pair;
        Class<?> foundType = null;
        for (i = 0; i < size; ++i) {
            pair = messageTypes.get(i);
            // Stops at the first existing entry whose type is the new type or a subtype of it.
            // Example: with [FooMessage] registered, adding IMessage stops at index 0 and gives
            // [IMessage, FooMessage]; adding FooMessage to [IMessage] finds nothing and appends.
            if (messageType.isAssignableFrom(pair.type)) {
                // if same type, then it is an overwrite
                foundType = pair.type;
                break;
            }
        }

        Pair newPair = new Pair(messageType, receiver);
        // Only an exact type match replaces the old receiver; a strict subtype is shifted right,
        // and when nothing matched i equals size, so the pair is appended.
        if (foundType != null && foundType.equals(messageType)) {
            messageTypes.set(i, newPair);
        } else {
            messageTypes.add(i, newPair);
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Latest of the sender's read and write times, used in toString as the activity time.
     */
    public long getLastActivityTime() {
        return Math.max(getLastReadTime(), getLastWriteTime());
    }

    public final long getLastReadTime() {
        return sender.getLastReadTime();
    }

    public final long getLastWriteTime() {
        return sender.getLastWriteTime();
    }

    public boolean isActive() {
        return sender.isActive();
    }

    public void receiveMessage(IMessage message) {
        if (log.isDebugEnabled()) {
            if (message instanceof ProtoWrapper) {
                log.debug("Session.receiveMessage(" + ((ProtoWrapper) message).getMessage().getClass().getCanonicalName() + ")");
            } else {
                log.debug("Session.receiveMessage(" + message.getClass().getCanonicalName() + ")");
            }
        }
        // the find method searches from back to front, so that classes that may be
        // assigned to different receivers are found first by their most specific type
        IMessageReceiver receiver = findReceiver(message);
        if (receiver != null) {
            // if a receiver is found by message type, then use its setting
            receiver.receiveMessage(message);
        } else {
            // If we don't find a receiver for this message, try to convert it to a legacy message,
            // and then look for a receiver for that
            if (message instanceof ProtoWrapper && ProtoFactory.hasLegacyEquivalent((ProtoWrapper) message)) {
                // The legacy object replaces the message, so the retry and any warning below use
                // it; without a legacy equivalent the retry repeats the same lookup and finds
                // nothing again.
                message = ProtoFactory.convertToLegacy((ProtoWrapper) message);
            }

            // If we couldn't find a legacy message either, don't try again.
            IMessageReceiver retryingReceiver = findReceiver(message);
            if (retryingReceiver != null) {
                retryingReceiver.receiveMessage(message);
            } else {
                if (message instanceof ProtoWrapper) {
                    log.warn("**** No receiver assigned for message type " + ((ProtoWrapper) message).getMessage().getClass() + ", " + this);
                } else {
                    log.warn("**** No receiver assigned for message type " + message.getClass() + ", " + this);
                }
            }
        }
    }

    public void sendMessage(IMessage message) throws MessagingClosed, MessageException {
        try {
            // The session is set before any conversion, and again on the converted object below,
            // because conversion returns a new message.
            message.setSession(this);

            // Only legacy messages that implement IProtobufSerializable are upgraded; when no
            // proto equivalent exists the legacy message is sent unchanged.
            if (isUsingProtoMoverHeaders() && !(message instanceof ProtoWrapper) && message instanceof IProtobufSerializable) {
                // The message we're sending should be converted to protomover
                if (ProtoFactory.hasProtoEquivalent((IProtobufSerializable) message)) {
                    message = ProtoFactory.convertToProtoMessage((IProtobufSerializable) message);
                    message.setSession(this);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Session tried to convert '" + message.getClass().getCanonicalName() + "' " + "to proto,"
                                + " but could not find a proto equivalent." + " Sending the legacy message.");
                    }
                }
            }
            // We're supposed to convert this proto message to a legacy message before we send it.
            if (!isUsingProtoMoverHeaders() && message instanceof ProtoWrapper) {

                // There is no legacy type to convert to. Throw an exception.
                if (!ProtoFactory.hasLegacyEquivalent((ProtoWrapper) message)) {
                    throw new MessageException("Could not send Proto wrapped message "
                            + message.getClass().getCanonicalName() + ". "
                            + "Session requires legacy messages, and ProtoFactory could not find a legacy equivalent."
                            + " Check the type conversion map in ProtoFactory.");
                }

                // Convert the proto message to the legacy message it corresponds to.
                message = ProtoFactory.convertToLegacy((ProtoWrapper) message);
            }

            if (log.isDebugEnabled()) {
                if (message instanceof ProtoWrapper) {
                    log.info("Session.sendMessage(" + ((ProtoWrapper) message).getMessage().getClass().getCanonicalName());
                    log.info("messageHeader: " + ((ProtoWrapper) message).getMessageHeader().toString());
                } else {
                    log.info("Session.sendMessage(" + message.getClass().getCanonicalName() + ")");
                }
            }
            // Reached only after conversion, so the sender sees proto wrappers only when proto
            // headers are in use.
            sender.sendMessage(message);
        } catch (MessagingClosed e) {
            // A closed sender closes this whole session before the exception goes back to the
            // caller.
            log.debug("MessageSender is closed.  Closing session=" + this);
            close();
            throw e;
        } catch (MessageDiscardedException e) {
            // A discarded message is not reported to the caller; it is only counted and
            // periodically logged.
            if (log.isTraceEnabled()) {
                log.trace("MESSAGE DISCARDED: " + message.getClass() + ": " + this);
            }
            trackDiscarded(message, e.getLength());
        }
    }

    /**
     * Example: the first discard at time t logs since t minus 0 exceeds 60000; further discards
     * before t plus 60000 only add to the counters; the next discard after that logs their
     * accumulated count and bytes and resets them.
     */
    private void trackDiscarded(IMessage message, int length) {
        discardedCount++;
        discardedBytes += length;
        discardedCountSinceLastLog++;
        discardedBytesSinceLastLog += length;
        long now = System.currentTimeMillis();
        if ((now - lastDiscardedLogTz) > DISCARDED_LOG_INTERVAL) {
            log.warn("MESSAGE DISCARDED: numDiscarded=" + discardedCountSinceLastLog + ", bytesDiscarded=" + discardedBytesSinceLastLog
                    + ", lastDiscardedLogTz=" + lastDiscardedLogTz + ", totalNumDiscarded=" + discardedCount
                    + ", totalBytesDiscarded=" + discardedBytes + ", " + message.getClass() + ": " + this);
            lastDiscardedLogTz = now;
            discardedCountSinceLastLog = 0;
            discardedBytesSinceLastLog = 0;
        }
    }

    public void sendRequest(IRequestMessage message, Object context) throws MessagingClosed, MessageException {
        MessageContext messageContext = new MessageContext(message, context);
        // Stored before sending so that a response arriving right after the send can already find
        // its context; the key is boxed so getMessageContext(long) matches it by equals.
        put(new Long(message.getRequestId()), messageContext);
        sendMessage(message);
    }

    /**
     * Same as above, but also records a receiver object in the context, which the response wrapper
     * exposes.
     */
    public void sendRequest(IRequestMessage message, Object receiver, Object context) throws MessagingClosed, MessageException {
        MessageContext messageContext = new MessageContext(message, receiver, context);
        put(new Long(message.getRequestId()), messageContext);
        sendMessage(message);
    }

    /**
     * The closed flag makes repeated calls do nothing; the provider is told about the close before
     * the sender itself is closed.
     */
    public void close() {
        if (!closed) {
            closed = true;
            blacklisted = false;
            if (messageProvider != null) {
                messageProvider.closeSession(this);
            } else {
                log.warn("Unable to close session, no message provider reference!");
            }
            if (sender != null) {
                sender.close();
            }
        }
    }

    public void put(Object key, Object value) {
        container.put(key, value);
    }

    public void putAll(Map<Object, Object> map) {
        container.putAll(map);
    }

    public Object get(Object key) {
        return container.get(key);
    }

    /**
     * Returns null when no context is stored for the id, for example after a response has already
     * removed it.
     */
    public MessageContext getMessageContext(long requestId) {
        return (MessageContext) get(new Long(requestId));
    }

    /**
     * Remove the {@link MessageContext} associated with the given {@code requestId}.
     *
     * @param requestId
     */
    public void removeMessageContext(long requestId) {
        remove(new Long(requestId));
    }

    public boolean containsKey(Object key) {
        return container.containsKey(key);
    }

    public Object remove(Object key) {
        return container.remove(key);
    }

    public void setSessionCipherPair(ICipherPair cipherPair) {
        this.cipherPair = cipherPair;
    }

    public ICipherPair getSessionCipherPair() {
        return cipherPair;
    }

    public void setHeaderCipherPair(ICipherPair cipherPair) {
        this.headerCipherPair = cipherPair;
    }

    public ICipherPair getHeaderCipherPair() {
        return headerCipherPair;
    }

    /**
     * Returns the receiver of the last registered pair whose type is the message type or a
     * supertype of it, or null if none matches.
     */
    private IMessageReceiver findReceiver(IMessage message) {
        IMessageReceiver result = null;

        Class<?> type;

        // Registrations against protobuf classes therefore match wrapped messages, whereas a
        // registration for the wrapper class would not.
        if (message instanceof ProtoWrapper) {
            type = ((ProtoWrapper) message).getMessage().getClass();
        } else {
            type = message.getClass();
        }

        int size = messageTypes.size();

        // first lets search from the end back to the front
        Pair pair;
        for (int i = size - 1; i >= 0; --i) {
            pair = messageTypes.get(i);

            if (pair.type.isAssignableFrom(type)) {
                result = pair.receiver;
                break;
            }
        }

        return result;
    }

    public Location getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(Location location) {
        this.localLocation = location;
    }

    public ILocation getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(Location remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized Exception getStartException() {
        return startException;
    }

    public synchronized void setStartException(Exception startException) {
        this.startException = startException;
    }

    /**
     * Returns false when no remote location is set or when the address cannot be parsed, the
     * latter only being logged.
     */
    public boolean isSiteLocal() {
        boolean lan = false;

        if (remoteLocation != null) {
            try {
                byte[] addr = Inet4Address.getAddress(remoteLocation.getAddress());
                lan = Inet4Address.isSiteLocal(addr);
            } catch (IOException e) {
                log.warn("Exception calling isSiteLocal()! " + this + ", " + e);
            }
        }

        return lan;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setHasEncryptedHeaders(boolean headersEncrypted) {
        this.hasEncryptedHeaders = headersEncrypted;
    }

    public boolean hasEncryptedHeaders() {
        return hasEncryptedHeaders;
    }

    public void setUsingProtoMoverHeaders(boolean usingProtoMoverHeaders) {
        log.info("Session:" + sessionId + " setUsingProtoMoverHeaders = " + usingProtoMoverHeaders);
        this.usingProtoMoverHeaders = usingProtoMoverHeaders;
    }

    public boolean isUsingProtoMoverHeaders() {
        return usingProtoMoverHeaders;
    }

    public NonceManager getSendingNonceManager() {
        return sendingNonceManager;
    }

    public NonceManager getReceivingNonceManager() {
        return receivingNonceManager;
    }

    public byte[] getClientWriteMacSecret() {
        return clientWriteMacSecret;
    }

    public void setClientWriteMacSecret(byte[] clientWriteMacSecret) {
        // Accepts only a 16-byte array; null or any other length throws, and the array is stored
        // as given.
        if (clientWriteMacSecret == null || clientWriteMacSecret.length != 16) {
            throw new DebugRuntimeException("Could not set client write mac secret. The given secret is invalid.");
        }
        this.clientWriteMacSecret = clientWriteMacSecret;
    }

    public byte[] getServerWriteMacSecret() {
        return serverWriteMacSecret;
    }

    public void setServerWriteMacSecret(byte[] serverWriteMacSecret) {
        // Same 16-byte rule as the client secret.
        if (serverWriteMacSecret == null || serverWriteMacSecret.length != 16) {
            throw new DebugRuntimeException("Could not set server write mac secret. The given secret is invalid.");
        }
        this.serverWriteMacSecret = serverWriteMacSecret;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean isBlacklisted) {
        blacklisted = isBlacklisted;
    }

    /**
     * Reads times and pending count through the sender, so it relies on the sender passed to the
     * constructor being non-null; locations are shown only for sessions that are not direct.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("Session[");

        b.append("id=").append(sessionId);
        b.append(", closed=").append(closed);
        b.append(", isLocal=").append(isLocal);
        b.append(", lat=").append(Time.getTimeString(getLastActivityTime()));
        b.append(", lrt=").append(Time.getTimeString(getLastReadTime()));
        b.append(", lwt=").append(Time.getTimeString(getLastWriteTime()));
        b.append(", #pending=").append(sender.getNumberPendingMessages());
        b.append(", enqueued=").append(isActive());
        if (direct) {
            b.append(", DIRECT");
        } else {
            b.append(", local=").append(localLocation);
            b.append(", remote=").append(remoteLocation);
        }
        b.append(", usingProtoHeaders=").append(usingProtoMoverHeaders);
        b.append(", usingEncryptedHeaders=").append(hasEncryptedHeaders);
        if (blacklisted) {
            b.append(", BLACKLISTED");
        }
        b.append("]");

        return b.toString();
    }
}
