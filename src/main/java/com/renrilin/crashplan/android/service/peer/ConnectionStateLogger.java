/*
 * Writes a one-line snapshot of network state to the log: the active network's description, or a
 * note that none is active, followed by the first non-loopback IPv4 and IPv6 address found on the
 * device's interfaces. The static entry point builds a throwaway instance, assembles the text and
 * logs it at the requested Android level.
 */
package com.renrilin.crashplan.android.service.peer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class ConnectionStateLogger {

	private final String TAG = getClass().getSimpleName();

	static void logNetworkState(final Context context, final int androidLogLevel) {
		final ConnectionStateLogger logger = new ConnectionStateLogger();
		logger.logStringAtLevel(logger.getActiveNetworkStateInfo(context), androidLogLevel);
	}

	private String getActiveNetworkStateInfo(final Context context) {
		final StringBuilder logInfo = new StringBuilder();

		final ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

		if (netInfo == null) {
			logInfo.append("No active network found.  ");
		} else {
			logInfo.append("Active " + netInfo + "  ");
		}

		logInfo.append("IP addresses: " + getLocalIpAddress());

		return logInfo.toString();
	}

	private String getLocalIpAddress() {
		final StringBuilder addresses = new StringBuilder();
		for (final Class<? extends InetAddress> ipType : Utils
				.typedList(Inet4Address.class, Inet6Address.class)) {
			addresses.append("Current IP for address type '" + ipType.getSimpleName() + "': ");
			// getActiveIP returns null when nothing matches, so the text then reads "null," for
			// that address type.
			addresses.append(getActiveIP(ipType) + ",");
		}
		return addresses.toString();
	}

	private String getActiveIP(final Class<? extends InetAddress> addressType) {
		try {
			for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					// Interfaces and addresses are walked in enumeration order and the first match
					// of the requested type wins; loopback addresses are skipped.
					if (addressType.isInstance(inetAddress) && !inetAddress.isLoopbackAddress())
						return inetAddress.getHostAddress().toString();
				}
			}
		} catch (final SocketException ex) {
			// A SocketException is logged and treated like no match, so the caller gets null.
			CPLog.e(TAG, "Error when trying to find our IP: ", ex);
		}
		return null;
	}

	private void logStringAtLevel(final String message, final int logLevel) {
		// Only the five levels VERBOSE through ERROR are handled; any other level, such as
		// Log.ASSERT, logs nothing.
		switch (logLevel) {
			case Log.VERBOSE:
				CPLog.v(TAG, message);
				break;
			case Log.DEBUG:
				CPLog.d(TAG, message);
				break;
			case Log.INFO:
				CPLog.i(TAG, message);
				break;
			case Log.WARN:
				CPLog.w(TAG, message);
				break;
			case Log.ERROR:
				CPLog.e(TAG, message);
				break;
		}
	}

}
