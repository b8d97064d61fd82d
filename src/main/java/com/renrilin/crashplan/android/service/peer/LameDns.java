/*
 * Resolves names from a fixed in-memory table instead of the network: every name in HOSTNAMES maps
 * to the single server address read from the app's string resources. Instances come only from
 * newInstance, which fills the table once, and resolveIpAddress then answers exact, case-sensitive
 * lookups.
 */
package com.renrilin.crashplan.android.service.peer;

import android.content.Context;

import com.renrilin.crashplan.android.R;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a fixed set of host names to the configured server IP.
 */
public class LameDns {

    public static final String[] HOSTNAMES = { "private",
	    "private.dev.company.example",
	    "private2.dev.company.example",
	    "private-storage1.dev.company.example",
	    "private-storage2.dev.company.example",
	    "private-storage3.dev.company.example",
	    "private-storage4.dev.company.example",
	    "provider1.dev.company.example",
	    "provider-storage1.dev.company.example",
	    "provider-storage2.dev.company.example",

	    "cloudw.dev.company.example",
	    "cloud.dev.company.example",
	    "cloudw1.dev.company.example",
	    "cloud1.dev.company.example",
	    "cloudw2.dev.company.example",
	    "cloud2.dev.company.example",
	    "cloud-storage1.dev.company.example",
	    "cloud-storage2.dev.company.example",
	    "cloud-storage3.dev.company.example",

	    "bluew.dev.company.example",
	    "blue.dev.company.example",
	    "bluew1.dev.company.example",
	    "blue1.dev.company.example",
	    "bluew2.dev.company.example",
	    "blue2.dev.company.example",
	    "blue-storage1.dev.company.example",
	    "blue-storage2.dev.company.example",

	    "dev.product.example"
	    };

    // map of hostname to IP address
    private Map<String, String> addresses = new HashMap<String, String>();
    /**
     * Wires up all the known host names to the single server IP from the resources.
     */
    private LameDns(Context context) {
	// A null context is rejected up front because the server address is read from its resources.
	if (context == null) {
	    throw new IllegalArgumentException("context is null");
	}
	String serverIp = context.getString(R.string.server_ip);
	// Every host gets the same address, so the table only decides which names resolve at all.
	for (String hostname : HOSTNAMES) {
	    addresses.put(hostname, serverIp);
	}
    }

    public static LameDns newInstance(Context context) {
	return new LameDns(context);
    }

    public String resolveIpAddress(String name) throws UnknownHostException {
	String ipAddress = addresses.get(name);
	// Any name not in HOSTNAMES, including null and names differing only in letter case, yields
	// UnknownHostException rather than a null result.
	if (ipAddress == null) {
	    throw new UnknownHostException(String.format("Unknown host: %s", name));
	}
	return ipAddress;
    }

}
