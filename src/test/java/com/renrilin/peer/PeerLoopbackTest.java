/*
 * Starts two Peers on loopback, each with its own started MessageProvider and 2048-bit RSA key
 * pair; the server listens and the client connects to it with transport public-key requests
 * enabled. JoinEvents feed one Joins queue per side, which the tests poll to know when the
 * handshake has finished. request() sends a CPCAuthRulesRequestMessage through the client's
 * RemotePeer, and ServerAgent records the user name and replies with its length as the minimum
 * password length. Some tests place a Relay between the two to read the framing, flip one bit or
 * replay client bytes. After each test, close() shuts the peers, then the providers, then the
 * relay.
 */
package com.renrilin.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.peer.BlockingProtoRequester;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.MessagingMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two peers on loopback: one listens, the other connects with the secure handshake, both identify
 * and a protobuf request gets its response. Then the rules this rests on, some of them through a
 * relay between the two that can look at, alter and repeat the bytes.
 */
public class PeerLoopbackTest {

    /**
     * Two peer ids; a client aims at SERVER_GUID unless a test gives another id.
     */
    private static final long SERVER_GUID = 4200000000001L;
    private static final long CLIENT_GUID = 4200000000002L;
    /**
     * Seconds for the join polls; request() multiplies it by 1000 for its wait in milliseconds.
     */
    private static final long WAIT = 20;

    /**
     * Generated once in keys() and shared by every test of the class.
     */
    private static KeyPair serverKeys;
    private static KeyPair clientKeys;

    /**
     * Every peer and provider a test creates is added here, so that close() can shut it down.
     */
    private final List<Peer> peers = new ArrayList<Peer>();
    private final List<MessageProvider> providers = new ArrayList<MessageProvider>();
    /**
     * Null unless a test creates a relay; close() checks for that.
     */
    private Relay relay;

    private ServerAgent serverAgent;
    private final Joins serverJoins = new Joins();
    private final Joins clientJoins = new Joins();
    /**
     * The client's RemotePeer for the server, returned by connectPeer; requests go through it and
     * waitDisconnected watches its session.
     */
    private RemotePeer server;

    @BeforeClass
    public static void keys() throws Exception {
        serverKeys = RSAKeyUtility.generateKeyPair(2048);
        clientKeys = RSAKeyUtility.generateKeyPair(2048);
    }

    @After
    public void close() throws Exception {
        // Peers close first, then the providers they were created on, and last the relay sockets.
        for (Peer p : peers) {
            PeerFactory.getInstance().closePeer(p);
        }
        for (MessageProvider p : providers) {
            p.stop();
        }
        if (relay != null) {
            relay.close();
        }
    }

    @Test
    public void secureHandshakeIdentifiesBothPeersAndARequestGetsItsResponse() throws Exception {
        int port = startServer();
        connectClient(SERVER_GUID, port);

        // Each side reports the other's guid: the client's queue gets the server's, and the
        // server's queue gets the client's.
        assertEquals(Long.valueOf(SERVER_GUID), clientJoins.guids.poll(WAIT, TimeUnit.SECONDS));
        assertEquals(Long.valueOf(CLIENT_GUID), serverJoins.guids.poll(WAIT, TimeUnit.SECONDS));
        // After the secure handshake, the session holds a cipher pair.
        assertNotNull(server.getSession().getSessionCipherPair());

        ResponseProtoWrapper response = request("alice", false);
        assertNotNull(response);
        assertEquals("alice", serverAgent.requests.poll());
        CommonMessages.CPCAuthRulesResponseMessage rules = (CommonMessages.CPCAuthRulesResponseMessage) response.getMessage();
        // 5 is the length of "alice", which ServerAgent returns as the minimum password length.
        assertEquals(5, rules.getAuthorizeRules().getMinPasswordLength());
    }

