/*
 * Handles the peer identification handshake. Identifier messages arrive as legacy objects or as
 * protobufs, are converted into PeerLocation values, and are passed to identify. identify then
 * closes the session, marks the reply duplicate, or binds the session to a RemotePeer and marks
 * that peer connected. startUp registers one legacy receiver and one protobuf receiver on the
 * session, and both feed handleIndentifierMessage and handleIdentifierResponseMessage2. If a peer
 * id already holds a session, identify asks the old one to disconnect and queues
 * DuplicateSessionWork, which waits before binding or closing the new session. Connected peers
 * leave the connector's pending set and are announced with a JoinEvent.
 */
package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.message.IIdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.peer.message.IdentifierResponseMessage;
import com.renrilin.peer.message.IdentifierResponseMessage2;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;
import com.renrilin.protos.PeerMessages;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

/**
 * Holds only the owning Peer. Per-connection state is kept on the Session and RemotePeer objects
 * that the handlers are given.
 */
public final class IdentifierAgent implements IPeerAgent, MessageConstants {

    public IdentifierAgent(Peer owner) {
        this.owner = owner;
    }

    /**
     * Each receiver is wrapped in a MessageReceiverProxy and registered by message class: the
     * legacy one under IIdentifierMessage, the protobuf one under both identifier protos. Any
     * Throwable during registration is rethrown as AgentStartUpException, so a partial
     * registration surfaces as a startup failure.
     */
    @Override
    public void startUp(Session session) throws AgentStartUpException {
        try {
            MessageReceiverProxy legacyReceiver = new MessageReceiverProxy(new LegacyMessageReceiver(this));
            session.setMessageReceiver(legacyReceiver, IIdentifierMessage.class);

            MessageReceiverProxy protoReceiver = new MessageReceiverProxy(new ProtoMessageReceiver(this));
            session.setMessageReceiver(protoReceiver, PeerMessages.IdentifierMessage2.class);
            session.setMessageReceiver(protoReceiver, PeerMessages.IdentifierResponseMessage2.class);
        } catch (Throwable e) {
            throw new AgentStartUpException("IdentifierAgent unable receive Peer messages!", e);
        }
    }

    @Override
    public void tearDown(Session session) {

    }

    /**
     * Runs identify and sends its response only when one is returned. A session using proto mover
     * headers gets the protobuf form wrapped by ProtoFactory; any other session gets the message
     * object. Send failures are only logged, and whatever identify already changed on the peer or
     * session stays in place.
     */
    private void handleIndentifierMessage(Session session, PeerLocation location, Location reflectorAddress,
            PeerLocation targetLocation) {

        IdentifierResponseMessage2 response = identify(session, location, reflectorAddress, targetLocation);
        if (response != null) {
            try {

                if (session.isUsingProtoMoverHeaders()) {
                    session.sendMessage(ProtoFactory.WrapMessage(response.toProtobuf()));
                } else {
                    session.sendMessage(response);
                }
            } catch (MessagingClosed mc) {
                log.warn("IdentifierAgent: MessagingClosed while sending IdentifierResponseMessage to " + location);
            } catch (Exception ex) {
                log.warn("IdentifierAgent: unable to send IdentifierResponseMessage to " + location, ex);
            }
        }

    }

    /**
     * Handles the reply to our own identify request. A duplicate flag means the remote side
     * already holds another session with us, so this peer disconnects and its duplicate retry is
     * set. Otherwise the reflector address from the reply is stored and the peer becomes
     * connected.
     */
    private void handleIdentifierResponseMessage2(Session session, RemotePeer remote, Location reflectorAddress,
            boolean isDuplicate) {
        if (isDuplicate) {
            logDup(remote, session, false,
                    "Possible duplicate session detected at remote peer. Delay retry for 5 minutes. Disconnect.");
            remote.disconnect();
            remote.setDuplicateRetry();
        } else {
            remote.setReflectorLocation(reflectorAddress);
            connected(remote);
        }
    }

