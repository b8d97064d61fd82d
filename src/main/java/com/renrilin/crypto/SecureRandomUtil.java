package com.renrilin.crypto;

import com.renrilin.logging.Logger;
import com.renrilin.utils.SystemProperties;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Shared SHA1PRNG SecureRandom, optionally seeded when the "c42.seed.random" system property is set.
 */
public final class SecureRandomUtil {

    private final static int SEED_LEN = 1024;

    private static final Logger log = Logger.getLogger(SecureRandomUtil.class.getName());

    private static final SecureRandom instance;

    private static byte[] seedBytes;

    static {
        try {
            instance = SecureRandom.getInstance("SHA1PRNG");
            boolean seed = SystemProperties.getOptionalBoolean("c42.seed.random", false);
            if (seed) {
                SecureRandom r = new SecureRandom();
                seedBytes = new byte[SEED_LEN];
                r.nextBytes(seedBytes);
            } else {
                seedBytes = null;
            }
            log.info("SecureRandom instance CREATED." + (seed ? " SEED=true" : ""));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks that the random generator is available.
     */
    public static boolean verifyAlgorithm() {
        boolean result = true;
        String algorithm = "SHA1PRNG";
        try {
            SecureRandom.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            result = false;
        }
        return result;
    }

    /**
     * Blocking version of {@link SecureRandom#nextBytes(byte[])} using static instance.
     * @param bytes
     */
    synchronized public static void nextBytes(byte[] bytes) {
        if (seedBytes != null) {
            instance.setSeed(seedBytes);
        }
        instance.nextBytes(bytes);
    }

    /**
     * Blocking version of {@link SecureRandom#nextLong()} using static instance.
     * @return long
     */
    synchronized public static long nextLong() {
        if (seedBytes != null) {
            instance.setSeed(seedBytes);
        }
        return instance.nextLong();
    }

    /**
     * Blocking version of instance create using a new instance
     * @return SecureRandom
     * @throws NoSuchAlgorithmException
     */
    public static SecureRandom getNewInstance() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        if (seedBytes != null) {
            byte[] instanceSeed = new byte[SEED_LEN];
            nextBytes(instanceSeed);
            sr.setSeed(instanceSeed);
        }
        return sr;
    }

}
