/*
 * Gives random byte-level read access to a file channel through a window of up to numBuffers
 * blocks of bufferSize bytes, kept in a ring of slots. Every read goes through get. Positions
 * inside the window are served from the cached block or the block's slot. Any other position
 * either grows the window by one block at its end or clears it, and then get retries. grow fills
 * the slot chosen by nextIndex, either with a read-only memory mapping or by reading into a
 * reusable direct buffer. The file channel must be set before the first read, and changing it or
 * the mode resets the window.
 */
package com.renrilin.io;

import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MemoryRegion {

    private final int bufferSize;
    private final int numBuffers;
    /**
     * Ring of blocks. The slot at firstIndex holds the block that begins at startPos, and later
     * blocks follow in file order, wrapping from the last slot to slot 0.
     */
    private final ByteBuffer[] buffers;
    private FileChannel fileChannel;
    /**
     * startPos and endPos form the inclusive file range now loaded; -1 in both means nothing is
     * loaded.
     */
    private long startPos = -1;
    private long endPos = -1;
    private int nextIndex = -1;
    private int firstIndex;
    /**
     * Last block hit by get, with its file start. It is checked first so that repeated reads
     * within one block skip the slot arithmetic.
     */
    private ByteBuffer currentBuf;
    private long currBufPos = -1;
    private boolean mapped; // if false, use direct-memory buffer
    /**
     * Set once nextIndex wraps; from then on each new block evicts the oldest one.
     */
    private boolean rolled;

    //---------------------------------------------------------------

    public MemoryRegion(int bufferSize, int numBuffers) {
        this.bufferSize = bufferSize;
        this.numBuffers = numBuffers;
        this.buffers = new ByteBuffer[numBuffers];
    }

    public void setMapped(boolean mapped) {
        if (this.mapped != mapped) {
            // A mode change drops the loaded window, and grow then replaces or reallocates slot
            // contents as the new mode needs.
            clear();
        }
        this.mapped = mapped;
    }

    public void setFileChannel(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
        clear();
    }

    public void clear() {
        startPos = -1;
        endPos = -1;
        nextIndex = -1;
        firstIndex = 0;
        rolled = false;
        // Allocated buffers are kept for reuse by grow; only their position and limit are reset.
        for (final ByteBuffer buf : buffers) {
            if (buf != null) {
                ((Buffer) buf).clear();
            }
        }
        currentBuf = null;
        currBufPos = -1;
    }

    //---------------------------------------------------------------

    public byte get(long position) {
        // Records which branch ran last, so a StackOverflowError from the retry recursion reports
        // where it happened.
        byte debugging = 0;
        try {
            if (position >= startPos && position <= endPos) {
                debugging = 1;
                if (currentBuf != null && position >= currBufPos && position < (currBufPos + currentBuf.capacity())) {
                    return currentBuf.get((int)(position - currBufPos));
                } else {
                    debugging = 2;
                    currentBuf = null;
                    currBufPos = -1;
                    // Example with bufferSize 4096 and numBuffers 2 after three blocks: startPos
                    // is 4096 and firstIndex is 1. Position 10000 then gives diff 5904,
                    // bufferIndex 1 and slot 2, which wraps to 0.
                    int diffInRegion = (int)(position - startPos);
                    int bufferIndex = diffInRegion / bufferSize;
                    int slotIndex = bufferIndex + firstIndex;
                    if (slotIndex >= numBuffers) {
                        slotIndex -= numBuffers;
                    }
                    ByteBuffer buf = buffers[slotIndex];
                    if (buf == null) {
                        throw new RuntimeException("Null: position=" + position + ", diffInRegion=" + diffInRegion
                            + ", bufferIndex=" + bufferIndex + ", slotIndex=" + slotIndex + ", "
                            + this);
                    }
                    final long bufStart = startPos + (bufferSize * bufferIndex);
                    if (currentBuf == null) {
                        currentBuf = buf;
                        currBufPos = bufStart;
                    }
                    return buf.get((int)(position - bufStart));
                }
            } else {
                if (position > endPos) {
                    // A position more than one block past the end would skip blocks, so the window
                    // is cleared and rebuilt around it. A nearer position, or any position on an
                    // empty window, grows the window by one block.
                    if (position > (endPos + bufferSize) && startPos != -1) {
                        debugging = 4;
                        clear();
                    } else {
                        debugging = 3;
                        grow(position);
                    }
                } else {
                    // Positions before startPos were evicted or never loaded, so the window
                    // restarts at the block containing them.
                    debugging = 5;
                    clear();
                }
                return get(position);
            }
        } catch (StackOverflowError e) {
            throw new RuntimeException("StackOverflowError getting position=" + position + ", debugging=" + debugging
                + ", " + this, e);
        }
    }

    private void grow(long position) {
        if (startPos == -1) {
            // On an empty window the start is aligned down to a block boundary. For example,
            // bufferSize 4096 and position 10000 give startPos 8192 and endPos 8191 before the
            // read.
            startPos = (position / bufferSize) * bufferSize;
            endPos = startPos - 1;
        }
        final int slotIndex = nextIndex();
        if (slotIndex >= numBuffers) {
            throw new RuntimeException("Problem - position=" + position + ", slotIndex=" + slotIndex + ", " + this);
        }

        long readPos = endPos + 1;
        ByteBuffer buf;

        try {
            if (mapped) {
                int size = bufferSize;
                // The mapping is cut short at end of file; for example, a 10000-byte file read at
                // 8192 maps only 1808 bytes.
                if (((long)bufferSize + readPos) > fileChannel.size()) {
                    size = (int)(fileChannel.size() - readPos);
                }

                buf = fileChannel.map(FileChannel.MapMode.READ_ONLY, readPos, size);
                buffers[slotIndex] = buf;
            } else {
                buf = buffers[slotIndex];
                // Read-only slots left by mapped mode cannot be read into, so a fresh direct
                // buffer replaces them.
                if (buf == null || buf.isReadOnly()) {
                    buf = ByteBuffer.allocateDirect(bufferSize);
                    buffers[slotIndex] = buf;
                } else {
                    ((Buffer) buf).clear();
                }

                // A positional read leaves the channel's own position unchanged. A result of 0 or
                // -1, as at or past end of file, aborts the grow.
                final int bytesRead = fileChannel.read(buf, readPos);
                if (bytesRead <= 0) {
                    throw new RuntimeException("Invalid bytesRead=" + bytesRead + ", position=" + position
                        + ", slotIndex=" + slotIndex + ", readPos=" + readPos
                        + ", buf=" + buf + "," + this);
                }
                ((Buffer) buf).flip();
            }
        } catch (IOException e) {
            throw new ReadBufferException("IOException reading into buffer! e=" + e + ", " + this, e);
        }

        // The block's limit decides how far the window extends: the full size, or the shorter last
        // piece.
        endPos += buf.limit();
    }

    private int nextIndex() {
        // Advances the fill slot around the ring. Once the ring has wrapped, the oldest block's
        // slot is reused, so firstIndex and startPos each move forward by one block.
        ++nextIndex;
        if (nextIndex >= numBuffers) {
            rolled = true;
            nextIndex = 0;
        }
        if (rolled) {
            ++firstIndex;
            if (firstIndex >= numBuffers) {
                firstIndex = 0;
            }

            startPos += bufferSize;
        }
        return nextIndex;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode());
        buffer.append("[ ");
        buffer.append("fileChannel = ").append(fileChannel);
        buffer.append(", bufferSize = ").append(bufferSize);
        buffer.append(", numBuffers = ").append(numBuffers);
        buffer.append(", startPos = ").append(startPos);
        buffer.append(", endPos = ").append(endPos);
        buffer.append(", nextIndex = ").append(nextIndex);
        buffer.append(", firstIndex = ").append(firstIndex);
        buffer.append(", currentBuf = ").append(currentBuf);
        buffer.append(", currBufPos = ").append(currBufPos);
        buffer.append(", buffers = ").append(buffers);
        return buffer.toString();
    }
}
