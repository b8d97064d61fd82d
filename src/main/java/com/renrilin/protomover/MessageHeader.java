package com.renrilin.protomover;

import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.PrettyPrinter;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Data structure class for the protocol header preceding every message transmitted in protomover. This header format
 * has five fields: 1. The Message ID (16 bit) - This is used to identify the Java class to 'construct' 2. Message
 * header flags (16 bits) - Configurable set of boolean flags, including flags for enabling/disabling encryption,
 * compression, nonce, MAC field and ECC plus user-defined options 3. The length of the incoming message (32bit) 4. A
 * nonce value (32bit) 5. A MAC value for the current incoming message (32bit). The legacy header format carries only
 * the Message ID and the length.
 */
public class MessageHeader {
    static final Logger log = Logger.getLogger(MessageHeader.class.getName());

    /**
     * 2-byte ID + 4-byte length = 6.
     */
    public static final int LEGACY_HEADER_LENGTH = 6;
    public static final int ID_LENGTH = 2; // how many bytes it takes to represent an ID
    public static final int OPTIONS_LENGTH = 2; // how many bytes it takes to represent the options
    public static final int PAYLOAD_LENGTH_LENGTH = 4; // how many bytes it takes to represent the length of a payload
    public static final int NONCE_LENGTH = 4; // how many bytes it takes to store the nonce field
    public static final int MAC_LENGTH = 4; // how many bytes it takes to store the mac field
    /**
     * 2 + 2 + 4 + 4 + 4 = 16 bytes.
     */
    public static final int PROTO_HEADER_LENGTH = ID_LENGTH + OPTIONS_LENGTH + PAYLOAD_LENGTH_LENGTH + NONCE_LENGTH
        + MAC_LENGTH; // how many bytes it takes to store the new header
    public static final int MAX_HEADER_LENGTH = PROTO_HEADER_LENGTH; // largest possible header length (old or new)
                                                                     // version

    private boolean encrpytHeader;

    private Short messageId;
    private MessageHeaderOptions options;
    private int payloadLength;
    private byte[] nonce;
    private byte[] mac;
    private boolean usingOldHeaderFormat;
    /**
     * isInitialized compares nonce and MAC against this zeroed 4-byte block to tell whether they
     * have been set.
     */
    private ByteArray EMPTY_NONCE_OR_MAC = new ByteArray(new byte[4]);

    /**
     * -1 marks the length as unset. setLength rejects negatives, so -1 can mean nothing else.
     * Nonce and MAC start zeroed.
     */
    public MessageHeader() {
        super();
        options = new MessageHeaderOptions(new byte[OPTIONS_LENGTH]);
        payloadLength = -1;
        nonce = new byte[NONCE_LENGTH];
        mac = new byte[MAC_LENGTH];
    }

    /**
     * Outgoing headers are created through headerForOutgoingMessage.
     */
    private MessageHeader(final boolean useOldHeaderFormat) {
        this();
        usingOldHeaderFormat = useOldHeaderFormat;
    }

    /**
     * Factory method for creating message headers for outgoing messages.
     *
     * @param useOldHeaderFormat Whether the legacy header format is used
     * @return A MessageHeader object
     */
    public static MessageHeader headerForOutgoingMessage(final boolean useOldHeaderFormat) {
        return new MessageHeader(useOldHeaderFormat);
    }

    public byte[] getOptionBytes() {
        return options.getBytes();
    }

    /**
     * Both formats need an ID and a length, and the legacy format needs nothing more. The new
     * format also needs option bytes, plus a non-zero nonce or MAC whenever its option bit is set.
     */
    public boolean isInitialized() {
        return messageId != null && payloadLength != -1
            && (usingOldHeaderFormat || options != null && options.getBytes().length != 0
                && (!EMPTY_NONCE_OR_MAC.equals(nonce) || !getNonceOption())
                && (!EMPTY_NONCE_OR_MAC.equals(mac) || !getMACOption()));
    }

    /**
     * Written big-endian, the ByteBuffer default. Legacy layout: ID(2) length(4), e.g. ID 5 and
     * length 100 give 00 05 00 00 00 64. New layout: ID(2) options(2) length(4) nonce(4) MAC(4).
     * Each layout fills the buffer exactly, so array() returns exactly the header.
     */
    public byte[] toBytes() throws HeaderNotInitialized {
        if (!isInitialized()) {
            throw new HeaderNotInitialized("Cannot serialize message with missing required fields.");
        }
        final int allocLength;
        if (isUsingOldHeaderFormat()) {
            allocLength = MessageHeader.LEGACY_HEADER_LENGTH;
        } else {
            allocLength = MessageHeader.MAX_HEADER_LENGTH;
        }

        final ByteBuffer buffer = ByteBuffer.allocate(allocLength);
        if (usingOldHeaderFormat) {
            buffer.putShort(messageId.shortValue());
            buffer.putInt(payloadLength);
        } else {
            buffer.putShort(messageId.shortValue());
            buffer.put(options.getBytes());
            buffer.putInt(payloadLength);
            buffer.put(nonce);
            buffer.put(mac);
        }

        return buffer.array();
    }

    /**
     * Get the message type ID represented in this header.
     *
     * @return The message ID number representing the message type for the payload following this header.
     */
    public short getMessageId() {
        // Returns 0 while no ID has been set.
        return messageId == null ? 0 : messageId.shortValue();
    }

    /**
     * Set the message type ID represented in this header. Note: This is intended to be called only once as part of the
     * initialization of the message header during encoding.
     *
     * @param value The message ID number to use.
     */

