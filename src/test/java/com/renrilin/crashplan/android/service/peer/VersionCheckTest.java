/*
 * Calls checkVersions with the app's own version and minimum, read from AppConfig, and varies the
 * two version numbers passed for the peer. A value one above mine passes in either position, as
 * does my minimum in both. The check fails when both values drop below my minimum or both rise
 * above my version.
 */
package com.renrilin.crashplan.android.service.peer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.crashplan.android.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The version check the app makes of each peer's version answer, against its own version and
 * minimum version.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private final MessageReceiver receiver = new MessageReceiver() {
	};

	@Test
	public void olderPeersAndOlderSelfAreIncompatible() {
		// Read from AppConfig rather than fixed, so the cases follow whatever versions the app is
		// configured with.
		long mine = AppConfig.getInstance().getCPVersion();
		long myMinimum = AppConfig.getInstance().getCPMinVersion();

		assertTrue(receiver.checkVersions(null, 1, mine, mine + 1));
		assertTrue(receiver.checkVersions(null, 1, myMinimum, myMinimum));
		assertTrue(receiver.checkVersions(null, 1, mine + 1, mine));
		assertFalse("their version is below my minimum", receiver.checkVersions(null, 1, myMinimum - 1, myMinimum - 1));
		assertFalse("my version is below their minimum", receiver.checkVersions(null, 1, mine + 1, mine + 1));
	}
}
