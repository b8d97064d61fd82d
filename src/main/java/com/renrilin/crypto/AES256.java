package com.renrilin.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the AES algorithm with a 256 bit key and a fixed Initialization Vector (IV).
 */
public class AES256 extends CipherPair {
    /**
     * The key size that 256 bit AES encryption will use.
     */
	public static final int KEYLEN_256_BIT = 256;
	
	/**
	 * The fixed Initialization Vector for non-random encryption/decryption.
	 */
    private static final IvParameterSpec IV =
        new IvParameterSpec(new byte[] {
	                       0x79, 0x5c, 0x56, 0x33, (byte) 0x99, 0x59, (byte) 0xa3, (byte) 0xfe, 
	                       0x2f, 0x33, 0x2f, (byte) 0xae, (byte) 0xfd, (byte) 0x95, (byte) 0x81, (byte) 0x8c });
    /**
     * Constructor for 256 bit AES encryption. It excludes the key size parameter of the protected constructor.
     * @param key The byte array key to be used for padding or trimming the passphrase.
     */
	public AES256(byte[] key) {
		this(key, KEYLEN_256_BIT);
	}

	/**
	 * The constructor that will be used by this implementation to pad or trim the key to the given key size.
	 * @param key The byte array key to be used for padding or trimming the passphrase.
	 * @param keySizeInBits Bit size of the key for AES encryption, at most 256
	 */
	protected AES256(byte[] key, int keySizeInBits) {
		super(keySizeInBits);
		assert key != null;
        if (keySizeInBits > 256) {
            throw new RuntimeException("AES Invalid keySizeInBits=" + keySizeInBits);
        }
        byte[] sizedKey = this.getSizedKey(key);

        try {
            // encrypt/decrypt with the sized key.
            SecretKey skey = new SecretKeySpec(sizedKey, SymmetricAlgorithm.AES.algorithmName());
            String transformation = SymmetricAlgorithm.AES.transformation();
            Cipher encCipher = this.initCipher(transformation, Cipher.ENCRYPT_MODE, skey, IV);
            Cipher decCipher = this.initCipher(transformation, Cipher.DECRYPT_MODE, skey, IV);
            super.setCiphers(encCipher, decCipher);
        } catch (Exception e) {
            throw new RuntimeException("AES CRYPTO ERROR: ", e);
        }
	}
}