    /**
     * Identifies the remote peer behind a session and connects to it. The session is closed if no location is given, if
     * the location is our own (and the session is not direct) or if the target is another peer and clients must know our
     * peer id. The response is marked as duplicate if a connecting peer with a higher guid already has an open session.
     * Otherwise the peer is added and connected, or, if the session can't be set, the old session is asked to disconnect
     * and work is queued to replace it.
     *
     * @return the response to send, or null if none should be sent
     */
    public IdentifierResponseMessage2 identify(Session session, PeerLocation location, Location reflectorAddress,
            PeerLocation targetLocation) {
        IdentifierResponseMessage2 response = null;
        if (location == null) {
            log.warn("IdentifierAgent: NULL location, closing session - " + "location=" + location + ", session="
                    + session + ", reflectorAddress=" + reflectorAddress + ", targetLocation=" + targetLocation);
            session.close();
        } else {
            long peerId = location.getPeerId();
            boolean direct = false;
            // A RemotePeer already attached to the session decides whether the session is direct.
            // Direct sessions skip the self-connection and target checks below and are never added
            // to the peer group by this method.
            RemotePeer peer = (RemotePeer) session.get("REMOTE_PEER");
            if (peer != null && peer.isDirect())
                direct = true;

            if (peerId == owner.getGuid() && !direct) {
                // attempt to connect to ourself?
                log.info("IdentifierAgent: Cannot connect to ourself, closing session - " + "remote location="
                        + location + ", session=" + session);
                session.close();
            } else {
                boolean proxied = false;
                // A target naming another peer id is checked only on non-direct sessions. When the
                // property is off, the session continues but is tagged ANONYMOUS_PEER instead of
                // being closed.
                if (targetLocation != null && owner.getGuid() != targetLocation.getPeerId() && !direct) {
                    // the target is not us
                    boolean verifyPeerId = SystemProperties.getOptionalBoolean(
                            "c42.peer.clientMustKnowOurPeerId", true);
                    if (verifyPeerId) {
                        log.info("IdentifierAgent: TARGET MISMATCH " + owner.getGuid() + " != "
                                + targetLocation.getPeerId() + ", closing session - " + "remote location=" + location
                                + ", targetLocation=" + targetLocation);
                        session.close();
                        return null;
                    } else {
                        // mark this session anonymous
                        session.put("ANONYMOUS_PEER", Boolean.TRUE.toString());
                    }
                }

                Location reflectorLocation = null;

                response = new IdentifierResponseMessage2(owner.getIdentityLocation(), reflectorLocation);

                // Only an existing peer that is still connecting and has an open session counts as
                // a duplicate. Only the side with the lower guid flags it: when peers 3 and 7
                // race, peer 3 marks its response duplicate and peer 7 does not.
                RemotePeer existingPeer = owner.getPeerGroup().getPeer(peerId);
                if (existingPeer != null && existingPeer.isConnecting()) {
                    Session existingPeerSession = existingPeer.getSession();
                    if (existingPeerSession != null && !existingPeerSession.isClosed()) {
                        // the lowest guid will always tell the highest guid
                        // that it is a duplicate
                        if (owner.getGuid() < existingPeer.getGuid()) {
                            log.info("IdentifierAgent: CONNECTING existingPeer found, marking session as duplicate. "
                                    + "existingPeer=" + existingPeer + ", session=" + session);
                            response.setDuplicate(true);
                        }
                    }
                }
                // setSession returning false means the RemotePeer already holds another session.
                // The old session is asked to disconnect, and the swap is handed to
                // DuplicateSessionWork on the owner's work queue. No response is sent now; the
                // queued work sends one once the new session is accepted.
                if (!response.isDuplicate() && !direct) {
                    RemotePeer remote = owner.getPeerGroup().addPeer(location, true);
                    if (remote.setSession(session)) {
                        connected(remote, reflectorAddress, proxied, targetLocation);
                    } else {
                        logDup(remote, session, true, "Disconnect old session.");
                        sendDuplicatePeerDisconnectResponse(location);
                        owner.enqueueWork(new DuplicateSessionWork(session, location, reflectorAddress, targetLocation,
                                proxied, false, remote));
                        response = null;
                    }
                }
            }
        }

        return response;
    }