    public void setMessageId(final short value) {
        // Any later call is ignored without error, so the first ID stays.
        if (messageId == null) {
            messageId = Short.valueOf(value);
        }
    }

    public int getLength() {
        return payloadLength;
    }

    public void setLength(final int value) {
        // Zero is allowed, and a negative value throws.
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        payloadLength = value;
    }

    public byte[] getNonce() {
        // Returns the internal array, so writes through it change the header and its hash code.
        return nonce;
    }

    public void setNonce(final byte[] value) {
        if (value == null || value.length != 4) {
            throw new IllegalArgumentException();
        }
        // Exactly 4 bytes. The clone means later changes to the caller's array do not reach the
        // header.
        nonce = value.clone();
    }

    public byte[] getMAC() {
        return mac;
    }

    public void setMAC(final byte[] value) {
        if (value == null || value.length != 4) {
            throw new IllegalArgumentException();
        }
        mac = value.clone();
    }

    /**
     * Get the status of a user-defined message option.
     */
    public boolean getUserDefinedOption(final int position) {
        // throw an exception if the position is out of range.
        if (position < MessageHeaderOptions.USER_OPTION_START || position > MessageHeaderOptions.USER_OPTION_END) {
            throw new IllegalArgumentException("Could not set message header option at position '" + position
                + "'. Position out of range.");
        }

        return options.get(position);
    }

    /**
     * Set the status of a user-defined message option.
     */
    public void setUserDefinedOption(final int position, final boolean value) {
        // throw an exception if the position is out of range.
        if (position < MessageHeaderOptions.USER_OPTION_START || position > MessageHeaderOptions.USER_OPTION_END) {
            throw new IllegalArgumentException("Could not set message header option at position '" + position
                + "'. Position out of range.");
        }

        options.set(position, value);
    }

    public boolean getEncryptionOption() {
        return options.get(MessageHeaderOptions.ENCRYPTION_OPTION);
    }

    public void setEncryptionOption(final boolean value) {
        this.options.set(MessageHeaderOptions.ENCRYPTION_OPTION, value);
    }

    public boolean getCompressionOption() {
        return options.get(MessageHeaderOptions.COMPRESSION_OPTION);
    }

    public void setCompressionOption(final boolean value) {
        this.options.set(MessageHeaderOptions.COMPRESSION_OPTION, value);
    }

    public boolean getNonceOption() {
        return this.options.get(MessageHeaderOptions.NONCE_OPTION);
    }

    public void setNonceOption(final boolean value) {
        this.options.set(MessageHeaderOptions.NONCE_OPTION, value);
    }

    public boolean getMACOption() {
        return this.options.get(MessageHeaderOptions.MAC_OPTION);
    }

    public void setMACOption(final boolean value) {
        this.options.set(MessageHeaderOptions.MAC_OPTION, value);
    }

    public boolean getECCOption() {
        return this.options.get(MessageHeaderOptions.ECC_OPTION);
    }

    public void setECCOption(final boolean value) {
        this.options.set(MessageHeaderOptions.ECC_OPTION, value);
    }

    /**
     * This flag is not serialized by toBytes and takes no part in equals or hashCode.
     */
    public boolean encryptHeader() {
        return encrpytHeader;
    }

    public void setEncryptHeader(boolean encrypt) {
        encrpytHeader = encrypt;
    }

    /**
     * Covers MAC, ID, nonce, options and length. The header format and the header-encryption flag
     * are left out, as in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.mac);
        result = prime * result + ((this.messageId == null) ? 0 : this.messageId.hashCode());
        result = prime * result + Arrays.hashCode(this.nonce);
        result = prime * result + ((this.options == null) ? 0 : Arrays.hashCode(this.options.getBytes()));
        result = prime * result + this.payloadLength;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final MessageHeader other = (MessageHeader) obj;
        if (!Arrays.equals(this.mac, other.mac)) {
            return false;
        }
        if (this.messageId == null) {
            if (other.messageId != null) {
                return false;
            }
        } else if (!this.messageId.equals(other.messageId)) {
            return false;
        }
        if (!Arrays.equals(this.nonce, other.nonce)) {
            return false;
        }
        if (this.options == null) {
            if (other.options != null) {
                return false;
            }
        } else if (other.options == null || !Arrays.equals(this.options.getBytes(), other.options.getBytes())) {
            return false;
        }
        if (this.payloadLength != other.payloadLength) {
            return false;
        }
        return true;
    }

    public String toString() {
        return "MessageHeader [MessageId=" + String.valueOf(messageId) + " Length=" + getLength() + " Options="
            + PrettyPrinter.dumpString(options.getBytes()) + " Nonce=" + PrettyPrinter.dumpString(getNonce())
            + " MAC=" + PrettyPrinter.dumpString(getMAC()) + " PayloadEncrypted=" + getEncryptionOption()
            + " Compressed=" + getCompressionOption() + " UseMac=" + getMACOption() + " UseNonce="
            + getNonceOption() + " HeaderEncrypted=" + encrpytHeader + "]";
    }

    public boolean isUsingOldHeaderFormat() {
        return usingOldHeaderFormat;
    }

    /**
     * Changing this after setup changes the length written by toBytes and the fields isInitialized
     * demands.
     */
    public void setIsUsingOldHeaderFormat(boolean value) {
        usingOldHeaderFormat = value;
    }

    public class HeaderNotInitialized extends Exception {
        public HeaderNotInitialized() {
            super();
        }

        public HeaderNotInitialized(final String message) {
            super(message);
        }
    }
}
