/*
 * Gathers facts about this computer's network setup: whether any non-loopback interface has an
 * address, the computer's name, its host and LAN addresses, its default gateway, and the raw text
 * of the platform's netstat/lsof and ifconfig/ipconfig commands. The command-backed methods share
 * one pattern. Each picks an argument array from a nested constant interface by the current OS,
 * runs it through SystemCommandRunner into output and error buffers, logs any error output, and
 * returns the captured text. When no OS matches, the array stays empty and the result is an empty
 * string. getComputerName chains several sources, getLanHostAddress falls back to
 * getComputerHostAddress, and no state is kept between calls.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Network {

    private static final String DEFAULT_COMPUTER_NAME = "Computer";
    /**
     * Interface-name prefix that isConnected treats as loopback; it is matched with startsWith, so
     * names such as lo0 also count.
     */
    private static final String LOOPBACK = "lo";
    private static final Logger log = LoggerFactory.getLogger(Network.class.getName());

    /**
     * Argument arrays for netstat(), one per supported OS; the Mac and Linux entries run lsof
     * rather than netstat.
     */
    private interface NetstatCommand {
        String[] Mac = new String[] {"lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java"};
        String[] Linux = new String[] {"lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java"};
        String[] Windows = new String[] {"netstat", "-anop", "tcp"};
        String[] Solaris = new String[] {"netstat", "-P", "tcp", "-anp"};
    }

    /**
     * Commands for getOsComputerName; there is no Windows entry because that method reads the
     * COMPUTERNAME environment variable instead.
     */
    private interface ComputerNameCommand {
        String[] Mac = new String[] { "scutil", "--get", "ComputerName"};
        String[] Linux = new String [] {"hostname"};
        String[] Solaris = new String[] {"hostname"};
    }

    /**
     * Commands for ifconfig(), one per supported OS; Windows uses ipconfig /all.
     */
    private interface IfconfigCommand {
        String[] Mac = new String[] {"/sbin/ifconfig"};
        String[] Linux = new String [] {"/sbin/ifconfig"};
        String[] Windows = new String [] {"ipconfig", "/all"};
        String[] Solaris = new String [] {"/sbin/ifconfig", "-a"};
    }

    /** Is this computer connected to a network? */
    public static boolean isConnected() {
        // Never set to true: the loop returns true directly, so this false is the result only when
        // no interface qualifies or listing them threw a SocketException.
        boolean connected = false;
        Enumeration<NetworkInterface> iterfaces;
        try {
            iterfaces = NetworkInterface.getNetworkInterfaces();
            while (iterfaces.hasMoreElements()) {
                NetworkInterface itef = iterfaces.nextElement();
                // Any interface whose name does not start with lo and that has at least one
                // address counts. Whether the interface is up, or what kind of address it has, is
                // not checked.
                if (!itef.getName().startsWith(LOOPBACK)) {
                    Enumeration<InetAddress> addresses = itef.getInetAddresses();
                    if (addresses.hasMoreElements()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return connected;
    }

    /** Return the computer name or host address if no name is found. */
    @SuppressWarnings("all")
    public static String getComputerName() {
        // Sources are tried in order until one gives a value: the COMPUTERNAME property, the OS
        // command, the local host name, the local IP address, then the constant fallback. Each
        // step runs only if LangUtils.hasValue rejects the name so far.
        String name = SystemProperties.getOptional("COMPUTERNAME");
        if (!LangUtils.hasValue(name)) {
            name = getOsComputerName();
        }
        if (!LangUtils.hasValue(name)) {
            try {
                // A lookup failure is swallowed so that the next fallback runs.
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
            }
        }
        if (!LangUtils.hasValue(name)) {
            name = getComputerHostAddress();
        }
        if (!LangUtils.hasValue(name)) {
            name = DEFAULT_COMPUTER_NAME;
        }
        // on a mac the host name may have <.local> tacked after it
        if (SystemProperties.isOs(Os.Macintosh)) {
            // Example: "MyMac.local" gives index 5 and becomes "MyMac". Requiring index > 0 leaves
            // a name that starts with .local unchanged, so the result is never cut to an empty
            // string.
            int index = name.indexOf(".local");
            if (index > 0) {
                name = name.substring(0, index);
            }
        }
        return name;
    }

    /** Return the IP address of this computer or null. */
    public static String getComputerHostAddress() {
        String hostAddress;
        try {
            // Resolves the local host to an address; on failure this logs and returns null, which
            // getComputerName and getLanHostAddress treat as no value.
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Unable to get computer's host address!");
            hostAddress = null;
        }
        return hostAddress;
    }

    /** Return the result of the <code>netstat</code> cmd as a string. */
    public static String netstat() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        // Stays empty when no supported OS matches, in which case no command runs and the empty
        // output buffer is returned.
        String[] cmd = new String[]{};
        try {
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = NetstatCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = NetstatCommand.Linux;
            } else if (SystemProperties.isOs(Os.Windows)) {
                cmd = NetstatCommand.Windows;
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cmd = NetstatCommand.Solaris;
            }
            if (cmd.length > 0) {
                // stdErr and stdOut attach the buffers the runner writes to; the error buffer is
                // inspected right after start returns.
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            // Every Throwable is caught, so the caller still gets a string holding whatever output
            // was captured before the failure.
            DebugException d  = new DebugException("Exception running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        return outBuf.toString();
    }

    /** Return the name of the host as named in the OS the host is running on. */
    public static String getOsComputerName() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[]{};
        try {
            // On Windows the environment variable is returned directly, skipping the command and
            // the line-break stripping below; the result is null when the variable is unset.
            if (SystemProperties.isOs(Os.Windows)) {
                return System.getenv("COMPUTERNAME");
            }
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = ComputerNameCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = ComputerNameCommand.Linux;
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cmd = ComputerNameCommand.Solaris;
            }
            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            log.warn("Exception running getOsComputerName cmd=" + Arrays.asList(cmd) + ", " + e);
        }
        // Strips every CR and LF, so the trailing newline of the command output does not end up in
        // the name.
        return outBuf.toString().replaceAll("\\r|\\n", "");
    }

    /** Return the result of the <code>ifconfig</code> cmd as a string. */
    public static String ifconfig() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd = new String[]{};
        try {
            if (SystemProperties.isOs(Os.Macintosh)) {
                cmd = IfconfigCommand.Mac;
            } else if (SystemProperties.isOs(Os.Linux)) {
                cmd = IfconfigCommand.Linux;
            } else if (SystemProperties.isOs(Os.Windows)) {
                cmd = IfconfigCommand.Windows;
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cmd = IfconfigCommand.Solaris;
            }
            if (cmd.length > 0) {
                SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                runner.start();
                if (errBuf.length() > 0) {
                    log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                }
            }
        } catch (Throwable e) {
            DebugException d  = new DebugException("Exception running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.warn(d.getMessage(), e);
        }
        // trim removes all leading and trailing whitespace, whereas getOsComputerName only strips
        // line breaks.
        return outBuf.toString().trim();
    }

    /** Return the ip address of the local router or null if we cannot read it. */
    public static String getRouterIP() {
        Process result = null;
        try {
            // Reads the Linux kernel routing table. Where the file or command is missing, either
            // no matching line is read or an exception is caught, and the method returns null.
            result = Runtime.getRuntime().exec(new String[]{"cat", "/proc/net/route"});
            BufferedReader in =
                        new BufferedReader(new InputStreamReader(result.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Each row is lowercased and split on whitespace into interface, destination and
                // gateway first. The header row's second token is not all zeros, so it falls
                // through.
                line = line.trim().toLowerCase();
                StringTokenizer st = new StringTokenizer(line);
                // Skips the interface-name column.
                st.nextToken();
                String dest = st.nextToken();

                // A destination of all zeros marks the default route, whose gateway column is the
                // router address.
                if (dest.equals("00000000")) {
                    String gatewayHex = st.nextToken();
                    // Parsing only checks that the field is hex (as a long, since a last octet of
                    // 128 or more overflows an int). A bad value throws NumberFormatException, which
                    // the catch turns into a null result.
                    Long.parseLong(gatewayHex, 16);
                    return hexStringToIP(gatewayHex);
                }
            }
        } catch (Exception e) {
            log.warn("Exception getting router ip! " + e);
        } finally {
            // destroy runs on every exit path, including the early return when a match is found.
            if (result != null) {
                try {
                    result.destroy();
                } catch (Throwable e) {
                    DebugException d = new DebugException("Exception destroying netstat process! " + e, e);
                    log.warn(d.getMessage(), d);
                }
            }
        }
        return null;
    }

    /**
     * Turns the 8-hex-digit gateway field, whose octets are stored in reverse order, into dotted
     * form. Example: 0101a8c0 parses to 1, 1, 168, 192 and returns 192.168.1.1. Shorter input
     * throws StringIndexOutOfBoundsException, which getRouterIP catches, returning null.
     */
    private static String hexStringToIP(String hexValue) {
        int part1 = Integer.parseInt(hexValue.substring(0, 2), 16);
        int part2 = Integer.parseInt(hexValue.substring(2, 4), 16);
        int part3 = Integer.parseInt(hexValue.substring(4, 6), 16);
        int part4 = Integer.parseInt(hexValue.substring(6, 8), 16);
        String ip = part4 + "." + part3 + "." + part2 + "." + part1;
        return ip;
    }

    /**
     * Return the first reachable IPv4 host address that is neither a loop back nor a
     * link local address, or the computer's host address if none is found.
     */
    public static String getLanHostAddress() {
        String hostAddress = null;
        Enumeration<NetworkInterface> interfaces;
        Enumeration<InetAddress> ie;

        try {
            interfaces = NetworkInterface.getNetworkInterfaces();

            // put the interfaces in a tree map so we are processing them in order (i.e. en0 is processed before en1)
            TreeMap<String,NetworkInterface> sorted = new TreeMap<String,NetworkInterface>();
            while (interfaces.hasMoreElements()) {
                NetworkInterface itef = interfaces.nextElement();
                sorted.put(itef.getName(), itef);
            }

            for (NetworkInterface itef : sorted.values()) {
                // Once an address is found, the else branch ends the scan, so later interfaces are
                // not probed.
                if (hostAddress == null) {
                    ie = itef.getInetAddresses();

                    List<InetAddress> reversed = new ArrayList<InetAddress>();
                    while (ie.hasMoreElements()) {
                        InetAddress addr = ie.nextElement();
                        reversed.add(addr);
                    }

                    // try the addresses in reverse of the order the interface lists them
                    Collections.reverse(reversed);

                    for (InetAddress addr : reversed) {
                        // Only IPv4 addresses that are neither loopback nor link-local are probed.
                        if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && !(addr instanceof Inet6Address)) {
                            try {
                                // Each probe can wait up to 250 ms, so one call may block for that
                                // long for every candidate tried.
                                if (addr.isReachable(250)) {
                                    hostAddress = addr.getHostAddress();
                                    break;
                                }
                            } catch (IOException e) {
                                // A probe error is logged and the next candidate is tried.
                                log.warn("IOException testing isReachable for addr=" + addr + ", " + e);
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (SocketException e) {
            log.warn("SocketException getting network interfaces! " + e);
        }
        // Falls back to the resolved local host address, which may itself be null.
        if (hostAddress == null) {
            hostAddress = getComputerHostAddress();
        }
        return hostAddress;
    }

    /**
     * Manual check that prints each query's result to standard output.
     */
    public static void main(String[] args) {
        System.out.println("\nis connected=" + isConnected());
        String result = Network.netstat();
        System.out.println("netstat\n" + result);

        result = Network.ifconfig();
        System.out.println("ifconfig\n" + result);

        String routerIP = Network.getRouterIP();
        System.out.println("routerIP=" + routerIP);

        String publicHostAddress = Network.getLanHostAddress();
        System.out.println("publicHostAddress=" + publicHostAddress);

        String osComputerName = Network.getOsComputerName();
        System.out.println("osComputerName=" + osComputerName);

    }
}
