/*
 * PeerConnector opens outbound sessions to remote peers and local listening sessions through an
 * IMessageProvider, and it keeps each outbound attempt in a map of pending connections keyed by
 * RemotePeer. connect() checks the peer's security information and marks it CONNECTING. It then
 * cancels any stale attempt and either opens a provider session, recording a PendingConnection
 * with its start time and timeout, or wires up a fresh DirectMessageProvider through two adapter
 * listeners for direct peers. A background TimeoutWorker scans a snapshot of the pending map and
 * cancels attempts that have run past their timeout. PeerSessionListener receives session
 * lifecycle callbacks, binds sessions to RemotePeers, sends an identity message and publishes
 * connect, failure and disconnect events to the owner. The pending map is the shared state and is
 * guarded by synchronizing on the map itself.
 */
package com.renrilin.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageProvider;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.nio.net.IConnection;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PeerConnector handles the mechanics of establishing connections and listens between peers.
 */
class PeerConnector {

    private static final Logger log = LoggerFactory.getLogger(PeerConnector.class.getName());

    /**
     * Maps RemotePeer to PendingConnection, but only for provider-opened attempts; direct connects
     * never add an entry. Access goes through synchronized (pending) blocks, except the size read
     * in toString().
     */
    private final Map pending = new HashMap();

    /**
     * Once true, connect() only logs and returns; listen() and cancelConnect() don't consult this
     * flag.
     */
    private boolean closed = false;

    private final Peer owner;
    private final IMessageProvider provider;
    /**
     * One listener instance serves every session opened here, whether from listen() or connect(),
     * so all lifecycle handling goes through PeerSessionListener.
     */
    private final ISessionListener peerListener;
    private final TimeoutWorker timeoutWorker;

    PeerConnector(Peer owner, IMessageProvider provider) {
        this.owner = owner;
        this.provider = provider;
        peerListener = new PeerSessionListener();
        timeoutWorker = new TimeoutWorker("PeerTimeoutWrk");
        // The worker starts in the constructor, so timeouts are enforced from construction until
        // close() stops it.
        timeoutWorker.start();
    }

    /**
     * Marks the connector closed, drops every pending entry without calling cancelConnect on them,
     * and then stops the timeout worker.
     */
    void close() {
        closed = true;
        synchronized (pending) {
            pending.clear();
        }

        timeoutWorker.stop();
        SystemOut.info(getClass(), "close", "PeerConnector closed.");
    }

    /**
     * The parameter shadows the field, so this.pending is the map. The entry is removed without
     * cancelling its provider connection, unlike cancelConnect(), and a trace line is logged only
     * when an entry was actually present.
     */
    final void removePending(RemotePeer pending) {
        synchronized (this.pending) {
            Object o = this.pending.remove(pending);
            if (o != null) {
                if (log.isTraceEnabled()) {
                    log.trace("PC:: Removed pending connection " + o);
                }
            }
        }
    }

    void connect(RemotePeer target, long timeout) throws PeerException {
        // Connects to the peer's own advertised location, with no local bind location.
        connect(target, null, null, timeout);
    }

    void connect(RemotePeer target, ILocation bindLocation, long timeout) throws PeerException {
        // Uses the peer's advertised location as the remote address but binds locally to
        // bindLocation.
        connect(target, null, bindLocation, timeout);
    }

    void connectAtLocation(RemotePeer target, ILocation remoteLocation, long timeout) throws PeerException {
        // Overrides the remote address and leaves the local bind to the provider.
        connect(target, remoteLocation, null, timeout);
    }

