package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.utils.UniqueId;

import java.util.ArrayList;
import java.util.List;

/**
 * The PeerFactory is a singleton creator of Peer instances. Its intent is to provide both a convenience method for
 * creating Peer instances, and also to provide a mechanism to manage our default Peer implementation.
 */
public class PeerFactory {

    public static final String DEFAULT_LOCATION_HOST = "localhost";
    /**
     * Used with the generated or given uid when no PeerLocation is supplied.
     */
    public static final int DEFAULT_LOCATION_PORT = 4242;
    
    private static final Logger log = Logger.getLogger(PeerFactory.class.getName());
    /**
     * Created eagerly when the class loads; getInstance() always returns this one.
     */
    private static final PeerFactory self = new PeerFactory();

    private final List<Peer> peerInstances;

    private PeerFactory() {
        peerInstances = new ArrayList<Peer>(); 
    }

    public Peer create() {
        return create(UniqueId.generateId());
    }

    public Peer create(long uid) {
        return create(new PeerLocation(uid, DEFAULT_LOCATION_HOST, DEFAULT_LOCATION_PORT));
    }

    public Peer create(PeerLocation location) {
        return create(location, null);
    }

    /**
     * A null provider gives each peer its own new MessageProvider.
     */
    public Peer create(PeerLocation location, IMessageProvider provider) {
        if (provider == null) {
            // create default provider
            provider = new MessageProvider();
        }

        Peer peer = new Peer(location, provider);
        // Tracked so stop() can close every created peer.
        synchronized (this) {
            peerInstances.add(peer);
        }
        log.debug("PeerFactory created " + peer);

        return peer;
    }

    public synchronized void stop() {
        // Iterates over a copy because closePeer() removes from the list; the lock is reentrant.
        List<Peer> copy = new ArrayList<Peer>(peerInstances);
        for(Peer peer : copy) {
            closePeer(peer);
        }
    }

    public synchronized void closePeer(Peer peer) {
        // If close() throws, the peer is not removed from the list.
        peer.close();
        peerInstances.remove(peer);
    }
    
    public static PeerFactory getInstance() {
        return self;
    }

}
