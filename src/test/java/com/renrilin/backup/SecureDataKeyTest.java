/*
 * Round-trips a data key through its password-protected property string. The parsed form gives
 * back the same key for the password it was made with, and null for any other password.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

public class SecureDataKeyTest {

	@Test
	public void storedKeyUnlocksOnlyWithItsPassword() throws Exception {
		byte[] bytes = new byte[DataKey.LENGTH];
		// A fixed seed makes the key bytes the same on every run.
		new Random(7).nextBytes(bytes);
		DataKey key = new DataKey(bytes);

		String property = new SecureDataKey(key, "private password").toProperty();
		SecureDataKey stored = SecureDataKey.fromProperty(property);

		assertEquals(key, stored.getDataKey("private password"));
		assertNull(stored.getDataKey("another password", false));
	}
}
