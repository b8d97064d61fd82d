/*
 * Static helpers pack a block's type byte: the low four bits hold a BackupCiphers cipher code and
 * bit 4 (value 16) holds the COMPRESS flag. A negative type, such as UNKNOWN_TYPE, reads as having
 * no flags and cipher code 0.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;

public class BlockType {

    public static final byte UNKNOWN_TYPE = -1;

    // Compression flag - 1 BIT
    public static final byte COMPRESS = (1 << 4);

    private static final byte ENCRYPTION_CODE_MASK = 15; // mask to get the 4 bits 00001111 

    public static final boolean isSet(byte type, short flag) {
        return type > -1 && ((type & flag) != 0);
    }

    public static final byte setCompress(byte type) {
        return setFlag(type, BlockType.COMPRESS);
    }

    public static final boolean isCompressSet(byte type) {
        return isSet(type, BlockType.COMPRESS);
    }

    public static final BackupCiphers.CipherCode getCipherCode(byte type) {
        return BackupCiphers.CipherCode.fromCode(type > -1 ? ((byte)(type & ENCRYPTION_CODE_MASK)) : 0);
    }

    public static final byte setCipherCode(byte type, BackupCiphers.CipherCode cipherCode) {
        // Clears the low four bits and ORs in the new code, leaving COMPRESS as it was.
        return (byte)((type & ~(ENCRYPTION_CODE_MASK)) | cipherCode.getCode());
    }

    public static final boolean isEncryptionEnabled(byte type) {
        BackupCiphers.CipherCode encryptionCode = getCipherCode(type);
        return encryptionCode != BackupCiphers.CipherCode.NO_ENCRYPTION;
    }

    public static final byte setFlag(byte type, short flag) {
        return changeFlag(type, flag, true);
    }

    public static final byte clearFlag(byte type, short flag) {
        return changeFlag(type, flag, false);
    }

    private static final byte changeFlag(byte type, short flag, boolean add) {
        // Clearing ANDs type with flag XOR 0x7FFF. For example, clearing COMPRESS from 0x13 gives
        // 0x13 & 0x7FEF = 0x03.
        return add ? ((byte)(type | flag)) : ((byte)((flag ^ 0x7FFF) & type));
    }

    /**
     * Prints 2 to the powers 0 through 14, then the complement of the encryption mask, -16, in
     * binary.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 15; i++) {
            System.out.println(i + ": " + (1 << i));
        }
        int mask = ENCRYPTION_CODE_MASK;
        int comp = ~mask;
        System.out.println("comp: " + comp + "; " + Integer.toBinaryString(comp));
    }
}
