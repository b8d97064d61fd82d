/*
 * Describes one pending backup item as an immutable record: the file, whether it is new, an action
 * state, its source length and its last-modified time. Static factories pick the state and fill in
 * defaults, and the constructor forces the length to 0 for anything that is not a regular file.
 * The record serializes to an 18-byte header followed by the BackupFile's own bytes. It also
 * derives a 20-byte compare key that packs coarse last-modified bits, a coarse length and the
 * FileId.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * todoIndex data structure:
 *
 * | newFile (1 byte) | state (1 byte) | sourceLength (8 byte) | sourceLastMod (8 byte) | BackupFile (N byte)|
 */
public class FileTodoIndex implements Serializable {

    private final static Logger log = Logger.getLogger(FileTodoIndex.class.getName());
    private static final long serialVersionUID = 3227544482911791999L;

    private final BackupFile backupFile;
    private final boolean newFile;
    private final State state;
    private final long sourceLength;
    private final long sourceLastMod;

    public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long length, long lastModified, boolean metadataOnly) {
        return new FileTodoIndex(backupFile, newFile, metadataOnly ? State.METADATA : State.NORMAL, length, lastModified);
    }

    public static FileTodoIndex newDeletedIndex(BackupFile backupFile, long lastModified) {
        return new FileTodoIndex(backupFile, false, State.DELETED, 0L, lastModified);
    }

    /**
     * Carries no length or time, so its compare key starts with bytes 7F 7F 7F and a length byte
     * of 0.
     */
    public static FileTodoIndex newRemovedIndex(BackupFile backupFile) {
        return new FileTodoIndex(backupFile, false, State.REMOVED, 0L, 0L);
    }

    /**
     * Stamps the creation time as lastMod, so refresh indexes for the same file made at different
     * moments can get different compare keys.
     */
    public static FileTodoIndex newRefreshIndex(BackupFile backupFile, long length) {
        return new FileTodoIndex(backupFile, false, State.REFRESH, length, System.currentTimeMillis());
    }

    public static FileTodoIndex newTestIndex(BackupFile backupFile, boolean newFile, State state, long sourceLength, long sourceLastMod) {
        return new FileTodoIndex(backupFile, newFile, state, sourceLength, sourceLastMod);
    }

    FileTodoIndex(BackupFile backupFile, boolean newFile, State state, long sourceLength, long sourceLastMod) {
        this.backupFile = backupFile;
        this.newFile = newFile;
        this.state = state;
        // Non-file entries such as directories always record length 0, which also makes their
        // compare-key length byte 0; backupFile must be non-null here.
        this.sourceLength = !backupFile.isFile() ? 0 : sourceLength;
        this.sourceLastMod = sourceLastMod;
    }

    /**
     * buf needs room for the 18-byte header plus the BackupFile's encoding, or put throws
     * BufferOverflowException.
     */
    public void toBytes(ByteBuffer buf) {
        buf.put(com.renrilin.io.Byte.fromBoolean(newFile));
        buf.put(state.state());
        buf.putLong(sourceLength);
        buf.putLong(sourceLastMod);
        backupFile.toBytes(buf);
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    public boolean isNewFile() {
        return newFile;
    }

    public boolean isStateSave() {
        return state == State.NORMAL;
    }

    public boolean isStateMetadataOnly() {
        return state == State.METADATA;
    }

    public boolean isStateDeleted() {
        return state == State.DELETED;
    }

    public boolean isStateRemoved() {
        return state == State.REMOVED;
    }

    public boolean isStateRefresh() {
        return state == State.REFRESH;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public long getSourceLastMod() {
        return sourceLastMod;
    }

    static final int COMPARE_KEY_LEN = 20; // 20  bytes
    /**
     * The header is 1 + 1 + 8 + 8 bytes for newFile, state, sourceLength and sourceLastMod; the
     * compare key is 3 + 1 + 16.
     */
    static final int TODO_DATA_LEN = 18; // 18 bytes

    private static final long LAST_MOD_MASK = 0x1FFFFF00000L; //     1 1111 1111 1111 1111 1111  0000 0000 0000 0000 0000
    private static final int LENGTH_MASK = 0xFE0000; //                                        1111 1110 0000 0000 0000 0000
    private static final byte SEVEN_BITS = 0x7F; //                                        0111 1111

    public ByteArray getCompareKey() {
        return getCompareKey(sourceLastMod, sourceLength, getFileId());
    }

    /*
     * the first three bytes of the key hold the most significant bits of the file version (lastMod), flipped.
     */
    public static ByteArray getCompareKey(long sourceLastMod, long sourceLength, FileId fileId) {
        // The FileId array must fit the 16 bytes left after the 4-byte prefix: a longer one makes
        // put throw BufferOverflowException, and a shorter one leaves trailing zeros.
        final ByteBuffer buf = ByteBuffer.allocate(COMPARE_KEY_LEN);
        // write 3 bytes of last mod
        long lastMod = sourceLastMod;
        long maskedLastMod = lastMod & LAST_MOD_MASK;
        // chop off lowest 20 bits
        maskedLastMod = maskedLastMod >> 20;
        // Each 7-bit group is inverted by XOR with 0x7F, so every byte stays in 0..127 and a later
        // time gives smaller bytes. Bits below 20 and above 40 are dropped. Example: lastMod
        // 0x300000 shifts to 3, giving le1 0x7C and le2, le3 0x7F.
        final byte le1 = (byte) (maskedLastMod & SEVEN_BITS ^ SEVEN_BITS);
        maskedLastMod = maskedLastMod >> 7;
        final byte le2 = (byte) (maskedLastMod & SEVEN_BITS ^ SEVEN_BITS);
        maskedLastMod = maskedLastMod >> 7;
        // After two 7-bit shifts only the top 7 of the 21 masked bits remain, so no further mask
        // is needed.
        final byte le3 = (byte) (maskedLastMod ^ SEVEN_BITS);
        buf.put(le3);
        buf.put(le2);
        buf.put(le1);
        // write 1 byte of length -- chop off lowest 17 bits
        byte length;
        // Any length below 2^17 also yields 0, so 100 bytes and 0 bytes share a length byte.
        if (sourceLength == 0) {
            length = 0;
        } else if (sourceLength >= LENGTH_MASK) {
            length = 127;
        } else {
            // Example: 0x40000 shifts to 2, and the largest value that reaches here, 0xFDFFFF,
            // gives 126; unlike the time bytes this one is not inverted.
            long maskedLength = sourceLength & LENGTH_MASK;
            maskedLength = maskedLength >> 17;
            length = (byte) maskedLength;
        }
        buf.put(length);
        buf.put(fileId.array());
        return new ByteArray(buf.array());
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("FileTodoIndex[");
        buffer.append("backupFile=").append(backupFile);
        buffer.append(", newFile=").append(newFile);
        buffer.append(", state=").append(state);
        buffer.append(", sourceLength=").append(sourceLength);
        buffer.append(", sourceLastMod=").append(sourceLastMod);
        buffer.append("]");
        return buffer.toString();
    }

    public enum State {
        NORMAL(0),
        DELETED(1),
        REMOVED(2),
        REFRESH(3),
        METADATA(4);

        private byte state;

        State(int state) {
            this.state = (byte) state;
        }

        public byte state() {
            return state;
        }

        /**
         * Matches by explicit code rather than ordinal; an unknown byte logs a warning and is read
         * as NORMAL instead of throwing.
         */
        public static State fromState(byte state) {
            final State result;
            if (state == NORMAL.state) {
                result = NORMAL;
            } else if (state == DELETED.state) {
                result = DELETED;
            } else if (state == REMOVED.state) {
                result = REMOVED;
            } else if (state == REFRESH.state) {
                result = REFRESH;
            } else if (state == METADATA.state) {
                result = METADATA;
            } else {
                log.warn("Invalid FileTodoIndex.State! state=" + state);
                result = NORMAL;
            }
            return result;
        }
    }
}
