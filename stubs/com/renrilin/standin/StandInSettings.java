// Stand-in for the authority server the app logs in to (no such server exists here): its settings.
// They come from a properties file that ships with it (stubs/standin.properties) and from key=value
// arguments on its command line, which override the file. Nothing is canned in code. With an
// archive directory set, the stand-in is also the destination that holds it (DestinationAgent).
package com.renrilin.standin;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.backup.DataKey;
import com.renrilin.messaging.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class StandInSettings {

    public static final String DEFAULT_FILE = "stubs/standin.properties";

    /** Loopback only: the stand-in never listens on another interface. */
    public static final String ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();

    final int port;
    final long guid;
    final String name;
    final int userId;
    final String email;
    final String password;
    final String firstName;
    final String lastName;
    final DataKey dataKey;
    /** The user's private password that locks the data key, or null: the account password. */
    final String privatePassword;
    /** The data key is the user's own custom key: not sent, the app asks for it. */
    final boolean customKey;
    /** 0 answers the app with its own version; a later version makes the app's version too old. */
    final long requiredVersion;
    /** Reports the device that logs in as blocked. */
    final boolean blockDevice;
    /** The user's computers (host CPC first), each backed up to this stand-in. */
    final List<Computer> computers = new ArrayList<Computer>();
    final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();
    /** Other destinations (not this stand-in, no address) the user's computers are also backed up to. */
    final List<Computer> destinations = new ArrayList<Computer>();
    /** The engine's archive directory this stand-in serves as destination, or null. */
    final File archive;
    /** Bytes per second it sends at most (a slow link); 0 is no limit. */
    final long sendRateLimit;
    /** The file that keeps the login keys handed out across restarts, or null: kept in memory only. */
    final File loginKeysFile;

    /**
     * The first argument without '=' names the settings file (default stubs/standin.properties);
     * key=value arguments override its entries.
     */
    public static StandInSettings load(String[] args) throws IOException {
        String file = DEFAULT_FILE;
        Properties overrides = new Properties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                file = arg;
            } else {
                overrides.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        p.putAll(overrides);
        return new StandInSettings(p);
    }

    public StandInSettings(Properties p) {
        port = Integer.parseInt(get(p, "port"));
        guid = Long.parseLong(get(p, "guid"));
        name = get(p, "name");
        userId = Integer.parseInt(get(p, "user.id"));
        email = get(p, "user.email");
        password = get(p, "user.password");
        firstName = p.getProperty("user.firstName", "");
        lastName = p.getProperty("user.lastName", "");
        String key = get(p, "dataKey");
        String keyFile = p.getProperty("dataKeyFile", "").trim();
        if (keyFile.length() > 0) {
            try {
                key = new String(Files.readAllBytes(new File(keyFile).toPath()), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                throw new IllegalArgumentException("dataKeyFile " + keyFile + " unreadable: " + e);
            }
        }
        if (!DataKey.isValid(key)) {
            throw new IllegalArgumentException("dataKey must be the Base64 text of " + DataKey.LENGTH + " bytes");
        }
        dataKey = new DataKey(key);
        String locked = p.getProperty("user.privatePassword", "").trim();
        privatePassword = locked.length() > 0 ? locked : null;
        customKey = Boolean.parseBoolean(p.getProperty("user.customKey", "false"));
        String archiveDir = p.getProperty("archive", "").trim();
        archive = archiveDir.length() > 0 ? new File(archiveDir) : null;
        sendRateLimit = Long.parseLong(p.getProperty("sendRateLimit", "0").trim());
        String keysFile = p.getProperty("loginKeysFile", "").trim();
        loginKeysFile = keysFile.length() > 0 ? new File(keysFile) : null;
        requiredVersion = Long.parseLong(p.getProperty("requiredVersion", "0"));
        blockDevice = Boolean.parseBoolean(p.getProperty("blockDevice", "false"));

        Computer self = new Computer(guid, new Location(ADDRESS, port));
        self.setName(name);
        self.setCpc(true);
        self.setTransportPublicKeyRequestable(true);
        self.setAvailableTarget(true);
        self.setTarget(true);
        computers.add(self);

        for (String id : get(p, "computers").split(",")) {
            id = id.trim();
            if (id.length() == 0) {
                continue;
            }
            String prefix = "computer." + id + ".";
            long computerGuid = Long.parseLong(get(p, prefix + "guid"));
            Computer computer = new Computer(computerGuid, get(p, prefix + "name"), userId, false, false, false, true, false, false);
            if (customKey) {
                // the app checks the key typed in against it
                computer.setDataKeyChecksum(dataKey.getChecksum());
            }
            computers.add(computer);
            TargetComputerUsage usage = new TargetComputerUsage(computerGuid, guid);
            usage.setPercentComplete(Double.valueOf(p.getProperty(prefix + "percentComplete", "0")));
            String lastBackup = p.getProperty(prefix + "lastBackup");
            if (lastBackup != null) {
                usage.setLastCompletedBackup(new Date(Long.parseLong(lastBackup)));
            }
            usages.add(usage);
        }

        for (String id : p.getProperty("destinations", "").split(",")) {
            id = id.trim();
            if (id.length() == 0) {
                continue;
            }
            Computer destination = new Computer(Long.parseLong(get(p, "destination." + id + ".guid")));
            destination.setName(get(p, "destination." + id + ".name"));
            destination.setHost(true);
            destination.setTarget(true);
            destinations.add(destination);
            for (Computer computer : computers.subList(1, computers.size())) {
                usages.add(new TargetComputerUsage(computer.getGuid(), destination.getGuid()));
            }
        }
    }

    private static String get(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("missing setting " + key);
        }
        return value.trim();
    }
}
