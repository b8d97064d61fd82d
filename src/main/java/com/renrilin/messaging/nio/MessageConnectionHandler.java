/*
 * Turns connection lifecycle events into session lifecycle events for a MessageProvider. connected
 * builds a Session through init, applies the provider's queue, discard and buffer settings, then
 * notifies the security provider and the listener. ready marks the session started, and
 * disconnected reports the end and deregisters the session. The Session is stored on the
 * MessageConnection, so the three callbacks share no other state. Each callback throws a
 * RuntimeException for any connection that is not a MessageConnection.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.net.Context;
import com.renrilin.nio.net.IConnection;
import com.renrilin.nio.net.IConnectionHandler;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;

class MessageConnectionHandler implements IConnectionHandler {

	private final ISessionListener client;
	private final MessageProvider provider;
	/**
	 * Optional entries copied into each new session; null from the two-argument constructor, and
	 * an empty map is skipped just like null.
	 */
	private final Map<Object, Object> sessionData;

	MessageConnectionHandler(ISessionListener client, MessageProvider provider) {
		this(client, provider, null);
	}

	MessageConnectionHandler(ISessionListener client, MessageProvider provider, Map<Object, Object> sessionData) {
		this.client = client;
		this.provider = provider;
		this.sessionData = sessionData;
	}

	private final void init(MessageConnection mc) {
		mc.setDiscardMessages(provider.isDiscardMessages());
		mc.setMessageQueue(provider.getMessageQueue());

		Session s = provider.newSession(mc, client);
		if (sessionData != null && sessionData.size() > 0) {
			s.putAll(sessionData);
		}
		s.setLocal(mc.getState() == 1);

		Context ctxt = mc.getContext();
		SocketChannel channel = ctxt.getChannel();
		// With no channel, the session gets neither a local nor a remote Location.
		if (channel != null) {
			Socket socket = channel.socket();
			if (socket.getLocalAddress() != null) {
				Location local = new Location(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
				s.setLocalLocation(local);
			}
			if (socket.getInetAddress() != null) {
				Location remote = new Location(socket.getInetAddress().getHostAddress(), socket.getPort());
				s.setRemoteLocation(remote);
			}
		}

		mc.setSession(s);
		int inboundMessageBufferSize;
		int outboundMessageBufferSize;
		if (s.isSiteLocal()) {
			inboundMessageBufferSize = provider.getSiteLocalInboundMessageBufferSize();
			outboundMessageBufferSize = provider.getSiteLocalOutboundMessageBufferSize();
		}
		else {
			inboundMessageBufferSize = provider.getInboundMessageBufferSize();
			outboundMessageBufferSize = provider.getOutboundMessageBufferSize();
		}
		// A value of zero or less leaves the connection's own setting in place. With default
		// options all five buffer and overflow values are 0, so only maxMessageSize (20,971,520
		// bytes) is applied.
		if (inboundMessageBufferSize > 0) {
			mc.setInboundMessageBufferSize(inboundMessageBufferSize);
		}
		if (outboundMessageBufferSize > 0) {
			mc.setOutboundMessageBufferSize(outboundMessageBufferSize);
		}
		int outboundMessageBufferPriorityOverflow = provider.getOutboundMessageBufferPriorityOverflow();
		if (outboundMessageBufferPriorityOverflow > 0) {
			mc.setOutboundMessageBufferPriorityOverflow(outboundMessageBufferPriorityOverflow);
		}

		int maxMessageSize = provider.getMaxMessageSize();
		if (maxMessageSize > 0) {
			mc.setMaxMessageSize(maxMessageSize);
		}
	}

	@Override
	public void connected(IConnection connection) {
		if (connection instanceof MessageConnection) {
			MessageConnection mc = (MessageConnection) connection;
			init(mc);
			Session s = mc.getSession();
			// The security provider sees the new session before the listener's sessionCreated
			// runs.
			ISecurityProvider sp = provider.getSecurityProvider();
			if (sp != null) {
				sp.secureSessionCreated(s);
			}
			client.sessionCreated(s);
		}
		else {
			throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
		}
	}

	@Override
	public void ready(IConnection connection) {
		if (connection instanceof MessageConnection) {
			MessageConnection mc = (MessageConnection) connection;
			Session s = mc.getSession();
			// With a security provider, ready only reports the start to it and does not call
			// sessionReady here.
			ISecurityProvider sp = provider.getSecurityProvider();
			if (sp != null) {
				sp.secureSessionStarted(s);
			}
			else {
				client.sessionReady(s);
			}
		}
		else {
			throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
		}
	}

	@Override
	public void disconnected(IConnection connection) {
		if (connection instanceof MessageConnection) {
			MessageConnection mc = (MessageConnection) connection;
			Session s = mc.getSession();
			// No session exists when init never ran for this connection; one is built now so the
			// listener still receives sessionEnded.
			if (s == null) {
				init(mc);
				s = mc.getSession();
			}
			Exception startException = connection.getContext().getFailureException();
			s.setStartException(startException);
			// The listener is told first; the session is then dropped from the provider's
			// SessionManager.
			client.sessionEnded(s);
			provider.removeSession(s);
		}
		else {
			throw new RuntimeException("Invalid connection type " + connection.getClass().getName());
		}
	}

}
