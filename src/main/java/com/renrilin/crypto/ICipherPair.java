package com.renrilin.crypto;

import java.nio.ByteBuffer;

/**
 * Interface for an encryption and decryption cipher.
 */
public interface ICipherPair
{
    /**
     * Returns the size of the key in number of bits.
     */
    public int getKeySizeInBits();

    /**
     * Encrypts and returns the given array.
     */
    public byte[] encrypt(byte[] data) throws CryptoException;
    /**
     * Encrypts the given array.
     */
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException;
    /**
     * Encrypts the given array.
     */
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws CryptoException;
    /**
     * Encrypts the given buffer.
     * @return the number of encrypted bytes
     */
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;
    /**
     * Returns the output size of a corresponding encrypt using the given input size.
     */
    public int getEncryptOutputSize(int inputLen);

    /**
     * Decrypts and returns the given array.
     */
    public byte[] decrypt(byte[] encData) throws CryptoException;
    /**
     * Decrypts the given array.
     */
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException;
    /**
     * Decrypts the given array.
     */
    public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws CryptoException;
    /**
     * Decrypts the given buffer.
     * @return the number of decrypted bytes
     */
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;
    /**
     * Returns the output size of a corresponding decrypt using the given input size.
     */
    public int getDecryptOutputSize(int inputLen);
}
