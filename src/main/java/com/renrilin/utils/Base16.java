/*
 * Encodes each byte as two symbols by looking up its high and low nibble in a 16-entry table,
 * either the default 0-9a-f or one the caller supplies; decode reverses this by table index.
 * getCopy satisfies Pool.Poolable by giving the new instance the same table list.
 */
package com.renrilin.utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class Base16 implements Pool.Poolable {
    private static final String[] DEFAULT_BASE_TABLE = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    
    private List baseTable;
    
    public Base16() {
        this(DEFAULT_BASE_TABLE);
    }
    
    public Base16(String[] baseTable) {
        // The table must have exactly 16 entries because the nibble indexes run from 0 to 15.
        if (baseTable.length != 16) {
            throw new RuntimeException("Must provide an array with 16 values.");
        }
        this.baseTable = Arrays.asList(baseTable);
    }
    
    public Object getCopy() {
        Base16 copy = new Base16();
        // The copy shares this list; Arrays.asList returns a fixed-size view backed by the
        // original array.
        copy.baseTable = this.baseTable;
        return copy;
    }
    
    /**
     * Converts a byte[] into a Hex string, where order is preserved.
     * @param toEncode
     * @return
     */
    public String encode(final byte[] toEncode) {
        StringBuffer encoded = new StringBuffer();
        int len = toEncode.length;
        for (int i = 0; i < len; i++)
        {
            byte b = toEncode[i];
            // high nibble, looked up in the base table
            encoded.append(baseTable.get((byte) ((b & 0xF0) >> 4)));
            // low nibble, looked up in the base table
            encoded.append(baseTable.get((byte) (b & 0x0F)));
        }
        return encoded.toString();
    }
        
    /**
     * Converts a Hex string converted with this into a byte[].
     * @param toDecode
     * @return
     */
    public byte[] decode(final String toDecode) {
        // do one byte at a time by converting 2 chars to 1 byte.
        byte[] decoded = new byte[toDecode.length() / 2];
        // Each two-character step fills one byte, so an odd-length input reaches chars[i+1] past
        // the end and throws ArrayIndexOutOfBoundsException.
        char[] chars = toDecode.toCharArray();
        int len=chars.length;
        for (int i = 0; i < len; i+=2) {
            // Symbols are matched as single-character strings, case-sensitively; for example, "A"
            // is not found in the default table.
            int first = baseTable.indexOf(Character.toString(chars[i]));
            int second = baseTable.indexOf(Character.toString(chars[i+1]));
            if (first < 0 || second < 0) {
                throw new IllegalArgumentException("Symbol not in base table at index " + (first < 0 ? i : i + 1));
            }
            // combine high and low nibble into one byte
            decoded[i/2] = (byte)((first << 4) | second);
        }
        return decoded;
    }

    /**
     * Prints one id encoded with a custom table, then round-trips a sample string through both the
     * default and the custom table.
     */
    public static void main(final String[] args) {
        Base16 b16 = new Base16(new String[] {"t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h", "4", "2"});
        long guid = com.renrilin.utils.UniqueId.generateId();
        String result = b16.encode((guid + ":1").getBytes());
        System.out.println(result);
        
        System.out.println("Running test w/ default Base16...");
        Base16 base16 = new Base16();
        test(base16);
        System.out.println("------------------");
        System.out.println("Running test w/ ** custom ** Base16...");
        Base16 customBase16 = new Base16(new String[] {"t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h", "4", "2"});
        test(customBase16);
        System.out.println("--DONE--");
    }
    
    private static void test(final Base16 base16) {
        try {
            // The non-ASCII characters encode to bytes of 0x80 or more, which Java treats as
            // negative, so the masking in encode is exercised.
            byte[] bytes = "M192910 asdf©€".getBytes("UTF-8");
            System.out.println("test=M192910 asdf©€, length=" + bytes.length);
            String enc = base16.encode(bytes);
            System.out.println("enc=" + enc);
            byte[] dec = base16.decode(enc);
            for(int i=0; i<dec.length; i++) {
                // toBinaryString sign-extends negative bytes, so those lines print 32 digits.
                System.out.println("["  + i + "]=" + Integer.toBinaryString(dec[i]));
            }
            System.out.println("decoded length=" + dec.length + ", result=" + new String(dec, "UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
    }
}