    /**
     * Sends an IdentifierResponseMessage2 flagged as duplicate over the session currently held by
     * the peer with this id, asking that old session's remote end to disconnect. Returns true only
     * when the send call returned normally; a missing peer or session, or a send failure, gives
     * false and is logged, never thrown.
     */
    private boolean sendDuplicatePeerDisconnectResponse(PeerLocation location) {
        boolean sent = false;
        RemotePeer remotePeer = null;
        Session existingSession = null;
        try {
            IdentifierResponseMessage2 response = new IdentifierResponseMessage2();
            response.setDuplicate(true);

            remotePeer = owner.getPeerGroup().getPeer(location.getPeerId());
            if (remotePeer != null) {
                existingSession = remotePeer.getSession();
                if (existingSession != null) {
                    logDup(remotePeer, existingSession, false,
                            "Message sent to old peer requesting disconnect.");
                    existingSession.sendMessage(response);
                    sent = true;
                }
            }
        } catch (MessagingClosed mc) {
            logDup(remotePeer, existingSession, false,
                    "MessagingClosed while sending IdentifierResponseMessage to " + location, mc);
        } catch (Exception ex) {
            logDup(remotePeer, existingSession, false, "unable to send IdentifierResponseMessage to "
                    + location, ex);
        }
        return sent;
    }

    private void logDup(RemotePeer remote, Session session, boolean newSession, String append) {
        logDup(remote, session, newSession, append, null);
    }

    /**
     * A warning is always logged when an exception is given. Info messages are built only when
     * info logging is enabled, so the string building is skipped otherwise.
     */
    private void logDup(RemotePeer remote, Session session, boolean newSession, String append, Exception ex) {
        if (ex != null)
            log.warn(logDupBuildMsg(remote, session, newSession, append) + " " + ex.getMessage(), ex);
        else if (log.isInfoEnabled())
            log.info(logDupBuildMsg(remote, session, newSession, append));
    }

    /**
     * Produces text such as 'DUPID:: Duplicate identity guid=42, new=17 - Disconnect old session.'
     * followed by the session's string form. A null peer or session prints NA in its place.
     */
    private String logDupBuildMsg(RemotePeer remote, Session session, boolean newSession, String append) {
        StringBuilder b = new StringBuilder("DUPID:: Duplicate identity ");
        b.append("guid=").append(remote != null ? remote.getGuid() : "NA").append(", ");
        b.append(newSession ? "new" : "old").append("=").append(session != null ? session.getSessionId() : "NA");
        b.append(" - ").append(append).append(" ").append(session);
        return b.toString();
    }

    /**
     * The reflector, and the proxy location when proxied, are recorded before the state change, so
     * they are already set when the JoinEvent is published.
     */
    private void connected(RemotePeer remote, Location reflectorAddress, boolean proxied, PeerLocation targetLocation) {
        remote.setReflectorLocation(reflectorAddress);
        if (proxied)
            remote.setProxyLocation(targetLocation);
        connected(remote);
    }

    /**
     * setState runs first. If it throws InvalidConnectStateException, the peer stays in the
     * connector's pending set, no JoinEvent is published, and the exception is only logged.
     */
    private void connected(RemotePeer remote) {
        try {
            remote.setState(RemotePeer.State.CONNECTED);
            owner.getConnector().removePending(remote);
            log.info("IdentifierAgent: JOINED to " + remote);
            owner.publish(new JoinEvent(owner, remote));
        } catch (InvalidConnectStateException icse) {
            log.warn("IdentifierAgent: " + " connected()- Invalid connect state, skipping connect " + icse);
        }
    }

