/*
 * Sends a list of strings through Serializer and through CompressUtility with the whitelisting
 * decoder and expects it back equal. SerializerWhitelist must refuse a serialized SimpleDateFormat
 * with InvalidClassException.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SerializerWhitelistTest {

	@Test
	public void decodesWhitelistedClasses() throws Exception {
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		assertEquals(list, Serializer.decode(Serializer.encode(list)));
		assertEquals(list, CompressUtilityWhitelist.uncompressObject(CompressUtility.compressObject(list)));
	}

	@Test(expected = InvalidClassException.class)
	public void refusesClassesOutsideTheWhitelist() throws Exception {
		// SimpleDateFormat is serializable but outside the allowed classes, so unserialize must
		// throw before returning it.
		SerializerWhitelist.unserialize(Serializer.serialize(new java.text.SimpleDateFormat()));
	}
}
