package com.renrilin.crypto;

import com.renrilin.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the AES algorithm with a 256 bit key and a random on-the-fly generated Initialization Vector (IV),
 * which is stored in front of the encrypted data. The padding can be disabled if desired.
 */
public class AES256RandomIV extends CipherPair {
    /**
     * The length of the Initialization Vector in bytes.
     */
    private static final int IV_LENGTH = 16;

    private static final Logger log = Logger.getLogger(AES256RandomIV.class);

    private final SecureRandom secureRandom;
    private final SymmetricAlgorithm algorithm;
    /**
     * The to-be-used encryption spec
     */
    private final SecretKey skey;

    /**
     * The Ciphers that are used to encrypt and decrypt the data.
     */
    private final Cipher encCipher, decCipher;

    /**
     * Constructor for 256 bit AES encryption with padding. It excludes the key size parameter of the protected
     * constructor.
     * 
     * @param key The byte array key to be used for padding or trimming the passphrase.
     */
    public AES256RandomIV(byte[] key) {
        this(key, true);
    }

    /**
     * Constructor for 256 bit AES encryption. It excludes the key size parameter of the protected constructor. Use the
     * enablePadding constructor parameter to decide if data padding should be used.
     * 
     * @param key The byte array key to be used for padding or trimming the passphrase.
     * @param enablePadding Indicator for whether padding should be used (true) or not (false).
     */
    public AES256RandomIV(byte[] key, boolean enablePadding) {
        this(key, 256, enablePadding);
    }

    /**
     * The constructor that will be used by this implementation to pad or trim the key to the given key size.
     * keySizeInBits is limited to 256.
     * 
     * @param key The byte array key to be used for padding or trimming the passphrase.
     * @param keySizeInBits Bit size of the key for AES encryption, at most 256
     * @param enablePadding If data padding should be used. true=use padding, false=don't use padding.
     */
    protected AES256RandomIV(byte[] key, int keySizeInBits, boolean enablePadding) {
        super(keySizeInBits);

        SecureRandom temporarySecureRandom;
        try {
            temporarySecureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            temporarySecureRandom = new SecureRandom();
            log.warn("Unable to create SecureRandom with SHA1PRNG algorithm; using default SecureRandom");
        }
        secureRandom = temporarySecureRandom;
        // Initialize the RNG
        byte[] seed = new byte[IV_LENGTH];
        secureRandom.nextBytes(seed);

        assert key != null;
        if (keySizeInBits > 256) {
            throw new RuntimeException("AES Invalid keySizeInBits=" + keySizeInBits);
        }
        byte[] sizedKey = this.getSizedKey(key);

        try {
            // encrypt/decrypt with the sized key.
            this.algorithm = (enablePadding == true ? SymmetricAlgorithm.AES : SymmetricAlgorithm.AES_NOPAD);
            IvParameterSpec iv = new IvParameterSpec(new byte[IV_LENGTH]);
            this.skey = new SecretKeySpec(sizedKey, this.algorithm.algorithmName());

            String transformation = this.algorithm.transformation();
            this.encCipher = initCipher(transformation, Cipher.ENCRYPT_MODE, this.skey, iv);
            this.decCipher = initCipher(transformation, Cipher.DECRYPT_MODE, this.skey, iv);
            super.setCiphers(this.encCipher, this.decCipher);
        } catch (Exception e) {
            throw new RuntimeException("AES CRYPTO ERROR: ", e);
        }
    }

