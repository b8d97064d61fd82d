/*
 * Hashes passwords and checks cleartext against stored hashes. Each hasher pairs a HashStrategy,
 * which digests and formats the result, with a SaltStrategy, which makes and recovers salt. Three
 * shared presets are chosen either by algorithm name or by recognising a stored hash.
 * checkPassword recovers the salt from the stored value, rehashes the cleartext with the same
 * hasher and compares the strings. The salt strategy reads the algorithm through the hash
 * strategy, so the setters keep both pointing at the same HashStrategy.
 */
package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringHasher implements Serializable {

    private static final long serialVersionUID = 1686355972725139707L;
    private static final Logger log = LoggerFactory.getLogger(StringHasher.class.getName());
    public static final String ALGORITHM_SHA = "SHA-1";
    public static final String ALGORITHM_SHA512 = "SHA-512";
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_C42 = "C42";
    /**
     * The C42 preset digests with SHA-1 over 4242 iterations, while the two standard presets pass
     * 0 iterations to their hash strategies. Each preset builds its own SaltStrategy instance, so
     * linking a hash strategy into one leaves the others untouched.
     */
    public static final StringHasher C42 = new StringHasher("C42 Hasher", ALGORITHM_SHA, HashStrategy.C42,
        SaltStrategy.buildC42(), 4242);
    public static StringHasher STANDARD_MD5 = new StringHasher("Standard MD5 Hasher", ALGORITHM_MD5,
        HashStrategy.STANDARD_MD5, SaltStrategy.buildStandard(), 0);
    public static StringHasher STANDARD_SHA = new StringHasher("Standard SHA-1 Hasher", ALGORITHM_SHA,
        HashStrategy.STANDARD_SHA, SaltStrategy.buildStandard(), 0);

    private HashStrategy hashStrategy;

    private SaltStrategy saltStrategy;

    private int iterations;

    /**
     * This digest name is used by verifyMethodsExist and in log and error messages. The
     * constructor always replaces the default through setAlgorithm.
     */
    private String algorithm = ALGORITHM_SHA;

    private final String name;

    public StringHasher(String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy,
            int iterations) {
        this.name = name;
        setAlgorithm(algorithm);
        setHashStrategy(hashStrategy);
        setSaltStrategy(saltStrategy);
        setIterations(iterations);
    }

    /**
     * Returns true when something is missing, not when everything is present. The MessageDigest
     * lookup is tried only after SHA1PRNG is found, and errors go to the Logger argument rather
     * than the class logger.
     */
    public boolean verifyMethodsExist(Logger log) {
        boolean hasErrors = false;

        boolean saAlgorithm = SecureRandomUtil.verifyAlgorithm();
        if (!saAlgorithm) {
            log
                .error("Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
            hasErrors = true;
        } else {
            try {
                MessageDigest.getInstance(this.algorithm);
            } catch (NoSuchAlgorithmException e) {
                log.error("Unable to validate passwords or create password hashes. " + "Missing library, MessageDigest.getInstance(\""
                        + ALGORITHM_SHA + "\").");
                hasErrors = true;
            }
        }
        return hasErrors;
    }

    /**
     * Maps "MD5", "SHA-1" and "C42" to the shared presets and throws for any other name. The C42
     * preset still reports SHA-1 as its algorithm, because setAlgorithm rejects "C42".
     */
    public static StringHasher getInstance(String algorithm) {

        final StringHasher hasher;

        if (LangUtils.equals(algorithm, ALGORITHM_MD5)) {
            hasher = STANDARD_MD5;
        } else if (LangUtils.equals(algorithm, ALGORITHM_SHA)) {
            hasher = STANDARD_SHA;
        } else if (LangUtils.equals(algorithm, ALGORITHM_C42)) {
            hasher = C42;
        } else {
            throw new DebugRuntimeException("Unknown " + StringHasher.class.getSimpleName() + " - " + algorithm);
        }
        return hasher;
    }

    /**
     * Order matters when more than one strategy would accept a value: C42 is tried first, then
     * MD5, then SHA-1, and the first match wins. Null means no preset recognises the string.
     */
    public static StringHasher getInstanceFromHash(String hashedPw) {
        StringHasher hasher = null;
        if (C42.isValidHash(hashedPw)) {
            hasher = C42;
        } else if (STANDARD_MD5.isValidHash(hashedPw)) {
            hasher = STANDARD_MD5;
        } else if (STANDARD_SHA.isValidHash(hashedPw)) {
            hasher = STANDARD_SHA;
        } else {
            log.trace("Unable to determine algorithm for hashed password.");
        }
        return hasher;
    }

    /**
     * A value that a preset recognises as a hash is returned unchanged; anything else is replaced
     * by four asterisks.
     */
    public static String logPassword(String password) {
        StringHasher pwHasher = getInstanceFromHash(password);
        return pwHasher == null ? "****" : password;
    }

    public static boolean checkPassword(String clearPassword, String storedPasswordHash) {
        boolean success = false;
        if (LangUtils.hasValue(clearPassword) && LangUtils.hasValue(storedPasswordHash)) {
            StringHasher pwHasher = getInstanceFromHash(storedPasswordHash);
            // A stored value that no preset recognises is compared as plain text, so "admin"
            // matches a stored "admin".
            if (pwHasher == null) {
                if (LangUtils.equals(clearPassword, storedPasswordHash)) {
                    success = true;
                }
            } else {
                {
                    byte[] salt = pwHasher.getSalt(storedPasswordHash);
                    String checkHash = pwHasher.hash(clearPassword, salt);

                    // Remove algorithm spec from beginning of hash if provided
                    if (!storedPasswordHash.startsWith("{")) {
                        checkHash = checkHash.replaceFirst("\\{(SMD5|MD5|SSHA|SHA|SHA-512)\\}", "");
                    }

                    log.trace("Comparing password hashes using " + pwHasher.algorithm);
                    if (checkHash.equals(storedPasswordHash)) {
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Only SHA-1, MD5 and SHA-512 are accepted. Anything else, null included, throws
     * IllegalArgumentException and leaves the field unchanged.
     */
    public void setAlgorithm(String algorithm) {
        if (ALGORITHM_SHA.equals(algorithm) || ALGORITHM_MD5.equals(algorithm) || ALGORITHM_SHA512.equals(algorithm)) {
            this.algorithm = algorithm;
        } else {
            throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
        }
    }

    public void setSaltStrategy(SaltStrategy strategy) {
        this.saltStrategy = strategy;
        if (hashStrategy != null) {
            saltStrategy.setHashStrategy(this.hashStrategy);
        }
    }

    /**
     * Pushes the new strategy into the salt strategy first when one exists. During construction
     * none exists yet, so setSaltStrategy makes the link instead.
     */
    public void setHashStrategy(HashStrategy strategy) {
        if (saltStrategy != null) {
            saltStrategy.setHashStrategy(strategy);
        }
        this.hashStrategy = strategy;
    }

    public byte[] getSalt(String hashSalt) {
        return saltStrategy.extractSalt(hashSalt);
    }

    public void setIterations(int iters) {
        this.iterations = iters;
    }

    public boolean isValidHash(String hashSalt) {
        return hashStrategy.isValidHash(hashSalt);
    }

    public String hash(String password) {
        return hash(Utf8.getBytes(password));
    }

    /**
     * Uses a newly generated salt, so with the presets two calls on the same password give
     * different strings.
     */
    public String hash(byte[] password) {
        byte[] bSalt = saltStrategy.generateSalt();
        return hash(password, bSalt);
    }

    public String hash(String password, byte[] salt) {
        return hash(Utf8.getBytes(password), salt);
    }

    /**
     * A null password throws, an empty one returns null rather than a hash, and a null salt
     * becomes the empty array. Any failure inside the hash strategy, errors included, is rethrown
     * as a RuntimeException naming the algorithm.
     */
    public String hash(byte[] password, byte[] salt) {
        if (password == null) {
            throw new IllegalArgumentException("Unable to create password hash. The password is null.");
        }

        if (password.length == 0) {
            return null;
        }

        byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
        if (salt != null) {
            bSalt = salt;
        }
        try {
            byte[] hash = hashStrategy.hash(password, bSalt, iterations);
            return hashStrategy.finalize(hash, bSalt);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, e);
        }
    }

    /**
     * Prints sample hashes of "admin" for each preset and runs compare over fixed stored values.
     * It then checks a stored C42 value, and a fresh C42 hash round trip, through checkPassword.
     */
    public static void main(String args[]) {

        System.out.println("C42        salt exmaple: " + C42.hash("admin"));
        System.out.println("MD5        salt example: " + STANDARD_MD5.hash("admin"));
        System.out.println("SHA        salt example: " + STANDARD_SHA.hash("admin"));

        compare("admin", "admin");
        compare("yomomma", "asdfdf");
        compare("yomomma", "V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SMD5}pD8QeaE5Iz96lTiYpUvlkq8WLG4=");
        compare("yomomma", "{SMD5}PMwKHExqc6ahkkIY/nlaPPgRJrTb7xhg");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SSHA}A2KauZuQtGO0fTlhKBzMtcmOSxXtdwV6");
        compare("yomomma", "{SSHA}zbKEEGR133PwCQegYaflxQGd9y4KOR1XPfEL3g==");
        compare("yomomma", "ERa6r2bWbbLNtMQnDuhVAl6aV4s=");
        compare("yomomma", "{SHA}ERa6r2bWbbLNtMQnDuhVAl6aV4s=");

        final StringHasher c42Hasher = C42;
        if (checkPassword("admin", "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10=")) {
            System.out.println("C42 password compare with an existing generated password works.");
        } else {
            System.out.println("!!! Oops. C42 password compare failed!");
        }
        String hash = c42Hasher.hash("yomomma");
        if (checkPassword("yomomma", hash)) {
            System.out.println("C42 password generation and compare works.");
        } else {
            System.out.println("!!! Oops. C42 password generation and compare failed!");
        }

    }

    private static void compare(String clearPassword, String hashedPassword) {
        if (checkPassword(clearPassword, hashedPassword)) {
            System.out.println(hashedPassword + " matches.");
        } else {
            System.out.println("!!! Oops. " + hashedPassword + " is not a hash for " + clearPassword);
        }
    }

    @Override
    public String toString() {
        return this.name;
    }

}
