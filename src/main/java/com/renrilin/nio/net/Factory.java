/*
 * Manages non-blocking TCP client and server sockets. connect and listen open channels, attach a
 * Context to each, and register them with a MultiSelectorEngine for OP_CONNECT or OP_ACCEPT. Four
 * inner listeners receive the keys the engine selects for accept, connect, read and write. Connect
 * results and disconnects go through Notifier, a queue served by its own thread, which opens or
 * closes each context according to its connection state. Writes can be throttled by a factory-wide
 * byte-per-second limit held in the shared IOCounter. Events are only acted on after start(),
 * which starts the notifier thread and the engine; stop() shuts both down and resets every
 * listening context.
 */
package com.renrilin.nio.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.SystemOut;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.ChannelFactory;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.ISelectionKeyProxy;
import com.renrilin.nio.ISelectorEngine;
import com.renrilin.nio.SelectorListener;
import com.renrilin.utils.BlockingQueue;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * State here is reached from caller threads (connect, listen, close, cancel*), from the listener
 * callbacks run by the selector engine, and from the notifier thread.
 */
public class Factory {
    private final static Logger log = Logger.getLogger(Factory.class.getName());

    /**
     * A NIO IO mediator. User mode framework to orchestrate thread wrappings for NIO select() and OP_ACCEPT, OP_READ,
     * OP_CONNECT, and OP_WRITE processing.
     * 
     * Handles scheduling, synchronization, state checking, and thread/context creation, management and related tasks.
     * 
     * Various tuning and configuration is via the constructor, properties, and property setter methods.
     */

    private final ISelectorEngine selectorEngine;
    /**
     * Serializes open and close handling of contexts onto the notifier thread; finishConnect and
     * disconnect enqueue contexts here.
     */
    private final Notifier notifier;
    /**
     * Must be set through setConnectionType before connect or before a connection is accepted,
     * because connection() instantiates it reflectively for every new connection.
     */
    private Class<?> connectionType;
    /**
     * The constructor turns on keep-alive and address reuse for the default instance only; a
     * factory passed to setChannelFactory keeps whatever options it already has.
     */
    private ChannelFactory channelFactory;

    /**
     * Milliseconds, 0 by default; only read and written through the synchronized accessors.
     */
    private int connectionTimeout = 0;

    /**
     * Maps each listen address to its server Context so cancelListen and stop can find it and
     * reset it; every access synchronizes on the map itself. Listening twice on an equal address
     * replaces the earlier entry.
     */
    private final Map<InetSocketAddress, Context> activeListeners = new HashMap<InetSocketAddress, Context>();

    /**
     * Factory-wide totals: every successful read and write is added here as well as to the
     * context's own counter. Its write limit is what WriteListener throttles against.
     */
    private final IOCounter counter = new IOCounter();

    /**
     * @param identifier - for debug purposes
     */
    public Factory(String identifier) {
        // With no identifier, the hash code is used so the engine and notifier thread names still
        // differ between factories.
        if (identifier == null) {
            identifier = hashCode() + "";
        }
        // The listeners are inner classes, so callbacks from the engine reach this factory's
        // counter, notifier and channel factory directly.
        selectorEngine = new MultiSelectorEngine(identifier, new AcceptListener(), new ConnectListener(),
            new ReadListener(), new WriteListener());
        channelFactory = new ChannelFactory();
        notifier = new Notifier(identifier);

        channelFactory.setKeepAlive(true);
        channelFactory.setReuseAddress(true);
    }

    /**
     * Construct a Factory.
     */
    public Factory() {
        this(null);
    }

    /**
     * @return a new connection.
     */
    public final IConnection connection() {
        try {
            // Each call builds a fresh instance through the no-argument constructor; any
            // reflective failure is rethrown as a RuntimeException naming the type.
            IConnection connection = (IConnection) this.connectionType.newInstance();
            return connection;
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate connection of type " + this.connectionType.getName(), e);
        }
    }

    /**
     * Set the Connection type by name.
     * 
     * @param connectionType class name
     * @throws ClassNotFoundException
     */
    public final void setConnectionType(String connectionType) throws ClassNotFoundException {
        // Resolution goes through Class.forName; a missing class throws ClassNotFoundException
        // before the type check in the other overload runs.
        setConnectionType(Class.forName(connectionType));
    }

    /**
     * Set the Connection type.
     * 
     * @param connectionType class
     */
    public final void setConnectionType(Class<?> connectionType) {
        // Checking assignability here guarantees that the cast in connection() succeeds for every
        // instance it creates.
        if (IConnection.class.isAssignableFrom(connectionType)) {
            this.connectionType = connectionType;
        } else {
            throw new RuntimeException("Invalid connection type - " + connectionType.getName());
        }
    }