    /**
     * Handles the encryption with random initialization vector.
     * @param data The data to encrypt, in a byte array.
     * @return The IV followed by the encrypted data, sized to fit exactly.
     * @see CipherPair#encrypt(byte[])
     */
    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        return doEncrypt(data, 0, data.length);
    }

    /**
     * Handles the encryption with random initialization vector, for a part of the input array.
     * @param input The byte array to read data from.
     * @param inputOffset The offset in input.
     * @param inputLen The number of bytes to encrypt from input.
     * @return The IV followed by the encrypted data, sized to fit exactly.
     */
    @Override
    public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        return doEncrypt(input, inputOffset, inputLen);
    }

    /**
     * Handles the encryption with random initialization vector.
     * <p>Use this method when you have a variable offset of an original byte array as input to the encryption.</p>
     * <p>
     * Encrypts inputLen bytes of input, starting at inputOffset, and writes the IV followed by the encrypted data
     * to output at outputOffset.
     * </p>
     * @param input The byte array to read data from.
     * @param inputOffset The offset in input.
     * @param inputLen The number of bytes to encrypt from input.
     * @param output The byte array to which the IV and the encrypted data are written.
     * @param outputOffset The offset in output.
     * @return The number of bytes written to output.
     * @see CipherPair#encrypt(byte[], int, int, byte[], int)
     */
    @Override
    public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        return doEncrypt(input, inputOffset, inputLen, output, outputOffset);
    }
    @Override
    public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        byte[] inVal = input.array();
        int offset = input.arrayOffset() + input.position();
        int numBytes = input.remaining();
        byte[] outVal = output.array();
        int outOffset = output.arrayOffset() + output.position();
        int res = doEncrypt(inVal, offset, numBytes, outVal, outOffset);
        ((Buffer) output).position(output.position() + res);
        return res;
    }

    @Override
    public int getEncryptOutputSize(int inputLen) {
        synchronized (this.encCipher) {
            return this.encCipher.getOutputSize(inputLen) + IV_LENGTH;
        }
    }
    /**
     * Handles the decryption with random initialization vector.
     * @param encData The IV followed by the encrypted data.
     * @return The decrypted data, sized to fit exactly.
     * @see CipherPair#decrypt(byte[])
     */
    @Override
    public byte[] decrypt(byte[] encData) throws CryptoException {
        return doDecrypt(encData, 0, encData.length);
    }

    /**
     * Handles the decryption with random initialization vector, for a part of the input array.
     * @param input The byte array holding the IV followed by the encrypted data.
     * @param inputOffset The offset in input.
     * @param inputLen The number of bytes to read from input, including the IV.
     * @return The decrypted data, sized to fit exactly.
     */
    @Override
    public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException {
        return doDecrypt(input, inputOffset, inputLen);
    }

    /**
     * Handles the decryption with random initialization vector.
     * <p>Use this method when you have a variable offset of an original byte array as input to the decryption.</p>
     * <p>
     * Reads the IV at inputOffset in input, decrypts the remaining bytes of inputLen and writes the decrypted data
     * to output at outputOffset.
     * </p>
     * @param input The byte array holding the IV followed by the encrypted data.
     * @param inputOffset The offset in input.
     * @param inputLen The number of bytes to read from input, including the IV.
     * @param output The byte array to which the decrypted data is written.
     * @param outputOffset The offset in output.
     * @return The number of bytes written to output.
     * @see CipherPair#decrypt(byte[], int, int, byte[], int)
     */
    @Override
    public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        return doDecrypt(input, inputOffset, inputLen, output, outputOffset);
    }
    @Override
    public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException {
        byte[] inVal = input.array();
        int offset = input.arrayOffset() + input.position();
        int numBytes = input.remaining();
        byte[] outVal = output.array();
        int outOffset = output.arrayOffset() + output.position();
        int res = doDecrypt(inVal, offset, numBytes, outVal, outOffset);
        ((Buffer) output).position(output.position() + res);
        return res;
    }

    @Override
    public int getDecryptOutputSize(int inputLen) {
        synchronized (this.decCipher) {
            return this.decCipher.getOutputSize(inputLen - IV_LENGTH);
        }
    }
    @Override
    public int getKeySizeInBits() {
        return 256;
    }
    
    /**
     * Simple implementation to perform only decryption.
     * @param data The byte array containing the IV followed by the encrypted data.
     * @param inputOffset The offset in data.
     * @param inputLen The number of bytes to read from data, including the IV.
     * @return Decrypted data. The byte array will be resized to fit exactly the decrypted data.
     */
    private byte[] doDecrypt(byte[] data, int inputOffset, int inputLen) throws CryptoException {
        byte[] output = new byte[getDecryptOutputSize(inputLen)];
        int len = doDecrypt(data, inputOffset, inputLen, output, 0);
        if (len < output.length) {
            // Trim to the actual decrypted length
            byte[] trimmed = new byte[len];
            if (len > 0) {
                System.arraycopy(output, 0, trimmed, 0, len);
            }
            output = trimmed;
        }
        return output;
    }

    /**
     * Internal method to handle the decryption complexity related to using the doFinal(byte[], offset, length, output)
     * semantics.
     * 
     * @param input The byte array to read data from.
     * @param inputOffset The offset inside the byte array, to start reading from input.
     * @param inputLen The number of bytes to read from input.
     * @param output The output byte array to write data to.
     * @param outputOffset The offset inside the byte array, to start writing data to output.
     */
    private int doDecrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        // Read the IV from the input
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(input, inputOffset, iv, 0, iv.length);
        synchronized (this.decCipher) {
            try {
                // Use the random IV
                this.decCipher.init(Cipher.DECRYPT_MODE, this.skey, new IvParameterSpec(iv));
                return this.decCipher.doFinal(input, inputOffset + IV_LENGTH, inputLen - IV_LENGTH, output, outputOffset);
            } catch (Exception e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }

    /**
     * Simple implementation to perform only encryption.
     * @param data The byte array containing the data to encrypt.
     * @param inputOffset The offset in data.
     * @param inputLen The number of bytes inside the data that should be encrypted.
     * @return The IV followed by the encrypted data. The byte array will be resized to fit exactly.
     */
    private byte[] doEncrypt(byte[] data, int inputOffset, int inputLen) throws CryptoException {
        synchronized (this.encCipher){
            byte[] output = new byte[this.encCipher.getOutputSize(inputLen) + IV_LENGTH];
            int len = doEncrypt(data, inputOffset, inputLen, output, 0);
            if (len < output.length) {
                // Trim to the actual encrypted length
                byte[] trimmed = new byte[len];
                if (len > 0) {
                    System.arraycopy(output, 0, trimmed, 0, len);
                }
                output = trimmed;
            }
            return output;
        }
    }

    /**
     * Internal method to handle the encryption complexity related to using the doFinal(byte[], offset, length, output)
     * semantics.
     * 
     * @param input The byte array to read data from.
     * @param inputOffset The offset inside the byte array, to start reading from input.
     * @param inputLen The number of bytes to read from input.
     * @param output The output byte array to write data to.
     * @param outputOffset The offset inside the byte array, to start writing data to output.
     */
    private int doEncrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws CryptoException {
        synchronized (this.encCipher) {
            // Make a random IV
            byte[] iv = new byte[IV_LENGTH];
            this.secureRandom.nextBytes(iv);
            try {
                this.encCipher.init(Cipher.ENCRYPT_MODE, this.skey, new IvParameterSpec(iv));
                int len = this.encCipher.doFinal(input, inputOffset, inputLen, output, outputOffset + IV_LENGTH) + IV_LENGTH;
                System.arraycopy(iv, 0, output, outputOffset, iv.length);
                return len;
            } catch (Exception e) {
                throw new CryptoException("CRYPTO ERROR:", e);
            }
        }
    }

}
