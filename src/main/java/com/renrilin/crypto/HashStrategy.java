/*
 * Salted, iterated password hashing with two stored-string formats. The base hash method looks up
 * a MessageDigest, feeds password and salt in the order each subclass's update chooses, then
 * re-digests the result a set number of times. finalize turns the raw result into a stored string,
 * and isValidHash and extractAlgorithm recognize such strings. StandardHashStrategy writes an
 * "{ALG}" prefix followed by Base64 of hash plus salt. C42HashStrategy always uses SHA-1, salt
 * first, and writes Base64(hash):Base64(salt).
 */
package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Base64;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HashStrategy implements Serializable
{
    protected static final long serialVersionUID = -2584867846163326282L;

    /**
     * Shared ready-made strategy instances; each holds only its algorithm name.
     */
    public static final HashStrategy C42 = new C42HashStrategy();

    public static final HashStrategy STANDARD_MD5 = new StandardHashStrategy("MD5");

    public static final HashStrategy STANDARD_SHA = new StandardHashStrategy("SHA-1");

    public static final HashStrategy SHA512 = new StandardHashStrategy("SHA-512");

    final protected static Logger log = Logger.getLogger(HashStrategy.class.getName());

    /**
     * One encoder shared by both subclasses for encoding and decoding.
     */
    final protected static Base64 encoder = new Base64();

    /**
     * JCA digest name; hash passes it to MessageDigest.getInstance, and StandardHashStrategy
     * compares it with extractAlgorithm's result.
     */
    final protected String algorithm;

    public HashStrategy(String algorithm)
    {
        this.algorithm = algorithm;
    }

    abstract boolean isValidHash(String hashSalt);

    abstract void update(MessageDigest digest, byte[] password, byte[] salt);

    abstract String finalize(byte hash[], byte[] salt);

    abstract String extractAlgorithm(String salt);

    /**
     * iterations counts the extra rounds, e.g. 0 gives one digest and 2 gives three in total. The
     * result is raw bytes for finalize.
     */
    byte[] hash(byte[] password, byte[] salt, int iterations)
    {
        MessageDigest digest;
        try
        {
            // A new digest on each call means no digest state is shared between callers.
            digest = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }

        digest.reset();

        update(digest, password, salt);

        byte[] input = digest.digest();

        // Repeatedly hash the output.
        for (int i = 0; i < iterations; i++)
        {
            digest.reset();

            input = digest.digest(input);
        }
        return input;
    }

    public static class StandardHashStrategy extends HashStrategy
    {
        private static final long serialVersionUID = -3237495999929647299L;

        /**
         * find() is used with this pattern, so the prefix may appear anywhere in the string, e.g.
         * "{SSHA}..." yields the group "SSHA".
         */
        public static Pattern ALG_PATTERN = Pattern.compile("\\{(MD5|SMD5|SHA|SSHA|SHA-512|SSHA-512)\\}");

        public StandardHashStrategy(String algorithm)
        {
            super(algorithm);
        }

        public boolean isValidHash(String hashSalt)
        {
            String hashAlgorithm = extractAlgorithm(hashSalt);
            return LangUtils.equals(algorithm, hashAlgorithm);
        }

        /**
         * Password first, then salt; C42HashStrategy uses the reverse order.
         */
        void update(MessageDigest digest, byte[] password, byte[] salt)
        {
            digest.update(password);
            digest.update(salt);
        }

        String finalize(byte[] hash, byte[] salt)
        {
            // Hash bytes first, then salt, e.g. a 20-byte SHA-1 digest with an 8-byte salt makes
            // 28 bytes to encode.
            byte[] merged = new byte[hash.length + salt.length];

            // Copy the raw hash into the merged array.
            for (int i = 0; i < hash.length; i++)
            {
                merged[i] = hash[i];
            }

            // Now copy in the salt.
            for (int i = 0; i < salt.length; i++)
            {
                merged[hash.length + i] = salt[i];
            }

            // Gives the label for the prefix: "SHA-1" becomes "SHA", while "MD5" and "SHA-512"
            // stay the same, since "SHA-512" contains no "-1".
            String alg = algorithm.replaceAll("-1", "");

            // Salted output gets an "S" label, e.g. "{SSHA}", and an empty salt leaves "{SHA}".
            if (salt.length > 0)
            {
                alg = "S" + alg;
            }

            return "{" + alg + "}" + encoder.encodeWithoutNewlines(merged);
        }

        String extractAlgorithm(String hashSalt)
        {
            String s = null;

            Matcher m = ALG_PATTERN.matcher(hashSalt);
            if (m.find())
            {
                String a = m.group(1);

                // The order of the tests matters: "SMD5" ends in MD5, "SSHA" ends in SHA, and
                // "SHA-512" ends in neither, so it reaches the third test.
                if (a.endsWith("MD5"))
                {
                    s = "MD5";
                }
                else if (a.endsWith("SHA"))
                {
                    s = "SHA-1";
                }
                else if (a.endsWith("SHA-512"))
                {
                    s = "SHA-512";
                }
                else
                {
                    log.warn("Hashing algorithm found, but not supported yet: " + a);
                }
            }
            else
            {
                // With no prefix, the string is read as Base64 of a bare digest and named by its
                // length: 16 bytes gives MD5, 20 gives SHA-1, and any other length gives null.
                byte[] hashSaltBytes = encoder.decode(hashSalt);
                if (hashSaltBytes.length == 16 /* bytes */)
                {
                    s = "MD5";
                }
                else if (hashSaltBytes.length == 20 /* bytes */)
                {
                    s = "SHA-1";
                }
            }

            return s;
        }
    }

    public static class C42HashStrategy extends HashStrategy
    {
        private static final long serialVersionUID = 4792512833885705571L;

        public C42HashStrategy()
        {
            super("SHA-1");
        }

        public boolean isValidHash(String hashSalt)
        {
            // matches() tests the whole string: it needs "=:" somewhere and a final "=", so both
            // Base64 parts must end in padding, e.g. "abc=:def=" passes. In standard Base64 a
            // 20-byte SHA-1 hash always ends in one "=".
            return LangUtils.hasValue(hashSalt) ? hashSalt.matches(".*=:.*=") : false;
        }

        void update(MessageDigest digest, byte[] password, byte[] salt)
        {
            // Salt first, then password; the reverse of StandardHashStrategy.
            digest.update(salt);
            digest.update(password);
        }

        String finalize(byte[] hash, byte[] salt)
        {
            String hashString = encoder.encodeWithoutNewlines(hash);
            String saltString = encoder.encodeWithoutNewlines(salt);

            // Writes the stored form that isValidHash looks for, with ":" between the two Base64
            // parts.
            return hashString + ":" + saltString;
        }

        String extractAlgorithm(String hash)
        {
            // C42 hashes always use SHA-1
            return "SHA-1";
        }
    }
}
