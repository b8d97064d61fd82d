/*
 * Packs sixteen on/off options into a two-byte array: positions 0–7 live in the first byte and
 * 8–15 in the second, each at bit position % 8. Positions 0–4 are named options and 12–15 are for
 * user use. The array is held by reference, so set writes into the caller's array and getBytes
 * returns it.
 */
package com.renrilin.protomover;

public class MessageHeaderOptions {
    public static final int ENCRYPTION_OPTION = 0;
    public static final int COMPRESSION_OPTION = 1;
    public static final int NONCE_OPTION = 2;
    public static final int MAC_OPTION = 3;
    public static final int ECC_OPTION = 4;
    public static final int USER_OPTION_START = 12;
    public static final int USER_OPTION_END = 15;

    private byte[] options;

    public MessageHeaderOptions(final byte[] options) {
        // Checked only when assertions are enabled; otherwise a shorter array fails later with an
        // index error.
        assert options.length == MessageHeader.OPTIONS_LENGTH;
        this.options = options;
    }

    public byte[] getBytes() {
        return options;
    }

    public boolean get(final int position) {
        if (position < 0 || position > 15) {
            throw new IllegalArgumentException("Option position index out of range.");
        }

        boolean result = true;

        final byte b;
        if (position < 8) {
            b = options[0];
        } else {
            b = options[1];
        }
        // Position 10 reads the second byte with mask 1 << 2 = 4, and is true only when that bit
        // is set.
        result = (1 << position % 8 & b) != 1 << position % 8 ? false : result;
        return result;

    }

    public void set(final int position, final boolean value) {
        if (position < 0 || position > 15) {
            throw new IllegalArgumentException("Option position index out of range.");
        }

        final int ordinal;
        if (position < 8) {
            ordinal = 0;
        } else {
            ordinal = 1;
        }
        if (value) {
            options[ordinal] |= 1 << position % 8;
        } else {
            // clear the bit
            options[ordinal] ^= options[ordinal] & 1 << position % 8;
        }
    }
}