    /**
     * Legacy M12 path. Each optional field is converted to the current location types, identify
     * runs, and the response is converted back to M12 form with its duplicate flag kept. Absent
     * fields stay null, so a message without a location leads identify to close the session.
     */
    @Deprecated
    public void receiveMessage(IdentifierMessage message) {

        if (log.isTraceEnabled())
            log.trace("IdentifierAgent: received " + message);

        Session session = message.getSession();

        PeerLocationM12 locationM12 = message.getLocation();
        LocationM12 reflectorAddressM12 = message.getReflectorAddress();
        PeerLocationM12 targetLocationM12 = message.getTargetLocation();

        PeerLocation location = null;
        Location reflectorAddress = null;
        PeerLocation targetLocation = null;

        if (locationM12 != null) {
            location = new PeerLocation(locationM12.getPeerId(), locationM12);
        }

        if (reflectorAddressM12 != null) {
            reflectorAddress = new Location(reflectorAddressM12);
        }

        if (targetLocationM12 != null) {
            targetLocation = new PeerLocation(targetLocationM12.getPeerId(), targetLocationM12);
        }

        IdentifierResponseMessage2 response =
                identify(session, location, reflectorAddress, targetLocation);

        if (response != null) {
            // convert the response to the legacy format
            PeerLocation owner = response.getLocation();

            PeerLocationM12 ownerLocationM12 = new PeerLocationM12(owner.getPeerId(), owner);
            reflectorAddress = response.getReflectorAddress();

            LocationM12 reflectorAddressM12Response = null;
            if (reflectorAddress != null) {
                reflectorAddressM12Response = new LocationM12(reflectorAddress);
            }

            IdentifierResponseMessage responseM12 =
                    new IdentifierResponseMessage(ownerLocationM12, reflectorAddressM12Response);
            responseM12.setDuplicate(response.isDuplicate());

            try {
                session.sendMessage(responseM12);
            } catch (MessagingClosed mc) {
                log.warn("IdentifierAgent: MessagingClosed while sending IdentifierResponseM12Message to "
                        + location);
            } catch (Exception ex) {
                log.warn("IdentifierAgent: unable to send IdentifierResponseM12Message to " + location,
                        ex);
            }
        }
    }

    // utility class
    public class LegacyMessageReceiver {
        private IdentifierAgent agent;

        public LegacyMessageReceiver(IdentifierAgent agent) {
            this.agent = agent;
        }

        public void receiveMessage(IdentifierMessage2 message) {
            if (log.isTraceEnabled())
                log.trace("IdentifierAgent: received " + message);
            Session session = message.getSession();
            PeerLocation location = message.getLocation();
            Location reflectorAddress = message.getReflectorAddress();
            PeerLocation targetLocation = message.getTargetLocation();

            agent.handleIndentifierMessage(session, location, reflectorAddress, targetLocation);
        }

        public void receiveMessage(IdentifierResponseMessage2 message) {
            if (log.isTraceEnabled())
                log.trace("IdentifierAgent: received " + message);
            RemotePeer remote = message.getRemotePeer();
            Session session = message.getSession();
            Location reflector = message.getReflectorAddress();
            boolean isDup = message.isDuplicate();

            agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
        }
    }

    // utility class
    public class ProtoMessageReceiver {
        private IdentifierAgent agent;

        public ProtoMessageReceiver(IdentifierAgent agent) {
            this.agent = agent;
        }

        public void receiveMessage(ProtoWrapper wrapper, PeerMessages.IdentifierMessage2 message) {
            Session session = wrapper.getSession();
            PeerLocation location = null;
            Location reflectorAddress = null;
            PeerLocation targetLocation = null;

            // A conversion failure is logged and the session is closed without handling the
            // message.
            try {
                if (message.hasLocation()) {
                    PeerMessages.PeerLocation locProto = message.getLocation();

                    // A location with either transport key field set becomes a SecurePeerLocation,
                    // so that fromProtobuf has a type able to hold those fields; otherwise a plain
                    // PeerLocation is used.
                    if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                        location = new SecurePeerLocation();
                    } else {
                        // just convert to regular location
                        location = new PeerLocation();
                    }
                    location.fromProtobuf(locProto);
                }

                if (message.hasReflectorAddress()) {
                    reflectorAddress = new Location();
                    reflectorAddress.fromProtobuf(message.getReflectorAddress());
                }

                if (message.hasTargetLocation()) {
                    PeerMessages.PeerLocation locProto = message.getTargetLocation();
                    if (locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()) {
                        targetLocation = new SecurePeerLocation();
                    } else {
                        targetLocation = new PeerLocation();
                    }
                    targetLocation.fromProtobuf(locProto);
                }
            } catch (Exception e) {
                log.error("Failed to convert IdentifierMessage proto:", e);
                session.close();
                return;
            }
            // now process this like normal
            agent.handleIndentifierMessage(session, location, reflectorAddress, targetLocation);
        }

