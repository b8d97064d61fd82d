package com.renrilin.validation.rules;

import com.renrilin.net.Inet4Address;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.utils.LangUtils;

public class InetAddressRule {
    public static final char SEP = ':';

    /**
     * Removes spaces from host and port only when a ':' is present. Text after a second ':' is
     * dropped, e.g. " a :1: x" becomes "a:1". A null or empty value is returned unchanged.
     */
    public static String getTrimmedHostPort(String s) {
        if (LangUtils.hasValue(s)) {
            try {
                if (s.indexOf(SEP) >= 0) {
                    String[] split = s.split("[:]");
                    if (split.length > 1) {
                        String host = split[0].replaceAll(" ", "");
                        String port = split[1].replaceAll(" ", "");
                        s = host + ":" + port;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    public static boolean isValidAddress(String s) {
        return isValidAddress(s, true, false);
    }

    public static boolean isValidAddress(String s, boolean reqPort, boolean allowWildcard) {
        return isValidAddress(s, reqPort, allowWildcard, true);
    }

    /**
     * 
     * @param s -
     *            the address to check
     * @param reqPort- does require port information
     * @param allowWildcard - allow wildcard address, e.g., 0.0.0.0_
     * @param allowLocalhost - allow localhost addresses, e.g., 127.0.0.1
     * @return true if this is a valid address format.
     */
    public static boolean isValidAddress(String s, boolean reqPort, boolean allowWildcard, boolean allowLocalhost) {
        boolean isValid = false;
        if (LangUtils.hasValue(s)) {
            // check the ipaddress/host name, and the port if requested
            String[] split;
            // String.split drops trailing empty strings, so "host:" gives one part and is then
            // handled as if no port were given. A leading ':' leaves split[0] empty and is
            // rejected.
            if (s.indexOf(SEP) >= 0) {
                split = s.split("[:]");
                if (split.length <= 0 || !LangUtils.hasValue(split[0])) {
                    return isValid;
                }
            } else if (reqPort) {
                return isValid;
            } else {
                split = new String[] { s };
            }
            int portNumInt = -1;
            // More than one ':' (e.g. "a::b", which splits into three parts) is always rejected.
            if (split.length > 2) {
                return isValid;
            } else if (split.length > 1) {
                if (!LangUtils.hasValue(split[1])) {
                    return isValid;
                }
                try {
                    portNumInt = Integer.parseInt(split[1]);
                } catch (NumberFormatException ne) {
                    portNumInt = -1;
                }
                // The port must parse as an int from 1 to 65535. A non-numeric port is mapped to -1
                // and fails here.
                if (portNumInt <= 0 || portNumInt > InetAddressUtil.MAX_PORT) {
                    return isValid;
                }
            } else if (reqPort) {
                return isValid;
            }

            // Beyond being non-empty, the host part is only filtered by the wildcard and loopback
            // tests below.
            String ip = split[0];

            if (!allowWildcard && Inet4Address.isAnyLocalAddress(ip)) {
                return false;
            } else if (!allowLocalhost && Inet4Address.isLoopbackAddress(ip)) {
                return false;
            }
            isValid = true;
        }
        return isValid;
    }

}
