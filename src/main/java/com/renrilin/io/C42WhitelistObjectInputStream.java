package com.renrilin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * ObjectInputStream that prevents deserialization of classes by whitelist. It permits deserialization of array types,
 * classes in a fixed set of packages and a few named classes.
 */
public class C42WhitelistObjectInputStream extends ObjectInputStream {

	private static final String WHITELIST_CLASSES_1 = "java.io.File";
	private static final String WHITELIST_CLASSES_2 = "sun.util.calendar.ZoneInfo";
	private static final String WHITELIST_PACKAGES_1 = "com.renrilin";
	private static final String WHITELIST_PACKAGES_2 = "com.ixlatra";
	private static final String WHITELIST_PACKAGES_3 = "java.lang";
	private static final String WHITELIST_PACKAGES_4 = "java.util";
	private static final String WHITELIST_ARRAY = "[";

	public C42WhitelistObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected final Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// ObjectInputStream calls this for every class descriptor in the stream, so a rejected
		// name stops readObject() before that class is loaded.
		if (!isOk(desc.getName())) {
			throw new InvalidClassException("Unauthorized deserialization attempt", desc.getName());
		}
		return super.resolveClass(desc);
	}

	/**
	 * This is a white list
	 * 
	 * @param name
	 *            class name to be checked
	 * @return true if ok to be deserialized; false otherwise
	 */
	private boolean isOk(String name) {
		// @formatter:off
		return 
				name.startsWith(WHITELIST_ARRAY)
						||
						(name.startsWith(WHITELIST_PACKAGES_1)
						|| name.startsWith(WHITELIST_PACKAGES_2)
						|| name.startsWith(WHITELIST_PACKAGES_3)
						|| name.startsWith(WHITELIST_PACKAGES_4)
						|| name.equals(WHITELIST_CLASSES_1)
						|| name.equals(WHITELIST_CLASSES_2));
		// @formatter:on
	}

	/**
	 * This returns the same entries that isOk() checks, as a read-only list.
	 */
	public static List<String> getWhitelist() {
		// @formatter:off
		return Collections.unmodifiableList(
				Arrays.asList(
						WHITELIST_ARRAY,
						WHITELIST_PACKAGES_1, 
						WHITELIST_PACKAGES_2,
						WHITELIST_PACKAGES_3,
						WHITELIST_PACKAGES_4,
						WHITELIST_CLASSES_1,
						WHITELIST_CLASSES_2));
		// @formatter:on
	}
}
