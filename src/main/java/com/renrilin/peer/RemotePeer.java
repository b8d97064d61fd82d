package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.security.PublicKey;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePeer implements MessageConstants 
{
    private static final Logger log = LoggerFactory.getLogger(RemotePeer.class.getName());

    private static final long MIN_RETRY_RANGE = 20000;
    private static final long MIN_RETRY = 10000; // start
    private static final long MAX_RETRY = 600000; // 10 min
    private static final long RANDOM_MIN_RETRY = 30000;
    private static final long RANDOM_MAX_RETRY = 120000;
    private static final long DUPLICATE_RETRY = 300000; // 5min
    public static final long CONNECT_TIMEOUT = 30000; // 30 sec
    private static final long MAX_CONNECT_TIMEOUT = 120000; // 2 min
    // Maximum inactivity time between the connecting state and connected state.
    private static final long CONNECTING_DELAY = 300000; // 5min
    private static final long KEEP_ALIVE_SEND_DELAY = 120000; // 2 min
    // Maximum SILENT inactivity time when remote peer considered disconnected.
    private static final long MISSED_KEEP_ALIVE_DELAY = 360000;
    private static final long SAFEGUARD_RETRY = 120000; // 2min

    // If max connect attempts is reached and safeguard retry has not been reached.
    // Try to connect again according to this delay until the remote peer is connected.
    static final int DEFAULT_PORT = 4242;
    private static final long SAFEGUARD_MAX_ATTEMPTS_RETRY = 3600000; // 1 hour

    enum State {
        NEW, DISCONNECTED, CONNECTED, CONNECTING,
    }

    // Current connect state of socket
    private State connectState = State.NEW;

    // Mode of connection, either "host" or "public".
    // Only client peers will have a valid "public" address.
    enum Mode {
        HOST, PUBLIC,
    }

    // Current connect host/public mode of socket
    private Mode connectMode = Mode.HOST;

    // Number of attempts to connect
    private int connectAttempts;

    // True until the remote peer has been connected
    private boolean firstConnect = true;

    // The session to transmit messages with.
    private Session session;

    // Location of remote peer: host:port
    private PeerLocation location;

    // Public location of remote peer. null if office peer.
    private ILocation publicLocation;

    // Reflector location of remote peer.
    private ILocation reflectorLocation;

    // Proxy location of remote peer. null if office peer, not behind proxy.
    private PeerLocation proxyLocation;

    // System time of last connection
    private long connectedTime;

    // System time of last disconnectedTime
    private long disconnectedTime;

    // System time when connecting attempt was started last time.
    private long connectingTime;

    // Time of last connect activity
    private long connectActivityTime = System.currentTimeMillis();

    // Time of last keepAlive sent
    private long keepAliveSentTime;

    // To use different delay to reconnect.
    private long retryDelay;

    // Minimum retry. If different of current min, use the new one.
    private long minRetry;

    // Used only if duplicate host is detected
    private long duplicateRetry;

    // True if this is a peer with reconnect-on-failure policy
    private boolean reconnectable = true;

    private final Peer parent;

    private boolean connectedToHost;

    // True if this is externally set if this peer is in passive mode. (No 
    // outgoing connection is created).
    private boolean passive = false;

    // True if this is externally set if this peer is directly connected. 
    private boolean direct = false;

    RemotePeer(Peer parent, PeerLocation location) {
        this.parent = parent;
        setLocation(location);
    }

    //-------------------------------------------------------------------------------
	//	 Getter / Setter Methods:
	//-------------------------------------------------------------------------------
    public boolean isPassive() {
        return passive;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    //-------------------------------------------------------------------------------
	//	 Reconnect delay computation:
	//-------------------------------------------------------------------------------
    private final long getDelay() {
        int attempts = getConnectAttempts();

        // If no minimum delay is set yet, pick a random one.
        if (minRetry < MIN_RETRY) {
            // Picks a value in [10000, 30000). minRetry drops below MIN_RETRY only when it is
            // first used or after the reset in setState(CONNECTED), so each peer keeps one random
            // base until it connects.
            minRetry = generateRandomDelay(MIN_RETRY, MIN_RETRY + MIN_RETRY_RANGE);
            log.info("RP:: New minRetry=" + minRetry + ", " + this);
        }

        final long delay;
        if (firstConnect) {
            // attempts is 0 before the first CONNECTING, so the delay is 0 and shouldConnect()
            // connects at once. Example with minRetry=15000: attempt 3 waits 45000 ms, and from
            // attempt 40 on the wait is capped at 600000 ms.
            delay = Math.min(minRetry * attempts, MAX_RETRY);
            if (log.isTraceEnabled()) {
                log.trace("RP:: RemotePeer has never been connected. delay=" + delay + ", " + this);
            }
        } else if (duplicateRetry > 0) {
            if (log.isTraceEnabled()) {
                log.trace("RP:: duplicateRetry=" + duplicateRetry + ", " + this);
            }
            //It is a duplicated host, so allow longer delay
            delay = duplicateRetry;

        } else if (isHost() && parent.getPeerGroup().isRandomRetryDelay()) {
            // Random delay.
            if (retryDelay < RANDOM_MIN_RETRY) {
                retryDelay = generateRandomDelay(RANDOM_MIN_RETRY, RANDOM_MAX_RETRY);
                log.debug("RP:: New retryDelay=" + retryDelay + ", " + this);
            }

            // retryDelay is already below RANDOM_MAX_RETRY. It is picked once and kept until
            // setState(CONNECTED) clears it, so this peer keeps one steady random delay rather
            // than a growing one.
            delay = Math.min(retryDelay, RANDOM_MAX_RETRY);
            if (log.isDebugEnabled()) {
                log.trace("RP:: RemotePeer(HOSTED) was previously connected. delay=" + delay + ", " + this);
            }
        } else {
            // Increase the delay with each attempt.
            delay = Math.min((minRetry * (attempts + 1)), MAX_RETRY);
            if (log.isTraceEnabled()) {
                log.trace("RP:: RemotePeer was previously connected. delay=" + delay + ", " + this);
            }
        }

        return delay;
    }

    private static long generateRandomDelay(long min, long max) {
        // nextInt() needs a positive bound, so max must be greater than min. The result lies in
        // [min, max); for example (30000, 120000) gives 30000 to 119999.
        max -= (min);
        int randomDelay = new Random().nextInt((int) (max));
        return (randomDelay + (min));
    }

    private static String fullAddress(ILocation location) {
        return (location != null ? location.getFullAddress() : "na");
    }

    public boolean isHost() {
        return location.isHost();
    }

    public boolean isReconnectable() {
        return reconnectable;
    }

    public void setReconnectable(boolean reconnectable) {
        this.reconnectable = reconnectable;
    }

    void setConnectActivityTime() {
        this.connectActivityTime = System.currentTimeMillis();
    }

    long getLastActivityTime() {
        // Activity is the later of the last state change and the last session activity. Without a
        // session it is the state change alone.
        return Math.max(connectActivityTime, (session != null ? session.getLastActivityTime() : 0));
    }

    void setKeepAliveSentTime() {
        this.keepAliveSentTime = System.currentTimeMillis();
    }

    //-------------------------------------------------------------------------------
	//	 PeerConnection Handling: Session stuff
	//-------------------------------------------------------------------------------
    // Bind the Session to this RemotePeer. An open session with a different id is not
    // replaced; in that case false is returned.
    final boolean setSession(Session session) {
        boolean result;

        // An open session with a different id is kept and false is returned. A closed session, one
        // with the same id, or a null argument replaces it, and null clears it.
        if (this.session != null && session != null && !this.session.isClosed()
                && this.session.getSessionId() != session.getSessionId()) {
            // If existing session, do not replace.
            result = false;

        } else {
            this.session = session;

            if (session != null) {
                // Tags the session so code holding only the session can find this RemotePeer.
                session.put("REMOTE_PEER", this);
            }
            result = true;
        }
        return result;
    }

    final boolean isConnecting() {
        return connectState == State.CONNECTING;
    }

    long getConnectTimeout() {
        long timeout;
        // Hosts always use the maximum timeout
        if (isHost()) {
            timeout =MAX_CONNECT_TIMEOUT; 
        } else {
            // Non-host timeouts grow with attempts. Attempt 0 waits 30 s, attempt 1 waits 60 s,
            // and from attempt 3 on the wait is capped at 120 s.
            timeout = Math.min(CONNECT_TIMEOUT * (getConnectAttempts() + 1), MAX_CONNECT_TIMEOUT);
            
        }

        return (timeout);
    }

    boolean shouldSendKeepAlive() {
        // keepAliveSentTime is reset to 0 on connect, so the first check after connecting sends at
        // once.
        return (isConnected() && (System.currentTimeMillis() - keepAliveSentTime) > KEEP_ALIVE_SEND_DELAY);
    }

    /**
     * Called on the socket to check with maintainer the socket should disconnect.
     */
    boolean shouldDisconnectSilent() {
        boolean result = false;

        // Read once so that setState(DISCONNECTED) nulling the field cannot affect the checks
        // below.
        Session currentSession = session;
        if (currentSession != null && isConnected()) {
            long now = System.currentTimeMillis();

            // If connected for greater than the required time. Disconnect socket if messages
            // are not active for the required time.
            if (connectedTime > 0 && (now - connectedTime) > MISSED_KEEP_ALIVE_DELAY) {
                boolean active = currentSession.isActive();
                if (active) {
                    // If our connection is active then do not disconnect.
                    if (log.isTraceEnabled()) {
                        log.trace("RP:: Message(s) active. " + this);
                    }
                    result = false;

                } else {
                    // Not active, so disconnect if nothing was read for the required time.
                    result = ((now - currentSession.getLastReadTime()) > MISSED_KEEP_ALIVE_DELAY);
                }
            }
        }

        return (result);
    }

    boolean shouldDisconnectStalled() {
        // A connect counts as stalled after 5 min in CONNECTING with no activity.
        return (isConnecting() && getInactivity() > CONNECTING_DELAY);
    }

    synchronized boolean shouldConnect(int maxAttempts) {
        boolean result = false;

        // Nothing connects out unless the peer is a host or a host connection already exists.
        if (isHost() || connectedToHost) {
            // NEW always qualifies. DISCONNECTED qualifies only for reconnectable peers.
            if (connectState == State.NEW || (reconnectable && isDisconnected())) {
                if (log.isDebugEnabled()) {
                    log.debug("RP:RemotePeer shouldConnect() mode = " + connectMode + ", " + "reconnectable="
                            + reconnectable + ", maxAttempts=" + maxAttempts + ", " + this);
                }

                switch (connectMode) {
                // A public attempt starts right away, without the retry delay, because it follows
                // a failed host attempt within the same cycle.
                case PUBLIC:
                    result = true;
                    break;

                case HOST:
                    // If the peer is not a host, check the attempts!
                    if (!isHost() && maxAttempts > 0 && connectAttempts >= maxAttempts) {
                        if (getLastConnectingDuration() > SAFEGUARD_MAX_ATTEMPTS_RETRY) {

                            log.debug("RP:: Max attempts safeguard time reached. maxAttempts=" + maxAttempts
                                    + ", lastConnectingDuration=" + getLastConnectingDuration() + ", " + this);
                            result = true;
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("RP:RemotePeer shouldConnect() max attempts reached, skip. " + "maxAttempts="
                                        + maxAttempts + ", " + this);
                            }
                        }

                    } else {
                        long inactivity = getInactivity();
                        long delay = getDelay();

                        if (delay == 0 || (delay > -1 && inactivity > delay)) {
                            if (log.isDebugEnabled()) {
                                log.debug("RP:: RemotePeer delay reached so trying now. delay=" + delay
                                        + ", maxAttempts=" + maxAttempts + ", " + this);
                            }
                            result = true;

                        } else {
                            final long safeGuardRetry = (duplicateRetry > 0 ? DUPLICATE_RETRY : SAFEGUARD_RETRY);                                    
                            // connectingTime stays 0 until the first CONNECTING, so
                            // getLastConnectingDuration() is then the whole epoch time and this
                            // safeguard fires at once. After a connect it fires once the peer has
                            // been inactive or last started connecting more than 2 min ago, or 5
                            // min ago for a duplicate host, even if the computed delay is longer.
                            if (inactivity > safeGuardRetry || getLastConnectingDuration() > safeGuardRetry) {
                                log.debug("RP:: RemotePeer connect has not been attempted for the maximum "
                                        + "retry delay so try now. " + "maxAttempts=" + maxAttempts
                                        + ", safeGuardRetry=" + safeGuardRetry + ", " + this);
                                // The longer duplicate delay is used for one safeguard cycle only,
                                // and later attempts fall back to the normal delays.
                                duplicateRetry = 0;
                                result = true;
                            }
                        }
                    }
                    break;
                }
            } else if (log.isDebugEnabled()) {
                log.debug("RP:RemotePeer shouldConnect() false[connectState = " + connectState
                        + ", reconnectable=" + reconnectable + ", isDisconnected = " + isDisconnected());
            }
        } else if (log.isDebugEnabled()) {
            log
                    .debug("RP:RemotePeer shouldConnect() false[isHost = " + isHost() + ", connectedTohost="
                            + connectedToHost);

        }

        return (result);
    }

    //-------------------------------------------------------------------------------
	//	 Connection Handling:
	//-------------------------------------------------------------------------------
    final State getState() {
        return connectState;
    }

    final synchronized void setState(State connectState) throws InvalidConnectStateException {
        if (this.connectState != connectState) {
            // Log and set connect activity time on state change.
            long now = System.currentTimeMillis();

            if (connectState == State.CONNECTING) {
                // CONNECTING is allowed only from NEW or DISCONNECTED. A second connect while one
                // is in progress or connected throws.
                if (!isDisconnected()) {
                    throw new InvalidConnectStateException("RP:: Illegal CONNECTING state attempt " + this);
                }

                connectingTime = now;

                // Only HOST-mode tries count, so the public try after a failed host try does not
                // use up an attempt.
                if (connectMode == Mode.HOST) {
                    connectAttempts++;
                }

            } else if (connectState == State.CONNECTED) {
                // A null session is accepted here; only a session that is already closed is
                // rejected.
                if (session != null && session.isClosed()) {
                    throw new InvalidConnectStateException("RP:: Illegal CONNECTED state attempt, session is closed "
                            + this);
                }

                connectedTime = now;
                resetConnectAttempts();
                setMode(Mode.HOST);
                // Must come after resetConnectAttempts(), which sets firstConnect back to true;
                // with the order swapped, a peer that has connected would still count as never
                // connected. Clearing minRetry and retryDelay makes the next getDelay() pick fresh
                // random values.
                retryDelay = minRetry = duplicateRetry = 0;
                firstConnect = false;
                disconnectedTime = 0;

            } else if (connectState == State.DISCONNECTED) {
                // A peer cannot be marked disconnected while its session is open, and the session
                // reference is dropped once it is.
                if (session != null && !session.isClosed()) {
                    throw new InvalidConnectStateException("RP:: Illegal DISCONNECTED state attempt, session is open "
                            + this);
                }

                session = null;
                disconnectedTime = now;
            }

            // Every real state change restarts the inactivity clock that getDelay() and the
            // safeguards are measured against. Setting the same state again leaves it alone.
            connectActivityTime = now;

            State oldState = this.connectState;
            this.connectState = connectState;

            if (isConnected() || oldState == State.CONNECTED) {
                log.debug("RP:: STATE CHANGE " + this);
            } else {
                log.trace("RP:: STATE CHANGE " + this);
            }

        } else {
            log.trace("RP:: Connect state already set - connectState=" + connectState + ", " + this);
        }
    }

    Mode getMode() {
        return connectMode;
    }

    synchronized void setMode(Mode connectMode) {
        assert connectMode != Mode.HOST || connectMode != Mode.PUBLIC : "Illegal connect mode "
                + connectMode;

        this.connectMode = connectMode;
    }

    // Call on failure of a connection. May toggle connection between host mode and "public" mode.
    synchronized void connectionFailed() {
        // Failures reported while connecting or connected are only logged.
        if (isDisconnected()) {
            boolean cycleFailed = false;
            boolean wakeupRemotePeerList = false;

            switch (connectMode) {
            case PUBLIC:
                log.trace("RP:: connectionFailed()PUBLIC: 'hosted' peer, "
                        + "go back to HOST connect mode - " + this);
                // A failed public try ends the cycle, and the next cycle starts again in HOST
                // mode.
                setMode(Mode.HOST);
                cycleFailed = true;
                break;

            case HOST:
                ILocation lHostLocation = getLocation();
                ILocation pubLoc = getPublicLocation();
                // Switches to PUBLIC only when a public address is known, differs from the host
                // address (ignoring case), and has a port above 0. If the host location is null,
                // any public address counts as different.
                if (pubLoc != null
                        && !pubLoc.getFullAddress().equalsIgnoreCase(
                                (lHostLocation != null ? lHostLocation.getFullAddress() : null))
                        && pubLoc.getPort() > 0) {
                    // A different public address is known, so try the public connection next.
                    log.trace("RP:: connectionFailed()HOST: setting to PUBLIC - " + this);
                    setMode(Mode.PUBLIC);
                } else {
                    log.trace("RP:: connectionFailed()HOST: keep as HOST connect mode - " + this);
                    cycleFailed = true;
                }
                // Wakes the group in HOST mode so the public try, or the next host try, is picked
                // up without waiting for the next loop.
                wakeupRemotePeerList = true;
                break;
            }
            // Notify that the connect attempt cycle failed.
            if (cycleFailed) {
                parent.publish(new ConnectAttemptCycleFailedEvent(parent, this));
            }
            if (wakeupRemotePeerList) {
                parent.getPeerGroup().wakeup();
            }

        } else {
            log.trace("RP:: connectionFailed()"
                    + ": RemotePeer is not disconnected or we haven't tried connect mode! " + this);
        }
    }

    //-------------------------------------------------------------------------------
	// Peer Handling: 
	//-------------------------------------------------------------------------------
    public long getGuid() {
        return location.getPeerId();
    }

    public PeerLocation getLocation() {
        return location;
    }

    public boolean isAddressDifferent(PeerLocation anotherLocation) {
        String address = anotherLocation.getAddress();
        boolean different = false;

        // Verify address is set otherwise don't replace it!
        if (LangUtils.hasValue(address) && !"0.0.0.0".equals(address)) {
            PeerLocation thisLocation = (PeerLocation) location;

            if (!anotherLocation.equals(thisLocation)) {
                different = true;
            } else {
                different = false;
            }

            // Check to see if we want to replace the existing peer location with
            // the new one, even if they have generated equal()
            if (!different) {
                // A secure location replaces a non-secure one
                boolean thisIsSecure = (thisLocation instanceof SecurePeerLocation);
                boolean otherIsSecure = (anotherLocation instanceof SecurePeerLocation);

                // Equal locations still count as different when the new one brings security the
                // current one lacks, or a different transport key.
                if (!thisIsSecure && otherIsSecure) {
                    different = true;

                } else if (thisIsSecure && otherIsSecure) {

                    SecurePeerLocation thisSPL = (SecurePeerLocation) thisLocation;
                    SecurePeerLocation otherSPL = (SecurePeerLocation) anotherLocation;

                    if (!LangUtils.equals(thisSPL.getTransportPublicKey(), otherSPL.getTransportPublicKey())) {
                        different = true;
                    } else {
                        different = false;
                    }

                    // Last chance; if they are different but this key is requestable, and the new one
                    // has a key, then compare it with the session's encoded key
                    if (different && thisSPL.isTransportPublicKeyRequestable()
                            && otherSPL.getTransportPublicKey() != null) {

                        Session peerSession = this.getSession();
                        if (peerSession != null && !peerSession.isClosed()) {
                            PublicKey pbK = (PublicKey) peerSession.get("SESSION_PUBLIC_KEY");
                            if (pbK != null) {
                                // The open session already authenticated with the offered key, so
                                // the current location is kept.
                                if (ByteArray.equals(pbK.getEncoded(), otherSPL.getTransportPublicKey().array())) {
                                    // If I matched the expected transportPublicKey, then allow replacement
                                    different = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return different;
    }

    /**
     * Check if the publicLocation is different.
     */
    public boolean isPublicAddressDifferent(ILocation anotherPublicLocation) {
        boolean publicDifferent = false;
        if (anotherPublicLocation != null) {
            ILocation existingPubLoc = getPublicLocation();
            if (existingPubLoc == null || !anotherPublicLocation.equals(existingPubLoc)) {
                publicDifferent = true;

            }
        } else if (getPublicLocation() != null) {
            publicDifferent = true;
        }

        return (publicDifferent);
    }

    /**
     * Check if the host location or the public address is different.
     */
    public boolean isEitherAddressDifferent(PeerLocation anotherLocation, ILocation anotherPublicLocation) {
        boolean different = isAddressDifferent(anotherLocation);
        boolean publicDifferent = isPublicAddressDifferent(anotherPublicLocation);

        return (different || publicDifferent);
    }

    public void setLocation(PeerLocation location) {
        // If is already a SecurePeerLocation and the passed
        // location is not then keep the same location ref.
        if ((this.location instanceof SecurePeerLocation) && !(location instanceof SecurePeerLocation)) {
            // This case avoids losing the keys.
            SecurePeerLocation sp = new SecurePeerLocation((SecurePeerLocation) this.location);

            sp.setPeerId(location.getPeerId());
            sp.setAddress(location.getFullAddress());

            this.location = sp;

        } else {
            // Just copy the location normally.
            this.location = location;
        }
    }

    public PeerLocation getProxyLocation() {
        return proxyLocation;
    }

    public void setProxyLocation(PeerLocation proxyLocation) {
        this.proxyLocation = proxyLocation;
    }

    //-------------------------------------------------------------------------------
	//	Operations: connectForced, disconnect, sendMessage, sendRequest
	//-------------------------------------------------------------------------------
    public void connectForced() throws InvalidConnectStateException {
        // Force connect on next connect loop
        resetConnectAttempts();
        // Must follow resetConnectAttempts(), which would otherwise reset it anyway. NEW passes no
        // checks in setState(), so this works from any state, and shouldConnect() then allows the
        // connect without waiting.
        firstConnect = true;
        // Reset state to NEW
        setState(State.NEW);
        // Wake up the peer group so it connects soon
        parent.getPeerGroup().wakeup();
    }

    // Force disconnect.
    public void disconnect() {
        // Cancel pending connect if exists
        parent.getConnector().cancelConnect(this);

        // Synchronized so the session cannot change while it is being closed.
        synchronized (this) {
            // Send close to session
            if (session != null && !session.isClosed()) {
                // Close session.
                session.close();

            } else {
                // If no session, set state as disconnected.
                try {
                    // A session that is null or already closed satisfies the DISCONNECTED check.
                    // Any other rejection is logged rather than thrown.
                    setState(State.DISCONNECTED);
                } catch (InvalidConnectStateException e) {
                    log.warn("RP:: disconnect()- Invalid connect state " + e);
                }
            }
        }
    }

    public Session getSession() {
        return session;
    }

    public Peer getParent() {
        return parent;
    }

    public long getNextRetryTime() {
        // getDelay() may set minRetry or retryDelay as a side effect, so calling this can fix
        // those values.
        return getLastActivityTime() + getDelay();
    }

    public final void sendMessage(IMessage message) throws PeerException {
        if (session != null && !session.isClosed()) {
            try {
                session.sendMessage(message);

            } catch (MessagingClosed closed) {
                // If the messaging is closed, force a disconnect
                log.debug("RP:: Peer messaging is closed. Closing remote peer. " + this);
                disconnect();
                throw new PeerUnavailableException();

            } catch (MessageException e) {
                throw new PeerException("RP:: MessageException sending message=" + message + ", " + e + " " + this, e);
            }
        } else {
            // Thrown without a send attempt when there is no session or it is closed.
            throw new PeerUnavailableException();
        }
    }

    public final void sendRequest(IRequestMessage message) throws PeerException {
        sendRequest(message, null);
    }

    public final void sendRequest(IRequestMessage message, Object context) throws PeerException {
        // A context that is a proxy target also receives the response
        if (context instanceof IMessageReceiverProxyTarget) {
            // Send to specific proxy target
            sendRequest(message, (IMessageReceiverProxyTarget) context, context);
        } else {
            // Send using default proxy mechanism
            sendRequest(message, null, context);
        }
    }

    public final void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context)
            throws PeerException {
        if (session != null && !session.isClosed()) {
            try {
                session.sendRequest(message, receiver, context);

            } catch (MessagingClosed closed) {
                // If the messaging is closed, force a disconnect
                log.debug("RP:: Peer messaging is closed. Closing remote peer. " + this);
                disconnect();
                throw new PeerUnavailableException();

            } catch (MessageException e) {
                throw new PeerException("RP:: MessageException sending request=" + message + ", " + e + " " + this, e);
            }

        } else {
            throw new PeerUnavailableException();
        }
    }

    //-------------------------------------------------------------------------------
	//	 IO Operations
	//-------------------------------------------------------------------------------
    public int getConnectAttempts() {
        return connectAttempts;
    }

    public void resetConnectAttempts() {
        connectAttempts = 0;
        firstConnect = true;
        keepAliveSentTime = 0;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public final boolean isConnected() {
        return connectState == State.CONNECTED;
    }

    /**
     * Used to mark that the socket is connected to a host, but cannot yet send any messages
     */
    public final boolean isConnectedToHost() {
        return connectedToHost;
    }

    public final void setConnectedToHost(boolean connected) {
        this.connectedToHost = connected;
    }

    public final boolean isDisconnected() {
        // NEW counts as disconnected too, so CONNECTING is allowed before the first connect.
        return (connectState == State.NEW || connectState == State.DISCONNECTED);
    }

    //-------------------------------------------------------------------------------
	//	IO: publicLocation, reflectorLocation, inActivity, lastConnecting duration, disconnected time
	//-------------------------------------------------------------------------------

    public ILocation getPublicLocation() {
        return publicLocation;
    }

    public void setPublicLocation(ILocation publicLocation) {
        this.publicLocation = publicLocation;
    }

    public ILocation getReflectorLocation() {
        return reflectorLocation;
    }

    public void setReflectorLocation(ILocation reflectorLocation) {
        this.reflectorLocation = reflectorLocation;
    }

    public long getInactivity() {
        return (System.currentTimeMillis() - getLastActivityTime());
    }

    public long getLastConnectingDuration() {
        return (System.currentTimeMillis() - connectingTime);
    }

    public long getDisconnectedTime() {
        return disconnectedTime;
    }

    /**
     * Uses the longer duplicate retry delay, for when a duplicate host is detected.
     */
    public void setDuplicateRetry() {
        // Picked up by getDelay() only after a first connect. It is cleared on connect or when the
        // safeguard fires.
        duplicateRetry = DUPLICATE_RETRY;
    }

    //-------------------------------------------------------------------------------
	//	toString
	//-------------------------------------------------------------------------------
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RemotePeer-[guid=");
        sb.append(getGuid());

        if (isHost()) {
            sb.append(", server=true");
        }
        if (passive) {
         sb.append(", passive=true");
        }
        if (direct) {
            sb.append(", direct=true");
        }
        sb.append(", state=").append(connectState);
        sb.append(", mode=").append(connectMode);
        sb.append(", location=").append(fullAddress(location));
        sb.append(", public=").append(fullAddress(publicLocation));
        if (location instanceof SecurePeerLocation) {
            SecurePeerLocation sp = (SecurePeerLocation) location;
            sb.append(", transportPbK=").append(sp.getTransportPublicKey());
            if (sp.isTransportPublicKeyRequestable()) {
                sb.append(", transportPbKRequestable=true");
            }
        }

        sb.append(", connecting=").append(Time.getTimeString(connectingTime));
        sb.append(", connected=").append(Time.getTimeString(connectedTime));
        if (disconnectedTime > 0) {
            sb.append(", disconnected=").append(Time.getTimeString(disconnectedTime));
        }
        sb.append(", attempts=").append(connectAttempts);
        sb.append(", connectActivity=").append(Time.getTimeString(connectActivityTime));
        sb.append(", keepAliveSent=").append(Time.getTimeString(keepAliveSentTime));
        sb.append(", minRetry=").append(minRetry);
        sb.append(", retryDelay=").append(retryDelay);
        if (duplicateRetry > 0) {
            sb.append(", duplicateRetry=").append(duplicateRetry);
        }
        sb.append(", reflector=").append(fullAddress(reflectorLocation));
        sb.append(", session=").append(session);
        sb.append("]");

        return (sb.toString());
    }
}
