package com.renrilin.utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Centralizes the logic concerning UTF8 so that it doesn't have to be scattered throughout the codebase.
 *
 */
public class Utf8
{

    public static final String UTF8 = "UTF-8";

    /**
     * Encoding is not allowed to return null encoded results, so if the string is null, return an encoded "" instead.
     *
     */
    public static byte[] getBytes(String str) {
        // Null input yields an empty array rather than null, so callers never need to null-check
        // the result.
        byte[] bytes;
        if (str == null) {
            bytes =  "".getBytes();
        } else {
            try {
                // Every Java platform must support UTF-8, so the catch below is not expected to
                // run.
                bytes = str.getBytes(UTF8);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF8 Exception! str="+str, e);
            }
        }
        return bytes;
    }

    public static String newString(byte[] bytes) {
        try {
            return new String(bytes, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF8 Exception! "+Arrays.toString(bytes), e);
        }
    }
}
