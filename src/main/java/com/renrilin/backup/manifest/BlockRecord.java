/*
 * Holds one manifest entry: a block number, a bdfPosition and a state byte, all mutable. A record
 * counts as removed when its state is REMOVED or lower, which includes COMPACTED (-3), or when its
 * position is POSITION_REMOVED. Both removed() and newRemovedBlock set both of these markers.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

public class BlockRecord {

    public static final long POSITION_UNSPECIFIED = -1;
    public static final long POSITION_REMOVED = -2;

    protected static final long DOES_NOT_EXIST = -1;

    private long blockNumber = -1;
    private long bdfPosition = -1;
    private byte state = 0;

    public BlockRecord(long blockNumber, long bdfPosition, byte state) {
        this.blockNumber = blockNumber;
        this.bdfPosition = bdfPosition;
        this.state = state;
    }

    /**
     * True for block numbers of 0 or more; -1 or any other negative fails.
     */
    public boolean exists() {
        return blockNumber > DOES_NOT_EXIST;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    public boolean isRemoved() {
        return state <= State.REMOVED || bdfPosition == POSITION_REMOVED;
    }

    public long getBdfPosition() {
        return bdfPosition;
    }

    /**
     * Negative positions throw BlockManifestRuntimeException, so POSITION_REMOVED can be set only
     * by removed() or the constructor.
     */
    public final void setBdfPosition(long bdfPosition) {
        if (bdfPosition < 0) {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=" + bdfPosition);
        }
        this.bdfPosition = bdfPosition;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void removed() {
        state = State.REMOVED;
        bdfPosition = BlockRecord.POSITION_REMOVED;
    }

    /**
     * True only for KEEP_1 and KEEP_2; DEFAULT and negative states are not keep states.
     */
    public static boolean isKeepState(byte state) {
        return (state == BlockRecord.State.KEEP_1 || state == BlockRecord.State.KEEP_2);
    }

    public static BlockRecord newRemovedBlock(long blockNumber) throws IOException {
        return new BlockRecord(blockNumber, BlockRecord.POSITION_REMOVED, BlockRecord.State.REMOVED);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockRecord[");
        buffer.append("blockNumber = ").append(blockNumber);
        buffer.append(", bdfPosition = ").append(bdfPosition);
        buffer.append(", state = ").append(state);
        buffer.append(", isRemoved = ").append(isRemoved());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Joins the three fields with commas, e.g. 42,1024,1 for block 42 at position 1024 in state
     * KEEP_1.
     */
    public String toBMFRecordString() {
        StringBuilder b = new StringBuilder();
        b.append(blockNumber);
        b.append(",").append(bdfPosition);
        b.append(",").append(state);
        return b.toString();
    }

    public interface State {

        public static final byte DEFAULT = 0; // 000000
        public static final byte KEEP_1 = 1; // 000001
        public static final byte KEEP_2 = 2; // 000010
        public static final byte REMOVED = -2; // -00010
        public static final byte COMPACTED = -0x03;
    }
}
