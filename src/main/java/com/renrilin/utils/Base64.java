package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * Base64 encoding and decoding backed by Apache Commons Codec.
 * 
 * Also offers helpers to check whether a string looks like valid Base64 and to 'scrub'
 * characters that are not valid Base64 from a string.
 */
public class Base64 implements Pool.Poolable 
{
	/*
	 * Matches characters that are not valid Base64 characters. See the doc for
	 * Base64.scrubString(...).
	 */
	private static final Pattern SCRUB_INVALID_BASE_64_CHARACTERS = Pattern.compile("[^a-zA-Z0-9\\+\\=/]");
	/**
	 * Accepts CR and LF so wrapped text still counts as valid. Only characters are checked, not
	 * length or padding position.
	 */
	private static final Pattern VALID_BASE64 = Pattern.compile("[a-zA-Z0-9+=/\\n\\r]+");
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\n\r]+");

	/**
	 * Encode a byte[] into a Base64 String.
	 * 
	 * @param bytes byte[] to encode
	 * @return Base64 encoded string
	 */
	public synchronized String encode(final byte[] bytes) 
	{
        // Commons Codec's encodeBase64(byte[]) output is unchunked ASCII, so the platform default
        // charset reads it unchanged.
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(bytes));
	}
	
	/**
	 * Encodes the specified byte array into a binary data encoded String.
	 * 
	 * @param bytes stuff
	 * @return A Base64-encoded string, without any CR/LF at the ends and line breaks.
	 */
	public String encodeWithoutNewlines(final byte[] bytes)
	{
		// Removes CR/LF runs anywhere in the result, not only at the ends.
		String result = encode(bytes);
		if (result != null)
		{
			result = NEWLINE_PATTERN.matcher(result).replaceAll("");
		}
		return result;
	}
	
	/**
	 * Decodes a Base64 String into a byte[].
	 * 
	 * @param toDecode String to decode. The string is converted to bytes using UTF-8
	 *            before decoding.
	 * @return The decoded bytes
	 */
	public synchronized byte[] decode(final String toDecode) 
	{
		try {
			// UTF-8 is a charset every JVM must support, so the catch below is not reached in
			// practice.
			final byte[] bytes = toDecode.getBytes("UTF-8");
			// Commons Codec decodeBase64 skips characters outside the Base64 alphabet, such as
			// line breaks.
			return org.apache.commons.codec.binary.Base64.decodeBase64(bytes);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	
    /**
     * Remove invalid characters from strings that are suspected of containing Base64 content. 
     * This should only be done where strings are suspected to be invalid Base64.
     * 
     * This method removes all characters in the src String that are not 
     * valid Base64 encoding characters. If the source is null, the returned string is null.
     * If all characters in the src string are valid, return value will be equal.
     * 
     * @param src String to scrub of non Base64 encoding characters.
     * @return Scrubbed String.
     */
    public static String scrubString(String src) 
    {
        // Null in gives null out. Unlike isValid, line breaks are removed here.
        return src == null ? null : SCRUB_INVALID_BASE_64_CHARACTERS.matcher(src).replaceAll("");
    }
	
	/**
	 * Test first for a valid string, and second against the regex specific to Base64
	 * strings.
	 * 
	 * @param value String to test
	 * @return true if string is valid and is a valid Base64 string
	 */
	public static boolean isValid(String value)
	{
		// Values failing LangUtils.hasValue are rejected before the pattern is tried.
		if (!LangUtils.hasValue(value)) {
			return false;
		}
		// matches() requires the whole string to match, not just a part.
		return VALID_BASE64.matcher(value).matches();
	}

	public Object getCopy() {
		// This class has no instance state, so a new instance is a full copy.
		return new Base64();
	}
	
	/**
	 * Simple test runnable from the command line.
	 * 
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException
	{
		long guid = com.renrilin.utils.UniqueId.generateId();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// DataOutputStream.write(int) writes only the low 8 bits, so a single byte of the id is
		// encoded.
		dos.write((int)guid);
		dos.flush();
		
		String result = new Base64().encode(bos.toByteArray());
		System.out.println(result);
	}
}
