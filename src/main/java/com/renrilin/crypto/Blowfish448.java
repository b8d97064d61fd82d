/*
 * Wraps a Blowfish CBC-with-padding engine behind ICipherPair. The constructor trims the key with
 * CipherPair.getSizedKey and builds two engine objects from the same key and the shared IV, one
 * for encrypting and one for decrypting. Each call locks only the engine it uses, so an encrypt
 * and a decrypt do not block each other, but two encrypts on one instance run one at a time. The
 * ByteBuffer overloads map buffer positions onto their backing arrays, call the array form, then
 * move the positions forward. The static generateKey makes fresh key bytes through the JCE
 * KeyGenerator.
 */
package com.renrilin.crypto;

import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric encryption using the Blowfish algorithm (key sizes up to 448 bits).
 */
public class Blowfish448 implements ICipherPair
{
    /**
     * JCE algorithm name, used only by generateKey to look up a KeyGenerator.
     */
    private final static String BLOWFISH = "Blowfish";

    /**
     * Largest size the constructor accepts; is448 tests for exactly this value.
     */
    public final static int KEYLEN_448_BIT = 448;

    /**
     * One IV shared by every instance; both engines in the constructor are given its bytes.
     */
    private static final IvParameterSpec IV_PARAMETERS =
        new IvParameterSpec(new byte[] { 12, 34, 56, 78, 90, 87, 65, 43 });

    /**
     * The requested size, not the measured one: a key shorter than this passes through getSizedKey
     * unchanged, so this value can exceed the key's own bit count.
     */
    private final int keySizeInBits;
    /**
     * Encryption and decryption use separate objects so that each can be locked on its own.
     */
    private BlowfishCBCWithPadding encryptionCipher;
    private BlowfishCBCWithPadding decryptionCipher;

    public Blowfish448(byte[] key)
    {
        // The size comes from the whole key, e.g. a 56-byte key gives 448 bits and passes, while a
        // 57-byte key gives 456 and is rejected by the check below.
        this(key, key.length * 8);
    }
    public Blowfish448(byte[] key, int keySizeInBits)
    {
        try
        {
            // This runs only when assertions are enabled; without them a null key fails inside
            // getSizedKey and the catch below wraps that failure.
            assert key != null;

            // Only an upper bound is checked, e.g. 448 passes and 449 throws. The throw is inside
            // the try, so the caller gets it wrapped as the cause of a "CRYPTO ERROR" exception.
            if (keySizeInBits > Blowfish448.KEYLEN_448_BIT)
            {
                throw new RuntimeException("Invalid keySizeInBits=" + keySizeInBits);
            }

            this.keySizeInBits = keySizeInBits;

            // With false, shorter keys are kept as given and longer ones are cut to
            // keySizeInBits/8 bytes, e.g. a 64-byte key at 448 bits keeps its first 56 bytes.
            byte[] sizedKey = CipherPair.getSizedKey(key, keySizeInBits, false);

            encryptionCipher = new BlowfishCBCWithPadding(sizedKey, IV_PARAMETERS.getIV());
            decryptionCipher = new BlowfishCBCWithPadding(sizedKey, IV_PARAMETERS.getIV());
        }
        catch (Exception e)
        {
            // Every failure becomes unchecked, so the constructors declare no checked exceptions.
            throw new RuntimeException("CRYPTO ERROR: ", e);
        }
    }

    @Override
    public int getKeySizeInBits()
    {
        return keySizeInBits;
    }

    /**
     * Returns true if this instance is 448-bit encryption.
     */
    public boolean is448()
    {
        return getKeySizeInBits() == KEYLEN_448_BIT;
    }