        public void receiveMessage(ProtoWrapper wrapper, PeerMessages.IdentifierResponseMessage2 message) {
            try {
                Session session = wrapper.getSession();
                // If the session has no RemotePeer attached, remote is null. The handler's calls
                // on it then throw, and the catch below logs that the same way it logs a
                // conversion error.
                RemotePeer remote = (RemotePeer) session.get("REMOTE_PEER");
                Location reflector = null;
                // An unset flag reads as false, the protobuf default, so a reply without the field
                // is treated as not duplicate.
                boolean isDup = message.getIsDuplicate();

                if (message.hasReflectorAddress()) {
                    reflector = new Location();
                    reflector.fromProtobuf(message.getReflectorAddress());
                }

                agent.handleIdentifierResponseMessage2(session, remote, reflector, isDup);
            } catch (Exception e) {
                log.error("Failed to convert IdentifierMessage proto:", e);
            }

        }
    }

    /**
     * Queued work that binds a new session to a peer whose old session is still attached. It waits
     * for the old session to let go, disconnects it if it has not, and on success re-adds the
     * peer, marks it connected and sends the identify response that identify withheld. If the new
     * session is still refused, it is closed.
     */
    private class DuplicateSessionWork extends Peer.APeerWork {
        private final IdentifierAgent self = IdentifierAgent.this;
        private final Session session;
        private final PeerLocation location;
        private final Location reflectorAddress;
        private final PeerLocation targetLocation;
        private final boolean proxied;
        private final boolean passive;
        private final RemotePeer remote;

        public DuplicateSessionWork(Session session, PeerLocation location, Location reflectorAddress,
                PeerLocation targetLocation, boolean proxied, boolean passive, RemotePeer remote) {
            super("DupSession-" + session.getSessionId(), session);
            this.session = session;
            this.location = location;
            this.reflectorAddress = reflectorAddress;
            this.targetLocation = targetLocation;
            this.proxied = proxied;
            this.passive = passive;
            this.remote = remote;
        }

        @Override
        public void performWork() {
            // A new session that closed while the work was queued is dropped without touching the
            // peer.
            if (session.isClosed()) {
                logDup(remote, session, true, "Discarding closed session.");
            } else {
                boolean accepted = false;
                Location reflectorLocation = null;
                IdentifierResponseMessage2 response = new IdentifierResponseMessage2(
                        self.owner.getIdentityLocation(), reflectorLocation);
                try {
                    // The first wait gives the old session up to MAX_WAIT_FOR_DUPLICATE_PEER (5000
                    // ms) to let go on its own. If it has not, the peer registered under this id
                    // is disconnected and a second full wait runs. In the worst case, about 10 s
                    // pass before the new session is closed.
                    accepted = setSessionWait(remote, session);
                    if (!accepted) {
                        RemotePeer remotePeer = self.owner.getPeerGroup().getPeer(location.getPeerId());
                        if (remotePeer != null) {
                            logDup(remote, session, true,
                                    "Old session still connected, disconnect it.");
                            remotePeer.disconnect();
                        }
                        accepted = setSessionWait(remote, session);
                    }
                    if (!accepted) {
                        logDup(remote, session, true, "Old session still connected, close new session.");
                        session.close();
                    }
                } catch (InterruptedException ie) {
                    if (accepted) {
                        RemotePeer newRemote = self.owner.getPeerGroup().addPeer(location, true);
                        if (newRemote.setSession(session)) {
                            connected(newRemote, reflectorAddress, proxied, targetLocation);

                            try {
                                session.sendMessage(response);
                            } catch (MessagingClosed mc) {
                                logDup(remote, session, true,
                                        "MessagingClosed while sending IdentifierResponseMessage to "
                                                + location, mc);
                            } catch (Exception ex) {
                                logDup(remote, session, true, "unable to send IdentifierResponseMessage to "
                                        + location, ex);
                            }
                        } else {
                            Exception ex = new Exception("Session not accepted following reset.");
                            logDup(newRemote, session, true, ex.getMessage(), ex);
                            session.close();
                        }
                    }
                    // Returning here keeps the binding after the try block from running a second
                    // time.
                    return;
                } catch (Throwable t) {
                    if (accepted) {
                        RemotePeer newRemote = self.owner.getPeerGroup().addPeer(location, true);
                        if (newRemote.setSession(session)) {
                            connected(newRemote, reflectorAddress, proxied, targetLocation);
                            try {
                                session.sendMessage(response);
                            } catch (MessagingClosed mc) {
                                logDup(remote, session, true,
                                        "MessagingClosed while sending IdentifierResponseMessage to "
                                                + location, mc);
                            } catch (Exception ex) {
                                logDup(remote, session, true, "unable to send IdentifierResponseMessage to "
                                        + location, ex);
                            }
                        } else {
                            Exception ex = new Exception("Session not accepted following reset.");
                            logDup(newRemote, session, true, ex.getMessage(), ex);
                            session.close();
                        }
                    }
                    throw t;
                }
                // addPeer is called again because setSessionWait also counts the old peer's
                // removal from the group as acceptance. setSession on the returned peer must still
                // succeed, or the new session is closed.
                if (accepted) {
                    RemotePeer newRemote = self.owner.getPeerGroup().addPeer(location, true);
                    if (newRemote.setSession(session)) {
                        connected(newRemote, reflectorAddress, proxied, targetLocation);
                        try {
                            session.sendMessage(response);
                        } catch (MessagingClosed mc) {
                            logDup(remote, session, true,
                                    "MessagingClosed while sending IdentifierResponseMessage to " + location,
                                    mc);
                        } catch (Exception ex) {
                            logDup(remote, session, true, "unable to send IdentifierResponseMessage to "
                                    + location, ex);
                        }
                    } else {
                        Exception ex = new Exception("Session not accepted following reset.");
                        logDup(newRemote, session, true, ex.getMessage(), ex);
                        session.close();
                    }
                }
            }
        }

        /**
         * Polls every 100 ms until remote takes the session or no peer with its guid remains in
         * the group, and gives up once MAX_WAIT_FOR_DUPLICATE_PEER has elapsed. The sleep comes
         * first, so even the first attempt waits 100 ms, and an interrupt during the sleep
         * propagates to performWork.
         */
        private boolean setSessionWait(RemotePeer remote, Session session) throws InterruptedException {
            Stopwatch sw = new Stopwatch();
            boolean accepted = false;
            do {
                Thread.sleep(100l);
                accepted = remote.setSession(session);
                // also treat the session as accepted if the remote
                // has been removed from the peer group
                RemotePeer remotePeer = self.owner.getPeerGroup().getPeer(remote.getGuid());
                accepted |= (remotePeer == null);

            } while (!accepted && sw.getElapsed() < MAX_WAIT_FOR_DUPLICATE_PEER);

            if (accepted) {
                logDup(remote, session, true, "Accepted new session.");
            }
            return accepted;
        }

    }

    /**
     * Milliseconds that each setSessionWait call may keep polling.
     */
    private static final long MAX_WAIT_FOR_DUPLICATE_PEER = 5000l; // Default 5s
    private final Peer owner;
    private static final Logger log = Logger.getLogger(IdentifierAgent.class.getName());
}