    /**
     * Does nothing when the connector is closed or the target is already connected. An
     * InvalidConnectStateException raised anywhere in the attempt is logged and swallowed, so the
     * call just returns. A missing required key or an IOException from the provider surfaces as a
     * PeerException.
     */
    void connect(RemotePeer target, ILocation remoteLocation, ILocation bindLocation, long timeout) throws PeerException {
        if (closed) {
            log.info("PC:: PeerConnector is closed...skipping connect call. " + target);
        }
        else {
            if (target.isConnected()) {
                // already connected
                log.debug("PC:: RemotePeer is already connected. " + target);
            }
            else {
                try {
                    // validate peer is ok to connect
                    PeerLocation peerLocation = target.getLocation();
                    // Session properties handed to openRemoteSession; REMOTE_PEER is the same key
                    // PeerSessionListener reads back with session.get() to find the peer.
                    HashMap map = new HashMap();
                    map.put("REMOTE_PEER", target);

                    // Key information is gathered only when security is on. A known transport key
                    // goes in as SESSION_PUBLIC_KEY; otherwise, if the key is requestable, only a
                    // request flag is added. Either case counts as having key info.
                    if (provider.isSecurityEnabled()) {
                        boolean hasPKInfo = false;
                        if (peerLocation instanceof SecurePeerLocation) {
                            SecurePeerLocation securePL = (SecurePeerLocation) peerLocation;
                            X509PublicKey tPubKey = securePL.getTransportPublicKey();
                            if (tPubKey != null) {
                                map.put("SESSION_PUBLIC_KEY", tPubKey.getPublicKey());
                                hasPKInfo = true;
                            }
                            else if (securePL.isTransportPublicKeyRequestable()) {
                                map.put("SESSION_PUBLIC_KEY_REQUEST_ALLOWED", Boolean.TRUE);
                                hasPKInfo = true;
                            }
                        }

                        // Example: a SecurePeerLocation with a null key that isn't requestable
                        // leaves hasPKInfo false, so a non-direct target is rejected here when the
                        // provider requires public-key security. Direct targets pass regardless.
                        if (provider.isPublicKeySecurityRequired() && !target.isDirect() && !hasPKInfo) {
                            // fully secure networks require that all peers have a public key
                            // if the remote peer does not have a public key assigned, skip connecting
                            throw new PeerException(
                                    "PC:: RemotePeer is missing required publicKey. Skipping connect. " + target);
                        }
                    }

                    // The state changes before any session is opened. If this throws
                    // InvalidConnectStateException, the whole attempt is skipped by the outer
                    // catch.
                    target.setState(RemotePeer.State.CONNECTING);
                    // A null remoteLocation falls back to the peer's advertised location, so every
                    // overload ends up with a concrete address.
                    if (remoteLocation == null) {
                        remoteLocation = peerLocation;
                    }

                    // clear any previous connect attempts
                    synchronized (pending) {
                        // cancelConnect() takes this same monitor again, which Java's reentrant
                        // locks allow. It also sleeps 100 ms while the lock is held before the new
                        // attempt starts.
                        if (pending.containsKey(target)) {
                            log.trace("PC:: connect() Cancelling stale connection for " + target 
                                + " connect state " + target.getState() + ", " + this);
                            cancelConnect(target);
                        }

                        // start connection
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("PC:: Opening remote session - remoteLocation=" + remoteLocation
                                        + ", bindLocation=" + bindLocation + ", timeout=" + timeout
                                        + ", target=" + target);
                            }
                            // For non-direct peers the provider returns session data, which is
                            // stored so cancelConnect() can later hand it to the factory as an
                            // IConnection.
                            if (!target.isDirect()) {
                                Object sessionData = provider.openRemoteSession(peerListener, remoteLocation, bindLocation,
                                        map);
                                pending.put(target, new PendingConnection(target, sessionData, System
                                        .currentTimeMillis(), timeout));
                            }
                            else {
                                // Each direct connect gets a new DirectMessageProvider. Its local
                                // side forwards only sessionCreated, and its remote side tags
                                // sessions with the target before forwarding. No pending entry is
                                // recorded, so the timeout worker never cancels direct attempts.
                                DirectMessageProvider directMessageProvider = new DirectMessageProvider();
                                directMessageProvider.openLocalSession(new DirectLocalPeerSessionListener(peerListener));
                                directMessageProvider.openRemoteSession(new DirectRemotePeerSessionListener(peerListener,
                                        target));
                            }
                        }
                        catch (IOException e) {
                            // The wrapped exception carries the peer guid, both locations and the
                            // timeout, so the log shows which attempt failed.
                            throw new PeerException("IOExcepton opening remote session. guid="
                                    + target.getGuid() + ", remoteLocation=" + remoteLocation
                                    + ", bindLocation=" + bindLocation + ", timeout=" + timeout + ", " + e, e);
                        }
                    }
                }
                catch (InvalidConnectStateException e) {
                    log.info("PC:: Invalid connect state, skipping connect " + e);
                }
            }
        }
    }

    /**
     * Opens a local listening session with the shared listener. On failure it logs a
     * DebugException carrying the location and owner, then rethrows as PeerException.
     */
    void listen(ILocation location) throws PeerException {
        try {
            provider.openLocalSession(peerListener, location);
        }
        catch (IOException e) {
            DebugException ee = new DebugException(e.getMessage(), e, new Object[] {
                    "location=" + location,
                    "owner=" + owner
            });
            log.warn(ee.getMessage(), ee);
            throw new PeerException("Unable to listen on location " + location, e);
        }
    }

    /**
     * Removes the peer's entry and, when it had session data, asks the provider's factory to
     * cancel that connection. This needs the provider to be a MessageProvider; any exception,
     * including a failed cast, is caught and logged, so callers never see cancellation failures.
     * An absent entry or null session data means only the removal happens.
     */
    void cancelConnect(RemotePeer peer) {
        synchronized (pending) {
            try {
                PendingConnection pc = (PendingConnection) pending.remove(peer);
                if (pc != null && pc.getSessionData() != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("PC:: cancelConnect() closing connection for remote peer=" + peer);
                    }
                    ((MessageProvider) provider).getFactory().cancelConnect((IConnection) pc.getSessionData());
                    // The 100 ms sleep runs with the pending lock held, so connect(),
                    // removePending() and the timeout worker's snapshot all wait on it.
                    Thread.sleep(100);
                }
            }
            catch (Exception e) {
                log.warn("PC:: Unhandled Exception " + peer, e);
            }
        }
    }

    /**
     * Closes the local session at this location and then pauses 200 ms; an interrupt during the
     * pause is ignored.
     */
    void cancelListen(ILocation location) {
        provider.closeLocal(location);
        try {
            Thread.sleep(200);
        }
        catch (InterruptedException e) {
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PeerConnector[");

        buffer.append("#pending = ").append(pending.size());
        buffer.append(", closed = ").append(closed);

        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Holds one outbound attempt; every field is final and set once at open time.
     */
    private class PendingConnection {

        private final RemotePeer remotePeer;
        private final Object sessionData;
        /**
         * Wall-clock time from System.currentTimeMillis() when the session was opened;
         * TimeoutWorker compares it with the current time.
         */
        private final long startTime;
        private final long timeout;

        public PendingConnection(RemotePeer remotePeer, Object sessionData, long startTime, long timeout) {
            this.remotePeer = remotePeer;
            this.sessionData = sessionData;
            this.startTime = startTime;
            this.timeout = timeout;
        }

        public RemotePeer getRemotePeer() {
            return remotePeer;
        }

        public Object getSessionData() {
            return sessionData;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getTimeout() {
            return timeout;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("PendingConnection[");

            buffer.append("timeout(ms) = ").append(timeout);
            buffer.append(", startTime = ").append(new Date(startTime));
            buffer.append(", remotePeer = ").append(remotePeer);
            buffer.append(", sessionData = ").append(sessionData);

            buffer.append("]");

            return buffer.toString();
        }
    }

    private class TimeoutWorker extends AWorker {

        public TimeoutWorker(String threadName) {
            super(threadName);
        }

        /**
         * The values are copied under the lock and iterated outside it. cancelConnect() removes
         * entries from the map, so iterating the live map could fail with
         * ConcurrentModificationException.
         */
        protected void doWork() throws Exception {
            Map map;
            Collection pending;
            map = PeerConnector.this.pending;
            synchronized (map) {
                pending = new ArrayList(PeerConnector.this.pending.values());
            }
            for (Iterator it = pending.iterator(); it.hasNext();) {
                PendingConnection pc = (PendingConnection) it.next();

                // check for timeout
                long timeout = pc.getTimeout();
                // A timeout of zero or less never expires, and connected peers are left alone.
                // Example: timeout 10000, startTime 1000 and now 11001 give an elapsed time of
                // 10001 > 10000, so an unconnected peer is cancelled; at exactly 11000 it survives
                // this scan.
                if (timeout > 0 && (System.currentTimeMillis() - pc.getStartTime() > timeout) && !pc.getRemotePeer().isConnected()) {
                    log.debug("PC:: Cancelling connection attempt due to timeout - pending connection=" + pc);
                    PeerConnector.this.cancelConnect(pc.getRemotePeer());
                }
            }

        }

        /**
         * Between scans the worker waits up to 5000 ms on its own monitor after AWorker's delay.
         */
        protected void delay() throws InterruptedException {
            super.delay();
            synchronized (this) {
                wait(5000);
            }
        }

        /**
         * Any failure in a scan is logged with its stack trace, and true is returned to AWorker.
         */
        protected boolean handleException(Throwable e) {
            PeerConnector.log.warn("PC:: Exception in TimeoutWorker " + e, e);
            return true;
        }

        public void finish() throws Exception {
            super.finish();
            SystemOut.info(getClass(), "finish", "PeerConnector.TimeoutWorker stopped.");
        }
    }

    class PeerSessionListener implements ISessionListener, MessageConstants {

        /**
         * Agents are started as soon as the session exists, before it becomes ready.
         */
        public void sessionCreated(Session s) {
            owner.startUpAgents(s);
        }

        /**
         * setSession() returns false when the peer already has a session; that duplicate is only
         * logged. Only an accepted, non-local session triggers the identity message.
         */
        public void sessionReady(Session session) {

            // track connections
            // lookup the remote peer
            RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
            if (remote != null) {

                if (log.isTraceEnabled()) {
                    log.trace("PC:: Session started for remote=" + remote);
                }

                boolean accepted = remote.setSession(session);
                if (!accepted) {
                    log.warn("PC::initSession(): Session " + session.getSessionId()
                            + " not accepted, one already exists for " + remote);
                }
                else if (!session.isLocal()) {
                    // the peer that placed the call needs to identify themselves to the remote peer
                    // this is not required if this is a local session with a local remote peer 
                    requestPeerIdentity(session, remote);
                }
            }
            else if (log.isTraceEnabled()) {
                log.trace("PC::initSession(): Session " + session.getSessionId()
                        + " started, awaiting remote information,.");
            }
            // Published on every ready callback, including when no RemotePeer is attached yet
            // (remote is null) or the session was rejected.
            owner.publish(new ConnectedEvent(owner, remote));
        }

        /**
         * Agents are torn down first. The session id is captured before anything closes, and any
         * pending entry for the peer is cancelled. After that, a start exception is treated as a
         * failed connect and anything else as a disconnect.
         */
        public void sessionEnded(Session session) {

            owner.tearDownAgents(session);

            // defensive save of session id
            long sessionId = session.getSessionId();

            RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
            if (remote != null) {
                cancelConnect(remote);

                if (session.getStartException() != null) {

                    // send event
                    if (!remote.isConnected()) {
                        // Order matters: the session closes and ConnectFailedEvent is published
                        // before the state change. If setState throws, the event has already gone
                        // out but connectionFailed() is skipped.
                        try {

                            // send events
                            session.close();
                            owner.publish(new ConnectFailedEvent(owner, remote, session.getStartException()));

                            // close peer
                            remote.setState(RemotePeer.State.DISCONNECTED);

                            // log exception
                            log.warn("PC:: ConnectFailed caused by " + session.getStartException() + ", remote="
                                    + remote);

                            // notify remote peer of connection failure
                            remote.connectionFailed();
                        }
                        catch (InvalidConnectStateException e) {
                            // ignore if the remote peer got connected in the meantime
                            if (remote.isConnected()) {
                                log.debug("PC:: Invalid connect state...connected during session ended so ignore, remote=" + remote);
                            }
                            else {
                                String msg = "PC:: Invalid connect state during sessionEnded after failed connect " + e;
                                log.warn(msg, new DebugException(msg, e));
                            }
                        }
                    }
                    else {
                        log.debug("PC:: Ignored failed connect for connected remote peer, remote=" + remote);
                    }
                }
                else {
                    Session s = remote.getSession();
                    // Only the peer's current session counts. Example: the peer holds session 7
                    // and a rejected duplicate session 9 ends; the ids differ, so the peer stays
                    // connected and no DisconnectedEvent is sent.
                    if (s != null && s.getSessionId() == sessionId) {

                        if (log.isTraceEnabled()) {
                            log.trace("PC:: Session ended, sessionId=" + sessionId + ", s=" + s + ", remote=" + remote);
                        }

                        // cleanup session
                        s.close();

                        try {
                            // close connection
                            remote.setState(RemotePeer.State.DISCONNECTED);

                            // send events
                            owner.publish(new DisconnectedEvent(owner, remote, s));
                        }
                        catch (InvalidConnectStateException e) {
                            log.warn("PC:: Invalid connect state during sessionEnded after being connected" + e);
                            }
                    }
                }
            }
        }

        /**
         * Sends this peer's identity location and the target's location. It builds a protobuf
         * IdentifierMessage2 when the session uses proto mover headers, and the legacy message
         * class otherwise. Send failures are only logged, so sessionReady still publishes its
         * event.
         */
        private void requestPeerIdentity(Session session, RemotePeer remote) {
            IMessage msg;
            try {
                PeerLocation pl = owner.getIdentityLocation();
                Location reflectorLocation = null;

                if (session.isUsingProtoMoverHeaders()) {
                    PeerMessages.IdentifierMessage2.Builder builder = PeerMessages.IdentifierMessage2.newBuilder();
                    if (pl != null) {
                        builder.setLocation((PeerMessages.PeerLocation) pl.toProtobuf());
                    }
                    if (remote.getLocation() != null) {
                        builder.setTargetLocation((PeerMessages.PeerLocation) remote.getLocation()
                                .toProtobuf());
                    }
                    if (reflectorLocation != null) {
                        builder.setReflectorAddress((MessagingMessages.Location) reflectorLocation
                                .toProtobuf());
                    }
                    msg = ProtoFactory.WrapMessage(builder.build());
                }
                else {
                    msg = new IdentifierMessage2(pl, reflectorLocation, remote.getLocation());

                }
                session.sendMessage(msg);
            }
            catch (MessagingClosed e) {
                log.warn("PC:: MessagingClosed while sending IdentifierMessage2 to " + remote);
            }
            catch (Exception e) {
                log.warn("PC:: Unable to send IdentifierMessage - remote=" + remote, e);
            }
        }

    }

    /**
     * Forwards sessionCreated so agents start for the local side of a direct connection. Ready and
     * ended callbacks are dropped, so PeerSessionListener's connect and disconnect handling runs
     * only for the remote side.
     */
    private static class DirectLocalPeerSessionListener implements ISessionListener {

        private final ISessionListener listener;

        public DirectLocalPeerSessionListener(ISessionListener listener) {
            this.listener = listener;
        }

        public void sessionCreated(Session s) {
            listener.sessionCreated(s);
        }

        public void sessionReady(Session session) {
            // do nothing here
        }

        public void sessionEnded(Session session) {
            // do nothing here
        }

    }

    /**
     * Wraps the shared listener for the remote side of a direct connection. It stores the peer
     * under REMOTE_PEER so sessionReady and sessionEnded can resolve it, and forwards all three
     * callbacks.
     */
    private static class DirectRemotePeerSessionListener implements ISessionListener, MessageConstants {

        private final ISessionListener listener;
        private final RemotePeer peer;

        public DirectRemotePeerSessionListener(ISessionListener listener, RemotePeer peer) {
            this.listener = listener;
            this.peer = peer;
        }

        public void sessionCreated(Session s) {
            // set the remote peer before the listener sees the new session
            s.put("REMOTE_PEER", peer);
            listener.sessionCreated(s);
        }

        public void sessionReady(Session session) {
            listener.sessionReady(session);
        }

        public void sessionEnded(Session session) {
            listener.sessionEnded(session);
        }
    }
}
