package com.renrilin.nio.net;

import com.renrilin.logging.Logger;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.DataBufferList;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * This is the base class for connections. Outbound data is queued in a send buffer queue and
 * handed out through {@link #getDataBufferList()}.
 */
public abstract class Connection implements IConnection {

	public static final Logger log = Logger.getLogger(Connection.class.getName());

	private byte state;
	private Context context;
	private boolean closed;
	private long lastReadTime;
	private long lastWriteTime;
	final private SendBufferQueue bufferQueue;
	private DataBufferList dataBufferList;

	// Extraneous fields used to log an idle connection
	private long lastNothingToWrite;

	public Connection() {
		this.state = 0;
		// Default outbound queue limit of 1024 * 1024 + 256 * 1024 = 1,310,720 bytes (1.25 MiB);
		// setOutboundMessageBufferSize replaces it.
		this.bufferQueue = new SendBufferQueue(this, 1024 * 1024 + 256 * 1024);
		this.lastReadTime = System.currentTimeMillis();
		this.lastWriteTime = System.currentTimeMillis();
	}

	public final void setOutboundMessageBufferSize(final int sizeInBytes) {
		this.bufferQueue.setMaxSize(sizeInBytes);
	}

	public final void setOutboundMessageBufferPriorityOverflow(final int overflowInBytes) {
		this.bufferQueue.setPriorityOverflow(overflowInBytes);
	}

	public final byte getState() {
		return this.state;
	}

	/**
	 * Sets the state of this connection. A state of 0 causes outbound writes to be rejected.
	 * 
	 * @param state
	 *            the state of the connection
	 */
	public final void setState(final byte state) {
		this.state = state;
	}

	/**
	 * Returns the context used for this connection, which contains the actual {@link SocketChannel}
	 * and server socket channel.
	 * 
	 * @return the context
	 */
	public final Context getContext() {
		return this.context;
	}

	/**
	 * Sets the context used for this connection, which contains the actual {@link SocketChannel}
	 * and server socket channel.
	 * 
	 * @param context
	 */
	public final void setContext(final Context context) {
		this.context = context;
	}

	/**
	 * False when no context is set, the context has no channel yet, or the channel has been
	 * closed.
	 */
	private final boolean isChannelOpen() {
		boolean isOpen = false;
		if (this.context != null) {
			final SocketChannel channel = this.context.getChannel();
			if (channel != null && channel.isOpen()) {
				isOpen = true;
			}
		}
		return isOpen;
	}

	/**
	 * Gets the last time we received any bytes from this connection.
	 * 
	 * @return a time in milliseconds, as returned by System.currentTimeMillis()
	 */
	public long getLastReadTime() {
		return this.lastReadTime;
	}

	/**
	 * Sets the time we received any bytes from this connection.
	 * 
	 * @param time
	 *            the time, in milliseconds
	 */
	public void setLastReadTime(final long time) {
		this.lastReadTime = time;
	}

	/**
	 * Gets the last time we successfully wrote any bytes to this connection.
	 * 
	 * @return a time in milliseconds, as returned by System.currentTimeMillis()
	 */
	public long getLastWriteTime() {
		return this.lastWriteTime;
	}

	/**
	 * Sets the last time we successfully wrote bytes to this connection.
	 * 
	 * @param time
	 *            the time, in milliseconds
	 */
	public void setLastWriteTime(final long time) {
		this.lastWriteTime = time;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(final DataBufferList databuffer) throws SendBufferQueue.DiscardedException, IOException {
		// The constructor leaves state at 0, so every write is rejected until setState gives a
		// nonzero state and an open channel is attached.
		if (this.state != 0 && this.isChannelOpen()) {
			try {
				this.bufferQueue.enqueue(databuffer);
			} catch (final SendBufferQueue.ClosedException e) {
				// A closed queue is reported as a disconnect, so callers handle both rejection
				// paths with one exception type.
				throw new DisconnectedException("write(): Send buffer queue is closed - " + e);
			}
		} else {
			throw new DisconnectedException("The connection is closed! Ignoring outbound buffer request! " + this);
		}
	}

	/**
	 * Closes a connection. In this case it means that the buffers in the connection are released.
	 */
	public void close() {
		// Setting closed first makes getDataBufferList return null from now on, even for a list
		// that was partly written.
		this.closed = true;
		this.bufferQueue.close();
		this.dataBufferList = null;

		if (log.isTraceEnabled()) {
			log.trace("Connection closed - " + this);
		}
	}

	public final IOCounter getIoCounter() {
		return this.context != null ? this.context.getIoCounter() : null;
	}

	/**
	 * Returns the buffer list to be written next, or null if the connection is closed or there is
	 * nothing to write.
	 */
	@Override
	public DataBufferList getDataBufferList() throws IOException {
		if (this.closed) {
			return null;
		}

		// Get the next message buffer if we're done with one:
		if (this.dataBufferList == null || this.dataBufferList.hasRemaining() == false) {
			// A new list is taken only once the current one is fully drained, so a partial socket
			// write resumes on the same list next time.
			this.dataBufferList = this.bufferQueue.getNext();

			// Nothing queued; trace at most once per 10 ms
			if (this.dataBufferList == null && log.isTraceEnabled()) {
				final long now = System.currentTimeMillis();
				final long duration = now - this.lastNothingToWrite;
				// lastNothingToWrite starts at 0, so the first empty poll always logs; after that,
				// polls 4 ms apart are skipped and one 11 ms later logs.
				if (duration > 10) {
					this.lastNothingToWrite = now;
					log.trace("---------------- Nothing to write dur=" + duration + "," + this.context);

				}
			}
		}

		return this.dataBufferList;
	}

	public final double getReadRateInBytesPerSec() {
		// 0.0 when no context is set; with a context, getIoCounter is never null because Context
		// creates its counter in its constructor.
		return this.context != null ? this.getIoCounter().getReadCounter().getRate() : 0.0;
	}

	public final double getAverageReadRateInBytesPerSec() {
		return this.context != null ? this.getIoCounter().getReadCounter().getAverageRate() : 0.0;
	}

	public final double getWriteRateInBytesPerSec() {
		return this.context != null ? this.getIoCounter().getWriteCounter().getRate() : 0.0;
	}

	public final double getAverageWriteRateInBytesPerSec() {
		return this.context != null ? this.getIoCounter().getWriteCounter().getAverageRate() : 0.0;
	}

	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Connection[");
		// super.hashCode() uses Object's hash, so any hashCode override in a subclass does not
		// change this label.
		buffer.append(super.hashCode());
		buffer.append(", state=" + this.state);
		buffer.append(", context = ").append(this.context);
		buffer.append(", ").append(this.bufferQueue);
		buffer.append("]");
		return buffer.toString();
	}
}
