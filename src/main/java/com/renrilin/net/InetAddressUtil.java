/*
 * Validates and classifies host and address strings, using Guava's InetAddresses,
 * InternetDomainName and HostAndPort for syntax checks and java.net.InetAddress for loopback and
 * wildcard tests. The wildcard and loopback checks call isValidIP first, so getByName only ever
 * parses IP literals there and does no name lookup. isValidAddress combines these checks to vet
 * "host:port" strings, with options for requiring a port and for allowing wildcard or loopback
 * hosts. The remaining helpers convert between byte arrays, strings and InetAddress objects.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.google.common.net.HostAndPort;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class InetAddressUtil
{
	public static final int ADDR_LEN_4 = 4;

	public static final int ADDR_LEN_6 = 16;

	public static final String LOOPBACK4 = "127.0.0.1";

	public static final String LOOPBACK6 = "::1";

	public static final String LOOPBACK_NAME = "localhost";

	public static final int MAX_PORT = 65535;

	public static final String WILD4 = "0.0.0.0";

	public static final String WILD6 = "::";

	private static final Logger log = Logger.getLogger(InetAddressUtil.class);

	/**
	 * Matches a trailing IPv6 zone such as "%eth0", so "fe80::1%eth0" becomes "fe80::1".
	 */
	public static final Pattern V6_SCOPE_ID_PATTERN = Pattern.compile("(?i)%[a-z0-9]+$");
	
	public static boolean isWildcardAddress(String address)
	{
		boolean wildcard = false;
		if (isValidIP(address))
		{
			try
			{
				wildcard = InetAddress.getByName(address).isAnyLocalAddress();
			}
			catch (UnknownHostException e)
			{
				log.trace("Failed to check for wildcard ip address {}. {}", address, e.getMessage());
			}
		}
		return wildcard;
	}

	public static boolean isLoopbackAddress(String host)
	{
		// "localhost" is accepted by name without a lookup; every other host name is false, and
		// only IP literals are tested.
		boolean loopback = true;

		if (!InetAddressUtil.LOOPBACK_NAME.equals(host))
		{
			if (!isValidIP(host))
			{
				loopback = false;
			}
			else
			{
				try
				{
					loopback = InetAddress.getByName(host).isLoopbackAddress();
				}
				catch (UnknownHostException e)
				{
					log.trace("Failed to check for loopback ip address {}. {}", host, e.getMessage());
					loopback = false;
				}
			}
		}

		return loopback;
	}

	public static String getAddressString(byte[] addr) throws UnknownHostException
	{
		return getAddress(addr).getHostAddress();
	}

	public static InetAddress getAddress(byte[] addr) throws UnknownHostException
	{
		return InetAddress.getByAddress(addr);
	}

	public static InetAddress forString(String ipAddress) throws UnknownHostException
	{
		return InetAddress.getByName(ipAddress);
	}

	/** same as forString but doesn't throw a checked exception */
	public static InetAddress forStringUnchecked(String ipAddress)
	{
		try
		{
			return InetAddress.getByName(ipAddress);
		}
		catch (UnknownHostException e)
		{
			throw new DebugRuntimeException("Issue while looking up ipAddress={}", ipAddress, e);
		}
	}

	public static byte[] getAddressBytes(String address) throws UnknownHostException
	{
		InetAddress ia = InetAddress.getByName(address);

		// Four bytes for IPv4 and sixteen for IPv6, matching ADDR_LEN_4 and ADDR_LEN_6.
		return ia.getAddress();
	}

	public static boolean isSiteLocal(InetAddress ia)
	{
		return ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
	}

	public static String removeScopeId(String ipAddress)
	{
		// Null passes through unchanged, so isValidIP can call the Guava checks with it.
		return ipAddress == null ? null : V6_SCOPE_ID_PATTERN.matcher(ipAddress).replaceAll("");
	}

	public static boolean isValidIP(String potentialIP)
	{
		String strippedIP = removeScopeId(potentialIP);
		// isUriInetAddress also accepts the bracketed form, for example "[::1]".
		return InetAddresses.isInetAddress(strippedIP) || InetAddresses.isUriInetAddress(strippedIP);
	}

	public static boolean isValidHostnameOrIP(String hostOrIP)
	{
		return LangUtils.hasValue(hostOrIP) && (InternetDomainName.isValid(hostOrIP) || isValidIP(hostOrIP));
	}

	public static boolean isValidAddress(String address)
	{
		// The defaults require a port, reject a wildcard host and allow loopback.
		return isValidAddress(address, true, false);
	}

	public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed)
	{
		return isValidAddress(address, portRequired, wildcardAllowed, true);
	}

	public static boolean isValidAddress(String address, boolean portRequired, boolean wildcardAllowed, boolean localhostAllowed)
	{
		boolean valid = false;

		if (LangUtils.hasValue(address))
		{
			HostAndPort hostAndPort;
			try
			{
				// Bad syntax, such as a non-numeric port, throws here and counts as invalid;
				// brackets are removed, so "[::1]:80" gives host "::1".
				hostAndPort = HostAndPort.fromString(address);
			}
			catch (Exception e)
			{
				return valid;
			}

			String host = hostAndPort.getHost();

			boolean hostValid = isValidHostnameOrIP(host);
			boolean portValid = (!portRequired || (hostAndPort.hasPort() && hostAndPort.getPort() > 0));
			boolean wildcardAllowedOrNotWildcard = wildcardAllowed || !isWildcardAddress(host);
			boolean localhostAllowedOrNotLocalhost = localhostAllowed || !isLoopbackAddress(host);

			valid = hostValid && portValid && wildcardAllowedOrNotWildcard && localhostAllowedOrNotLocalhost;
		}

		return valid;
	}

	public static String convertLoopbackAddress(String address)
	{
		if (isLoopbackAddress(address))
		{
			address = "localhost";
		}
		return address;
	}

	public static String getTrimmedHostPort(String address)
	{
		if (LangUtils.hasValue(address))
		{
			// Only space characters are removed, so " host : 80 " becomes "host:80" while tabs
			// stay.
			return address.replaceAll(" ", "");
		}
		else
		{
			return address;
		}
	}

	/**
	 * Check if the port value is valid (non-negative and <= 65535)
	 * 
	 * @param port the port value to check
	 * @return true if the port is valid, false otherwise
	 */
	public static boolean isValidPort(int port)
	{
		// Zero passes here, although isValidAddress rejects port 0 when a port is required.
		return port >= 0 && port <= MAX_PORT;
	}
}
