/*
 * Starts a StandInServer from settings parsed out of one setting string, builds the app's peer the
 * way the app configures it, and connects it over loopback to the server's secure location. Login
 * requests go through BlockingProtoRequester and get their reply back directly. The version reply,
 * the computer list and service commands arrive unrequested through AppAgent and are taken from
 * the shared received queue in the order they came. connect must run before version or login,
 * since both use authority.
 */
package com.renrilin.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.peer.BlockingProtoRequester;
import com.renrilin.backup.DataKey;
import com.renrilin.crashplan.android.LoggedInApp;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.core.CommandMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The stand-in authority on a free loopback port, and the app's side of the connection as its
 * PeerService configures it: version check, log in with the password, the login key it was handed
 * and wrong ones, the computer list and the reauthorize command.
 */
public class StandInServerTest {

    /**
     * Sent as the app's version. With requiredVersion=0 the reply gives this value back as both
     * version and minimum. With requiredVersion=1332824401322 (one more) the reply gives that
     * instead, so the app's own 1332824401321 falls below the minimum.
     */
    private static final long APP_GUID = 4300000000007L;
    private static final long APP_VERSION = 1332824401321L;

    private StandInServer server;
    private Peer app;
    private MessageProvider appProvider;
    private RemotePeer authority;
    /**
     * Filled by AppAgent on the peer's threads and drained by the test thread. A poll with a
     * timeout returns null when nothing arrives in time, so a lost reply shows up as a failed
     * assertion or a NullPointerException rather than a hang.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

    @After
    public void close() {
        // app stays null when connect failed before the peer was created; the peer is closed
        // before its provider is stopped.
        if (app != null) {
            PeerFactory.getInstance().closePeer(app);
            appProvider.stop();
        }
        server.stop();
    }

    @Test
    public void logInWithPasswordThenLoginKeyAndWrongOnesAreRefused() throws Exception {
        StandInSettings settings = connect("requiredVersion=0");

        CPCVersionResponseMessage2 version = version();
        assertEquals(APP_VERSION, version.getVersion());
        assertEquals(APP_VERSION, version.getMinimumVersion());

        // A wrong password is answered with a normal login response that carries the error, and
        // the same connection serves the next login.
        assertEquals(AuthorityAgent.WRONG_PASSWORD, login("user@example.com", "wrong", null).getPeerResponse().getErrors(0));

        CommonMessages.CPCLoginResponseMessage ok = login("user@example.com", "password1", null);
        assertEquals(0, ok.getPeerResponse().getErrorsCount());
        assertEquals(settings.userId, ok.getUserId());
        assertEquals(settings.userId, ok.getSocialNetworkChangedMessage().getUsers(0).getUserId());
        assertEquals(ByteString.copyFrom(settings.dataKey.array()), ok.getDataKey());
        assertEquals(DataKey.LENGTH, ok.getLoginKey().size());
        assertTrue(ok.getAuthDate() > 0);
        assertFalse(ok.hasLicense());
        CommonMessages.Computer self = ok.getSocialNetworkChangedMessage().getComputers(0);
        assertEquals(settings.guid, self.getSecurePeerLocation().getPeerId());
        assertTrue(self.getSecurePeerLocation().getHost());
        assertEquals(2, ok.getSocialNetworkChangedMessage().getTargetComputerUsagesCount());
        assertEquals(settings.guid, ok.getSocialNetworkChangedMessage().getTargetComputerUsages(0).getTargetGuid());

        // The login key from the successful reply stands in for the password on a later login over
        // the same connection.
        assertEquals(0, login("user@example.com", null, ok.getLoginKey()).getPeerResponse().getErrorsCount());
        assertEquals(AuthorityAgent.WRONG_LOGIN_KEY,
                login("user@example.com", null, ByteString.copyFrom(new byte[DataKey.LENGTH])).getPeerResponse().getErrors(0));

        // Sent one-way rather than through BlockingProtoRequester, so its answer is taken from
        // received; any other message arriving first fails the cast.
        authority.sendMessage(ProtoFactory.WrapMessage(CommandMessages.GetComputerRequest.newBuilder().setUserId(settings.userId).build()));
        CommandMessages.GetComputerResponse computers = (CommandMessages.GetComputerResponse) received.poll(20, TimeUnit.SECONDS);
        assertFalse(computers.hasError());
        assertEquals(settings.guid, computers.getComputers(0).getDestinations(0).getTarget().getGuid());

        // reauthorize makes the server push a CPCServiceCommand to the app without a request, and
        // AppAgent queues it.
        assertEquals(1, server.getAgent().reauthorize());
        assertEquals("reauthorize", ((CommonMessages.CPCServiceCommand) received.poll(20, TimeUnit.SECONDS)).getCommand());
    }

    @Test
    public void aRequiredVersionMakesTheAppsVersionTooOld() throws Exception {
        connect("requiredVersion=" + (APP_VERSION + 1));

        CPCVersionResponseMessage2 version = version();
        assertEquals(APP_VERSION + 1, version.getVersion());
        assertEquals(APP_VERSION + 1, version.getMinimumVersion());
    }

    private StandInSettings connect(String setting) throws Exception {
        // The server is started before the app's peer exists, so the port in settings is already
        // listening when connectPeer runs.
        StandInSettings settings = new StandInSettings(LoggedInApp.standIn(setting));
        server = new StandInServer(settings);
        server.start();

        // the app's side, as PeerService and PeerController set it up
        MessageProviderOptions opt = new MessageProviderOptions();
        // Security is enabled with a 2048-bit RSA key pair generated anew on each call to connect.
        opt.numWorkers = 2;
        opt.securityEnabled = true;
        opt.outboundMessageBufferSize = 524288;
        opt.numSecurityProviderWorkers = 2;
        opt.keyPair = RSAKeyUtility.generateKeyPair(2048);
        appProvider = new MessageProvider(opt);
        appProvider.start();
        app = PeerFactory.getInstance().create(new PeerLocation(APP_GUID, "127.0.0.1", freePort()), appProvider);
        app.addAgent(new AppAgent());
        app.listen();
        SecurePeerLocation cpc = new SecurePeerLocation(settings.guid, "127.0.0.1", settings.port);
        // The server's transport public key is requested over the connection rather than known in
        // advance, and the location is marked as a host.
        cpc.setTransportPublicKeyRequestable(true);
        cpc.setHost(true);
        authority = app.getPeerGroup().connectPeer(cpc);
        // Checks the connection up to 200 times, 100 ms apart, which is about 20 seconds; the
        // assertion below fails if it never connects.
        for (int i = 0; i < 200 && !authority.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(authority.isConnected());
        return settings;
    }

    private CPCVersionResponseMessage2 version() throws Exception {
        // No blocking reply is awaited here. The answer comes through AppAgent as a raw protobuf
        // message and is read into CPCVersionResponseMessage2 with fromProtobuf.
        authority.sendMessage(ProtoFactory.WrapMessage(CommonMessages.CPCVersionMessage2.newBuilder().setVersion(APP_VERSION).build()));
        Message reply = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(reply);
        CPCVersionResponseMessage2 version = new CPCVersionResponseMessage2();
        version.fromProtobuf(reply);
        return version;
    }

    private CommonMessages.CPCLoginResponseMessage login(String user, String password, ByteString loginKey) {
        CommonMessages.CPCLoginMessage.Builder login = CommonMessages.CPCLoginMessage.newBuilder().setUsername(user).setGuid(APP_GUID)
                .setComputerName(user + " - phone").setComputerType(CommonMessages.ComputerType.MOBILE);
        // Exactly one credential is set: the password when given, otherwise the login key. A call
        // with both null hands null to setLoginKey, which a protobuf builder refuses with a
        // NullPointerException.
        if (password != null) {
            login.setPassword(password);
        } else {
            login.setLoginKey(loginKey);
        }
        // BlockingProtoRequester takes the request form of the wrapper, sends it and waits up to
        // 15000 ms for the matching reply.
        RequestProtoWrapper request = (RequestProtoWrapper) ProtoFactory.WrapMessage(login.build());
        ProtoWrapper response = new BlockingProtoRequester<CommonMessages.CPCLoginResponseMessage>(authority, request)
                .setWaitTime(15000).sendAndBlock();
        return (CommonMessages.CPCLoginResponseMessage) response.getMessage();
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback lets the system pick an unused port. Its number is kept after
        // the socket is closed, so the app's peer can bind it.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** Keeps what the authority sends that is not the answer to a blocking request. */
    public class AppAgent implements IPeerAgent {
        @Override
        public void startUp(Session session) {
            // One proxy serves all four message classes; three of them have a receiveMessage
            // overload below that queues the message.
            MessageReceiverProxy proxy = new MessageReceiverProxy(this);
            session.setMessageReceiver(proxy, CommonMessages.CPCVersionResponseMessage2.class);
            session.setMessageReceiver(proxy, CommonMessages.CPCLoginResponseMessage.class);
            session.setMessageReceiver(proxy, CommandMessages.GetComputerResponse.class);
            session.setMessageReceiver(proxy, CommonMessages.CPCServiceCommand.class);
        }

        @Override
        public void tearDown(Session session) {
        }

        public void receiveMessage(ProtoWrapper wrapper, CommonMessages.CPCVersionResponseMessage2 msg) {
            received.add(msg);
        }

        public void receiveMessage(ProtoWrapper wrapper, CommandMessages.GetComputerResponse msg) {
            received.add(msg);
        }

        public void receiveMessage(ProtoWrapper wrapper, CommonMessages.CPCServiceCommand msg) {
            received.add(msg);
        }
    }
}
