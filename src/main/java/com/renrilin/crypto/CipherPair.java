/*
 * Adapts a pair of ready-initialized JCE Cipher objects to ICipherPair. Every encrypt or decrypt
 * overload is a single doFinal call made while holding a lock on the matching Cipher, and any
 * failure is wrapped in CryptoException. Subclasses use the protected constructor, build each
 * Cipher with initCipher, and must call setCiphers before any operation. The static getSizedKey
 * trims or checks key bytes and is also used by Blowfish448.
 */
package com.renrilin.crypto;

import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * An encryption cipher and its corresponding decryption cipher.
 */
public class CipherPair implements ICipherPair
{
    /**
     * Both ciphers stay null until setCiphers runs; each also serves as the lock for calls that
     * use it.
     */
    private Cipher decryptionCipher;
    private Cipher encryptionCipher;
    private final int keySizeInBits;

    /**
     * Leaves the ciphers unset, so a subclass must call setCiphers before the first operation or
     * toString.
     */
    protected CipherPair(int keySizeInBits)
    {
        this.keySizeInBits = keySizeInBits;
    }
    public CipherPair(Cipher encryptionCipher, Cipher decryptionCipher, int keySizeInBits)
    {
        this(keySizeInBits);
        setCiphers(encryptionCipher, decryptionCipher);
    }

    protected void setCiphers(Cipher encryptionCipher, Cipher decryptionCipher)
    {
        // Checked only when assertions are enabled. It requires both ciphers to report the same
        // transformation string, e.g. "AES/CBC/PKCS5Padding" on each.
        assert encryptionCipher.getAlgorithm().equals(decryptionCipher.getAlgorithm());

        this.encryptionCipher = encryptionCipher;
        this.decryptionCipher = decryptionCipher;
    }

    /**
     * Creates a cipher for the given transformation and initializes it with the given mode, key and IV.
     */
    protected Cipher initCipher(String transformation, int mode, Key key, IvParameterSpec iv)
        throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        Cipher cipher = Cipher.getInstance(transformation);
        // The cipher comes back already initialized, so it can go straight to setCiphers.
        cipher.init(mode, key, iv);

        return cipher;
    }

    @Override
    public byte[] encrypt(byte[] data)
        throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // In JCE, doFinal returns the Cipher to its initialized state, so each call
                // encrypts an independent message with the same key and IV. The lock keeps calls
                // from different threads from interleaving on that state.
                return encryptionCipher.doFinal(data);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen)
        throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                return encryptionCipher.doFinal(input, inputOffset, inputLen);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // An output array too short from outputOffset raises ShortBufferException, which
                // is wrapped like any other failure.
                return encryptionCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output)
        throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // Unlike Blowfish448, the JCE ByteBuffer doFinal moves both buffer positions
                // itself and also accepts direct buffers.
                return encryptionCipher.doFinal(input, output);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public int getEncryptOutputSize(int inputLen)
    {
        synchronized (encryptionCipher)
        {
            // The JCE figure may exceed the bytes actually produced; use the count returned by
            // encrypt.
            return encryptionCipher.getOutputSize(inputLen);
        }
    }

    @Override
    public byte[] decrypt(byte[] encData)
        throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                // Padding failures are wrapped in CryptoException here, whereas Blowfish448
                // rethrows its own padding exception unwrapped.
                return decryptionCipher.doFinal(encData);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen)
        throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(input, inputOffset, inputLen);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output)
        throws CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.doFinal(input, output);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public int getDecryptOutputSize(int inputLen)
    {
        synchronized (decryptionCipher)
        {
            // As with encryption, this can be larger than the plaintext, since the padding length
            // is not known until decryption.
            return decryptionCipher.getOutputSize(inputLen);
        }
    }

    @Override
    public int getKeySizeInBits()
    {
        return keySizeInBits;
    }

    /**
     * Returns a byte array that is the correct length for the encryption algorithm being used.
     * If the given key is too long, it is truncated.
     * If it is too short, a runtime exception is thrown.
     */
    protected byte[] getSizedKey(byte[] key)
    {
        // Passes true, so a key shorter than the configured size throws instead of passing
        // through.
        return getSizedKey(key, keySizeInBits, true);
    }
    /**
     * Returns a byte array that is the correct length for the encryption algorithm being used.
     * If the given key is too long, it is truncated.
     * If it is too short and keySizeRequired is true, a runtime exception is thrown.
     */
    public static byte[] getSizedKey(byte[] key, int keySizeInBits, boolean keySizeRequired)
    {
        // Integer division drops leftover bits, e.g. 128 gives 16 bytes and 100 gives 12.
        int len = keySizeInBits / 8;

        // e.g. a 10-byte key at 128 bits throws when required; without the requirement the same
        // key is returned unchanged.
        if (keySizeRequired && key.length < len)
        {
            throw new RuntimeException("Invalid key.length=" + key.length + ", keySizeInBits=" + keySizeInBits);
        }

        // Only the leading bytes are kept, e.g. a 20-byte key at 128 bits keeps bytes 0 to 15. A
        // key of exactly the right length is returned as the same array, not a copy.
        if (key.length > len)
        {
            byte[] tmp = new byte[len];
            System.arraycopy(key, 0, tmp, 0, len);
            key = tmp;
        }

        return key;
    }

    @Override
    public String toString()
    {
        // Calls getAlgorithm on both ciphers, so setCiphers must have run first.
        return LangUtils.getClassShortName(getClass()) + "[encryptionCipher=" + encryptionCipher.getAlgorithm()
                + ", decryptionCipher=" + decryptionCipher.getAlgorithm() + "]";
    }
}
