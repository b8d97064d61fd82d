package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LongArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps weak checksums to packed block values. A key with a single value uses only weakToOne, so
 * the common case needs no array.
 */
public final class WeakIndex {

    /**
     * Marker stored in weakToOne. Any stored value that is not positive sends lookups to
     * weakToMany.
     */
    private final static long ARRAY_INDICATOR = -1;
    /**
     * 48 bits, which is the low 6 bytes of a packed value.
     */
    public final static long MAX_BLOCK_NUM = 0xFFFFFFFFFFFFl;
    private final static Logger log = Logger.getLogger(WeakIndex.class.getName());

    // Maps weak to single value, or to ARRAY_INDICATOR when the weak
    // has multiple values kept in the second map.
    private final Map<Integer, Long> weakToOne;

    // Maps weak to value array when multiple values.
    private final Map<Integer, LongArray> weakToMany;

    public WeakIndex(final int capacity, final float loadFactor) {
        weakToOne = new HashMap<Integer, Long>(capacity, loadFactor);
        weakToMany = new HashMap<Integer, LongArray>(100, loadFactor);

    }

    final void clear() {
        weakToOne.clear();
        weakToMany.clear();
    }

    /**
     * Add a block to the index.
     * 
     * @param weakChecksum
     * @param blockNumber
     * @param blockSize
     * @param sourceStrongChecksum
     */
    public final void index(final int weakChecksum, final long blockNumber, final int blockSize,
            final MD5Value sourceStrongChecksum) {
        // Larger numbers would spill into the size-hash and checksum bytes of the packed value.
        if (blockNumber > MAX_BLOCK_NUM) {
            throw new RuntimeException("WeakIndex:: INVALID block number! blockNumber=" + blockNumber + ", " + this);
        }
        final long newValue = buildValue(blockNumber, blockSize, sourceStrongChecksum);
        final Long existing = weakToOne.get(weakChecksum);
        final long existingValue = existing == null ? 0L : existing;
        // 0 means the key is absent. Re-indexing an identical value changes nothing.
        if (existingValue == 0) {
            weakToOne.put(weakChecksum, newValue);
        } else if (existingValue != newValue) {
            // A second distinct value moves both values into an array and leaves the marker
            // behind.
            if (existingValue > 0) {
                // had one value
                final LongArray array = new LongArray(new long[] { existingValue, newValue });
                weakToMany.put(weakChecksum, array);
                weakToOne.put(weakChecksum, ARRAY_INDICATOR);
            } else {
                // had multiple values
                final LongArray array = weakToMany.get(weakChecksum);
                if (array != null && !array.contains(newValue)) {
                    array.add(newValue);
                }
            }
        }
    }

    /**
     * Check if the weak checksum exists in the weak index. The block size hash stored along with each value is also
     * compared; if it doesn't match, we treat it as not found in the weak index
     * 
     * @param weakChecksum
     * @param blockSize
     * @return
     */
    public final boolean containsWeak(final int weakChecksum, final int blockSize) {
        // Matches only on the block-size hash. The strong-checksum byte is not checked here.
        final Long stored = weakToOne.get(weakChecksum);
        final long v = stored == null ? 0L : stored;
        if (v != 0) {
            final byte myHash = blockHash(blockSize);
            if (v > 0) {
                final byte vHash = getSizeHash(v);
                return myHash == vHash;

            }
            // multiples, find it
            final LongArray array = weakToMany.get(weakChecksum);
            if (array != null) {
                final long[] la = array.values();
                for (int i = 0; i < la.length; i++) {
                    final byte vHash = getSizeHash(la[i]);
                    if (myHash == vHash) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does NOT match the record in terms of size and first checksum byte.
     * 
     * @param weakChecksum
     * @return
     */
    final Object getValues(final int weakChecksum) {
        Object o = null;
        final Long stored = weakToOne.get(weakChecksum);
        final long existing = stored == null ? 0L : stored;
        if (existing != 0) {
            if (existing > 0) {
                o = new Long(existing);
            } else {
                final LongArray array = weakToMany.get(weakChecksum);
                o = (array == null) ? null : array;
            }
        }
        return o;
    }

    final boolean load(final String file) {
        return false;
    }

    final boolean persist(final String file) {
        final File f = new File(file);
        f.delete();
        if (!f.getParentFile().exists())
            ;
        return false;
    }

    /**
     * Counts distinct weak checksums, including those that hold several values.
     */
    public final int size() {
        return weakToOne.size();
    }

    public final int numMultipleWeaks() {
        return weakToMany.size();
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("WeakIndex[");
        buffer.append("#entries=").append(weakToOne.size());
        buffer.append(", #multiEntries=").append(weakToMany.size());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Returns -1 unless both the size hash and the first strong-checksum byte match.
     */
    static final long getBlockNumberFromValue(final long value, final int blockSize,
            final MD5Value sourceStrongChecksum) {
        // check size & size hash
        final byte myHash = blockHash(blockSize);
        final byte vHash = getSizeHash(value);
        if (myHash == vHash) {
            // size hashes match, move on
            // check 1st byte of strong checksums
            final byte myMd5Byte = sourceStrongChecksum.array()[0];
            final byte vMd5Byte = getFirstMD5Byte(value);
            if (myMd5Byte == vMd5Byte) {
                // got a match, return
                return getBlockNumber(value);
            }
        }
        return -1;
    }

    /**
     * The masks stop sign extension of a negative byte from overwriting neighbouring fields. For
     * example, hash 0x0A, first byte 0x3C and block 5 give 0x0A3C000000000005.
     */
    static final long buildValue(final long blockNumber, final int blockSize, final MD5Value sourceStrongChecksum) {
        final byte blockHash = blockHash(blockSize);
        final byte firstByte = sourceStrongChecksum.array()[0];
        // TODO pack into integer?
        // byte 0 = block size down to 8 bits
        // byte 1 = first strong byte
        // bytes 2-7=6 byte block number
        final long value = ((((long) blockHash) << 56) & 0xFF00000000000000l)
                | ((((long) firstByte) << 48) & 0x00FF000000000000l) | (0x0000FFFFFFFFFFFFl & blockNumber);
        return value;
    }

    /**
     * Natural log truncated to a byte. For example, 1024 gives 6 (ln is about 6.93), so sizes from
     * 404 to 1096 share a hash.
     */
    final static byte blockHash(final int blockSize) {
        return (byte) Math.log(blockSize);
    }

    static final long getBlockNumber(final long value) {
        final long bn = (value & 0x0000FFFFFFFFFFFFl);
        return bn;
    }

    static final byte getFirstMD5Byte(final long value) {
        final byte b = (byte) ((value >> 48) & 0x00000000000000FFl);
        return b;
    }

    static final byte getSizeHash(final long value) {
        final byte b = (byte) ((value >> 56) & 0x00000000000000FFl);
        return b;
    }

}