    @Test
    public void messagesAreFramedWithTheProtomoverHeader() throws Exception {
        int port = startServer();
        // The relay listens on its own port and forwards one connection to the server, and the
        // client is pointed at the relay.
        relay = new Relay(port);
        connectClient(SERVER_GUID, relay.port);
        // The client has joined only after the handshake, so both opening messages have passed
        // through the relay.
        assertEquals(Long.valueOf(SERVER_GUID), clientJoins.guids.poll(WAIT, TimeUnit.SECONDS));

        // the server opens with the ready message: id, options, length, nonce, MAC, then the payload
        ByteBuffer in = ByteBuffer.wrap(relay.fromServer.toByteArray());
        assertEquals(4003, in.getShort());
        // The low four bits of the first options byte must be 0; the second byte is skipped.
        assertEquals(0, in.get() & 0x0f);
        in.get();
        int length = in.getInt();
        // The payload starts after the 16-byte header.
        in.position(16);
        byte[] payload = new byte[length];
        in.get(payload);
        MessagingMessages.SecurityProviderReady ready = MessagingMessages.SecurityProviderReady.parseFrom(payload);
        assertEquals(1, ready.getProtocolVersion());
        assertEquals(32, ready.getServerRandom().size());
        // and the client answers by asking for the public key, in the same framing
        ByteBuffer out = ByteBuffer.wrap(relay.fromClient.toByteArray());
        // The client's first message is 4004; its two options bytes are skipped.
        assertEquals(4004, out.getShort());
        out.getShort();
        payload = new byte[out.getInt()];
        out.position(16);
        out.get(payload);
        assertEquals(1, MessagingMessages.PublicKeyRequest.parseFrom(payload).getProtocolVersion());
    }

    @Test
    public void aTamperedMessageFailsTheMacAndIsRefused() throws Exception {
        int port = startServer();
        relay = new Relay(port);
        connectClient(SERVER_GUID, relay.port);
        // Both joins are awaited, so the handshake is complete before the relay is armed.
        assertEquals(Long.valueOf(CLIENT_GUID), serverJoins.guids.poll(WAIT, TimeUnit.SECONDS));
        assertEquals(Long.valueOf(SERVER_GUID), clientJoins.guids.poll(WAIT, TimeUnit.SECONDS));

        // one flipped bit inside the (encrypted) user name leaves a message that still decrypts
        // and parses; only the MAC tells it was altered
        relay.tamperNext = true;
        // A 300-character name makes the request chunk longer than 200 bytes, so the relay tampers
        // with it and not with a shorter message.
        char[] name = new char[300];
        Arrays.fill(name, 'x');
        // The wait is shortened to 3000 ms; null means no response arrived in time.
        assertNull(request(new String(name), false, 3000));
        assertNull(serverAgent.requests.poll());
        // The server also drops the session.
        assertTrue(waitDisconnected());
    }

    @Test
    public void aReplayedMessageIsRefused() throws Exception {
        int port = startServer();
        relay = new Relay(port);
        connectClient(SERVER_GUID, relay.port);
        assertEquals(Long.valueOf(CLIENT_GUID), serverJoins.guids.poll(WAIT, TimeUnit.SECONDS));
        assertEquals(Long.valueOf(SERVER_GUID), clientJoins.guids.poll(WAIT, TimeUnit.SECONDS));

        // Records the chunk count, so marked() returns only what the client sends after this
        // point, here the "bob" request.
        relay.mark();
        // The nonce option is set on this request, and the server must then refuse a second copy
        // of it.
        assertNotNull(request("bob", true));
        assertEquals("bob", serverAgent.requests.poll());

        // The same bytes go straight to the server socket, past the client.
        relay.inject(relay.marked());
        // Within three seconds the server must not handle "bob" a second time.
        assertNull(serverAgent.requests.poll(3, TimeUnit.SECONDS));
        assertTrue(waitDisconnected());
    }

    @Test
    public void aClientThatTargetsAnotherGuidIsRefused() throws Exception {
        int port = startServer();
        // The target id is one off from the server's own guid.
        connectClient(SERVER_GUID + 1, port);

        assertNull(serverJoins.guids.poll(4, TimeUnit.SECONDS));
        assertNull(clientJoins.guids.poll(1, TimeUnit.SECONDS));
        // Any of the three states counts: flagged disconnected, no session, or a closed session.
        assertTrue(server.isDisconnected() || server.getSession() == null || server.getSession().isClosed());
    }

    /**
     * The agent and join listener are added before listen(), so they are in place when the client
     * connects.
     */
    private int startServer() throws Exception {
        int port = freePort();
        serverAgent = new ServerAgent();
        Peer peer = newPeer(new PeerLocation(SERVER_GUID, "127.0.0.1", port), serverKeys);
        peer.addAgent(serverAgent);
        peer.addListener(serverJoins, JoinEvent.class);
        peer.listen();
        return port;
    }

