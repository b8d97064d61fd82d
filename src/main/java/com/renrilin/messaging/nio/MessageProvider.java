/*
 * Owns the machinery behind message sessions: a connection Factory configured from
 * MessageProviderOptions, a SessionManager holding live sessions, a shared MessageQueue and, when
 * security is enabled, a SecurityProvider. openLocalSession and openRemoteSession hand a
 * MessageConnectionHandler to the Factory. When a connection comes up, the handler calls back into
 * newSession, which builds a Session with its own MessageFactory and registers it. start and stop
 * bring the queue and Factory up or down under the instance lock, and repeated calls do nothing.
 * Sessions leave the manager through closeSession, which also closes the connection, or through
 * removeSession, which does not.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.net.SocketFactory;
import com.renrilin.nio.net.Factory;
import com.renrilin.nio.net.IConnection;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider that employs a message-oriented communications model.
 */
public class MessageProvider implements IMessageProvider {

	private static final Logger log = LoggerFactory.getLogger(MessageProvider.class.getName());

	/**
	 * True between a start and the next stop; both methods check it, so repeated calls are no-ops.
	 */
	private boolean started;
	private boolean discardMessages = false;
	private final MessageProviderOptions options;
	private final Factory connectionFactory;
	private final SessionManager sessionManager;
	private final MessageQueue messageQueue;
	/**
	 * Stays null unless options.securityEnabled is set; the handler then skips all security
	 * callbacks.
	 */
	private ISecurityProvider securityProvider;

	/**
	 * Creates a MessageProvider.
	 */
	public MessageProvider(MessageProviderOptions options) {
		log.info("MessageProvider(): options=" + options);

		this.options = options;

		// MessageConnectionHandler rejects anything but MessageConnection, so the Factory's
		// connection type is set to it.
		connectionFactory = new Factory(options.name);
		connectionFactory.setConnectionType(MessageConnection.class);
		connectionFactory.setConnectionType(MessageConnection.class);
		connectionFactory.getChannelFactory().setSocketReceiveBufferSize(options.socketReceiveBufferSize);
		connectionFactory.getChannelFactory().setSocketSendBufferSize(options.socketSendBufferSize);
		connectionFactory.getChannelFactory().setTrafficClass(options.trafficClass);
		connectionFactory.getChannelFactory().setLanTrafficClass(options.siteLocalTrafficClass);
		connectionFactory.getChannelFactory().setTcpNoDelay(options.tcpNoDelay);

		sessionManager = new SessionManager(this, options.watchNetworkInterfaces);
		messageQueue = new MessageQueue(options.name, options.numWorkers);

		if (options.securityEnabled) {
			securityProvider = new SecurityProvider(options.keyPair, options.symmetricAlgorithm,
					options.numSecurityProviderWorkers);
		}

		if (options.discardMessages) {
			discardMessages = true;
		}
	}

	/**
	 * Creates a MessageProvider with all default options.
	 */
	public MessageProvider() {
		this(new MessageProviderOptions());
	}

	boolean isDiscardMessages() {
		return discardMessages;
	}

