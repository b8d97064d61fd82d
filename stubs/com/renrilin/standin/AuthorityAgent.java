// Stand-in for the authority server the app logs in to (no such server exists here): the agent that
// answers the app's authority messages on each accepted session (version, auth rules, login, the
// user's computers, keep-alives) and can tell connected apps to reauthorize. Its login answer
// carries no licence.
package com.renrilin.standin;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.core.CommandMessages;
import com.renrilin.protos.core.EntityMessages;
import com.google.protobuf.ByteString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorityAgent implements IPeerAgent {

    private static final Logger log = Logger.getLogger(AuthorityAgent.class.getName());

    /** Error texts as the app reads them: each names the case the app maps to its message. */
    static final String WRONG_PASSWORD = "INVALID_LOGIN: unknown user or wrong password";
    static final String WRONG_LOGIN_KEY = "LOGIN_KEY_MISMATCH: the login key was not handed out to this device";
    static final String NO_CREDENTIALS = "INVALID_LOGIN_TOKEN: no password and no login key";

    private static final String LOGGED_IN = "STANDIN.LOGGED_IN";

    private final StandInSettings settings;
    private final Peer peer;
    /** The login key handed out to each device, by its guid. */
    private final Map<Long, DataKey> loginKeys = new ConcurrentHashMap<Long, DataKey>();

    public AuthorityAgent(StandInSettings settings, Peer peer) throws IOException {
        this.settings = settings;
        this.peer = peer;
        if (settings.loginKeysFile != null && settings.loginKeysFile.exists()) {
            Properties keys = new Properties();
            InputStream in = new FileInputStream(settings.loginKeysFile);
            try {
                keys.load(in);
            } finally {
                in.close();
            }
            for (String guid : keys.stringPropertyNames()) {
                loginKeys.put(Long.valueOf(guid), new DataKey(keys.getProperty(guid)));
            }
        }
    }

    /** Keeps the login keys handed out in the settings' loginKeysFile, if any, so a restart knows them. */
    private void saveLoginKeys() throws IOException {
        if (settings.loginKeysFile == null) {
            return;
        }
        Properties keys = new Properties();
        for (Map.Entry<Long, DataKey> entry : loginKeys.entrySet()) {
            keys.setProperty(entry.getKey().toString(), entry.getValue().encode());
        }
        OutputStream out = new FileOutputStream(settings.loginKeysFile);
        try {
            keys.store(out, "login keys handed out, by device guid");
        } finally {
            out.close();
        }
    }

    @Override
    public void startUp(Session session) {
        MessageReceiverProxy proxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(proxy, PeerMessages.KeepAliveMessage.class);
        session.setMessageReceiver(proxy, CommonMessages.CPCVersionMessage2.class);
        session.setMessageReceiver(proxy, CommonMessages.CPCAuthRulesRequestMessage.class);
        session.setMessageReceiver(proxy, CommonMessages.CPCLoginMessage.class);
        session.setMessageReceiver(proxy, CommandMessages.GetComputerRequest.class);
    }

    @Override
    public void tearDown(Session session) {
    }

    public void receiveMessage(ProtoWrapper wrapper, PeerMessages.KeepAliveMessage msg) {
    }

    /**
     * Echoes the app's version, unless the settings require a later one: then that version is
     * both the answer and its minimum, so the app finds itself too old.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommonMessages.CPCVersionMessage2 msg) throws Exception {
        CPCVersionResponseMessage2 response;
        if (settings.requiredVersion > msg.getVersion()) {
            response = new CPCVersionResponseMessage2(settings.requiredVersion);
            response.setProperty("minimumVersion", Long.toString(settings.requiredVersion));
        } else {
            response = new CPCVersionResponseMessage2(msg.getVersion());
        }
        wrapper.getSession().sendMessage(ProtoFactory.WrapMessage(response.toProtobuf()));
    }

    /**
     * Passwords travel as typed (no hashing), so the login compares them as they are.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommonMessages.CPCAuthRulesRequestMessage msg) throws Exception {
        AuthorizeRules rules = new AuthorizeRules(false, true);
        rules.setHashPassword(false);
        CommonMessages.CPCAuthRulesResponseMessage response = CommonMessages.CPCAuthRulesResponseMessage.newBuilder()
                .setAuthorizeRules((CommonMessages.AuthorizeRules) rules.toProtobuf()).build();
        ((RequestProtoWrapper) wrapper).reply((ResponseProtoWrapper) ProtoFactory.WrapMessage(response));
    }

    /**
     * A password is checked against the user's; without one, the login key must be the one handed
     * out to this device. A good login gets the user, the computers, their usages of this
     * stand-in, the data key (locked with the private password if the user has one), the
     * device's login key and the auth date.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommonMessages.CPCLoginMessage msg) throws Exception {
        CommonMessages.CPCLoginResponseMessage.Builder response = CommonMessages.CPCLoginResponseMessage.newBuilder();
        String error = checkLogin(msg);
        if (error != null) {
            log.info("Login refused for " + msg.getUsername() + ": " + error);
            response.setPeerResponse(PeerMessages.PeerResponseMessage.newBuilder().addErrors(error));
        } else {
            DataKey loginKey = loginKeys.get(msg.getGuid());
            if (loginKey == null) {
                byte[] key = new byte[DataKey.LENGTH];
                SecureRandomUtil.nextBytes(key);
                loginKey = new DataKey(key);
                loginKeys.put(msg.getGuid(), loginKey);
                saveLoginKeys();
            }
            response.setPeerResponse(PeerMessages.PeerResponseMessage.newBuilder());
            response.setSocialNetworkChangedMessage(socialNetwork(msg));
            response.setUserId(settings.userId);
            response.setLoginKey(ByteString.copyFrom(loginKey.array()));
            if (settings.customKey) {
                // neither key: the app asks for the user's custom key
            } else if (settings.privatePassword == null) {
                response.setDataKey(ByteString.copyFrom(settings.dataKey.array()));
            } else {
                // the user's private password locks the data key: the app asks for it
                response.setSecureDataKey(ByteString.copyFrom(new SecureDataKey(settings.dataKey, settings.privatePassword).array()));
            }
            response.setAuthDate(System.currentTimeMillis());
            wrapper.getSession().put(LOGGED_IN, Boolean.TRUE);
            log.info("Login of " + msg.getUsername() + " from device " + msg.getGuid());
        }
        ((RequestProtoWrapper) wrapper).reply((ResponseProtoWrapper) ProtoFactory.WrapMessage(response.build()));
    }

    /**
     * The user's computers with their destinations on this stand-in, for a logged-in session.
     */
    public void receiveMessage(ProtoWrapper wrapper, CommandMessages.GetComputerRequest msg) throws Exception {
        CommandMessages.GetComputerResponse.Builder response = CommandMessages.GetComputerResponse.newBuilder();
        if (!Boolean.TRUE.equals(wrapper.getSession().get(LOGGED_IN))) {
            response.setError(CommandMessages.Error.newBuilder().setErrorDescription("not logged in"));
        } else if (msg.getUserId() != settings.userId) {
            response.setError(CommandMessages.Error.newBuilder().setErrorDescription("unknown user " + msg.getUserId()));
        } else {
            for (Computer computer : settings.computers.subList(1, settings.computers.size())) {
                EntityMessages.ComputerDto.Builder dto = EntityMessages.ComputerDto.newBuilder().setComputer(entity(computer));
                for (TargetComputerUsage usage : settings.usages) {
                    if (usage.getSourceGuid() == computer.getGuid()) {
                        EntityMessages.FriendComputerUsageEntity.Builder fcu = EntityMessages.FriendComputerUsageEntity.newBuilder();
                        if (usage.getLastCompletedBackup() != null) {
                            fcu.setBaseArchiveRecord(EntityMessages.ArchiveRecordEntity.newBuilder()
                                    .setLastCompletedBackup(usage.getLastCompletedBackup().getTime()));
                        }
                        dto.addDestinations(EntityMessages.FriendComputerUsageDto.newBuilder().setFriendComputerUsage(fcu)
                                .setPercentComplete(usage.getPercentComplete()).setSource(entity(computer)).setTarget(entity(target(usage.getTargetGuid()))));
                    }
                }
                response.addComputers(dto);
            }
        }
        wrapper.getSession().sendMessage(ProtoFactory.WrapMessage(response.build()));
    }

    /**
     * Sends the "reauthorize" service command to every connected app; returns how many got it.
     */
    public int reauthorize() {
        CommonMessages.CPCServiceCommand command = CommonMessages.CPCServiceCommand.newBuilder().setCommand("reauthorize").build();
        int sent = 0;
        for (RemotePeer remote : peer.getPeerGroup().getPeers()) {
            if (remote.isConnected()) {
                try {
                    remote.sendMessage(ProtoFactory.WrapMessage(command));
                    sent++;
                } catch (Exception e) {
                    log.warn("Unable to send reauthorize to " + remote + ": " + e);
                }
            }
        }
        return sent;
    }

    private String checkLogin(CommonMessages.CPCLoginMessage msg) {
        if (!settings.email.equalsIgnoreCase(msg.getUsername())) {
            return WRONG_PASSWORD;
        }
        if (msg.hasPassword() && msg.getPassword().length() > 0) {
            return settings.password.equals(msg.getPassword()) ? null : WRONG_PASSWORD;
        }
        if (msg.hasLoginKey()) {
            DataKey handedOut = loginKeys.get(msg.getGuid());
            return handedOut != null && Arrays.equals(handedOut.array(), msg.getLoginKey().toByteArray()) ? null : WRONG_LOGIN_KEY;
        }
        return NO_CREDENTIALS;
    }

    /**
     * The stand-in, the user's computers and the device logging in (blocked when the settings
     * say so), the usages of this stand-in, and the user.
     */
    private CommonMessages.CPCSocialNetworkChangedMessage socialNetwork(CommonMessages.CPCLoginMessage msg) {
        List<Computer> computers = new ArrayList<Computer>(settings.computers);
        computers.addAll(settings.destinations);
        Computer device = new Computer(msg.getGuid(), msg.getComputerName(), settings.userId, false, false, false, false, false, false);
        device.setBlocked(settings.blockDevice);
        computers.add(device);
        CPCSocialNetworkChangedMessage network = new CPCSocialNetworkChangedMessage(settings.guid, System.currentTimeMillis(),
                Collections.<User> emptyList(), computers, settings.usages, true);
        CommonMessages.User user = CommonMessages.User.newBuilder().setUserId(settings.userId).setUserName(settings.email)
                .setEmail(settings.email).setFirstName(settings.firstName).setLastName(settings.lastName).build();
        return CommonMessages.CPCSocialNetworkChangedMessage.newBuilder((CommonMessages.CPCSocialNetworkChangedMessage) network.toProtobuf())
                .addUsers(user).build();
    }

    private Computer target(long guid) {
        for (Computer destination : settings.destinations) {
            if (destination.getGuid() == guid) {
                return destination;
            }
        }
        return settings.computers.get(0);
    }

    private static EntityMessages.ComputerEntity entity(Computer computer) {
        EntityMessages.ComputerEntity.Builder entity = EntityMessages.ComputerEntity.newBuilder().setGuid(computer.getGuid())
                .setName(computer.getName()).setUserId(computer.getUserId());
        if (computer.getAddress() != null) {
            entity.setAddress(computer.getFullAddress());
        }
        return entity.build();
    }
}
