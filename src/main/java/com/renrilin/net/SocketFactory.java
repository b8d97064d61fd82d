/*
 * Holds one set of socket options and applies them to client sockets and server sockets, either
 * new ones it creates or ones a caller passes in. The socket() and serverSocket() methods create a
 * socket and pass it to the matching init overload, which copies the current field values onto it.
 * For client sockets, init also looks at the peer address to choose between the LAN traffic class
 * and the general one. The getters and setters only change the fields, so the new values reach
 * only sockets initialised after the change. getSocketDetail is a separate static helper that
 * reports a socket's current options as text.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Creates and configures sockets and server sockets with a common set of options.
 */
public class SocketFactory {
    private static final Logger         log = Logger.getLogger(SocketFactory.class.getName());

    /**
     * Buffer sizes of -1 mean the option is never set, so the platform default stays in force.
     */
    private int socketSendBufferSize = -1;
    private int socketReceiveBufferSize = -1;
    private boolean reuseAddress = true;
    private boolean keepAlive = true;
    private boolean OOBInline = false;
    /**
     * Any value above -1 turns linger on for that many seconds, so 0 means linger with a zero
     * timeout. -1, or anything lower, turns linger off.
     */
    private int soLinger = -1;
    /**
     * Passed unchanged to setSoTimeout, where 0 means reads wait with no timeout.
     */
    private int soTimeout = 0;
    private boolean tcpNoDelay = false;
    /**
     * Applied only when it is above 0, so the default of 0 leaves the socket's traffic class as it
     * is.
     */
    private int trafficClass = 0;    
    /**
     * Used in place of trafficClass when init finds that the peer address is site-local.
     */
    private int lanTrafficClass = 0;    

    /**
     * Returns an unconnected socket. The null address means the site-local check is skipped, so
     * only trafficClass can apply.
     */
    public Socket socket() throws IOException {
        Socket s = new Socket();
        init(s, null);
        return s;
    }

    /**
     * Returns an unbound server socket, so the reuse-address and receive-buffer options are in
     * place before the caller binds it.
     */
    public ServerSocket serverSocket() throws IOException {
        ServerSocket s = new ServerSocket();
        init(s);
        return s;
    }

