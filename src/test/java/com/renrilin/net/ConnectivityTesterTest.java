/*
 * Checks ConnectivityTester.isReachable against loopback ports. A port with a listening
 * ServerSocket must be reachable, and the same port after close must not be and must carry an
 * exception. With a retry duration of 300, a refused port must report a duration of at least 300.
 */
package com.renrilin.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.renrilin.net.ConnectivityTester.ConnectivityTestResult;

public class ConnectivityTesterTest {

	@Test
	public void aListeningLoopbackPortIsReachableAndAClosedOneIsNot() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = server.getLocalPort();
		try {
			ConnectivityTestResult result = ConnectivityTester.isReachable("127.0.0.1", port, 1000, 0);
			assertTrue(result.toString(), result.isReachable());
		} finally {
			server.close();
		}

		// The listener is closed, so the connection is refused, and a retry duration of 0 ends the
		// attempt at once.
		ConnectivityTestResult result = ConnectivityTester.isReachable("127.0.0.1", port, 1000, 0);
		assertFalse(result.isReachable());
		assertNotNull(result.getException());
	}

	/** A refused connection is retried until the retry duration has passed. */
	@Test
	public void aRefusedPortIsRetriedForTheRetryDuration() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = server.getLocalPort();
		// The port was free a moment ago and now has no listener, so every attempt is refused.
		server.close();

		ConnectivityTestResult result = ConnectivityTester.isReachable("127.0.0.1", port, 100, 300);
		assertFalse(result.isReachable());
		// The refused connection keeps being retried, so the reported duration covers the retry
		// time.
		assertTrue(result.toString(), result.getDuration() >= 300);
	}
}
