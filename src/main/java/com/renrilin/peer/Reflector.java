/*
 * Runs a small TCP service that tells a connecting peer the IPv4 address and port it was seen
 * connecting from, and provides the client call that asks such a service for that view. `listen`
 * binds a server socket and starts one background `Runner` thread, which answers each accepted
 * connection with an 8-byte reply: 4 address bytes followed by the port as a big-endian int.
 * `stop` clears the shared volatile flag and closes the server socket, which ends the thread's
 * accept loop. The static `reflect` method connects from a chosen local address, decodes that
 * reply with `getInt`, and retries certain socket failures until a time budget runs out.
 */
package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.Location;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class Reflector {

    private static Logger log = Logger.getLogger(Reflector.class.getName());

    private static final int IP_V4_ADDRESS_SIZE = 4;
    /**
     * The port takes 4 bytes because the server writes it with `ByteBuffer.putInt`, not as a
     * 2-byte short.
     */
    private static final int PORT_SIZE = 4;
    private static final int IP_V4_ADDRESS_PORT_SIZE = IP_V4_ADDRESS_SIZE + PORT_SIZE;

    /**
     * Connect timeout in milliseconds; `reflect` uses twice this value as its read timeout.
     */
    private static final int CONNECT_TIMEOUT = 1000;

    private Location externalLocation;
    private final String threadName;
    /**
     * Volatile because `stop` writes it from one thread while the `Runner` thread reads it on each
     * loop pass.
     */
    private volatile boolean shouldRun = false;

    private ServerSocket server = null;

    private InetSocketAddress bindAddress = null;

    Reflector(String threadName) {
        this.threadName = threadName;
    }

    Reflector() {
        this("Reflector");
    }

    void setExternalLocation(Location location) {
        externalLocation = location;
    }

    Location getExternalLocation() {
        return externalLocation;
    }

    /**
     * Binds the server and starts the accept thread. The external location defaults to the bind
     * address only when none was set earlier.
     */
    void listen(InetSocketAddress addr) throws IOException {
        this.bindAddress = addr;
        if (externalLocation == null) {
            externalLocation = new Location(addr);
        }
        // A closed socket cannot be rebound, so a fresh one is created after a `stop`.
        if (server == null || server.isClosed()) {
            server = new ServerSocket();
        }
        server.bind(addr);
        // Starts a thread only while none is marked running, so repeated calls don't spawn
        // duplicate accept loops.
        if (!shouldRun) {
            shouldRun = true;
            Thread t = new Thread(new Runner(), threadName);
            t.start();
        }
    }

    /**
     * Closing the server makes a blocked `accept` fail. The runner then sees `shouldRun` false and
     * exits.
     */
    void stop() {
        shouldRun = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ioe) {
                // Ignore
            }
        }
    }

    /**
     * Returns {public address seen by the peer, actual local address used}. With `retryDuration`
     * <= 0 it makes one attempt and rethrows any failure. Otherwise it retries bind, timeout and
     * socket errors until `retryDuration` milliseconds have passed, then throws an `IOException`
     * carrying the failure counts.
     */
    static InetSocketAddress[] reflect(InetSocketAddress address, InetSocketAddress bindAddress, long retryDuration) throws Exception {

        long start = System.currentTimeMillis();
        long duration = 0;
        
        int bindExceptionCount = 0;
        int socketTimeoutExceptionCount = 0;
        int socketExceptionCount = 0;

        while (true) {

            Socket socket = new Socket();
            try {
                socket.setReuseAddress(true);
                socket.setTcpNoDelay(true);
                // make sure that we never block on the read indefinitely
                socket.setSoTimeout(2 * CONNECT_TIMEOUT);
                // Bind to the local port:
                socket.bind(bindAddress);

                if (log.isTraceEnabled()) {
                    log.trace("Reflector: BEFORE connect - duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress);
                }

                socket.connect(address, CONNECT_TIMEOUT);

                // Grab the address used to bind the socket:
                bindAddress = new InetSocketAddress(socket.getLocalAddress(), socket.getLocalPort());

                if (log.isTraceEnabled()) {
                    log.trace("Reflector: AFTER connect - duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress);
                }

                byte[] addrBytes = new byte[IP_V4_ADDRESS_SIZE];
                // Each read is a single call into a 4-byte array. The only check is for end of
                // stream.
                if (socket.getInputStream().read(addrBytes) == -1) {
                    throw new IOException("Reflector: End of the stream has been reached reading addr. duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress);
                }

                byte[] portBytes = new byte[PORT_SIZE];
                if (socket.getInputStream().read(portBytes) == -1) {
                    throw new IOException("Reflector: End of the stream has been reached reading port. duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress);
                }

                InetAddress externalAddress = InetAddress.getByAddress(addrBytes);
                int externalPort = getInt(portBytes);

                InetSocketAddress publicAddress = new InetSocketAddress(externalAddress, externalPort);
                return new InetSocketAddress[] { publicAddress, bindAddress };
            } catch (Exception transportThrowable) {

                // With no retry budget, every exception is propagated unchanged.
                if (retryDuration <= 0) {
                    throw transportThrowable;
                }
                // `BindException` is tested before `SocketException` because it is a subclass and
                // would otherwise be counted as a generic socket error.
                if (transportThrowable instanceof BindException) {
                    bindExceptionCount++;
                    Thread.sleep(1000);
                } else if (transportThrowable instanceof SocketTimeoutException) {
                    // No sleep here, since the timeout itself already spent up to the connect or
                    // read timeout.
                    socketTimeoutExceptionCount++;
                } else if (transportThrowable instanceof SocketException) {
                    socketExceptionCount++;
                    Thread.sleep(1000);
                } else {
                    // Non-socket failures, such as the end-of-stream `IOException`, are not
                    // retried.
                    throw transportThrowable;
                }

                log.trace(transportThrowable.getClass().getName() + ": duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress + ", bindExceptionCount=" + bindExceptionCount + ", socketTimeoutExceptionCount=" + socketTimeoutExceptionCount + ", socketExceptionCount=" + socketExceptionCount + ", " + transportThrowable);

            } finally {
                try {
                    // make sure that we close the socket using RST ... not FIN or NO
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    // ignore
                }
                shutdownSocket(socket);
            }

            if (retryDuration <= 0) {
                break;
            }

            // Elapsed time is measured after the socket is shut down and after any 1-second sleep.
            // For example, three bind failures use about 3000 ms, so a 2500 ms budget stops after
            // the third attempt.
            duration =  (System.currentTimeMillis() - start);

            if (duration >= retryDuration) {
                break;
            }
        }

        throw new IOException("Failed to reflect after duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", bindAddress=" + bindAddress + ", bindExceptionCount=" + bindExceptionCount + ", socketTimeoutExceptionCount=" + socketTimeoutExceptionCount + ", socketExceptionCount=" + socketExceptionCount);
    }


    /**
     * Accept loop for the server socket; each connection gets one reply and is then reset.
     */
    private final class Runner implements Runnable {

        @Override
        public void run() {
            log.info("Reflector STARTED on " + bindAddress + ", externalLocation=" + externalLocation);
            try {
                ByteBuffer buff = ByteBuffer.allocate(IP_V4_ADDRESS_PORT_SIZE);
                while (shouldRun) {
                    Socket client = null;
                    try {
                        // Blocks until a peer connects or the server socket is closed.
                        client = server.accept();
                        client.setTcpNoDelay(true);
                        ((Buffer) buff).clear();
                        InetAddress addr = client.getInetAddress();
                        int port = client.getPort();
                        // Layout: 4 address bytes, then the remote port as a big-endian int. For
                        // port 8080 that is 00 00 1F 90.
                        buff.put(addr.getAddress());
                        buff.putInt(port);
                        ((Buffer) buff).flip();
                        // `array()` exposes the whole 8-byte backing array, which the two puts
                        // have just filled.
                        client.getOutputStream().write(buff.array());
                        client.getOutputStream().flush();
                        if (log.isDebugEnabled()) {
                            log.debug("Reflector served request for " + addr + ":" + port);
                        }
                    } catch (SocketException se) {
                        log.warn("SocketException in Reflector - e=" + se);
                        // ignore
                    } catch (Exception e) {
                        log.warn("Exception in Reflector!! " + e, e);
                    } finally {
                        if (client != null) {
                            try {
                                // make sure that we close the socket using RST ... not FIN or NO
                                client.setSoLinger(true, 0);
                            } catch (Exception e) {
                                // ignore
                            }
                            shutdownSocket(client);
                        }
                    }
                }
            } catch (Throwable t) {
                log.warn(threadName + " Exception", t);
            } finally {
                try {
                    server.close();
                } catch (Exception ignore) {
                }
            }
            log.info("Reflector STOPPED");
        }
    }

    /**
     * Decodes 4 bytes as a big-endian int, masking each byte to avoid sign extension. For {0, 0,
     * 0x1F, 0x90}: (0x1F << 8) + 0x90 = 8080.
     */
    static int getInt(byte[] b) {
        return ((((int) b[3]) & 0xff) << 0) + ((((int) b[2]) & 0xff) << 8) + ((((int) b[1]) & 0xff) << 16) + ((((int) b[0]) & 0xff) << 24);
    }

    /**
     * Shuts down output, then input, then closes the socket. Each step swallows its own exception
     * so the later steps still run.
     */
    private static void shutdownSocket(Socket socket) {
        try {
            socket.shutdownOutput();
        } catch (Exception e) {
            // ignore
        }
        try {
            socket.shutdownInput();
        } catch (Exception e) {
            // ignore
        }
        try {
            socket.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
