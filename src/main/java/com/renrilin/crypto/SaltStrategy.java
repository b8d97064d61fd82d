/*
 * Produces and recovers the salt bytes of password hashes. Each subclass decides how salt is
 * stored inside a hash string, and generateSalt supplies the salt for a new hash.
 * StandardSaltStrategy asks its hashStrategy which digest a string names, so that field must be
 * set before extractSalt runs; StringHasher links the two when either is set.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public abstract class SaltStrategy implements Serializable {
    private static final long serialVersionUID = 2729973209996269634L;
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    protected static final Base64 encoder = new Base64();

    public static SaltStrategy buildStandard() {
        return new StandardSaltStrategy();
    }

    public static SaltStrategy buildC42() {
        return new C42SaltStrategy();
    }

    public static SaltStrategy buildNoSalt() {
        return new NoSaltStrategy();
    }

    public HashStrategy hashStrategy;

    /**
     * Returns eight bytes from the shared SecureRandomUtil generator in a new array on each call,
     * so two hashes of one password get different salts.
     */
    public byte[] generateSalt() {
        byte[] bSalt = new byte[8];
        SecureRandomUtil.nextBytes(bSalt);
        return bSalt;
    }

    public void setHashStrategy(HashStrategy hashStrategy) {
        this.hashStrategy = hashStrategy;
    }

    public abstract byte[] extractSalt(String hashSalt);

    public static class NoSaltStrategy extends SaltStrategy {

        private static final long serialVersionUID = 1413260935481822212L;

        @Override
        public byte[] extractSalt(String hashSalt) {
            return EMPTY_BYTE_ARRAY;
        }

        @Override
        public byte[] generateSalt() {
            return EMPTY_BYTE_ARRAY;
        }

    }

    public static class StandardSaltStrategy extends SaltStrategy {

        private static final long serialVersionUID = -4068760372018448448L;

        @Override
        public byte[] extractSalt(String hashSalt) {
            if (!LangUtils.hasValue(hashSalt)) {
                return EMPTY_BYTE_ARRAY;
            }

            // Drops the brace-wrapped algorithm tag before Base64 decoding. The pattern is greedy,
            // so it removes everything from the first opening brace to the last closing brace.
            String value = hashSalt.replaceFirst("\\{.*\\}", "");

            byte[] hashSaltBytes = encoder.decode(value);
            byte[] saltBytes = EMPTY_BYTE_ARRAY;

            String alg = hashStrategy.extractAlgorithm(hashSalt);
            if (alg == null) {
                return EMPTY_BYTE_ARRAY;
            }

            // The salt follows the digest bytes
            int numBytes = 0;
            // The salt is whatever follows the digest: its length is the decoded length minus 16
            // for MD5 or 20 for SHA-1. For example, 28 decoded bytes under SHA-1 give an 8-byte
            // salt copied from indexes 20 to 27. Any other algorithm leaves numBytes at zero,
            // which returns no salt.
            if (StringHasher.ALGORITHM_MD5.equals(alg)) {
                numBytes = hashSaltBytes.length - 16;
            } else if (StringHasher.ALGORITHM_SHA.equals(alg)) {
                numBytes = hashSaltBytes.length - 20;
            }
            if (numBytes <= 0) {
                return EMPTY_BYTE_ARRAY;
            }
            saltBytes = new byte[numBytes];
            int i;
            for (i = hashSaltBytes.length - saltBytes.length; i < hashSaltBytes.length; i++) {
                saltBytes[i - (hashSaltBytes.length - saltBytes.length)] = hashSaltBytes[i];
            }

            return saltBytes;
        }

    }

    public static class C42SaltStrategy extends SaltStrategy {

        private static final long serialVersionUID = 7241427244501989098L;

        @Override
        public byte[] extractSalt(String hashSalt) {
            if (LangUtils.hasValue(hashSalt)) {
                // Only exactly two non-empty parts around a colon yield a salt, the Base64-decoded
                // second part. "a:b:c" splits into three parts and "a:" into one, because split
                // drops trailing empty strings, and both return the empty array.
                String[] hashSaltArray = hashSalt.split(":");
                if (hashSalt != null && hashSaltArray.length == 2 &&
                        LangUtils.hasValue(hashSaltArray[0]) && LangUtils.hasValue(hashSaltArray[1])) {
                    return encoder.decode(hashSaltArray[1]);
                }
            }
            return EMPTY_BYTE_ARRAY;
        }

    }

}
