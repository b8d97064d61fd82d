package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * THE major API to the Peer subsystem. This allows access to the PeerAgent system, and is the first point of action when
 * send and receiving messages over the P2P system.
 * 
 */
public class Peer implements MessageConstants {
    private static final Logger log = LoggerFactory.getLogger(Peer.class.getName());

    private static final String DEFAULT_PEER_GROUP = "DefaultGroup";

    private final QueuePublisher publisher;

    private final PeerGroup peerGroup;

    /** Agents registered with this Peer */
    private final PeerAgentList agentList;

    private PeerLocation identityLocation;

    /** Queue for asynchronous Peer Agent message processing. */
    private final BackgroundWorkQueue workQueue;

    interface Property {
        String IDENTIFIER_NUM_WORKERS = "c42.peer.identifier.numWorkers";

        String IDENTIFIER_MAX_WORKERS = "c42.peer.identifier.maxWorkers";
    }

    /**
     * Base type for work passed to enqueueWork; each unit is bound to a messaging Session.
     */
    abstract static class APeerWork extends ASessionWork {

        public APeerWork(String workName, Session session) {
            super(workName, session);
        }

    }

    /**
     * Uses the group name "DefaultGroup", which also names the event publisher and the work queue.
     */
    Peer(PeerLocation defaultLocation, IMessageProvider defaultProvider) {
        this(DEFAULT_PEER_GROUP, defaultLocation, defaultProvider);
    }

    Peer(String name, PeerLocation defaultLocation, IMessageProvider defaultProvider) {
        this.publisher = new QueuePublisher(name);

        //create the connection place holder
        this.peerGroup = new PeerGroup(name, this, defaultLocation, defaultProvider);
        this.peerGroup.start();

        //create agent list
        this.agentList = new PeerAgentList();
        // Runs from the constructor, so a subclass override executes before workQueue is assigned
        // and before the subclass's own fields are set.
        initAgents();

        // init the peer work queue.
        int numWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_NUM_WORKERS, 1);
        int maxWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_MAX_WORKERS, 2);

        this.workQueue = new BackgroundWorkQueue(name, numWorkers);
        this.workQueue.setMaxWorkers(maxWorkers);
        // Queue activity is logged at DEBUG level.
        this.workQueue.setLevel(Level.DEBUG);
    }

    void enqueueWork(final APeerWork work) {
        workQueue.enqueue(work);
    }

    protected void initAgents() {
        try {
            // The agent list was created just before this call and is empty, so the duplicate
            // branch only fires if this is called again on a populated list.
            this.addAgent(new IdentifierAgent(this));
        } catch (AgentExistsException e) {
            //this should never happen in this code path
            Peer.log.warn("Duplicate agent found in Peer constructor - impossible!");
        }
    }

    /**
     * Shuts down in this order: event publisher, peer group, work queue.
     */
    void close() {
        publisher.close();
        this.peerGroup.stop();
        this.workQueue.close();
    }

    PeerConnector getConnector() {
        return getPeerGroup().getConnector();
    }

    void tearDownAgents(Session session) {
        agentList.tearDownAgents(session);
    }

    void startUpAgents(Session session) {
        agentList.startUpAgents(session);
    }

    /**
     * Get the GUID associated with this peer.
     * 
     * @return the GUID of this peer
     */
    public long getGuid() {
        // Always the group's own location, even when an identity location override is set.
        return this.peerGroup.getLocation().getPeerId();
    }

    /**
     * Returns the identityLocation, if set, otherwise this peers location is returned.
     * 
     * @return Peer location holding ID/IP address information.
     */
    public PeerLocation getIdentityLocation() {
        // A null override falls back to the group location, so clearing the override restores the
        // default.
        return this.identityLocation != null ? this.identityLocation : getLocation();
    }

    /**
     * Sets the identityLocation. An identityLocation is used to override the location used when identifying this peer
     * by the identification agent.
     * 
     * @param identityLocation
     */
    public void setIdentityLocation(PeerLocation identityLocation) {
        this.identityLocation = identityLocation;
    }

    /**
     * send a message to a remote peer referenced by the peerId
     * <p>
     * Note, that this method will not throw an exception if the Peer is not found in the PeerGroup.
     * 
     * @param peerId the guid of the peer
     * @param message the message
     * @return boolean indicating whether or not the message was sent.
     * @throws PeerException
     */
    public boolean sendMessage(long peerId, IMessage message) throws PeerException {
        // Returns false only when the group has no peer with this id; a failure inside
        // RemotePeer.sendMessage propagates as PeerException.
        boolean sent = false;
        RemotePeer peer = getPeerGroup().getPeer(peerId);
        if (peer != null) {
            peer.sendMessage(message);
            sent = true;
        }
        return sent;
    }

    /**
     * Returns the PeerLocation for this peer instance.
     * 
     * The location represents the url and guid of the Peer i.e. &lt;ip&gt;:&lt;port&gt;:&lt;guid&gt;
     * 
     * @return the PeerLocation of this Peer.
     */
    public PeerLocation getLocation() {
        return this.getPeerGroup().getLocation();
    }

    /**
     * Adds an agent to this peer; fails if an agent of the same class is already in place.
     * 
     * @param agent
     * @throws AgentExistsException
     */
    public void addAgent(IPeerAgent agent) throws AgentExistsException {
        agentList.addAgent(agent);
    }

    /**
     * Removes an agent from the peer
     * 
     * @param agent
     */
    public void removeAgent(IPeerAgent agent) {
        agentList.removeAgent(agent);
    }

    /**
     * Start listening on the default PeerConnector address.
     * 
     * @throws PeerException
     */
    public void listen() throws PeerException {
        this.peerGroup.listen();
    }

    /**
     * Start listening on a PeerConnector.
     * 
     * @throws PeerException
     */
    public void listen(PeerLocation location) throws PeerException {
        this.peerGroup.listen(location);
    }

    /**
     * Cancel listening on a PeerConnector.
     * 
     * @return boolean indicating whether or not the cancel succeeded or not
     */
    public boolean cancelListen() {
        return peerGroup.cancelListen();
    }

    /**
     * Subscribe to events of a given type
     * 
     * @param listener
     * @param eventClassType
     */
    public IListener addListener(IListener listener, Class<?> eventClassType) {
        publisher.addListener(listener, eventClassType);
        // Returns the same listener instance so callers can keep it for removeListener.
        return listener;
    }

    /**
     * Unsubscribe from all events.
     * 
     * @param listener
     */
    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    /**
     * Publish an event to peer subscribers
     * 
     */
    public void publish(PeerEvent event) {
        publisher.send(event);
    }

    /**
     * Get peerGroup
     * 
     * @return peerGroup
     */
    public PeerGroup getPeerGroup() {
        return this.peerGroup;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass()));
        buffer.append("@").append(this.hashCode());
        buffer.append(peerGroup.getLocation());
        if (identityLocation != null) {
            buffer.append(", identityLocation").append(identityLocation);
        }
        return buffer.toString();
    }

    public void log() {
        Peer.log.info("Peer.location=" + peerGroup.getLocation());

        this.getPeerGroup().log();
    }
}