    private void connectClient(long targetGuid, int port) throws Exception {
        // The client also gets its own free port for its location.
        Peer peer = newPeer(new PeerLocation(CLIENT_GUID, "127.0.0.1", freePort()), clientKeys);
        peer.addAgent(new ClientAgent());
        peer.addListener(clientJoins, JoinEvent.class);
        SecurePeerLocation target = new SecurePeerLocation(targetGuid, "127.0.0.1", port);
        // Lets the client ask the server for its public key, which is the PublicKeyRequest seen in
        // the framing test.
        target.setTransportPublicKeyRequestable(true);
        target.setHost(true);
        // connectPeer returns the RemotePeer that later requests and disconnect checks use.
        server = peer.getPeerGroup().connectPeer(target);
    }

    private Peer newPeer(PeerLocation location, KeyPair keys) {
        // Each peer gets its own provider, with security on and its key pair, started before the
        // peer is created on it.
        MessageProviderOptions options = new MessageProviderOptions();
        // The provider is named after the peer id.
        options.name = "test" + location.getPeerId();
        options.securityEnabled = true;
        options.keyPair = keys;
        MessageProvider provider = new MessageProvider(options);
        provider.start();
        providers.add(provider);
        Peer peer = PeerFactory.getInstance().create(location, provider);
        peers.add(peer);
        return peer;
    }

    private ResponseProtoWrapper request(String userName, boolean nonce) {
        return request(userName, nonce, WAIT * 1000);
    }

    /**
     * WrapMessage returns a ProtoWrapper, which is cast here because the request needs the request
     * wrapper's header. The requester sends through server and blocks for at most waitMillis; the
     * tests read null as no response in that time.
     */
    private ResponseProtoWrapper request(String userName, boolean nonce, long waitMillis) {
        CommonMessages.CPCAuthRulesRequestMessage.Builder builder = CommonMessages.CPCAuthRulesRequestMessage.newBuilder();
        builder.setUserName(userName);
        RequestProtoWrapper wrapper = (RequestProtoWrapper) ProtoFactory.WrapMessage(builder.build());
        wrapper.getMessageHeader().setNonceOption(nonce);
        return new BlockingProtoRequester<CommonMessages.CPCAuthRulesResponseMessage>(server, wrapper)
                .setWaitTime(waitMillis).sendAndBlock();
    }

