package com.renrilin.net;

import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Static address checks used by the sockets, sessions and address rules. They hand on to
 * InetAddressUtil, so the same rules apply: no name lookup for the string checks, and link-local
 * and loopback addresses count as site-local.
 */
public final class Inet4Address
{
	private Inet4Address()
	{
	}

	public static boolean isSiteLocal(byte[] addr) throws UnknownHostException
	{
		return InetAddressUtil.isSiteLocal(InetAddressUtil.getAddress(addr));
	}

	/**
	 * @return the dotted form of the 4 address bytes at offset, e.g. "192.168.0.1"
	 */
	public static String getAddressString(byte[] buf, int offset) throws UnknownHostException
	{
		return InetAddressUtil.getAddressString(Arrays.copyOfRange(buf, offset, offset + InetAddressUtil.ADDR_LEN_4));
	}

	/**
	 * Resolves the host name or address literal to its address bytes.
	 */
	public static byte[] getAddress(String host) throws UnknownHostException
	{
		return InetAddressUtil.getAddressBytes(host);
	}

	/**
	 * True for a wildcard address literal such as "0.0.0.0"; host names give false.
	 */
	public static boolean isAnyLocalAddress(String address)
	{
		return InetAddressUtil.isWildcardAddress(address);
	}

	/**
	 * True for "localhost" and loopback address literals; other host names give false.
	 */
	public static boolean isLoopbackAddress(String host)
	{
		return InetAddressUtil.isLoopbackAddress(host);
	}
}
