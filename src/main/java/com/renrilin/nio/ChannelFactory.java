package com.renrilin.nio;

import com.renrilin.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**

<pre>
The ChannelFactory ensures some common
initialization for NIO channels.
Channels are put into non-blocking mode and their sockets
are configured with the factory's socket options.
</pre>

 */
public class ChannelFactory extends SocketFactory {

    /**
     * Always false, so every channel made here is non-blocking, and connect or accept may return
     * before completing.
     */
    private final boolean blocking = false;
    
    public  ChannelFactory(){}

    /**
     * The channel is opened but not connected. The address only picks the traffic class.
     */
    public  SocketChannel socketChannel(InetAddress address) throws IOException{
        SocketChannel sc = SocketChannel.open();
        init(sc, address);
        return sc;
    }

    public ServerSocketChannel serverSocketChannel() throws IOException {
        ServerSocketChannel ssc = ServerSocketChannel.open();
        init(ssc);
        return ssc;
    }

    public void init(SocketChannel channel, InetAddress inetAddress) throws IOException {
        channel.configureBlocking(this.blocking);
        // Options go to the socket behind the channel, after blocking mode is set.
        super.init(channel.socket(), inetAddress);
    }

    public void init(ServerSocketChannel channel) throws IOException {
        channel.configureBlocking(this.blocking);
        super.init(channel.socket());
    }

}
