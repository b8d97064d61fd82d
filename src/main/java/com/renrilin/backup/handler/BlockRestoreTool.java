/*
 * Decrypts and inflates backup blocks into two cached heap buffers, one slot per operation, so a
 * block decrypted here can be passed straight to inflate without its bytes being overwritten. Each
 * call clears and reuses its slot, so a returned buffer stays valid only until the next call of
 * the same operation. The single Inflater is reset on each call and must be released with close.
 */
package com.renrilin.backup.handler;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;

import java.nio.ByteBuffer;
import java.util.zip.Inflater;

public final class BlockRestoreTool {
    private static final Logger log = Logger.getLogger(BlockRestoreTool.class.getName());

    /**
     * Smallest size any slot is allocated with: a request for 4 KB still gets 1 MiB, so small
     * blocks do not trigger reallocation.
     */
    private static final int DEFAULT_LOCAL_BUFFER_SIZE = 1024 * 1024;

    private static final int INFLATE_INDEX = 0;
    private static final int DECRYPT_INDEX = 1;

    /**
     * Indexed by INFLATE_INDEX and DECRYPT_INDEX; a slot stays null until first use and is
     * replaced only by a larger buffer.
     */
    private final ByteBuffer[] buffers = new ByteBuffer[2];
    private final Inflater inflater = new Inflater();

    public BlockRestoreTool() {
    }

    public final ByteBuffer inflate(ByteBuffer input) throws CompressionIOException {

        inflater.reset();
        // Reads straight from the backing array, so the input must be a heap buffer; its position
        // is not advanced.
        inflater.setInput(input.array(), input.position(), input.remaining());
        ByteBuffer result = null;
        int rem = 0;
        int resultLength = 0;
        int offset = 0;

        try {

            // Stops once the stream ends, or when the inflater needs more input or a dictionary;
            // the check below turns those last two cases into a failure.
            while (!inflater.finished() && !inflater.needsInput() && !inflater.needsDictionary()) {
                rem = inflater.getRemaining();
                // Example: 300,000 compressed bytes request 1,200,000, which is above the 1 MiB
                // floor and so is allocated at that size.
                if (result == null) {
                    // Start with 4 times compression size
                    // We really want the buff to never expand
                    result = getInflateBuffer(rem << 2);
                    offset = 0;

                } else {
                    // Call this only when we need to expand
                    // Since this will change the array returned from getInflate
                    offset = result.capacity();
                    // Doubles the capacity; expandBuffer keeps the bytes written so far, and
                    // inflation resumes at the old capacity.
                    result = expandInflateBuffer(offset << 1);
                }
                // Writes into the array directly, so the buffer position stays 0 and resultLength
                // alone tracks the output size.
                resultLength += inflater.inflate(result.array(), offset, result.capacity() - offset);
            }
            if (!inflater.finished()) {
                throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
            }
            // Position is still 0 from getBuffer's clear, so this window covers exactly the
            // inflated bytes.
            result.limit(resultLength);

            return result;
        } catch (Exception exc) {
            throw new CompressionIOException("IOException in BackupHandler.inflate - rem=" + rem + ", resultLength="
                    + resultLength + ", offset=" + offset + ", input=" + input + ", result=" + result + ", " + this, exc);
        }
    }

    public final ByteBuffer decrypt(ICipherPair cipher, ByteBuffer toDecrypt)
            throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {

        int inputLength = toDecrypt.remaining();
        int outputSize = cipher.getDecryptOutputSize(inputLength);
        ByteBuffer output = getDecryptBuffer(outputSize);

        // Save position before decrypting because the cipher alters it
        int outPos = output.position();

        int numBytes = cipher.decrypt(toDecrypt, output);

        // Rewinds to the saved start so the returned window begins at the first plaintext byte;
        // limit then equals the byte count because that start is 0 after clear.
        output.position(outPos);
        try {
            output.limit(numBytes);
        } catch (RuntimeException exc) {
            String msg = "Decrypt output limit Exception! DEBUG INFO: toDecrypt=" + toDecrypt + ", inputLength="
                    + inputLength + ", outputSize=" + outputSize + ", output=" + output + ", numBytes=" + numBytes;
            throw new RuntimeException(msg, exc);
        }

        return output;
    }

    // //////////////////////////////////////////////////
    // PRIVATE

    private final ByteBuffer getInflateBuffer(int size) {
        return getBuffer(INFLATE_INDEX, size);
    }

    private final ByteBuffer expandInflateBuffer(int size) {
        return expandBuffer(INFLATE_INDEX, size);
    }

    private final ByteBuffer getDecryptBuffer(int size) {
        return getBuffer(DECRYPT_INDEX, size);
    }

    private final ByteBuffer getBuffer(int index, int size) {
        ByteBuffer buf = buffers[index];

        // Reuses the slot when it is big enough; clear only resets position and limit and does not
        // zero the old contents.
        if (buf == null || buf.capacity() < size) {
            if (log.isTraceEnabled()) {
                log.trace("Env buffer[" + index + "] " + ((buf == null) ? "doesn't exist" : "isn't large enough for size=" + size + ", buf=" + buf));
            }
            buf = ByteBuffer.allocate(Math.max(DEFAULT_LOCAL_BUFFER_SIZE, size));
            buffers[index] = buf;
        }
        buf.clear();
        return buf;
    }

    private final ByteBuffer expandBuffer(int index, int size) {
        ByteBuffer buf = buffers[index];

        if (buf != null) {
            ByteBuffer old = buf;
            buf = getBuffer(index, size);

            // Only reset position and copy if old <> new
            if (old != buf) {
                // getBuffer returns the same object when its capacity already suffices, and in
                // that case the bytes are already in place.
                int pos = old.position();
                // old was cleared by getBuffer and never advanced, so this copies its whole
                // capacity.
                buf.put(old);
                buf.position(pos);
            }

        } else {
            buf = getBuffer(index, size);
        }

        return buf;
    }

    public final void close() {
        // Releases the inflater's native memory; inflate must not be called after this.
        inflater.end();
    }
}
