package com.renrilin.crypto;

import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * A collection of methods to help handle RSA public/private keys: generating key pairs, computing checksums and
 * converting keys to and from their Base64, X.509 and PKCS#8 encodings.
 */
public class RSAKeyUtility
{
    private final static String RSA = "RSA";
    private static final Base64 base64 = new Base64();
    private final static KeyFactory keyFactory;
    static
    {
        try
        {
            keyFactory = KeyFactory.getInstance(RSA);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static KeyPair generateKeyPair(int keySize)
    {
        try
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance(RSA);

            g.initialize(keySize, new SecureRandom());

            KeyPair pair = g.generateKeyPair();
            return pair;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a human readable checksum value for the given key.
     */
    public static String getChecksum(PublicKey publicKey)
    {
        return ByteArray.asHex(MD5.generateChecksum(publicKey.getEncoded()));
    }
    /**
     * Returns a human readable Base64 representation of the given key.
     */
    public static String getBase64Encoded(PublicKey publicKey)
    {
        // wrap with an X509PublicKey so both overloads encode public keys the same way
        return getBase64Encoded(new X509PublicKey(publicKey.getEncoded()));
    }
    /**
     * Returns a human readable Base64 representation of the given X509 key.
     */
    public static String getBase64Encoded(X509PublicKey publicKeyX509)
    {
        return base64.encodeWithoutNewlines(publicKeyX509.array());
    }
    /**
     * Returns a wrapped X509PublicKey decoded from the given base64. Unlike {@link #getPublicKey(String)}, this
     * doesn't throw a {@link GeneralSecurityException}.
     */
    public static X509PublicKey getX509PublicKey(String publicKeyBase64)
    {
        return new X509PublicKey(base64.decode(publicKeyBase64));
    }
    /**
     * Returns the public key defined in the human readable Base64 String.
     */
    public static PublicKey getPublicKey(String base64Encoded)
        throws GeneralSecurityException
    {
        byte[] x509Encoded = base64.decode(base64Encoded);
        return getPublicKey(x509Encoded);
    }
    /**
     * Same as the above method, but takes the X509 encoded bytes.
     *
     * @see X509EncodedKeySpec
     */
    public static PublicKey getPublicKey(byte[] x509Encoded)
        throws GeneralSecurityException
    {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Returns a human readable Base64 representation of the private key without newlines.
     */
    public static String getBase64Encoded(PrivateKey privateKey)
    {
        return base64.encodeWithoutNewlines(privateKey.getEncoded());
    }
    /**
     * Returns a human readable Base64 representation of the private key with newlines.
     */
    public static String getBase64EncodedWithNewlines(PrivateKey privateKey)
    {
        return base64.encode(privateKey.getEncoded());
    }
    /**
     * Returns the private key defined in the human readable Base64 String.
     */
    public static PrivateKey getPrivateKey(String base64Encoded)
        throws GeneralSecurityException
    {
        byte[] pkcs8Encoded = base64.decode(base64Encoded);
        return getPrivateKey(pkcs8Encoded);
    }
    /**
     * Same as the above method, but takes the PKCS#8 encoded bytes.
     */
    public static PrivateKey getPrivateKey(byte[] pkcs8Encoded)
        throws GeneralSecurityException
    {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Encoded);
        return keyFactory.generatePrivate(keySpec);
    }
}
