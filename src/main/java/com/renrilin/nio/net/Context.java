package com.renrilin.nio.net;

import com.renrilin.logging.Logger;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.ISelectionKeyProxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A container for the channels, selection key, connection and handler of a connection.
 */
public class Context {

	private static final Logger log = Logger.getLogger(Context.class.getName());

	/**
	 * The socket channel used for this context.
	 */
	private SocketChannel channel;

	/**
	 * The server socket channel used for this context.
	 */
	private ServerSocketChannel serverChannel;

	/**
	 * The selection key used to manage interest in reading or writing data through the socket
	 * associated with the {@link #channel}.
	 */
	private ISelectionKeyProxy selectionKey;

	/**
	 * The {@link Connection} used to provide data to write to, and read from the socket.
	 */
	private IConnection connection;

	/**
	 * The handler which receives connection events for this context.
	 */
	private IConnectionHandler handler;

	/**
	 * A exception which gets saved in the event of a connection failure (such as not found, etc.).
	 */
	private IOException failureException;
	
	/**
	 * I/O Counter for context. Used to track i/o metrics of the context.
	 */
	private final IOCounter ioCounter;

	/**
	 * Only the factory methods create instances, and every context gets its own non-null IOCounter
	 * here.
	 */
	private Context() {	
		ioCounter = new IOCounter();
	}

	/**
	 * Creates an Context with a null {@link Connection}
	 * 
	 * @throws InstantiationException
	 */
	public static Context instance() throws InstantiationException {
		return new Context();
	}

	/**
	 * Creates an Context with the given {@link Connection}
	 * 
	 * @throws InstantiationException
	 */
	public static Context instance(final IConnection c) throws InstantiationException {
		// The null check comes after construction, so a null connection throws
		// InstantiationException and the new context is simply dropped.
		Context ctxt = instance();
		if (c == null) {
			throw new InstantiationException("Connection cannot be null");
		}

		ctxt.connection = c;

		return ctxt;
	}

	public SocketChannel getChannel() {
		return this.channel;
	}

	public void setChannel(final SocketChannel channel) {
		this.channel = channel;
	}

	ServerSocketChannel getServerChannel() {
		return this.serverChannel;
	}

	void setServerChannel(final ServerSocketChannel serverChannel) {
		this.serverChannel = serverChannel;
	}

	public void setSelectionKey(final ISelectionKeyProxy selectionKey) {
		this.selectionKey = selectionKey;
	}

	/**
	 * Retrieves the connection used by the context.
	 * 
	 * @return the connection, if set, or null
	 */
	public IConnection getConnection() {
		return this.connection;
	}

	/**
	 * Sets the connection used by the context
	 * 
	 * @param connection
	 *            the connection to set
	 */
	public void setConnection(final IConnection connection) {
		this.connection = connection;
	}

	public IConnectionHandler getHandler() {
		return this.handler;
	}

	public void setHandler(final IConnectionHandler handler) {
		this.handler = handler;
	}

	/**
	 * Resets all channels.
	 */
	public synchronized void reset() {
		// Order matters: interest is removed and the key cancelled before the channel closes, then
		// output and input are shut down, the socket is closed, and finally the channel. Each step
		// swallows its own IOException so the later steps still run.
		try {
			// Remove keys.
			if (this.selectionKey != null) {
				this.removeReadInterest();
				this.removeWriteInterest();
				this.selectionKey.cancelKey();
				// Fields are nulled as they are released, so calling reset again skips those
				// parts.
				this.selectionKey = null;
			}

			// Close channels
			if (this.channel != null) {
				try {
					this.channel.socket().shutdownOutput();
				} catch (final IOException ignore) {
				}
				try {
					this.channel.socket().shutdownInput();
				} catch (final IOException ignore) {
				}
				try {
					this.channel.socket().close();
				} catch (final IOException ignore) {
				}
				try {
					this.channel.close();
				} catch (final IOException ignore) {
				}
				this.channel = null;

				// The connection's buffers are released only when a socket channel was present; a
				// listen-only context leaves its connection untouched.
				if (this.connection != null) {
					this.connection.close();
				}
			}

			if (this.serverChannel != null) {
				try {
					this.serverChannel.socket().close();
				} catch (final IOException ignore) {
				}
				try {
					this.serverChannel.close();
				} catch (final IOException ignore) {
				}
				this.serverChannel = null;
			}
		} catch (final Exception e) {
			// Any other exception is logged rather than thrown, so reset never fails its caller.
			log.warn("Context.reset() Exception " + e + ", " + this, e);
		}

	}

	
	/**
	 * This only notifies the handler. Channels and keys stay open until reset is called. Handler
	 * exceptions are logged, not rethrown.
	 */
	public void close() {
		if (this.handler!=null && this.connection!=null) {
			try {
				if(log.isTraceEnabled()) log.trace("Context.close() called. Disconnect. " + this);
				this.handler.disconnected(this.connection);
			}catch (final Exception e) {
				log.warn("Exception closing context", e);
			}
		}
	}
	
