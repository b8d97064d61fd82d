/*
 * Hashes one password with each of three hashers. Each hash must be salted, must name its own
 * hasher and must accept only the exact password. A one-space password must never check.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringHasherTest {

	@Test
	public void hashedPasswordChecksAgainstTheRightPasswordOnly() {
		for (StringHasher hasher : new StringHasher[] { StringHasher.C42, StringHasher.STANDARD_SHA, StringHasher.STANDARD_MD5 }) {
			String hash = hasher.hash("s3cret pass");
			// Two hashes of the same input differ, so checkPassword has to work from what the
			// stored hash itself carries.
			assertNotEquals(hash, hasher.hash("s3cret pass")); // salted
			// getInstanceFromHash must recover the producing hasher from the hash string alone.
			assertSame(hasher, StringHasher.getInstanceFromHash(hash));
			assertTrue(StringHasher.checkPassword("s3cret pass", hash));
			assertFalse(StringHasher.checkPassword("s3cret pasS", hash));
		}
	}

	@Test
	public void blankPasswordNeverChecks() {
		assertFalse(StringHasher.checkPassword(" ", StringHasher.C42.hash(" ")));
	}
}
