// Stand-in for the authority server the app logs in to (no such server exists here). It accepts the
// app's connection on loopback with the project's own MessageProvider (security on, its own RSA key),
// Peer, IdentifierAgent and SecurityProvider, and answers through AuthorityAgent. A line
// "reauthorize" typed at its console sends that service command to the connected apps. Given an
// archive directory (archive=DIR), it is also the destination holding it (DestinationAgent).
//   usage: StandInServer [settings file, default stubs/standin.properties] [key=value ...]
package com.renrilin.standin;

import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StandInServer {

    private final StandInSettings settings;
    private MessageProvider provider;
    private Peer peer;
    private AuthorityAgent agent;
    private DestinationAgent destination;

    public StandInServer(StandInSettings settings) {
        this.settings = settings;
    }

    public void start() throws Exception {
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = "standin" + settings.guid;
        options.securityEnabled = true;
        options.keyPair = RSAKeyUtility.generateKeyPair(2048);
        provider = new MessageProvider(options);
        provider.start();
        if (settings.sendRateLimit > 0) {
            provider.setSendRateLimit(settings.sendRateLimit);
        }
        peer = PeerFactory.getInstance().create(new PeerLocation(settings.guid, StandInSettings.ADDRESS, settings.port), provider);
        agent = new AuthorityAgent(settings, peer);
        peer.addAgent(agent);
        if (settings.archive != null) {
            destination = new DestinationAgent(settings, provider);
            peer.addAgent(destination);
        }
        peer.listen();
    }

    public AuthorityAgent getAgent() {
        return agent;
    }

    public DestinationAgent getDestination() {
        return destination;
    }

    public void stop() {
        PeerFactory.getInstance().closePeer(peer);
        provider.stop();
        if (destination != null) {
            destination.close();
        }
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        StandInServer server = new StandInServer(StandInSettings.load(args));
        server.start();
        System.out.println("Stand-in authority server " + server.settings.guid + " listening on " + StandInSettings.ADDRESS + ":"
                + server.settings.port + (server.settings.archive != null ? ", destination of archive " + server.settings.archive : "")
                + "; commands: reauthorize, quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().equals("reauthorize")) {
                System.out.println("reauthorize sent to " + server.getAgent().reauthorize() + " app(s)");
            } else if (line.trim().length() > 0) {
                System.out.println("commands: reauthorize, quit");
            }
        }
        if (line == null) {
            // no console (started in the background): serve until killed
            Thread.currentThread().join();
        }
        server.stop();
        System.exit(0);
    }
}
