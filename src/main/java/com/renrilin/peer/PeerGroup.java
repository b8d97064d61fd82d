/*
 * Keeps a table of remote peers keyed by peer id and runs two background loops over it. The
 * connect loop tries to connect peers that should connect. The connected loop sends keep-alives
 * and disconnects peers whose session is gone or that have gone silent. addPeer registers a peer
 * as not reconnectable, while connectPeer and connectDirectPeer mark it reconnectable and start
 * and wake the connect loop. All map access locks on the map itself, and both loops work on
 * snapshot copies so that network calls run outside that lock. start brings up only the provider
 * and the connected loop; the connect thread first starts on a connectPeer call.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.PeerMessages;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PeerGroup {

	private static final Logger log = Logger.getLogger(PeerGroup.class.getName());
	/**
	 * Three timings: the longest the connect loop sleeps between passes when nobody wakes it, the
	 * minimum gap between two connect passes even under repeated wakeups, and the extra wait the
	 * connected worker adds after AWorker's own delay.
	 */
	private static final long CONNECT_INTERVAL = 15000;
	private static final long CONNECT_MIN_INTERVAL = 100;
	private static final long CONNECTED_INTERVAL = 120000;

	private final PeerConnector connector;
	private final ConnectWorker connectWorker;
	private final ConnectedWorker connectedWorker;

	private final String name;
	private final IMessageProvider provider;	
	/**
	 * Guarded by synchronizing on this map. It can hold passive peers: getPeer and contains treat
	 * them as absent, but size, getNumPeers and getPeers still count them.
	 */
	private final Map<Long, RemotePeer> peers = new HashMap<Long, RemotePeer>();
	
	private int maxAttempts;
	private Peer owner;	
	private PeerLocation location;
	
	/**
	 * When false, the connect loop only connects peers still in the NEW state, so peers that were
	 * tried before are not retried.
	 */
	private boolean reconnectPeers = true;
	private boolean randomRetryDelay = true;

	boolean isRandomRetryDelay() {
		return randomRetryDelay;
	}

	public void setRandomRetryDelay(boolean randomRetryDelay) {		
		this.randomRetryDelay = randomRetryDelay;
	}

	public void setMaxAttempts(int maxAttempts) {
		log.info(msg("maxAttempts=" + maxAttempts));
		this.maxAttempts = maxAttempts;
	}
	
	public int getMaxAttempts() {
		return maxAttempts;
	}

	/**
	 * Clears every peer's attempt count, then wakes both workers so retries begin without waiting
	 * out a full interval.
	 */
	public void resetConnectAttempts() {

		List<RemotePeer> peers = this.getPeers();
		for (RemotePeer remotePeer : peers) {
			remotePeer.resetConnectAttempts();
		}

		wakeup();
		connectedWorker.wakeup();
	}

	/**
	 * Only builds the workers; no thread runs until start or connectPeer is called.
	 */
	PeerGroup(String name, Peer owner, PeerLocation location, IMessageProvider provider) {
		this.name = name;
		this.provider = provider;
		this.owner = owner;
		this.connector = new PeerConnector(owner, provider);
		this.location = location;
																	
		connectWorker = new ConnectWorker();
		connectedWorker = new ConnectedWorker();								
	}

	/**
	 * Inserts or updates under the map lock. Because getPeer hides passive peers, a passive entry
	 * with the same id is overwritten by a fresh RemotePeer. For an existing peer with addOnly
	 * false, both locations are replaced, but the attempt count resets only when an address
	 * actually changed. A peer re-reported at the same address therefore keeps counting toward
	 * maxAttempts. With addOnly true, an existing peer is returned untouched.
	 */
	private RemotePeer putPeer(PeerLocation loc, ILocation pubLoc, boolean addOnly, boolean direct) {
		assert loc != null : "location is null when putting a remote peer!";

		boolean added = false;
		RemotePeer remote;
		synchronized (peers) {
			remote = getPeer(loc.getPeerId());
			if (remote == null) {
				added = true;
				remote = new RemotePeer(owner, loc);
				remote.setDirect(direct);
				remote.setPublicLocation(pubLoc);
				peers.put(new Long(loc.getPeerId()), remote);
			} else if (!addOnly) {
				boolean locationChanged = remote.isAddressDifferent(loc);
				boolean pubLocationChanged = remote.isPublicAddressDifferent(pubLoc);
				remote.setLocation(loc);
				remote.setPublicLocation(pubLoc);
				if (locationChanged || pubLocationChanged) {
					remote.resetConnectAttempts();
				}
			}
		}

		if (added) {
			log.debug(msg("RemotePeer added: " + remote));
		} else {
			if (log.isTraceEnabled()) {
				log.trace(msg("RemotePeer updated: " + remote));
			}
		}

		return remote;
	}

	private final void manageConnectedRemotePeers() {

		List<RemotePeer> peers = this.getPeers();
		Level lvl;
		// Host groups log these passes at INFO and other groups at TRACE.
		if (location.isHost()) {
			lvl = Level.INFO;
		} else {
			lvl = Level.TRACE;
		}
		log.log(lvl, msg("Managing connected remote peers - total #peers=" + peers.size()));

		long start = System.currentTimeMillis();
		int numConnected = 0;
		int numFailedConnectedCheck = 0;

		// Only connected peers are checked here; disconnected ones are left to the connect loop.
		for (RemotePeer remotePeer : peers) {
			if (remotePeer.isConnected()) {
				numConnected++;
				boolean disconnected = keepAlive(remotePeer);
				if (disconnected) {
					numFailedConnectedCheck++;
				}
			}
		}

		long duration = System.currentTimeMillis() - start;
		log.log(lvl, msg("DONE Managing connected remote peers. numConnected=" + numConnected + ", numFailedConnectedCheck="
				+ numFailedConnectedCheck + ", duration(ms)=" + duration));

	}

	/**
	 * Returns true when the peer was disconnected. There are three cases: no session or a closed
	 * one, a failed keep-alive send (which returns at once and skips the silence check), or
	 * shouldDisconnectSilent reporting inactivity. The sent time is recorded only after a
	 * successful send.
	 */
	private final boolean keepAlive(RemotePeer remotePeer) {
		boolean disconnected = false;
		Session session = remotePeer.getSession();
		if (session == null || session.isClosed()) {
			log.info(msg("RemotePeer is connected but there is no Session!!  Disconnecting. " + remotePeer + ", " + session));
			remotePeer.disconnect();
			disconnected = true;
		} else {
			boolean sendKeepAlive = remotePeer.shouldSendKeepAlive();
			if (sendKeepAlive) {
				if (log.isTraceEnabled()) {
					log.trace(msg("Sending keep alive to " + remotePeer));
				}
				try {
					PeerMessages.KeepAliveMessage.Builder builder = PeerMessages.KeepAliveMessage.newBuilder();
					session.sendMessage(ProtoFactory.WrapMessage(builder.build()));
					remotePeer.setKeepAliveSentTime();
				} catch (MessageException e) {
					log.info(msg("Failed to send keep alive, disconnecting remote peer. " + remotePeer + ", " + session + ", " + e));
					remotePeer.disconnect();
					disconnected = true;
					return disconnected;
				}
			}

			if(remotePeer.shouldDisconnectSilent()){
				log.info(msg("Disconnecting inactive peer. " + remotePeer));
				remotePeer.disconnect();
				disconnected = true;			
			}
		}

		return disconnected;

	}

	/**
	 * Iterates a snapshot. A peer is first disconnected if it is stalled, and it is then still
	 * checked by shouldConnect in the same pass.
	 */
	private final void doConnectRemotePeers() {
		List<RemotePeer> peers = this.getPeers();
		int numPeers = peers.size();
		log.trace(msg("Managing disconnected remote peers - #peers=" + numPeers));

		int numConnected = 0;
		int numToConnect = 0;
		int numStalled = 0;

		for (RemotePeer remotePeer : peers) {

			// if this RemotePeer was removed from the peer list, don't try to
			// connect the RemotePeer
			if (!contains(remotePeer)) {
				continue;
			}

			if (remotePeer.isConnected()) {
				numConnected++;
			}
			        
			if (remotePeer.shouldDisconnectStalled()) {
				log.info(msg("Disconnecting RemotePeer that is stalled connecting or traversing. " + remotePeer));
				numStalled++;
				remotePeer.disconnect();
			}
			
			if (remotePeer.shouldConnect(maxAttempts)) {

				if (remotePeer.getState() != RemotePeer.State.NEW && !reconnectPeers) {
					continue;
				}

				boolean ok = true;
				// With public-key security on, a non-direct peer may connect only if its transport
				// key is known or can be requested. Direct peers are exempt. The cast requires the
				// location to be a SecurePeerLocation.
				if (provider.isPublicKeySecurityRequired()) {
					// only secure if not direct
					if (!remotePeer.isDirect()) {
						SecurePeerLocation peerLoc = (SecurePeerLocation) remotePeer.getLocation();
						if (peerLoc.getTransportPublicKey() == null && !peerLoc.isTransportPublicKeyRequestable()) {
							ok = false;
						} else {
							ok = true;
						}
					}
				}

				if (ok) {
					numToConnect++;
					doConnectRemotePeer(remotePeer);
				} else {
					log.debug(msg("RemotePeer not allowed to connect, missing PbK. " + remotePeer));
				}

			}else{
				log.debug("RemotePeer should not connect:" + remotePeer);
			}
		}

		log.trace(msg("DONE Managing disconnected remote peers - #peers=" + numPeers + ", #connected=" + numConnected
				+ ", #toConnect=" + numToConnect + ", #stalled=" + numStalled));
	}

	/**
	 * A NEW peer is moved to DISCONNECTED first, so the reconnectPeers gate treats it as already
	 * tried on later passes. HOST mode connects to the peer's own location and PUBLIC mode to its
	 * public location. Any other mode throws, which the generic catch turns into disconnect plus
	 * connectionFailed, the same as a PeerException. The ConnectingEvent is published only after
	 * the connect call returns without throwing.
	 */
	private final void doConnectRemotePeer(RemotePeer remotePeer) {
		try {

			if (remotePeer.getState() == RemotePeer.State.NEW) {
				remotePeer.setState(RemotePeer.State.DISCONNECTED);
			}

			RemotePeer.Mode mode = remotePeer.getMode();
			if (mode == RemotePeer.Mode.HOST) {
				connector.connect(remotePeer, remotePeer.getConnectTimeout());
			} else if (mode == RemotePeer.Mode.PUBLIC) {
				ILocation publicLocation = remotePeer.getPublicLocation();
				log.trace(msg("Attempting PUBLIC connect to " + publicLocation.getFullAddress() + ", " + remotePeer));
				connector.connectAtLocation(remotePeer, publicLocation, remotePeer.getConnectTimeout());
			} else {
				throw new RuntimeException(msg("Unexpected connect mode! - " + remotePeer));
			}

			owner.publish(new ConnectingEvent(remotePeer.getConnectAttempts(), owner, remotePeer));
		} catch (PeerException e) {
			log.warn(msg("PeerException attempting to connect. " + remotePeer + " e=" + e));
			remotePeer.disconnect();
			remotePeer.connectionFailed();
		} catch (Exception e) {			
			log.warn(msg("Unexpected exception trying to connect! "+ remotePeer + ", " + e));	
			remotePeer.disconnect();
			remotePeer.connectionFailed();
		}
	}

	private void removeAndDisconnectAllPeers() {

		List<RemotePeer> peers = getPeers();
		for (RemotePeer peer : peers) {
			removeAndDisconnectPeer(peer.getGuid());
		}
	}

	final PeerLocation getLocation() {
		return location;
	}

	/**
	 * Stops listening and closes the connector before stopping the workers, then removes and
	 * disconnects every peer, and stops the provider last. Only Errors are caught and printed
	 * here; runtime exceptions propagate to the caller.
	 */
	void stop() {
		String m = msg("Stopping RemotePeerList.  Stopping workers and removing all peers. #peers=" + size() + ", location="
				+ location);
		log.info(m);
		SystemOut.info(PeerGroup.class, "stop", m);
		try {
			cancelListen();
			connector.close();
			connectWorker.stop();
			connectedWorker.stop();

			removeAndDisconnectAllPeers();

			
			provider.stop();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	void start() {
		provider.start();
		connectedWorker.start();
	}

	/**
	 * Returns true when a cancel was passed to the connector, which happens only when both
	 * connector and location are set.
	 */
	final boolean cancelListen() {
		log.info(msg("cancelListen() location=" + location));

		boolean cancelled = false;
		if (connector != null && location != null) {
			connector.cancelListen(location);
			cancelled = true;
		}

		return cancelled;
	}

	/**
	 * Replaces the location used by later cancelListen calls and by the host check that picks the
	 * log level.
	 */
	void listen(PeerLocation location) throws PeerException {
		this.location = location;
		listen();
	}

	void listen() throws PeerException {
		log.info(msg("listen() location=" + location));
		connector.listen(location);
	}

	final PeerConnector getConnector() {
		return connector;
	}

	void log() {
		List<RemotePeer> peers = getPeers();
		for (RemotePeer rp : peers) {
			log.info("PG.peer=" + rp);
		}

		log.info("PG.connectWorker=" + connectWorker);
		log.info("PG.connectedWorker=" + connectedWorker);

	}

	void wakeup() {
		connectWorker.wakeup();
	}

	public void setReconnectPeers(boolean b) {
		this.reconnectPeers = b;

	}

	/**
	 * Skips direct peers. A send failure to one peer is logged and the loop moves on to the rest.
	 */
	void broadcastMessage(IMessage message) {
		List<RemotePeer> remotePeers = getConnectedPeers();
		for (RemotePeer rp : remotePeers) {
			if (!rp.isDirect()) {
				try {
					rp.sendMessage(message);
				} catch (PeerException e) {
					log.warn(msg("Unable to send message to " + rp), e);
				}
			}
		}
	}

	public RemotePeer addPeer(PeerLocation loc) {
		return addPeer(loc, false);
	}

	/**
	 * Adds the remote peer to the group.
	 * 
	 * @param addOnly If true, don't update the internal RemotePeer state -- use only for inserting a new RemotePeer instances.
	 */
	public RemotePeer addPeer(PeerLocation loc, boolean addOnly) {
		// Existence is checked before putPeer, which would create the entry. Only a newly added
		// peer is set to DISCONNECTED and made non-reconnectable; an existing peer keeps its
		// reconnectable flag.
		boolean exists = contains(loc.getPeerId()); // check before create
		RemotePeer remote = putPeer(loc, null, addOnly, false);
		if (!exists) {
			try {
				remote.setState(RemotePeer.State.DISCONNECTED);
			} catch (InvalidConnectStateException e) {
				e.printStackTrace();
			}
			remote.setReconnectable(false);
		}
		return remote;
	}

	public RemotePeer connectPeer(PeerLocation loc) {
		return connectPeer(loc, null);
	}

	public RemotePeer connectPeer(PeerLocation location, ILocation pubLoc) {
		return connectPeer(location, pubLoc, false);
	}

	public RemotePeer connectDirectPeer(PeerLocation loc) {
		return connectPeer(loc, null, true);
	}

	/**
	 * Marks the peer reconnectable. start is a no-op while the thread is alive, and wakeup makes
	 * it skip the long idle wait, though the minimum gap between passes still applies.
	 */
	private RemotePeer connectPeer(PeerLocation loc, ILocation pubLoc, boolean direct) {
		RemotePeer remote = putPeer(loc, pubLoc, false, direct);
		remote.setReconnectable(true);
		connectWorker.start();
		connectWorker.wakeup();
		return remote;
	}
	
	
	/**
	 * A passive entry is reported as null, the same as a missing one.
	 */
	public RemotePeer getPeer(long uid) {
		synchronized (peers) {
			RemotePeer remote = peers.get(uid);
			if (remote == null || remote.isPassive())
				remote = null;
			return remote;
		}
	}

	public boolean contains(RemotePeer peer) {
		return contains(peer.getGuid());
	}

	public boolean contains(long uid) {
		boolean found = false;
		synchronized (peers) {
			RemotePeer remote = peers.get(uid);
			if (remote != null && !remote.isPassive()) {
				found = true;
			}
		}
		return found;
	}

	public int size() {
		synchronized (peers) {
			return peers.size();
		}
	}

	/**
	 * Removes even passive entries. The disconnect runs outside the map lock.
	 */
	public RemotePeer removeAndDisconnectPeer(long uid) {
		RemotePeer remote;
		synchronized (peers) {
			remote = peers.remove(new Long(uid));
		}

		if (remote != null) {
			remote.disconnect();
			log.debug(msg("RemotePeer removed and disconnected: " + remote));
		}

		return remote;
	}

	/**
	 * Removes the entry only if it is currently disconnected; otherwise nothing changes.
	 */
	public void removeDisconnectedPeer(long uid) {
		synchronized (peers) {
			Long key = new Long(uid);
			RemotePeer remote = peers.get(key);
			if (remote != null && remote.isDisconnected()) {
				peers.remove(key);
				log.debug(msg("Disconnected RemotePeer removed: " + remote));
			}
		}
	}

	public List<RemotePeer> getConnectedPeers() {
		synchronized (peers) {
			ArrayList<RemotePeer> peers = new ArrayList<RemotePeer>();
			Collection<RemotePeer> values = this.peers.values();
			for (RemotePeer p : values) {
				if (p.isConnected() && !p.isPassive()) {
					peers.add(p);
				}
			}
			return peers;
		}
	}

	/**
	 * Collects non-passive peers whose proxy location has the given peer id.
	 */
	public List<RemotePeer> getProxiedPeers(long guid) {
		synchronized (peers) {
			ArrayList<RemotePeer> peers = new ArrayList<RemotePeer>();
			Collection<RemotePeer> values = this.peers.values();
			for (RemotePeer p : values) {
				PeerLocation proxyLocation = p.getProxyLocation();
				if (!p.isPassive() && proxyLocation != null && proxyLocation.getPeerId() == guid)
					peers.add(p);
			}
			return peers;
		}
	}

	/**
	 * Returns a new list, so callers can iterate it while the map changes.
	 */
	public List<RemotePeer> getPeers() {
		synchronized (peers) {
			return new ArrayList<RemotePeer>(peers.values());
		}
	}

	public int getNumPeers() {
		synchronized (peers) {
			return peers.size();
		}
	}

	public final String getName() {
		return name;
	}

	private String msg(String m) {
		return "PG::" + name + " " + m;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("PeerGroup-" + name + "[");
		buffer.append("maxAttempts = ").append(maxAttempts);
		synchronized (peers) {
			buffer.append(", peers = ").append(peers);			
		}

		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Calls manageConnectedRemotePeers on each AWorker cycle. delay adds a wait of up to
	 * CONNECTED_INTERVAL, which a notify on this worker can cut short.
	 */
	private final class ConnectedWorker extends AWorker {

		public ConnectedWorker() {
			super("RPCtdWrk-" + name);
		}

		@Override
		protected void doWork() throws Throwable {
			manageConnectedRemotePeers();
		}

		@Override
		protected void delay() throws InterruptedException {
			super.delay();
			synchronized (this) {
				long delay = CONNECTED_INTERVAL;
				wait(delay);
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			// Logs the failure with its stack and returns true.
			DebugException d = new DebugException(msg("Exception in ConnectedWorker " + e), e);
			log.warn(d.getMessage(), d);

			return true;
		}

	}

	/**
	 * Runs its own thread. stopped starts as true, so start creates the first thread.
	 */
	private class ConnectWorker implements Runnable {

		private boolean stopped = true;
		private Thread t;
		private boolean notified;
		private long lastRuntime;

		public synchronized void stop() {
			stopped = true;
			this.notifyAll();
		}

		public synchronized void start() {
			// When stopped is true, the t.isAlive check is never reached, which is why a null t
			// before the first start does no harm.
			if (stopped || !t.isAlive()) {
				stopped = false;

				t = new Thread(this, "RPConnWrk-" + name);
				t.start();
			}
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
			buffer.append("stopped = ").append(stopped);
			buffer.append(", t = ").append(t);
			buffer.append(", notified = ").append(notified);
			buffer.append(", lastRuntime = ").append(lastRuntime);
			buffer.append("]");
			return buffer.toString();
		}

		/**
		 * Setting notified before notifying means a wakeup during a running pass is not lost. The
		 * next iteration skips the long wait because the flag is cleared only once the minimum gap
		 * has passed.
		 */
		public void wakeup() {
			synchronized (this) {
				notified = true;
				this.notifyAll();
			}
		}

		/**
		 * When not notified, waits up to CONNECT_INTERVAL. It then loops until at least
		 * CONNECT_MIN_INTERVAL has passed since the last pass ended. For example, a pass that
		 * ended 30 ms ago gives a wait of 70 ms, after which the check runs again. lastRuntime
		 * starts at 0, so the first pass has no gap wait. The pass itself runs outside the lock,
		 * so wakeup and stop do not block on it. Any Throwable is logged and the loop continues
		 * until stopped.
		 */
		public void run() {
			while (!stopped) {
				try {
					synchronized (this) {
						if (!notified) {
							long delay = CONNECT_INTERVAL;					            
							
							try {
								this.wait(delay);
							} catch (InterruptedException e) {
								// Clears the interrupt flag so the loop keeps running instead of
								// exiting.
								Thread.interrupted();
							}
						}

						while (true) {
							long diff = System.currentTimeMillis() - lastRuntime;
							if (diff < CONNECT_MIN_INTERVAL) {
								long delay = CONNECT_MIN_INTERVAL - diff;

								if (delay < 1) {
									delay = 1;
								}

								if (delay > CONNECT_MIN_INTERVAL) {
									delay = CONNECT_MIN_INTERVAL;
								}

								try {
									this.wait(delay);
								} catch (InterruptedException e) {
									Thread.interrupted();
								}
							} else {
								notified = false;
								break;
							}

						}

						// Checked under the lock after waiting, so a stop during the wait prevents
						// one more pass.
						if (stopped) {
							break;
						}

					}


                    PeerGroup.this.doConnectRemotePeers();
                    lastRuntime = System.currentTimeMillis();

				} catch (Throwable e) {
					log.warn(msg("Unable to connect/reconnect peers due to " + e));
				}
			}

			log.debug(msg("ReconnectWorker stopped for peer " + owner.getGuid()));
		}

	}

	
}
