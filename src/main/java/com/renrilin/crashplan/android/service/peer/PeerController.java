/*
 * Owns the local messaging peer and keeps its group of remote peers matched to the stored device
 * list. The constructor creates the local peer and starts it listening. start() then syncs the
 * group once and registers a listener so that each SOCIAL_NETWORK_CHANGED event syncs it again.
 * Connection helpers find remote peers by guid in the local peer's group and judge them by the
 * peer's own state plus the VALID and LOGGED_IN flags in its session. stop() nulls localPeer;
 * getRemotePeer, connect, connectAuthority, deauthorize, addPeerAgent and resetConnectAttempts
 * check it first and then return null or false, or do nothing.
 */
package com.renrilin.crashplan.android.service.peer;

import android.content.Context;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.event.CPEvent;
import com.renrilin.crashplan.android.event.CPEventListener;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerEventAdapter;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerGroup;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PeerController {
    private static final String TAG = "PeerController";

    private MessageProvider msgProvider;
    private CrashPlanApplication app;
    private CPServiceInternal service;
    private Peer localPeer;
    /**
     * Resolves destination host names to IP addresses in checkDNS before each connectPeer call.
     */
    private LameDns lameDns;

    /**
     * Applied to the peer group in initLocalPeer; resetConnectAttempts clears the group's count
     * toward it.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 10;

    public static final long WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 30000;

    /**
     * The local peer is created and listening before this returns; a PeerException from creation
     * surfaces as a RuntimeException.
     */
    public PeerController(MessageProvider msgProvider, CrashPlanApplication app, CPServiceInternal service) {
        this.msgProvider = msgProvider;
        this.app = app;
        this.service = service;
        this.lameDns = LameDns.newInstance(app);

        initLocalPeer(service.getLocalLocation());
    }

    /**
     * Precondition: localPeer must still be set, because updatePeerList reads it without a null
     * check. After this one sync, later syncs come only through the listener registered next.
     */
    public void start() {
        CPLog.d(TAG, TAG + "::Starting");

        updatePeerList();

        initEventListener();

        app.setPeerController(this);

        CPLog.d(TAG, TAG + "::Started");
    }

    private void initEventListener() {
        service.registerEventListener(new PeerEventListener());
    }

    /**
     * Closes the peer through the factory that created it and clears the field, so a second call
     * does nothing.
     */
    public void stop() {
        if (localPeer != null) {
            CPLog.i(TAG, "Closing peer=" + localPeer);
            PeerFactory.getInstance().closePeer(localPeer);
            localPeer = null;
            try {
                // Pauses 100 ms after closing. If the thread is interrupted, the sleep is skipped
                // and the interrupt flag is set again.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            CPLog.i(TAG, "PeerController stopped.");
        }
    }

    /**
     * A duplicate agent is silently ignored, and nothing happens after stop().
     */
    public void addPeerAgent(IPeerAgent agent) {
        if (localPeer != null) {
            try {
                localPeer.addAgent(agent);
            } catch (AgentExistsException e) {
                // ignore, agent already exists
            }
        }
    }

    /**
     * Removes and disconnects every remote peer except one whose guid equals the app's CPC guid
     * and which is not logged in. A CPC peer that is logged in is removed like the rest.
     */
    public void deauthorize() {
        if (localPeer != null) {
            PeerGroup group = localPeer.getPeerGroup();
            List<RemotePeer> peers = group.getPeers();
            for (RemotePeer peer : peers) {
                if (peer.getGuid() != app.getCpcGuid() || (peer.getGuid() == app.getCpcGuid() && isAuthorityLoggedIn(
                        peer))) {
                    group.removeAndDisconnectPeer(peer.getGuid());
                }

            }
        }
    }

    /**
     * When the recipient has a session, the message is stored there under SessionKeys.REQUEST
     * before sending. Returns true once the send call returns; an unavailable peer is logged at
     * debug level and any other PeerException at warning level, and both return false.
     */
    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        try {
            Session session = recipient.getSession();
            if (session != null) {
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendMessage(message);
            return true;
        } catch (PeerUnavailableException e) {
            CPLog.d(TAG, "Peer unavailable while sending message to peer=" + recipient + ", message=" + message.getClass
                    ().getName());
        } catch (PeerException e) {
            CPLog.w(TAG, "Unable to send message to peer=" + recipient + ", message=" + message.getClass().getName() +
                    " : " + e, e);
        }
        return false;
    }

    /**
     * Same outcome rules as sendMessage, but nothing is written to the session and the context is
     * passed straight to the recipient's sendRequest.
     */
    public boolean sendRequest(RemotePeer recipient, RequestProtoWrapper message, Object context) {
        try {
            recipient.sendRequest(message, context);
            return true;
        } catch (PeerUnavailableException e) {
            CPLog.d(TAG, "Peer unavailable while sending message to peer=" + recipient + ", message=" + message.getClass
                    ().getName());
        } catch (PeerException e) {
            CPLog.w(TAG, "Unable to send message to peer=" + recipient + ", message=" + message.getClass().getName() +
                    " : " + e, e);
        }
        return false;
    }

    public void sendEvent(CPEvent e) {
        service.sendInternalEvent(e);
    }

    /**
     * Returns null after stop() or when the group has no peer with that guid.
     */
    public RemotePeer getRemotePeer(long uid) {
        return localPeer != null ? localPeer.getPeerGroup().getPeer(uid) : null;
    }

    /**
     * Returns the peer only if it is found and either already connected (returned without waiting)
     * or connected within timeout; otherwise returns null. Forcing is off here, but connect()
     * still forces a connect when the peer reports itself disconnected.
     */
    public RemotePeer connectAuthority(long guid, boolean authority, long timeout) {
        RemotePeer peer;

        if (localPeer == null) {
            CPLog.w(TAG, "Unable to connect to CPC, no local peer.");
            peer = null;
        } else {
            peer = getRemotePeer(guid);
            // Only for the authority: a missing peer triggers a social-network reinit and a fresh
            // peer-list sync before a second lookup.
            if (peer == null && authority) {
                CPLog.w(TAG, "CPC not found in PeerGroup, reinit socialnetwork");
                app.initSocialNetwork();
                updatePeerList();

                peer = getRemotePeer(guid);
                ThreadUtils.delay(100);
            }
            if (peer == null) {
                CPLog.w(TAG, "Unable to connect to Authority[" + guid + "], no peer.");
                peer = null;
            } else if (!isConnected(peer.getGuid())) {
                Stopwatch timer = new Stopwatch();
                CPLog.i(TAG, "Attempting to connect to Authority[" + guid + "]. delay=" + timeout);
                boolean connected = connect(peer.getGuid(), timeout, false);
                if (connected) {
                    CPLog.i(TAG, "  Connected to Authority[" + guid + "] after " + Formatter.getDurationString(timer
                            .getElapsed()));
                } else {
                    CPLog.w(TAG, "  Failed to connect to Authority[" + guid + "] after " + Formatter.getDurationString(
                            timer.getElapsed()) + " - " + peer);
                    peer = null;
                }
            }
        }

        return peer;
    }

    /**
     * True only when getConnectedTimeInMillis returns more than zero.
     */
    public boolean isConnected(long uid) {
        return getConnectedTimeInMillis(uid) > 0;
    }

    /**
     * Returns 0 unless the peer is connected and its session holds VALID set to true. For example,
     * guid 0 fails the first test and yields 0, so isConnected(0) is false.
     */
    public long getConnectedTimeInMillis(long guid) {
        long connectedTime = 0;
        if (guid >= 1 && localPeer != null) {
            RemotePeer peer = localPeer.getPeerGroup().getPeer(guid);
            if (peer != null) {
                Session session = peer.getSession();
                if (session != null) {
                    // A missing VALID entry reads as null and counts as not connected.
                    Boolean valid = (Boolean) session.get(SessionKeys.VALID);
                    if (valid != null && valid && peer.isConnected()) {
                        connectedTime = peer.getConnectedTime();
                    }
                }
            }
        }
        return connectedTime;
    }

    /**
     * False for a null peer, a peer with no session, a peer that is not connected, or a session
     * without LOGGED_IN set to true.
     */
    public boolean isAuthorityLoggedIn(RemotePeer authorityPeer) {
        boolean authorityConnected = false;

        if (authorityPeer != null) {
            Session s = authorityPeer.getSession();

            if (s != null) {
                Boolean loggedIn = (Boolean) s.get(SessionKeys.LOGGED_IN);
                if (authorityPeer.isConnected() && loggedIn != null && loggedIn) {
                    authorityConnected = true;
                }
            }
        }

        return authorityConnected;
    }

    /**
     * First forces a connect if asked to, or if the peer is disconnected. With waitToConnect of 0
     * or less it returns false without waiting, which is why redirectCPC ignores the result.
     * Otherwise it polls isConnected every 150 ms, and then polls the session's VALID flag every
     * 100 ms. Both phases measure from the same start time, so they share one deadline. Guid below
     * 1, no local peer or an unknown peer gives false.
     */
    public boolean connect(long guid, long waitToConnect, boolean forceConnect) {
        boolean connected = false;

        if (guid >= 1 && localPeer != null) {
            boolean connectCalled = false;
            RemotePeer peer = localPeer.getPeerGroup().getPeer(guid);
            if (peer != null) {
                try {
                    if (forceConnect || peer.isDisconnected()) {
                        CPLog.d(TAG, "Forcing connect to " + guid);
                        connectCalled = true;
                        peer.connectForced();
                    }
                    if (waitToConnect > 0) {
                        long timeout = 0;
                        long start = System.currentTimeMillis();
                        long retryStart = start;
                        long now = start;
                        do {
                            connected = peer.isConnected();
                            if (!connected) {
                                now = System.currentTimeMillis();
                                timeout = now - start;
                                // Elapsed time is taken before the delay, so the loop can run up
                                // to one poll interval past waitToConnect.
                                if (timeout < waitToConnect) {
                                    // wait and poll for disconnect, force reconnect if persistently disconnected
                                    ThreadUtils.delay(150);

                                    // Still disconnected after a poll: a fresh forced connect is
                                    // made only if more than 61 s have passed since the last one,
                                    // which cannot happen when waitToConnect is 61 s or less.
                                    // Otherwise, if this call has already forced a connect, it
                                    // gives up at once; a peer that was forced at entry and is
                                    // still disconnected 150 ms later ends the wait.
                                    if (peer.isDisconnected()) {
                                        now = System.currentTimeMillis();

                                        // force another connect once still disconnected after 61 seconds
                                        long retryTimeout = 61000L;

                                        if (now - retryStart > retryTimeout) {
                                            CPLog.d(TAG, "... connect retrying, waited=" + timeout + ", retryDelay=" +
                                                    retryTimeout + ", " + peer);
                                            connectCalled = true;
                                            peer.connectForced();
                                            retryStart = now;
                                        } else if (connectCalled) {
                                            CPLog.d(TAG, "Disconnected after new connect attempt, stop trying");
                                            logConnectionFailure(peer, app);
                                            // disconnected after new connect attempt, stop trying
                                            break;
                                        }
                                    }
                                }
                            }
                        } while (!connected && timeout < waitToConnect);

                        Boolean valid = null;
                        if (connected) {
                            CPLog.d(TAG, "Connected, waiting for session to become valid");
                            // isValid returns null until the session carries VALID, so this waits
                            // for the handshake to set it either way.
                            do {
                                valid = isValid(peer);
                                if (valid == null) {
                                    now = System.currentTimeMillis();
                                    timeout = now - start;
                                    if (timeout < waitToConnect) {
                                        // wait and poll for validity
                                        ThreadUtils.delay(100);
                                    }
                                }
                            } while (valid == null && timeout < waitToConnect);
                        }

                        CPLog.d(TAG, "... connect end, connected=" + connected + ", waited=" + timeout + ", valid=" +
                                valid + ", " + peer);
                        // The result is the session's VALID flag rather than the raw connection
                        // state. A connected peer whose session never sets VALID before the
                        // deadline yields false.
                        connected = valid != null ? valid : false;
                    }
                } catch (InvalidConnectStateException e) {
                    CPLog.w(TAG, "Unable to connect to remote peer " + peer, e);
                    logConnectionFailure(peer, app);
                }
            }
        }

        return connected;
    }

    /**
     * Acts only on a connected CPC peer. It points the peer at the given host under the same guid,
     * marked as host, and then disconnects and force-connects it without waiting. The listener is
     * registered before the disconnect, so it is already in place for the next join.
     */
    public void redirectCPC(String host) {
        RemotePeer cpcPeer = app.getCPC();

        if (cpcPeer != null && cpcPeer.isConnected()) {
            final PeerLocation oldLocation = cpcPeer.getLocation();
            PeerLocation loc = new PeerLocation(cpcPeer.getGuid(), new Location(host));
            loc.setHost(true);
            cpcPeer.setLocation(loc);
            localPeer.addListener(new RedirectConnectListener(oldLocation), JoinEvent.class);
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid(), 0, true);
        }
    }

    /**
     * The connect-attempt cap, agent and event adapter are all attached before listen() is called.
     * The peer is handed to the app only after listen() succeeds.
     */
    private void initLocalPeer(PeerLocation location) {

        PeerFactory peerFactory = PeerFactory.getInstance();

        try {
            localPeer = peerFactory.create(location, msgProvider);
            localPeer.getPeerGroup().setMaxAttempts(MAX_CONNECT_ATTEMPTS);
            IPeerAgent agent = new LocalPeerAgent(app, service);
            localPeer.addAgent(agent);
            localPeer.addListener(new LocalPeerEventAdapter(this, app), PeerEvent.class);
            localPeer.listen();
            app.setLocalPeer(localPeer);
        } catch (PeerException e) {
            CPLog.e(TAG, "Error initializing local peer", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The first pass removes and disconnects group peers that have no stored device. The second
     * pass connects devices, adding the authority device when getAllDevices lacks it. CPC and
     * provider-authority devices connect by their own location. Other devices connect each
     * destination, except destinations without an address and those whose peer id is the CPC guid.
     */
    private void updatePeerList() {
        CPLog.d(TAG, "Updating peer list");
        PeerGroup peerGroup = localPeer.getPeerGroup();
        List<RemotePeer> peers = peerGroup.getPeers();
        for (RemotePeer peer : peers) {
            Device d = DevicesManager.getDevice(app, peer.getGuid());
            if (d == null) {
                CPLog.w(TAG, "No device found for peer[" + peer.getGuid() + "], disconnecting.");
                peerGroup.removeAndDisconnectPeer(peer.getGuid());
            } else if (d.isCpc()) {
            }
        }

        List<Device> devicesToConnect = new ArrayList<Device>(DevicesManager.getAllDevices(app));
        Device cpc = DevicesManager.getAuthority(app);
        // The check for an existing authority entry relies on Device's equals.
        if (cpc != null && !devicesToConnect.contains(cpc)) {
            devicesToConnect.add(cpc);
        }

        for (Device device : devicesToConnect) {
            if (!device.isCpc() && !device.isProviderAuthority()) {
                for (Destination destination : device.getDestinations()) {
                    PeerLocation location = destination.getLocation();
                    // A null location, a null address and an empty address all count as no
                    // location.
                    boolean shouldConnect = location != null && location.getAddress() != null
                            && !location.getAddress().equals("");
                    if (!shouldConnect) {
                        CPLog.w(TAG, "No location for destination " + destination.getGuid() +
                                ", skipping connect");
                        // A destination with a location but no address is still added to the group
                        // if its peer id is unknown, so a lookup by that guid finds it without a
                        // connect.
                        boolean unknownDst = location != null && !peerGroup.contains(location.getPeerId());
                        if (unknownDst) {
                            peerGroup.addPeer(location);
                        }
                    } else if (location.getPeerId() == app.getCpcGuid()) {
                        CPLog.d(TAG, "Skipping connect for device, is using CPC as authority:" + device);
                    } else {
                        // connect using the destination's location
                        connectPeer(location, destination.getPublicLocation());
                    }
                }
            } else {
                connectPeer(device.getLocation(), device.getPublicLocation());
            }
        }
    }

    /**
     * checkDNS may rewrite the location's address in place before the group connects with it.
     */
    private void connectPeer(PeerLocation location, ILocation publicLocation) {
        PeerGroup peerGroup = localPeer.getPeerGroup();
        checkDNS(location);
        CPLog.d(TAG, "CONNECTING TO PEER:" + location);
        peerGroup.connectPeer(location, publicLocation);
    }

    /**
     * Replaces the address with the resolved IP. On UnknownHostException the original address is
     * kept; a null location is only logged.
     */
    private void checkDNS(Location location) {
        if (location != null) {
            try {
                String ipAdd = lameDns.resolveIpAddress(location.getAddress());
                location.setAddress(ipAdd);
            } catch (UnknownHostException e) {
                // keep the unresolved address
            }
        } else {
            CPLog.w(TAG, "null location passed to checkDNS()");
        }
    }

    /**
     * Three states: null while the peer is disconnected, has no session, or has no VALID entry;
     * otherwise the stored Boolean.
     */
    private Boolean isValid(RemotePeer peer) {
        Boolean valid = null;
        if (peer.isConnected()) {
            if (peer.getSession() != null) {
                valid = (Boolean) peer.getSession().get(SessionKeys.VALID);
            }
        }
        return valid;
    }

    /**
     * True only for a CPC device whose guid differs from this app's own guid.
     */
    public final boolean shouldConnectToPeer(Device device) {
        return device.getGuid() != app.getGuid() && device.isCpc();
    }

    public void resetConnectAttempts() {
        if (localPeer != null) {
            localPeer.getPeerGroup().resetConnectAttempts();
        }
    }

    public void reauthorizeCPC() {
        service.reauthorize();
    }

    /**
     * Logs the peer and records network state through ConnectionStateLogger with the fixed
     * argument 5.
     */
    private void logConnectionFailure(RemotePeer peer, Context context) {
        CPLog.w(TAG, "Failed to connect to peer: " + peer);
        ConnectionStateLogger.logNetworkState(context, 5);
    }

    /**
     * One-shot listener that undoes a redirect. On the first JoinEvent whose target peer has the
     * saved guid, it restores the old location and removes itself from the source peer; joins for
     * other guids are ignored.
     */
    public class RedirectConnectListener extends PeerEventAdapter {
        private final PeerLocation oldLocation;

        public RedirectConnectListener(PeerLocation oldLocation) {
            this.oldLocation = oldLocation;
        }

        @Override
        public void handleEvent(JoinEvent event) {
            RemotePeer peer = event.getTargetPeer();

            if (peer.getGuid() == oldLocation.getPeerId()) {
                peer.setLocation(oldLocation);
                event.getSourcePeer().removeListener(this);
            }
        }
    }

    /**
     * Reacts only to SOCIAL_NETWORK_CHANGED, and after stop() it skips the resync because
     * localPeer is null.
     */
    public class PeerEventListener implements CPEventListener {

        @Override
        public void onEvent(CPEvent event) {
            switch (event.getEvent()) {
                case SOCIAL_NETWORK_CHANGED:
                    if (localPeer != null) {
                        updatePeerList();
                    }
                    break;
            }
        }
    }
}
