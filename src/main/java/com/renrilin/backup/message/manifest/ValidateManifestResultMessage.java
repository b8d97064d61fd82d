/*
 * Reports a manifest check result: four validity flags, a last block number, a timestamp and a
 * replace flag, or only a cancel flag. The cancel constructor leaves every other field false or
 * zero. The full constructor leaves cancelValidating false until setCancelValidating changes it.
 * Both forms use one fixed 22-byte layout, so the receiver always reads all eight fields.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.Message;

import java.nio.ByteBuffer;

public final class ValidateManifestResultMessage extends Message
    implements ISecureBackupServerMessage {

    /**
     * Written last on the wire although declared first; unlike the other fields it can change
     * after construction.
     */
    private boolean cancelValidating;

    private boolean txValid;

    private boolean bmfValid;

    private boolean propsValid;

    private boolean pathsValid;

    private long lastBlockNum;

    private long timestamp;

    private boolean replace;

    public ValidateManifestResultMessage() {
    }

    public ValidateManifestResultMessage(boolean cancelValidating_) {
        cancelValidating = cancelValidating_;
    }

    /**
     * Leaves cancelValidating false; call setCancelValidating to send a cancelled result with
     * these values.
     */
    public ValidateManifestResultMessage(boolean txValid_, boolean bmfValid_, boolean propsValid_, boolean pathsValid_,
                                         long lastBlockNum_, long timestamp_, boolean replace_) {
        txValid = txValid_;
        bmfValid = bmfValid_;
        propsValid = propsValid_;
        pathsValid = pathsValid_;
        lastBlockNum = lastBlockNum_;
        timestamp = timestamp_;
        replace = replace_;
    }

    public boolean isTxValid() {
        return txValid;
    }

    public boolean isBmfValid() {
        return bmfValid;
    }

    public boolean isPropsValid() {
        return propsValid;
    }

    public boolean isPathsValid() {
        return pathsValid;
    }

    public long getLastBlockNum() {
        return lastBlockNum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isReplace() {
        return replace;
    }

    public boolean isCancelValidating() {
        return cancelValidating;
    }

    public void setCancelValidating(boolean cancelValidating_) {
        cancelValidating = cancelValidating_;
    }

    @Override
    public void fromBytes(byte[] bytes_) {
        ByteBuffer buf = ByteBuffer.wrap(bytes_);
        // Reads four validity flags, the last block number, the timestamp, replace, then
        // cancelValidating, which is the order toBytes writes them in.
        txValid = com.renrilin.io.Byte.toBoolean(buf.get());
        bmfValid = com.renrilin.io.Byte.toBoolean(buf.get());
        propsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        pathsValid = com.renrilin.io.Byte.toBoolean(buf.get());
        lastBlockNum = buf.getLong();
        timestamp = buf.getLong();
        replace = com.renrilin.io.Byte.toBoolean(buf.get());
        cancelValidating = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // Six flag bytes plus 2 * 64 / 8 = 16 bytes for the two longs, 22 in total; the put order
        // matches the reads in fromBytes.
        ByteBuffer buf = ByteBuffer.allocate(6 + 2 * Long.SIZE / Byte.SIZE);
        buf.put(com.renrilin.io.Byte.fromBoolean(txValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(bmfValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(propsValid));
        buf.put(com.renrilin.io.Byte.fromBoolean(pathsValid));
        buf.putLong(lastBlockNum);
        buf.putLong(timestamp);
        buf.put(com.renrilin.io.Byte.fromBoolean(replace));
        buf.put(com.renrilin.io.Byte.fromBoolean(cancelValidating));

        // The buffer is filled to capacity, so its whole backing array is the message and no flip
        // is needed.
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        // Fixed identifier, the same value as serialVersionUID.
        return 1734184293017293262L;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ValidateManifestResultMessage[");
        buffer.append("txValid = ").append(txValid);
        buffer.append(", bmfValid = ").append(bmfValid);
        buffer.append(", propsValid = ").append(propsValid);
        buffer.append(", pathsValid = ").append(pathsValid);
        buffer.append(", lastBlockNum = ").append(lastBlockNum);
        buffer.append(", timestamp = ").append(timestamp);
        buffer.append(", replace = ").append(replace);
        buffer.append(", cancelValidating = ").append(cancelValidating);
        buffer.append("]");
        return buffer.toString();
    }


    private static final long serialVersionUID = 1734184293017293262L;
}