    @Override
    public final int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // encryptFinal takes the length last, unlike this method's parameter order; its
                // return value is the number of bytes written.
                return encryptionCipher.encryptFinal(input, inputOffset, output, outputOffset, inputLen);
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public final byte[] encrypt(byte[] input, int inputOffset, int inputLen)
        throws CryptoException
    {
        try
        {
            synchronized (encryptionCipher)
            {
                // The size query and the encryption share one lock hold, and the array is returned
                // at exactly the reported size.
                int outputSize = encryptionCipher.getEncryptOutputSize(inputLen);
                byte[] output = new byte[outputSize];

                encryptionCipher.encryptFinal(input, inputOffset, output, 0, inputLen);

                return output;
            }
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public final byte[] encrypt(byte[] input)
        throws CryptoException
    {
        // A null input fails here with a NullPointerException, outside the CryptoException
        // wrapping.
        return encrypt(input, 0, input.length);
    }
    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output)
        throws CryptoException
    {
        int inPos = input.position();
        int inLen = input.remaining();
        int outPos = output.position();

        // Only array-backed buffers work here, because array() throws for direct or read-only
        // buffers. arrayOffset converts a position into an index in the backing array, e.g. a
        // slice at offset 10 with position 2 starts at index 12. The positions move only after
        // encrypt returns, so a failure leaves both buffers unchanged.
        int numBytes = encrypt(input.array(), input.arrayOffset() + inPos, inLen, output.array(), output.arrayOffset() + outPos);

        ((Buffer) input).position(inPos + inLen);
        ((Buffer) output).position(outPos + numBytes);

        return numBytes;
    }
    @Override
    public final int getEncryptOutputSize(int inputLen)
    {
        synchronized (encryptionCipher)
        {
            return encryptionCipher.getEncryptOutputSize(inputLen);
        }
    }

    @Override
    public final int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                return decryptionCipher.decryptFinal(input, inputOffset, output, outputOffset, inputLen);
            }
        }
        catch (BlowfishCBCWithPadding.InvalidPaddingException e)
        {
            // Padding errors are rethrown as they are so callers can tell them apart; all other
            // failures are wrapped. This catch must come before the general one, or Java rejects
            // the later clause as unreachable.
            throw e;
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }

    @Override
    public final byte[] decrypt(byte[] input, int inputOffset, int inputLen)
        throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        try
        {
            synchronized (decryptionCipher)
            {
                // The buffer is sized from the engine's estimate. The result is then cut to the
                // count decryptFinal reports, e.g. a count of 11 returns only the first 11 bytes.
                int outputSize = decryptionCipher.getDecryptOutputSize(inputLen);
                byte[] output = new byte[outputSize];

                int numDec = decryptionCipher.decryptFinal(input, inputOffset, output, 0, inputLen);

                byte[] result = new byte[numDec];
                System.arraycopy(output, 0, result, 0, numDec);

                return result;
            }
        }
        catch (BlowfishCBCWithPadding.InvalidPaddingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CryptoException("CRYPTO ERROR: ", e);
        }
    }
    @Override
    public final byte[] decrypt(byte[] input)
        throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException
    {
        return decrypt(input, 0, input.length);
    }
    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output)
        throws CryptoException
    {
        int inPos = input.position();
        int inLen = input.remaining();
        int outPos = output.position();

        // Uses the same position-to-array mapping and the same rule of moving positions only after
        // success as the encrypt overload.
        int numBytes = decrypt(input.array(), input.arrayOffset() + inPos, inLen, output.array(), output.arrayOffset() + outPos);

        ((Buffer) input).position(inPos + inLen);
        ((Buffer) output).position(outPos + numBytes);

        return numBytes;
    }
    @Override
    public final int getDecryptOutputSize(int inputLen)
    {
        synchronized (decryptionCipher)
        {
            return decryptionCipher.getDecryptOutputSize(inputLen);
        }
    }

    /**
     * Generates a key for the Blowfish algorithm.
     */
    public final static byte[] generateKey(int keysize)
    {
        // Accepts 128 to 448 bits inclusive, a narrower range than the constructor allows, e.g. 64
        // is rejected here.
        if (keysize < 128 || keysize > 448)
        {
            throw new RuntimeException("Invalid keysize=" + keysize);
        }

        try
        {
            KeyGenerator keygen = KeyGenerator.getInstance(BLOWFISH);
            keygen.init(keysize);

            // Returns the raw key bytes, in the form the byte[] constructors take.
            return keygen.generateKey().getEncoded();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("Unable to generate Blowfish key, " + e.getMessage());
        }
    }
}
