package com.renrilin.utils;

/**
 * Used primarily to manipulate text for pretty display.
 */
public class PrettyPrinter {
    /**
     * Dumps a byte array to a pretty formatted hex string. NO delimiter and spaces every 4 bytes.
     */
    public static String dumpString(byte[] value) {
        String vs = null;
        if (null == value) {
            vs = "(null)";
        }
        else {
            StringBuffer hs = new StringBuffer();
            for (int i = 0; i < value.length; ++i) {
                // Masking with 0xFF keeps negative bytes to two hex digits, e.g. -1 becomes "ff"
                // rather than "ffffffff".
                String s = Integer.toHexString(value[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                hs.append(s);
                if ((i + 1) % 4 == 0) {
                    hs.append(" "); // put a space every four bytes
                }
            }
            // Trim drops the trailing space added when the length is a multiple of 4. For example,
            // {1,2,3,4,5} gives "01020304 05".
            vs = hs.toString().trim();
        }
        return vs;
    }

}