    public final IConnection connect(IConnectionHandler handler, String remoteAddress, int port) throws IOException {
        // The host name is resolved by the InetSocketAddress constructor before connecting.
        return connect(handler, new InetSocketAddress(remoteAddress, port));
    }

    public final IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress) throws IOException {
        // No local bind address, so the operating system picks the local address and port.
        return connect(handler, remoteAddress, null);
    }

    /**
     * Returns as soon as the non-blocking connect has been started and registered; the connection
     * normally stays DISCONNECTED until the OP_CONNECT event runs finishConnect. Any failure on
     * the way closes the channel and reaches the caller as an IOException.
     */
    public final IConnection connect(IConnectionHandler handler, InetSocketAddress remoteAddress,
        InetSocketAddress bindAddress) throws IOException {
        SocketChannel channel = null;
        // Set only in the catch blocks, so the finally block closes the channel on failure only;
        // on success the channel stays open and belongs to the context.
        boolean close = false;
        IConnection connection = null;
        try {
            channel = this.channelFactory.socketChannel(remoteAddress.getAddress());
            connection = connection();
            try {
                // The context links channel, handler and connection both ways before the channel
                // is registered, because listeners and the notifier find everything through the
                // key's attached context.
                Context ctxt = Context.instance(connection);
                ctxt.setChannel(channel);
                ctxt.setHandler(handler);
                connection.setContext(ctxt);

                // Bind via local address if given
                if (bindAddress != null) {
                    // Binding has to happen before channel.connect below, since a socket cannot be
                    // bound once a connect has begun.
                    bind(channel, bindAddress);
                }

                // we must synchronize around the registering channel and updating selector
                // becuz we don't want a race condition where the channel is active and
                // could fire a event on another thread for which the context is not yet
                // prepped.
                synchronized (ctxt) {
                    // Get socket channel
                    channel.connect(remoteAddress);
                    // The proxy is stored in the context inside the same lock, so code holding the
                    // context never sees a registered channel without its key.
                    ISelectionKeyProxy proxy = this.selectorEngine.registerChannel(channel, SelectionKey.OP_CONNECT,
                        ctxt);
                    ctxt.setSelectionKey(proxy);
                    if (log.isTraceEnabled()) {
                        log.trace("Registering channel for OP_CONNECT - channel=" + channel + ", remoteAddress="
                            + remoteAddress);
                    }
                }
                // On Solaris, connections that are already established are finished here directly.
                if (SystemProperties.isOs(Os.Solaris) && channel.isConnected()) {
                    finishConnect(ctxt);
                }
            } catch (java.lang.InstantiationException e) {
                // report as an IOException
                throw new IOException("Unable to instantiate context with engine=" + this.selectorEngine
                    + ", connection=" + connection);
            }
        } catch (IOException e) {
            // Rethrown unchanged after marking the channel for closing. This includes the
            // IOException built from an InstantiationException above, so that path also closes the
            // channel.
            close = true;
            throw e;
        } catch (Exception e) {
            close = true;
            // The cause appears only as text in the message; it is not chained.
            throw new IOException("Unexpected Exception in connect() for remoteAddress=" + remoteAddress + ", " + e);
        } finally {
            if (close) {
                closeSocket(channel);
            }
        }
        // The caller learns the outcome through its handler once finishConnect hands the context
        // to the notifier.
        return connection;
    }

    /**
     * Bind the channel to the local address, retrying for a while when the address is still in use.
     */
    private final void bind(SocketChannel channel, InetSocketAddress bindAddress) throws IOException {
        // Logged so that reuse-address problems behind a BindException can be seen.
        log.debug("socket.reuse=" + channel.socket().getReuseAddress() + " for bindAddress=" + bindAddress);
        int count = 0;
        int max = 50;
        final long m = 20;
        // count is raised before each attempt and the catch rethrows when count reaches max. That
        // gives at most 50 bind attempts with 49 pauses of 20 ms, about one second of retrying
        // before the BindException reaches connect.
        while (count++ <= max) {
            try {
                channel.socket().bind(bindAddress);
                break;
            } catch (BindException e) {
                // give up after max attempts
                if (count >= max) {
                    throw e;
                } else {
                    log.debug("BindException: wait " + m + "ms and try again - count=" + count);
                    try {
                        // An interrupt only cuts the current pause short; the retry loop keeps
                        // going.
                        Thread.sleep(m);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
    }

    /**
     * Complete a pending connection and notify the handler of the outcome.
     */
    private final void finishConnect(Context ctxt) {
        // Starts as DISCONNECTED, so a connect still pending, a missing channel and an exception
        // all leave the connection disconnected and lead to reset and a close notification.
        byte connectState = IConnection.DISCONNECTED;
        IConnection connection = ctxt.getConnection();
        // Only a connection still DISCONNECTED is completed; a repeated OP_CONNECT for a
        // connection already marked connected is logged and ignored.
        if (connection != null && connection.getState() == IConnection.DISCONNECTED) {
            try {
                SocketChannel channel = ctxt.getChannel();
                if (channel != null) {
                    // False means the connect is still pending; the state then stays DISCONNECTED
                    // and, because connect interest is removed below, the attempt is treated as
                    // failed.
                    if (channel.finishConnect()) {
                        connectState = IConnection.CONNECTED_CLIENT;
                    }
                    connection.setState(connectState);
                } else {
                    // With no channel the state is left DISCONNECTED, so the finally block resets
                    // the context as well.
                    log.trace(this + "connect() Received null channel, cancelling key");
                }
            } catch (Exception e) {
                // Ordinary connect failures such as refused or unreachable hosts are logged at
                // trace only; anything else is logged as a warning together with its stack.
                if (e instanceof IOException || e instanceof NoConnectionPendingException) {
                    if (log.isTraceEnabled()) {
                        log.trace(this + " connect() Error completing connection " + ctxt + ":" + connection
                            + ", e=" + e);
                    }
                } else {
                    String msg = this + " connect() Exception completing connection " + ctxt + ":" + connection
                        + ", e=" + e;
                    log.warn(msg, new DebugException(msg, e));
                }
                connection.setState(IConnection.DISCONNECTED);
                // Non-IO exceptions are recorded as an IOException built from their text, so the
                // handler always sees an IOException.
                ctxt.setFailureException(e instanceof IOException ? (IOException) e : new IOException(e + ""));
            } finally {
                // Runs on every path, so the key stops reporting OP_CONNECT whether the connect
                // succeeded or not.
                ctxt.removeConnectInterest();
                // call reset BEFORE notifying, otherwise if you loop right back you'll have an problem.
                if (connection.getState() == IConnection.DISCONNECTED) {
                    ctxt.reset();
                }
            }
            Exception failure = ctxt.getFailureException();
            // A failure whose message contains this text is logged and not passed on, so the
            // handler gets no notification for it.
            if (failure != null && failure.getMessage() != null
                && failure.getMessage().indexOf("Thread signal failed") != -1) {
                log.trace(this
                    + "connect() Thread signal failure, bug in Linux VM, ignoring bad key");
            } else {
                // The notifier thread then calls open on a CONNECTED_CLIENT context or close on a
                // DISCONNECTED one.
                this.notifier.handleContext(ctxt);
            }
        } else {
            log.info(this + " connect() Ignoring event for previously connected connection " + connection);
        }
    }

    /**
     * Listen on a local bound address for connection attempts.
     * 
     * @param handler to call when connection accepted
     * @param listenAddress local host name or address
     * @param listenPort to listen on
     */
    public final void listen(IConnectionHandler handler, String listenAddress, int listenPort) throws IOException {
        // A null address binds to the wildcard address, that is, every local interface, on the
        // given port.
        listen(handler, listenAddress != null ? new InetSocketAddress(listenAddress, listenPort)
            : new InetSocketAddress(listenPort));
    }

    /**
     * Listen on a local bound address for connection attempts.
     * 
     * @param handler to call when connection accepted.
     * @param inetAddress to listen on.
     */
    public final void listen(IConnectionHandler handler, InetSocketAddress inetAddress) throws IOException {
        try {
            // A server context has a handler and a server channel but no connection; accepted
            // channels get contexts of their own.
            Context ctxt = Context.instance();
            ctxt.setHandler(handler);
            ServerSocketChannel ssc = null;
            boolean close = false;
            try {
                ssc = this.channelFactory.serverSocketChannel();
                // Bound with the default backlog; a port already in use throws BindException, and
                // the server channel is closed below.
                ssc.socket().bind(inetAddress);
                ctxt.setServerChannel(ssc);
                ISelectionKeyProxy proxy = this.selectorEngine.registerChannel(ssc, SelectionKey.OP_ACCEPT, ctxt);
                ctxt.setSelectionKey(proxy);
                // Recorded only after registration succeeds, so a failed listen leaves nothing for
                // cancelListen or stop to find.
                addListener(inetAddress, ctxt);
            } catch (IOException e) {
                close = true;
                throw e;
            } catch (Exception e) {
                close = true;
                throw new IOException("Unexpected Exception in listen() for inetAddress=" + inetAddress + ", " + e);
            } finally {
                if (close) {
                    closeServerSocket(ssc);
                }
            }
        } catch (java.lang.InstantiationException e) {
            // The failure is only logged: listen then returns normally without listening and
            // without throwing.
            log.warn(this + "listen() Unable to instantiate context engine=" + this.selectorEngine);
        }
    }

    private final void addListener(InetSocketAddress inetAddress, Context ctxt) {
        synchronized (this.activeListeners) {
            this.activeListeners.put(inetAddress, ctxt);
        }
    }

    private final Context removeListener(InetSocketAddress address) {
        synchronized (this.activeListeners) {
            return this.activeListeners.remove(address);
        }
    }

    private final Collection<Context> clearListeners() {
        Collection<Context> c = null;
        synchronized (this.activeListeners) {
            // copy before clearing, the values view would be emptied by clear()
            c = new ArrayList<Context>(this.activeListeners.values());
            this.activeListeners.clear();
        }
        // A snapshot that is never null; resetting its contexts happens outside the lock.
        return c;
    }

    /**
     * Closes the socket and then the channel, each with its own catch so one failure does not skip
     * the other; null is accepted because a setup failure can come before the channel exists.
     */
    private final static void closeServerSocket(ServerSocketChannel ssc) {
        if (ssc != null) {
            try {
                ssc.socket().close();
            } catch (java.io.IOException e) {
            }
            try {
                ssc.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /**
     * Same two-step close for client channels; connect and accept call it with a channel that may
     * still be null.
     */
    private final static void closeSocket(SocketChannel sc) {
        if (sc != null) {
            try {
                sc.socket().close();
            } catch (java.io.IOException e) {
            }
            try {
                sc.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /**
     * Close the connection if it is not already disconnected and notify its handler.
     */
    public final void close(IConnection connection) {
        // A connection already DISCONNECTED is left alone, so calling close twice notifies its
        // handler only once.
        if (connection != null) {
            if (connection.getState() != IConnection.DISCONNECTED) {
                disconnect(connection, true);
            }
        }
    }

    /**
     * Cancel pending connect.
     */
    public final void cancelConnect(IConnection connection) {
        if (connection != null) {
            Context ctx = connection.getContext();
            // If finishConnect has already recorded a failure, that failure went through its own
            // notification, so here the context is only reset. Otherwise a timeout failure is
            // recorded and the handler is notified.
            if (ctx.getFailureException() == null) {
                ctx.setFailureException(new IOException("Disconnect before connected (timeout)"));
                disconnect(connection, true);
            } else {
                disconnect(connection, false);
            }
        }
    }

    private final void disconnect(IConnection connection, boolean notify) {
        // The state is set before the context is queued, so the notifier's handle picks close for
        // it.
        connection.setState(IConnection.DISCONNECTED);
        Context ctx = connection.getContext();
        // Reset before notifying, in the same order finishConnect uses.
        ctx.reset();
        if (notify) {
            try {
                this.notifier.handleContext(ctx);
            } catch (BlockingQueue.ClosedException e) {
                // After stop() the queue is closed; that case is logged and swallowed, so closing
                // connections during shutdown does not throw.
                log.info("Factory.disconnect(): BlockingQueue.ClosedException. connection=" + connection + ", " + e);
            }
        }
    }

    public final void cancelListen(String listenAddress, int listenPort) {
        // The address is built the same way as in listen, so the key equals the one addListener
        // stored when the same host and port were passed.
        cancelListen(new InetSocketAddress(listenAddress, listenPort));
    }

    public final void cancelListen(InetSocketAddress address) {
        // remove the registration and reset the server channel
        Context c = removeListener(address);
        // Only a context that still holds a server channel is reset; an unknown address is just
        // logged.
        if (c != null && c.getServerChannel() != null) {
            c.reset();
        } else if (log.isTraceEnabled()) {
            log.trace("cancelListen(): Context NOT FOUND for address=" + address);
        }
    }

    /**
     * Start to run wrappers and engines.
     */
    public final void start() {
        log.debug(this + "start() Starting up");
        // The notifier thread is started before the engine, so a consumer is running before any
        // selector event can enqueue a context.
        this.notifier.start();
        this.selectorEngine.start();
    }

    /**
     * Stop wrappers and engines.
     */
    public final void stop() {
        // The engine is stopped first so no new events arrive; then the notifier queue is closed,
        // and last the listening sockets are reset.
        this.selectorEngine.stop();
        this.notifier.stop();
        Collection<Context> listeners = clearListeners();
        Context c;
        if (listeners != null) {
            for (Context obj : listeners) {
                c = obj;
                if (c != null && c.getServerChannel() != null) {
                    c.reset();
                }
            }
        }
        String msg = this + "stop() Stopping";
        log.debug(msg);
        SystemOut.info(Factory.class, "stop", msg);
    }

    /**
     * The channel factory accessors lock on the factory instance itself.
     */
    public final synchronized ChannelFactory getChannelFactory() {
        return this.channelFactory;
    }

    public final synchronized void setChannelFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    /**
     * @return connectionTimeout in milliseconds
     */
    public final synchronized int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Set the connectionTimeout in milliseconds.
     */
    public final synchronized void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public final boolean isReadLimited() {
        // A limit of zero or less means reading is not limited.
        return this.counter.getReadRateLimit() > 0;
    }

    public final boolean isWriteLimited() {
        // WriteListener reads this at the start of each call to decide whether to throttle.
        return this.counter.getWriteRateLimit() > 0;
    }

    public final long getWriteRateLimit() {
        return this.counter.getWriteRateLimit();
    }

    /**
     * Maximum overall rate limit in bytes per second.
     * 
     * @param rate in bytes per second
     */
    public final void setWriteRateLimit(long rate) {
        this.counter.setWriteRateLimit(rate);
    }

    public final long getReadRateLimit() {
        return this.counter.getReadRateLimit();
    }

    /**
     * @return double get current rate in bytes per second
     */
    public final double getWriteRate() {
        return this.counter.getWriteCounter().getRate();
    }

    /**
     * @return double get average rate over duration of counter in bytes per second.
     */
    public final double getAverageWriteRate() {
        return this.counter.getWriteCounter().getAverageRate();
    }

    /**
     * @return double get current rate in bytes per second
     */
    public final double getReadRate() {
        return this.counter.getReadCounter().getRate();
    }

    /**
     * @return double get average rate over duration of counter in bytes per second.
     */
    public final double getAverageReadRate() {
        return this.counter.getReadCounter().getAverageRate();
    }

    public String toString() {
        return "[Factory " + hashCode() + "]";
    }

    /**
     * Opens or closes queued contexts on its own thread according to their connection state.
     */
    private final class Notifier implements Runnable {
        /**
         * Fixed at one, so contexts are opened and closed in queue order on one thread.
         */
        final int numNotifiers;
        private final BlockingQueue queue;
        final String name;

        Notifier(String name) {
            this.numNotifiers = 1;
            this.queue = new BlockingQueue();
            this.name = name;
        }

        public final void start() {
            for (int i = 0; i < this.numNotifiers; i++) {
                // The thread name carries the factory identifier and the thread index.
                Thread t = new Thread(this, "Factory$Notifier-" + this.name + i);
                t.start();
            }
        }

        public final void stop() {
            this.queue.close();
        }

        @Override
        public final void run() {
            try {
                while (true) {
                    // dequeue blocks until a context is queued; the loop ends only when stop()
                    // closes the queue and ClosedException is thrown.
                    Context c = (Context) this.queue.dequeue();
                    handle(c);
                }
            } catch (BlockingQueue.ClosedException e) {
                // queue closed, stop notifying
                return;
            }
        }

        private final void handle(Context c) {
            IConnection connection = c.getConnection();
            // The state at the time of handling decides, not the state at the time of queuing. A
            // context queued after connecting but disconnected before it is handled gets closed.
            switch (connection.getState()) {
            case IConnection.DISCONNECTED:
                c.close();
                break;
            case IConnection.CONNECTED_SERVER:
            case IConnection.CONNECTED_CLIENT:
                c.open();
                break;
            // Any other state value is ignored.
            default:
                break;
            }
        }

        public final void handleContext(Context c) {
            // After stop() this throws BlockingQueue.ClosedException back to the caller.
            this.queue.enqueue(c);
        }
    }

    private final class ConnectListener implements SelectorListener {
        public void processKeys(Set<SelectionKey> keys) {
            for (SelectionKey key : keys) {
                // Keys cancelled since selection are skipped; the attachment of each remaining key
                // is the context registered in connect().
                if (key.isValid()) {
                    assert key.isConnectable();
                    Context ctxt = (Context) key.attachment();
                    Factory.this.finishConnect(ctxt);
                }
            }
        }
    }

    /**
     * Writes pending data for writable keys, throttled to the factory's write rate limit.
     */
    private final class WriteListener implements SelectorListener {
        /**
         * One-second windows, matching a limit expressed in bytes per second.
         */
        private static final long INTERVAL = 1000;
        /**
         * End of the current window; zero forces a new window on the next throttled call, since
         * the current time is always later.
         */
        private long intervalEndTime;
        /**
         * Bytes written to all keys during the current window.
         */
        private int intervalBytesSent;
        /**
         * Each key's byte share for the current pass over the selected keys.
         */
        private int quota;
        /**
         * The window's byte budget, clamped to int range.
         */
        private int maxBps;
        private boolean throttle;
        @SuppressWarnings("unused")
        private int pass; // for diagnostic purposes only

        @Override
        public void processKeys(Set<SelectionKey> keys) {
            // Read again on every call, so changing the write limit takes effect on the next batch
            // of keys.
            this.throttle = isWriteLimited();
            long now;
            int numKeys = keys.size();
            if (this.throttle) {
                now = System.currentTimeMillis();
                // Start of a window. Example: a limit of 10000 B/s and 4 writable keys give each
                // key a quota of 2500.
                if (now > this.intervalEndTime) {
                    this.intervalEndTime = now + INTERVAL;
                    this.pass = 1;
                    this.intervalBytesSent = 0;
                    long mbps = getWriteRateLimit();
                    this.maxBps = mbps > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) mbps;
                    this.quota = this.maxBps / numKeys;
                    // With a tiny limit and many keys the division can give 0, for example limit 3
                    // over 5 keys; the floor of 1 still lets each key write a byte.
                    if (this.quota < 1) {
                        this.quota = 1;
                    }
                } else {
                    // next pass of multiple writes, check if out of quote & wait for time elapse
                    this.pass++;
                    // Later pass in the same window: what is left of the budget is shared out
                    // again. Example: maxBps 10000, 9000 already sent, 2 keys, gives 500, which is
                    // under the threshold, so the thread sleeps until the window ends.
                    this.quota = (this.maxBps - this.intervalBytesSent) / numKeys;
                    if (this.quota < 1284) {
                        // we have blown our quota, we won't proceed until we have measured interval elapse
                        long pauseTime = this.intervalEndTime - now;
                        if (pauseTime > 0) {
                            try {
                                Thread.sleep(pauseTime);
                            } catch (InterruptedException e) {
                                // ignore and just start next interval early
                            }
                        }
                        // setting value of zero will trigger the elapse calculation & reset next time around
                        this.intervalEndTime = 0;
                        // This call writes nothing, and intervalEndTime of 0 makes the next
                        // throttled call open a fresh window.
                        return;
                    }
                }
            }
            // One timestamp is used for every key in the batch, for last-write times and counters.
            now = System.currentTimeMillis();
            SelectionKey key;
            Iterator<SelectionKey> iterator = keys.iterator();
            while (iterator.hasNext()) {
                key = iterator.next();
                Context ctxt = (Context) key.attachment();
                IConnection connection = ctxt.getConnection();
                // Skips keys cancelled since selection and contexts without a connection, such as
                // the server context.
                if (key.isValid() && connection != null) {
                    assert key.isWritable();
                    try {
                        GatheringByteChannel outChannel = ctxt.getChannel();
                        int bytesWritten = write(outChannel, connection);
                        // Zero-byte writes leave last-write time and counters unchanged.
                        if (bytesWritten > 0) {
                            connection.setLastWriteTime(now);
                            Factory.this.counter.addWrite(bytesWritten, now);
                            // Per-connection totals are kept alongside the factory totals.
                            IOCounter io = ctxt.getIoCounter();
                            io.addWrite(bytesWritten, now);
                            if (log.isTraceEnabled() && getWriteRateLimit() > 0) {
                                log.trace(new StringBuilder().append("write(): Connection: ").append(
                                    connection.hashCode()).append(", written=").append(bytesWritten).append(
                                    ", writeLimit=").append(io.getWriteRateLimit()).append("; Factory writeLimit=")
                                    .append(Factory.this.counter.getWriteRateLimit()).append(", rate=").append(
                                        Factory.this.counter.getWriteCounter().getRate()).append(", ").append(this)
                                    .toString());
                            }
                        }
                    } catch (IOException e) {
                        log.info(new StringBuilder().append(this).append(" write() IOException, cancelling key=")
                            .append(key).append(", ").append(e).toString());
                        try {
                            // Removal goes through the iterator so the key set can change while it
                            // is being iterated; close runs in finally, so the connection is
                            // closed even if cancel fails.
                            key.cancel();
                            iterator.remove();
                        } finally {
                            Factory.this.close(connection);
                        }
                    }
                }
            }
        }

        /**
         * The most tricky method here is also the most important for knowing how bandwidth is used. The tricky part is
         * that connection.getDataBufferList may produce another list with more data remaining so just because
         * quota remains does NOT mean all quota was used, it may be that there is no more data.
         * 
         * @throws IOException
         */
        private final int write(GatheringByteChannel outChannel, IConnection connection) throws IOException {
            int totalBytesWritten = 0;
            int bytesWritten;
            DataBuffer[] buffers;
            DataBufferList bufferList;
            // A local copy, reduced after each list, so one connection's share covers all the
            // lists it produces in this call.
            int myQuota = this.quota;
            // Repeats while the list just written is fully drained, fetching the next one. It
            // stops once a list still has data left, because the channel or the quota is full, or
            // once getDataBufferList returns null.
            do {
                bufferList = connection.getDataBufferList();
                if (bufferList == null) {
                    return totalBytesWritten;
                }
                buffers = bufferList.array();
                if (this.throttle) {
                    int i = 0, numBytes = 0;
                    // Adds buffers while the running total stays within quota; i ends as the
                    // number of buffers to write. Example: quota 1000, buffers of 600, 300 and 500
                    // give totals 600, 900, then 1400 with i = 3.
                    while (i < buffers.length && numBytes <= myQuota) {
                        numBytes += buffers[i++].getBuffer().remaining();
                    }
                    // over quota, so limit the last buffer to what is left of the quota
                    if (numBytes > myQuota) {
                        // The buffer that went over the quota is trimmed. Continuing the example:
                        // numBytes drops back to 900, and the new limit is position + 1000 - 900,
                        // so 600 + 300 + 100 bytes are written.
                        final DataBuffer dataBuffer = buffers[i - 1];
                        final ByteBuffer bbuf = dataBuffer.getBuffer();
                        final int remainingBefore = bbuf.remaining();
                        numBytes -= remainingBefore;
                        // The limit must still be the original before it is narrowed, because
                        // resetLimit restores that original afterwards.
                        assert bbuf.limit() == dataBuffer.getOriginalLimit() : "LIMIT DOESN'T MATCH! dataBuffer="
                            + dataBuffer;
                        final int newlimit = bbuf.position() + myQuota - numBytes;
                        try {
                            ((Buffer) bbuf).limit(newlimit);
                            bytesWritten = writeToChannel(outChannel, buffers, i);
                        } finally {
                            dataBuffer.resetLimit(); // must reset limit to avoid breaking later
                        }
                    } else {
                        // we've used at MOST what was in quota, so write the buffers
                        bytesWritten = writeToChannel(outChannel, buffers, i);
                    }
                    // Counted against the whole window, across all keys, so later passes see a
                    // smaller budget.
                    this.intervalBytesSent += bytesWritten;
                    myQuota -= bytesWritten;
                } else {
                    // Without throttling, every buffer in the list is offered to the channel.
                    bytesWritten = writeToChannel(outChannel, buffers, buffers.length);
                }
                totalBytesWritten += bytesWritten;
            } while (!bufferList.hasRemaining());
            return totalBytesWritten;
        }

        /**
         * Writes the buffers one at a time, in order, and returns the bytes the channel accepted.
         */
        private final int writeToChannel(GatheringByteChannel outChannel, DataBuffer[] buffers, int numBuffers)
            throws IOException {
            int bytesWritten;
            int totalBytesWritten = 0;
            int remaining;

            int i = 0;
            while (i < numBuffers) {
                DataBuffer dataBuffer = buffers[i++];
                ByteBuffer byteBuffer = dataBuffer.getBuffer();
                remaining = byteBuffer.remaining();
                // Buffers with nothing remaining are skipped and not freed here.
                if (remaining > 0) {
                    bytesWritten = outChannel.write(byteBuffer);
                    totalBytesWritten += bytesWritten;
                    // Stopping at a partial write keeps later buffers from being sent ahead of the
                    // unsent tail of this one.
                    if (bytesWritten < remaining) {
                        // stop now, the channel took only part of this buffer
                        break;
                    }
                    // A buffer is freed only once it has been fully written.
                    if (dataBuffer.isEmpty()) {
                        dataBuffer.free();
                    }
                }
            }
            return totalBytesWritten;
        }

        public String toString() {
            // Shows the throttling state of the current window for the trace log in processKeys.
            StringBuilder buffer = new StringBuilder();
            buffer.append("WriteListener[");
            buffer.append("throttle = ").append(this.throttle);
            buffer.append(", intervalEndTime = ").append(this.intervalEndTime);
            buffer.append(", maxBps = ").append(this.maxBps);
            buffer.append(", quota = ").append(this.quota);
            buffer.append(", intervalBytesSent = ").append(this.intervalBytesSent);
            buffer.append(", pass = ").append(this.pass);
            buffer.append("]");
            return buffer.toString();
        }
    }

    private final class ReadListener implements SelectorListener {
        public void processKeys(Set<SelectionKey> keys) {
            // One timestamp for the whole batch of readable keys.
            long now = System.currentTimeMillis();
            for (SelectionKey key : keys) {
                if (key.isValid()) {
                    assert key.isReadable();
                    Context ctxt = (Context) key.attachment();
                    IConnection connection = ctxt.getConnection();
                    if (connection != null) {
                        try {
                            // The connection performs the read itself; the returned count is added
                            // to both counters, and last-read time is set even when the count is
                            // zero.
                            int bytesRead = connection.read();
                            connection.setLastReadTime(now);
                            Factory.this.counter.addRead(bytesRead, now);
                            ctxt.getIoCounter().addRead(bytesRead, now);
                        } catch (Exception e) {
                            // Ordinary IOExceptions are logged at trace; other exceptions are
                            // warned with their stack. In both cases the connection is closed.
                            if (e instanceof java.io.IOException) {
                                if (log.isTraceEnabled()) {
                                    log.trace("read() IOException " + e + ", " + ctxt + ", " + this);
                                }
                            } else {
                                log.warn("read() Exception " + e + ", " + ctxt + ", " + this, e);
                            }
                            Factory.this.close(connection);
                        }
                    } else {
                        log.trace(this + "read() null connection for read op " + key);
                    }
                }
            }
        }
    }

    private final class AcceptListener implements SelectorListener {
        public void processKeys(Set<SelectionKey> keys) {
            for (SelectionKey key : keys) {
                if (key.isValid()) {
                    assert key.isAcceptable();
                    ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
                    // register with no interest ops here, the connection is opened by the notifier first
                    IConnection connection = connection();
                    Context serverCtxt = (Context) key.attachment();
                    Context ctxt = null;
                    boolean reset = false;
                    SocketChannel channel = null;
                    try {
                        // The server key's attachment is the context created in listen, which
                        // supplies the handler for the new connection.
                        channel = ssc.accept();
                        // The accepted channel and its remote address are passed to the channel
                        // factory before any context is built.
                        Factory.this.channelFactory.init(channel, channel.socket().getInetAddress());
                        ctxt = Context.instance(connection);
                        ctxt.setHandler(serverCtxt.getHandler());
                        ctxt.setChannel(channel);
                        ctxt.setConnection(connection);
                        connection.setContext(ctxt);
                        ISelectionKeyProxy proxy = Factory.this.selectorEngine.registerChannel(channel, 0, ctxt);
                        ctxt.setSelectionKey(proxy);
                        // Marked CONNECTED_SERVER so that handle opens it. handle is called
                        // directly here, not through the queue, so the open runs on this accept
                        // thread, not on the notifier thread.
                        connection.setState(IConnection.CONNECTED_SERVER);
                        // we must notify that we have a new connection
                        Factory.this.notifier.handle(ctxt);
                    } catch (java.lang.InstantiationException e) {
                        String msg = "accept() Unable to instantiate context - key=" + key + ", this=" + this + ", " + e;
                        // reset stays false here; because ctxt is still null, the finally block
                        // closes the accepted channel.
                        log.warn(msg, new DebugException(msg, e));
                    } catch (ClosedChannelException e) {
                        // if channel closed, just forget the Connection
                        reset = true;
                        log.debug("accept() ClosedChannelException - key=" + key + ", this=" + this);
                    } catch (IOException e) {
                        reset = true;
                        String logMsg = "accept() IOException - " + e + ", key=" + key + ", this=" + this;
                        // this exception happens when the os wont accept anymore connections
                        String message = e.getMessage();
                        // Running out of file descriptors is logged as a warning without a stack;
                        // other accept failures are logged at info with the stack.
                        if (message != null && message.indexOf("Too many open files") > -1) {
                            log.warn(logMsg);
                        } else {
                            log.info(logMsg, e);
                        }
                    } finally {
                        // Only channel and I/O failures reset the context. Without a context the
                        // accepted channel is closed here.
                        if (reset) {
                            // clean up and move on
                            connection.setState(IConnection.DISCONNECTED);
                            // The context exists only if the failure came after Context.instance,
                            // so its reset does the cleanup for the accepted channel.
                            if (ctxt != null) {
                                ctxt.reset();
                            }
                        }
                        if (ctxt == null) {
                            closeSocket(channel);
                        }
                    }
                }
            }
        }
    }

}