    public void init(Socket socket, InetAddress address) throws IOException {
        socket.setKeepAlive(this.keepAlive);
        socket.setOOBInline(this.OOBInline);
        // The buffer size is skipped on Linux even when one is configured.
        if (this.socketReceiveBufferSize != -1 && !SystemProperties.isOs(Os.Linux)) {
            // on Linux the receive buffer size is left to the system defaults
            socket.setReceiveBufferSize(this.socketReceiveBufferSize);
        }
        socket.setReuseAddress(this.reuseAddress);
        if (this.socketSendBufferSize != -1 && !SystemProperties.isOs(Os.Linux)) {
            // on Linux the send buffer size is left to the system defaults
            socket.setSendBufferSize(this.socketSendBufferSize);
        }
        // Example: soLinger 5 becomes setSoLinger(true, 5), while -1 becomes setSoLinger(false,
        // 0).
        if (this.soLinger > -1) {
            socket.setSoLinger(true, this.soLinger);
        } else {
            socket.setSoLinger(false, 0);
        }
        socket.setSoTimeout(this.soTimeout);
        socket.setTcpNoDelay(tcpNoDelay);

        // Stays false when there is no address or when the check throws, and in both cases the
        // general trafficClass is used.
        boolean siteLocal = false;
        if (address != null) {
            try {
                // The check is given the raw address bytes, and any exception is logged instead of
                // failing the socket setup.
                siteLocal = Inet4Address.isSiteLocal(address.getAddress());
            } catch (Exception e) {
                log.warn("Exception calling isSiteLocal in SocketFactory! address=" + address + ", " + e);
            }
        }

        int tc = (siteLocal) ? this.lanTrafficClass : this.trafficClass;

        // A failure to set the traffic class is swallowed, so init still completes with all the
        // other options applied.
        if (tc > 0) {
            try {
                socket.setTrafficClass(tc);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Sets only the receive buffer, reuse address and accept timeout, and unlike the client path
     * it applies the receive buffer on every OS, Linux included.
     */
    public void init(ServerSocket serverSocket) throws IOException {
        if (this.socketReceiveBufferSize != -1) {
            serverSocket.setReceiveBufferSize(this.socketReceiveBufferSize);
        }
        serverSocket.setReuseAddress(this.reuseAddress);
        serverSocket.setSoTimeout(this.soTimeout);        
    }

    public synchronized boolean getKeepAlive() {
        return this.keepAlive;
    }

    public synchronized void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public synchronized boolean getOOBInline() {
        return this.OOBInline;
    }

    public synchronized void setOOBInline(boolean inline) {
        OOBInline = inline;
    }

    public synchronized boolean getReuseAddress() {
        return reuseAddress;
    }

    public synchronized void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public synchronized int getSocketReceiveBufferSize() {
        return this.socketReceiveBufferSize;
    }

    public synchronized void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
    }

    public synchronized int getSocketSendBufferSize() {
        return this.socketSendBufferSize;
    }

    public synchronized void setSocketSendBufferSize(int socketSendBufferSize) {
        this.socketSendBufferSize = socketSendBufferSize;
    }

    public synchronized int getSoLinger() {
        return this.soLinger;
    }

    public synchronized void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    public synchronized int getSoTimeout() {
        return this.soTimeout;
    }

    public synchronized void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public synchronized boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public synchronized void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

        public synchronized int getTrafficClass() {
        return this.trafficClass;
    }

    public synchronized void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }
    
        public int getLanTrafficClass() {
        return lanTrafficClass;
    }

    public void setLanTrafficClass(int lanTrafficClass) {
        this.lanTrafficClass = lanTrafficClass;
    }

    /**
     * Each option read is wrapped on its own, so one that throws (for example on a closed socket)
     * puts the exception text in place of its value, and the rest of the report is still built.
     */
    public static String getSocketDetail(Socket s) {
        StringBuffer details = new StringBuffer();
        details.append("\n-------------------------------------------------------");
        details.append("\nSocket Details    : " + s);
        details.append("\n-------------------------------------------------------");
        // Mandatory
        details.append("\nlocalPort         : " + s.getLocalPort());
        // The ports are read without a try block, unlike the options below.
        details.append("\nport              : " + s.getPort());
        try {
            details.append("\nreceiveBufferSize : " + s.getReceiveBufferSize());
        } catch (Exception e) {
            details.append("\nreceiveBufferSize : " + e);
        }
        try {
            details.append("\nsendBufferSize    : " + s.getSendBufferSize());
        } catch (Exception e) {
            details.append("\nsendBufferSize    : " + e);
        }
        try {
            details.append("\nsoLinger          : " + s.getSoLinger());
        } catch (Exception e) {
            details.append("\nsoLinger          : " + e);
        }
        try {
            details.append("\nsoTimout          : " + s.getSoTimeout());
        } catch (Exception e) {
            details.append("\nsoTimout          : " + e);
        }
        try {
            details.append("\ntrafficClass      : " + s.getTrafficClass());
        } catch (Exception e) {
            details.append("\ntrafficClass      : " + e);
        }

        // Optional
        try {
            details.append("\ninetAddress       : " + s.getInetAddress());
        } catch (Exception e) {
            details.append("\ninetAddress       : " + e);
        }
        try {
            details.append("\nkeepAlive         : " + s.getKeepAlive());
        } catch (Exception e) {
            details.append("\nkeepAlive         : " + e);
        }
        try {
            details.append("\nlocalAddress      : " + s.getLocalAddress());
        } catch (Exception e) {
            details.append("\nlocalAddress      : " + e);
        }
        try {
            details.append("\nlocalSocketAddress: " + s.getLocalSocketAddress());
        } catch (Exception e) {
            details.append("\nlocalSocketAddress: " + e);
        }
        try {
            details.append("\nOOBInline         : " + s.getOOBInline());
        } catch (Exception e) {
            details.append("\nOOBInline         : " + e);
        }
        try {
            details.append("\nremotSocketAddress: " + s.getRemoteSocketAddress());
        } catch (Exception e) {
            details.append("\nremotSocketAddress:  " + e);
        }
        try {
            details.append("\nreuseAddress      : " + s.getReuseAddress());
        } catch (Exception e) {
            details.append("\nreuseAddress      :  " + e);
        }
        try {
            details.append("\nTcpNoDelay        : " + s.getTcpNoDelay());
        } catch (Exception e) {
            details.append("\nTcpNoDelay        :  " + e);
        }
        return details.toString();
    }
    
    /**
     * Prints the report for ten sockets that are never connected, so only the values an
     * unconnected socket gives are shown.
     */
    public static void main(String[] args) {

        for (int i = 0; i < 10; i++) {
            try {
                Socket s = new Socket();
                System.out.println("+++"+getSocketDetail(s));
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