	/**
	 * The handler hears connected before read interest is added, and ready only after. With a
	 * context from instance(), connection is null here.
	 */
	public synchronized void open() {
		if (this.handler != null) {
			if(log.isTraceEnabled()) log.trace("Context.open() called. Connect, add read interest, and notify as ready. " + this);
			this.handler.connected(this.connection);
			this.addReadInterest();
			this.handler.ready(this.connection);
		}
	}
	
	/**
	 * Sets interest in getting write events on the selection key.
	 */
	public void addWriteInterest() {
		// Without a selection key, this and the other interest methods do nothing beyond a trace
		// message.
		if (this.selectionKey != null) {
			selectionKey.addWriteInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for addWriteInterest - context=" + this);
		}
	}

	/**
	 * Removes interest in getting write events on the selection key.
	 */
	public void removeWriteInterest() {
		if (this.selectionKey != null) {
			selectionKey.removeWriteInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for removeWriteInterest - context=" + this);
		}
	}

	/**
	 * Sets interest in getting read events on the selection key.
	 */
	public void addReadInterest() {
		if (this.selectionKey != null) {
			selectionKey.addReadInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for addReadInterest - context=" + this);
		}
	}

	/**
	 * Removes interest in getting read events on the selection key.
	 */
	public void removeReadInterest() {
		if (this.selectionKey != null) {
			selectionKey.removeReadInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for removeReadInterest - context=" + this);
		}
	}

	/**
	 * Removes interest in getting connect events on the selection key.
	 */
	public void removeConnectInterest() {
		if (this.selectionKey != null) {
			selectionKey.removeConnectInterest();
		} else if (log.isTraceEnabled()) {
			log.trace("No selection key for removeConnectInterest - context=" + this);
		}
	}

	/**
	 * Retrieve the {@link IOCounter} associated with this context.
	 * 
	 * @return a non-null IOCounter
	 */
	public IOCounter getIoCounter() {
		return this.ioCounter;
	}

	/**
	 * Gets the failure exception, if any.
	 * 
	 * @return the failureException Exception
	 */
	public synchronized IOException getFailureException() {
		return this.failureException;
	}

	/**
	 * Sets the failure exception, if any.
	 * 
	 * @param failureException
	 */
	public synchronized void setFailureException(final IOException failureException) {
		this.failureException = failureException;
	}

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Context@").append(this.hashCode()).append("[");
		// The field is read once into a local so the null check and the use see the same
		// reference.
		SocketChannel channel = this.channel;
		if (channel != null) {
			Socket s = channel.socket();
			if (s != null) {
				buffer.append(s.getLocalSocketAddress()).append("->").append(s.getRemoteSocketAddress());
			}
		}
		ServerSocketChannel ssc = this.serverChannel;
		if(ssc!=null){
			ServerSocket ss = ssc.socket();
			if(ss!= null) {
				buffer.append(", listen=").append(ss.getLocalSocketAddress());
			}
		}
		// Interest flags are only added to the string when trace logging is on.
		if (log.isTraceEnabled()) {
			ISelectionKeyProxy sk = this.selectionKey;
			if (sk != null) {
				buffer.append(", key(read/write)=").append(sk.hasReadInterest())
						.append('/').append(sk.hasWriteInterest());
			}
		}
		buffer.append("]");
		return buffer.toString();
	}
}
