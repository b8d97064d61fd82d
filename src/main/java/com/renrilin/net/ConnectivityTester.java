/*
 * Checks whether a host and port accept a TCP connection, and splits URL-like strings into
 * protocol, host and port. isReachable loops: getSocketAddress resolves the address on a helper
 * thread, a fresh Socket connects with the connect timeout, and shutdownSocket closes it. Bind and
 * socket errors are retried until retryDuration has passed. The outcome, elapsed time and last
 * exception go into a ConnectivityTestResult. parseProtocolHostAndPort tries java.net.URL first
 * and falls back to URL_PARSER only when URL rejects the string.
 */
package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectivityTester
{

	/**
	 * Group 1 is a scheme from the fixed list, group 2 the host (no ':', '/', '?' or '#'), group 3
	 * a numeric port and group 4 the rest. For "myhost.com:1234" this gives protocol null, host
	 * "myhost.com" and port "1234".
	 */
	static final Pattern URL_PARSER = Pattern
			.compile("\\A(?:(ldaps?|https?|file|ftps?|sftp)://)?([^:/?#]*)?:?(\\d+)?/?(.*)?$");

	private static final Logger log = Logger.getLogger(ConnectivityTester.class.getName());

	public static String[] parseProtocolHostAndPort(String urlString) throws MalformedURLException
	{
		String protocol = null;
		String host = null;
		String port = null;

		try
		{
			// A bare "myhost.com:1234" fails here because URL reads "myhost.com" as an unknown
			// protocol, so it is the regex below that parses it.
			URL url = new URL(urlString);

			protocol = url.getProtocol();
			host = url.getHost();

			if (url.getPort() > 0)
			{
				port = String.valueOf(url.getPort());
			}
		}
		catch (MalformedURLException mue)
		{
			Matcher m = URL_PARSER.matcher(urlString);

			if (m.find())
			{
				// groups 1-4 are protocol, host, port, path
				protocol = m.group(1);
				host = m.group(2);
				port = m.group(3);
			}
			else
			{
				throw mue;
			}
		}

		// The array is always protocol, host, port in that order, and any element may be null.
		return new String[] { protocol, host, port };
	}

	/**
	 * isReachable writes the private fields directly, so only the getters are public; duration is
	 * in milliseconds from the start of the first attempt.
	 */
	public static class ConnectivityTestResult
	{
		private InetSocketAddress socketAddress;

		private boolean reachable;

		private long duration;

		private Exception exception;

		public ConnectivityTestResult()
		{
			super();
		}

		public ConnectivityTestResult(boolean reachable)
		{
			this.reachable = reachable;
		}

		public InetSocketAddress getSocketAddress()
		{
			return socketAddress;
		}

		public void setSocketAddress(InetSocketAddress socketAddress)
		{
			this.socketAddress = socketAddress;
		}

		public boolean isReachable()
		{
			return reachable;
		}

		public long getDuration()
		{
			return duration;
		}

		public Exception getException()
		{
			return exception;
		}

		@Override
		public String toString()
		{
			return (socketAddress != null ? socketAddress : "") + " " + reachable + " in " + duration + " ms"
					+ (exception != null ? ", ERROR: " + exception : "");
		}

		public static void main(String[] args)
		{

			String addr = "testhost.example";
			int port = 7142;

			// One-second connect timeout, with retries allowed for up to two seconds.
			ConnectivityTestResult result = ConnectivityTester.isReachable(addr, port, 1000, 2000);

			System.out.println(addr + ": " + result);
		}
	}

	/**
	 * Never throws; failures end up in the result's exception field. A retryDuration of zero or
	 * less means a single attempt.
	 */
	public static ConnectivityTestResult isReachable(String address, int port, int connectTimeout, long retryDuration)
	{
		log.info("Connectivity testing " + address + ", port=" + port + ", connectTimeout(ms)=" + connectTimeout + ", retryDuration(ms)="
				+ retryDuration);
		ConnectivityTestResult result = new ConnectivityTestResult();
		long start = System.currentTimeMillis();
		long duration = 0;
		try
		{
			do
			{
				// A new socket is made on each pass because the finally block closes every socket.
				Socket s = new Socket();
				InetSocketAddress inetSocketAddress = null;
				try
				{
					inetSocketAddress = getSocketAddress(address, port, connectTimeout);
					result.socketAddress = inetSocketAddress;
					// If name resolution does not finish within connectTimeout, no connect is
					// tried and the result returns at once with reachable false and no exception,
					// without retrying.
					if (inetSocketAddress != null)
					{
						s.connect(inetSocketAddress, connectTimeout);
						result.reachable = s.isConnected();
					}
					// Clears any exception kept from an earlier failed pass, since this pass
					// succeeded.
					result.exception = null;
					result.duration = System.currentTimeMillis() - start;
					log.info("Connectivity test done. " + address + ", " + result);
					return result;
				}
				catch (Exception e)
				{
					result.exception = e;
					// With no retry window, every error goes straight to the outer catch and is
					// recorded there.
					if (retryDuration <= 0)
					{
						throw e;
					}
					else if (e instanceof BindException)
					{
						// A bind failure is immediate, so the loop waits one connect timeout
						// before trying again.
						ThreadUtils.delay(connectTimeout);
					}
					else if (e instanceof SocketTimeoutException)
					{
						// the timeout already waited, retry right away
					}
					else if (e instanceof SocketException)
					{
						// Covers refused connections (ConnectException is a SocketException).
						// Example: with connectTimeout 1000 and retryDuration 2000, refusals at
						// about 0 ms and 1000 ms are each followed by a one-second wait, and the
						// loop stops at about 2000 ms.
						ThreadUtils.delay(connectTimeout);
					}
					else
					{
						// Anything else ends the loop, for example the UnknownHostException that
						// connect raises for a host the resolver thread could not look up.
						throw e;
					}
				}
				finally
				{
					shutdownSocket(s);
				}
				// Only reached after a retryable failure; the while condition compares it with the
				// retry window.
				duration = System.currentTimeMillis() - start;
			}
			while (retryDuration > 0 && duration < retryDuration);
		}
		catch (Exception e)
		{
			// Holds whichever exception ended the loop, replacing the one set in the inner catch.
			result.exception = e;
		}
		log.info("Failed to connect after duration=" + duration + ", retryDuration=" + retryDuration + ", address=" + address + ", connectTimeout="
				+ connectTimeout + ", e=" + result.exception);

		// If the first attempt throws with no retry window, duration is still 0 because the loop
		// never reached its update.
		result.duration = duration;
		return result;
	}

	/**
	 * Each step has its own try so that a failure, such as shutting down an unconnected socket,
	 * does not stop close from running.
	 */
	private static void shutdownSocket(Socket s)
	{
		try
		{
			s.shutdownOutput();
		}
		catch (Exception e)
		{
		}
		try
		{
			s.shutdownInput();
		}
		catch (Exception e)
		{
		}
		try
		{
			s.close();
		}
		catch (Exception e)
		{
		}
	}

	/** Resolves the address on a daemon thread, waiting at most timeout ms; returns null if not resolved in time. */
	private static InetSocketAddress getSocketAddress(final String addr, final int port, int timeout)
	{
		// The one-element array is both the result holder shared with the resolver thread and the
		// monitor used for wait and notify.
		final InetSocketAddress[] socketAddress = new InetSocketAddress[1];
		Thread resolver = new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				// The InetSocketAddress constructor does the name lookup, which can block; a
				// failed lookup still yields a non-null, unresolved address.
				socketAddress[0] = new InetSocketAddress(addr, port);
				synchronized (socketAddress)
				{
					socketAddress.notify();
				}
			}

		};
		resolver.setDaemon(true);
		resolver.start();
		synchronized (socketAddress)
		{
			// The null check is made inside the lock, so a notify that happened before the wait is
			// not missed; after a timeout the slot may still be null.
			if (socketAddress[0] == null)
			{
				try
				{
					socketAddress.wait(timeout);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// Restores the interrupt flag that the catch cleared, so callers can still see
					// the interruption.
					Thread.currentThread().interrupt();
				}
			}
		}
		return socketAddress[0];
	}

	/**
	 * Shows java.net.URL rejecting a string with an empty scheme, then prints the regex groups for
	 * several sample inputs.
	 */
	public static void main(String[] args) throws Exception
	{
			try
			{
				URL url = new URL("://ldap.corp.example/dc=example,dc=com");
				System.out.println(url.getProtocol());
				System.out.println(url.getPort());
			}
			catch (MalformedURLException mue)
			{
				System.out.println(mue);
			}
			match("myhost.com");
			match("myhost.com:1234");
			match("http://myhost.com");
			match("https://myhost.com:443/hi/mom?nevermore");
			match("ldaps://myhost.com:363?joe=x");
			match("ftp://192.168.1.1#t=abc");
			match("file:///etc/hosts");
	}

	private static void match(String url)
	{
		System.out.println("====================");
		System.out.println(url);
		java.util.regex.Pattern p = ConnectivityTester.URL_PARSER;
		Matcher m = p.matcher(url);
		if (m.find())
		{
			// Prints all four groups, including those that are null when a part is absent.
			for (int i = 1; i <= m.groupCount(); i++)
			{
				System.out.println(i + ": " + m.group(i));
			}
		}
		else
		{
			System.out.println("No match");
		}
	}

}
