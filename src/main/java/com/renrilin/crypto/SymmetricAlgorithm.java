/*
 * Lists the symmetric ciphers, each with a one-byte id, an algorithm name, a Cipher transformation
 * string and an IV length. The IV length equals the cipher's block size: 16 bytes for AES and 8
 * for Blowfish.
 */
package com.renrilin.crypto;

public enum SymmetricAlgorithm {

    AES(0, "AES", "AES/CBC/PKCS5Padding", 16),
    BLOWFISH(1, "Blowfish", "Blowfish/CBC/PKCS5Padding", 8),
    AES_NOPAD(2, "AES", "AES/CBC/NoPadding", 16),
    BLOWFISH_NOPAD(3, "Blowfish", "Blowfish/CBC/NoPadding", 8);

    private byte id;
    private String algorithmName;
    private String transformation;
    private int ivParamLen;

    private SymmetricAlgorithm(int id, String algorithmName, String transformation, int ivParamLen) {
        this.id = (byte) id;
        this.algorithmName = algorithmName;
        this.transformation = transformation;
        this.ivParamLen = ivParamLen;
    }

    public byte id() {
        return id;
    }

    public String algorithmName() {
        return algorithmName;
    }

    public String transformation() {
        return transformation;
    }

    public int ivParamLen() {
        return ivParamLen;
    }

    /**
     * Resolves only ids 0 and 1. Every other id, 2 and 3 included, throws RuntimeException.
     */
    public static SymmetricAlgorithm fromId(byte id) {

        final SymmetricAlgorithm algorithm;

        if (id == AES.id) {
            algorithm = AES;
        } else if (id == BLOWFISH.id) {
            algorithm = BLOWFISH;
        } else {
            throw new RuntimeException("Invalid SymmetricAlgorithm id=" + id);
        }

        return algorithm;
    }

}