	/**
	 * Logs the socket defaults to the log at INFO level.
	 */
	public void logSocketDefaults() {
		try {
			// The socket is created only to read its default settings and is closed right after;
			// any failure is printed, not thrown.
			Socket socket = connectionFactory.getChannelFactory().socket();
			log.info("MessageProvider(): Default Socket settings:" + SocketFactory.getSocketDetail(socket));
			socket.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the security provider, if any.
	 */
	@Override
	public ISecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	@Override
	public boolean isSecurityEnabled() {
		return options.securityEnabled;
	}

	@Override
	public boolean isPublicKeySecurityRequired() {
		// Requires both the option and a provider of the concrete SecurityProvider class. Since
		// the field is set only in the constructor, this equals isSecurityEnabled here.
		return isSecurityEnabled() && getSecurityProvider() instanceof SecurityProvider;
	}

	public int getInboundMessageBufferSize() {
		return options.inboundMessageBufferSize;
	}

	public int getOutboundMessageBufferSize() {
		return options.outboundMessageBufferSize;
	}

	public int getOutboundMessageBufferPriorityOverflow() {
		return options.outboundMessageBufferPriorityOverflow;
	}

	public int getSiteLocalInboundMessageBufferSize() {
		return options.siteLocalInboundMessageBufferSize;
	}

	public int getSiteLocalOutboundMessageBufferSize() {
		return options.siteLocalOutboundMessageBufferSize;
	}

	public int getMaxMessageSize() {
		return options.maxMessageSize;
	}

	// ------------------------------------------------------------------------
	// API Methods
	// ------------------------------------------------------------------------

	/**
	 * Starts the MessageProvider.
	 */
	@Override
	public synchronized void start() {
		// Order is queue first, then Factory.
		if (!started) {
			messageQueue.start();
			connectionFactory.start();
			started = true;
		}
	}

	/**
	 * Stops the MessageProvider.
	 */
	@Override
	public synchronized void stop() {
		if (started) {
			// Shutdown closes the sessions first, then the queue and the security workers, and the
			// Factory last.
			sessionManager.close();
			messageQueue.close();
			if (securityProvider != null) {
				securityProvider.stop();
			}
			connectionFactory.stop();
			started = false;
		}
	}

	@Override
	public void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
		// Every connection accepted on this location shares one handler, and hence one listener;
		// no session data is passed.
		MessageConnectionHandler handler = new MessageConnectionHandler(listener, this);
		connectionFactory.listen(handler, location.getAddress(), location.getPort());
	}

	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, null);
	}

	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData)
			throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	@Override
	public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation,
			Map<Object, Object> sessionData)
			throws IOException {
		MessageConnectionHandler handler = new MessageConnectionHandler(listener, this, sessionData);
		InetSocketAddress remoteAddress = new InetSocketAddress(location.getAddress(), location.getPort());
		IConnection connection;
		// A bind location fixes the local address and port of the outgoing socket; otherwise the
		// two-argument connect is used.
		if (bindLocation != null) {
			InetSocketAddress bindAddress = new InetSocketAddress(bindLocation.getAddress(), bindLocation.getPort());
			connection = connectionFactory.connect(handler, remoteAddress, bindAddress);
		}
		else {
			connection = connectionFactory.connect(handler, remoteAddress);
		}

		// The session does not exist yet: callers get the IConnection, and the Session arrives
		// later through the listener's sessionCreated.
		return connection;
	}

	Session newSession(IMessageSender sender, ISessionListener listener) {
		// Each session gets a fresh MessageFactory, so types added to one session's factory are
		// not seen by any other session.
		Session s = new Session(UniqueId.generateId(), sender, listener);
		IMessageFactory factory = new MessageFactory();
		// Register the built-in message types by their type ids
		factory.addType(-32669L, ClassMessage.class);
		factory.addType(2495L, ProtoWrapper.class);
		factory.addType(31709L, RequestProtoWrapper.class);
		factory.addType(10377L, ResponseProtoWrapper.class);
		s.setMessageFactory(factory);
		s.setMessageProvider(this);
		sessionManager.addSession(s);
		return s;
	}

	MessageQueue getMessageQueue() {
		return messageQueue;
	}

	@Override
	public void closeSession(Session session) {
		// Only a session still held by the manager has its connection closed; closing it again
		// only logs at trace level.
		if (sessionManager.removeSession(session)) {
			// The cast holds because MessageConnectionHandler creates each session with its
			// MessageConnection as sender.
			MessageConnection c = (MessageConnection) session.getMessageSender();
			connectionFactory.close(c);
		}
		else {
			if (log.isTraceEnabled()) {
				log.trace("Session NOT found when closing - session=" + session);
			}
		}
	}

	@Override
	public void removeSession(Session session) {
		// Deregisters without closing the connection; MessageConnectionHandler calls this after
		// the connection has already ended.
		sessionManager.removeSession(session);
	}

	@Override
	public void closeLocal(ILocation location) {
		connectionFactory.cancelListen(location.getAddress(), location.getPort());
	}

	/**
	 * Receive maps to the Factory's read rate and send maps to its write rate.
	 */
	public double getReceiveRate() {
		return connectionFactory.getReadRate();
	}

	public double getAverageReceiveRate() {
		return connectionFactory.getAverageReadRate();
	}

	public double getSendRate() {
		return connectionFactory.getWriteRate();
	}

	public double getAverageSendRate() {
		return connectionFactory.getAverageWriteRate();
	}

	public void setSendRateLimit(long bytesPerSecond) {
		connectionFactory.setWriteRateLimit(bytesPerSecond);
	}

	public long getSendRateLimit() {
		return connectionFactory.getWriteRateLimit();
	}

	public Factory getFactory() {
		return connectionFactory;
	}

	protected SessionManager getSessionManager() {
		return sessionManager;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("MessageProvider[ ");
		buffer.append("started=").append(started);
		buffer.append(", sessions=").append(sessionManager.size());
		buffer.append(" ]");
		return buffer.toString();
	}

}
