/*
 * Makes and checks a short 4-byte code for a payload: SHA-256 over the optional key followed by
 * the payload, cut to its first 4 bytes. validateMAC rebuilds the code and compares it byte by
 * byte.
 */
package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Arrays1_6;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A small utility class that helps with hashing.
 */
public class HashUtility {
    public static final Logger log = Logger.getLogger(HashUtility.class.getName());

    public static byte[] generateMAC(byte[] key, byte[] payload) {
        // A null payload fails before any hashing; validateMAC passes this exception on to its
        // caller.
        if (payload == null) {
            throw new DebugRuntimeException("Could not generate hash. Invalid payload.");
        }

        byte[] mac;

        // An empty payload yields a fixed all-zero 4-byte MAC.
        if (payload.length == 0) {
            mac = new byte[] {0x00, 0x00, 0x00, 0x00};
        }
        else {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                // Without a key the code is just the first 4 bytes of SHA-256(payload); with one,
                // the key bytes come first in the digest input.
                if (key != null) {
                    digest.update(key);
                }
                // Keeps the first 4 of the 32 digest bytes.
                mac = Arrays1_6.copyOf(digest.digest(payload), 4);
            }
            catch (Exception ex) {
                throw new DebugRuntimeException(ex.getMessage());
            }
        }
        return mac;
    }

    public static boolean validateMAC(byte[] key, byte[] payload, byte[] compareMAC) {
        byte[] digest = generateMAC(key, payload);
        // Arrays.equals gives false for a null compareMAC or one of a different length, e.g. a
        // full 32-byte digest never matches.
        return Arrays.equals(digest, compareMAC);
    }
}
