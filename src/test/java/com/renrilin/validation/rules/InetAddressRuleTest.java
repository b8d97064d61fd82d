package com.renrilin.validation.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InetAddressRuleTest {

	@Test
	public void wildcardAndLoopbackHostsAreRejectedUnlessAllowed() {
		assertTrue(InetAddressRule.isValidAddress("backup.example.com:4242"));
		assertFalse(InetAddressRule.isValidAddress("0.0.0.0:4242", true, false));
		assertTrue(InetAddressRule.isValidAddress("0.0.0.0:4242", true, true));
		assertFalse(InetAddressRule.isValidAddress("127.0.0.1:4242", true, false, false));
		assertFalse(InetAddressRule.isValidAddress("localhost:4242", true, false, false));
		assertTrue(InetAddressRule.isValidAddress("127.0.0.1:4242", true, false, true));
	}

	@Test
	public void portMustBePositiveWhenRequired() {
		assertFalse(InetAddressRule.isValidAddress("10.0.0.1"));
		// With false first, an address with no port at all is accepted.
		assertTrue(InetAddressRule.isValidAddress("10.0.0.1", false, false));
		assertFalse(InetAddressRule.isValidAddress("10.0.0.1:0"));
		assertFalse(InetAddressRule.isValidAddress("10.0.0.1:x"));
	}
}