    private boolean waitDisconnected() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, stopping early once the session is
        // null or closed.
        for (int i = 0; i < 100 && server.getSession() != null && !server.getSession().isClosed(); i++) {
            Thread.sleep(100);
        }
        // Reports the final state, so false means the session was still open after the wait.
        return server.getSession() == null || server.getSession().isClosed();
    }

    private static int freePort() throws IOException {
        // Binds to port 0 to learn a port the system considers free, then releases it for the
        // caller to bind.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /**
     * Answers the auth rules request on the listening side.
     */
    public static class ServerAgent implements IPeerAgent {
        /**
         * Filled on the server's message thread and polled by the test, so a blocking queue
         * carries the names across threads.
         */
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

        @Override
        public void startUp(Session session) {
            // The proxy is given this agent and registered for the request type, which
            // receiveMessage below takes.
            session.setMessageReceiver(new MessageReceiverProxy(this), CommonMessages.CPCAuthRulesRequestMessage.class);
        }

        @Override
        public void tearDown(Session session) {
        }

        public void receiveMessage(ProtoWrapper wrapper, CommonMessages.CPCAuthRulesRequestMessage request) throws Exception {
            requests.add(request.getUserName());
            CommonMessages.AuthorizeRules.Builder rules = CommonMessages.AuthorizeRules.newBuilder();
            // The reply's minimum password length is the user name's length: "alice" gives 5 and
            // "bob" gives 3.
            rules.setMinPasswordLength(request.getUserName().length());
            CommonMessages.CPCAuthRulesResponseMessage response = CommonMessages.CPCAuthRulesResponseMessage.newBuilder()
                    .setAuthorizeRules(rules).build();
            // The response carries the request's id, so the waiting requester can match it.
            wrapper.getSession().sendMessage(ProtoFactory.WrapMessage(response, wrapper.getRequestId()));
        }
    }

    /**
     * Routes responses to the requester that waits for them, as the app's agent does.
     */
    public static class ClientAgent implements IPeerAgent {
        @Override
        public void startUp(Session session) {
            // Registers the proxy for the response type that the server sends back.
            session.setMessageReceiver(new MessageReceiverProxy(this), CommonMessages.CPCAuthRulesResponseMessage.class);
        }

        @Override
        public void tearDown(Session session) {
        }
    }

    public static class Joins extends PeerEventAdapter {
        final BlockingQueue<Long> guids = new LinkedBlockingQueue<Long>();

        @Override
        public void handleEvent(JoinEvent event) {
            // Records the guid of the peer that joined; on the server this is the client's guid,
            // and on the client it is the server's.
            guids.add(event.getTargetPeer().getGuid());
        }
    }

    /**
     * Forwards one connection to the server; keeps what each side sent, can flip one bit in the
     * next client chunk and can send bytes to the server again.
     */
    static class Relay {
        final ServerSocket listener;
        final int port;
        final ByteArrayOutputStream fromServer = new ByteArrayOutputStream();
        final ByteArrayOutputStream fromClient = new ByteArrayOutputStream();
        /**
         * Every client chunk in arrival order, kept so that mark() and marked() can pick out a
         * later run of them for replay.
         */
        final List<byte[]> chunks = new ArrayList<byte[]>();
        /**
         * Set by the test thread and read by the client-to-server pump thread, hence volatile.
         */
        volatile boolean tamperNext;
        /**
         * Read and written only under the chunks lock.
         */
        private int markAt;
        private Socket client;
        private Socket server;

        Relay(final int serverPort) throws IOException {
            listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            port = listener.getLocalPort();
            // Accepts a single client, opens the server connection, then starts one pump for each
            // direction.
            Thread t = new Thread("relay") {
                public void run() {
                    try {
                        client = listener.accept();
                        server = new Socket("127.0.0.1", serverPort);
                        pump(server.getInputStream(), client.getOutputStream(), false);
                        pump(client.getInputStream(), server.getOutputStream(), true);
                    } catch (IOException e) {
                        // closed
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        /**
         * Copies each chunk from in to out on its own daemon thread. Client chunks may be tampered
         * with and are recorded with fromClient under the chunks lock, so chunks and fromClient
         * stay in step for marked().
         */
        private void pump(final InputStream in, final OutputStream out, final boolean toServer) {
            Thread t = new Thread("relay-pump") {
                public void run() {
                    byte[] buf = new byte[65536];
                    try {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            byte[] chunk = Arrays.copyOf(buf, n);
                            if (toServer) {
                                // The flag stays armed until a chunk of more than 200 bytes
                                // passes, and it is cleared after one flip.
                                if (tamperNext && n > 200) {
                                    chunk[n - 160] ^= 0x01;
                                    tamperNext = false;
                                }
                                synchronized (chunks) {
                                    chunks.add(chunk);
                                    fromClient.write(chunk);
                                }
                            } else {
                                synchronized (fromServer) {
                                    fromServer.write(chunk);
                                }
                            }
                            // Writes under the output stream's lock, as inject does, so injected
                            // bytes do not land inside a pumped chunk.
                            synchronized (out) {
                                out.write(chunk);
                            }
                        }
                    } catch (IOException e) {
                        // closed
                    }
                    // one side closed: close the other as well
                    Relay.this.close();
                }
            };
            t.setDaemon(true);
            t.start();
        }

        void mark() {
            synchronized (chunks) {
                // The next client chunk will be at this index, so marked() starts there.
                markAt = chunks.size();
            }
        }

        byte[] marked() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            synchronized (chunks) {
                // Joins every chunk from the mark to the present into one array.
                for (byte[] c : chunks.subList(markAt, chunks.size())) {
                    b.write(c, 0, c.length);
                }
            }
            return b.toByteArray();
        }

        void inject(byte[] bytes) throws IOException {
            // Needs the server connection, so it must be called only after the relay has accepted
            // the client and connected.
            OutputStream out = server.getOutputStream();
            synchronized (out) {
                out.write(bytes);
            }
        }

        void close() {
            // client and server stay null until the relay thread sets them. Close errors are
            // ignored, because both pumps and the test's close() may all call this.
            for (java.io.Closeable c : new java.io.Closeable[] { listener, client, server }) {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
