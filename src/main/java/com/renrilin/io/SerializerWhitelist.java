package com.renrilin.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Java deserialization limited to the classes {@link C42WhitelistObjectInputStream} lets through.
 */
public class SerializerWhitelist {

	public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		final ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
		try {
			return serIn.readObject();
		} finally {
			serIn.close();
		}
	}
}
