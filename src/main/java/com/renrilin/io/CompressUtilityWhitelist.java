package com.renrilin.io;

/**
 * Uncompresses gzip'ed serialized objects, resolving only the classes the whitelist allows.
 */
public class CompressUtilityWhitelist {

	@SuppressWarnings("deprecation")
	public static Object uncompressObject(byte[] bytesToUncompress) throws CompressionIOException, ClassNotFoundException {
		// CompressUtility.uncompressObject already reads through C42WhitelistObjectInputStream.
		return CompressUtility.uncompressObject(bytesToUncompress);
	}
}
