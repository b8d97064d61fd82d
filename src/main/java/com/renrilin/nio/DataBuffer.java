package com.renrilin.nio;

import com.renrilin.utils.LangUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
<pre>
A container for a {@link ByteBuffer} which is expected to be read from or written to.
</pre>
*/
public class DataBuffer {
    protected final ByteBuffer buffer;
    /**
     * Captured at construction. resetLimit and isEmpty use it, not the current limit.
     */
    private   int originalLimit;

    public DataBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
        this.originalLimit = buffer.limit();
    }

    public final ByteBuffer getBuffer() {
        return buffer;
    }

    public final int getOriginalLimit() {
        return originalLimit;
    }

    /**
     * Call after intentionally moving the limit, so resetLimit and isEmpty use the new end.
     */
    public final void updateOriginalLimit(){
        this.originalLimit = this.buffer.limit();
    }

    public final void resetLimit() {
        ((Buffer) this.buffer).limit(originalLimit);
    }

    /**
     * With originalLimit 100 narrowed to 40, position 40 is not yet empty.
     */
    public final boolean isEmpty(){
        return buffer.position() == this.originalLimit;
    }

    /**
        Places the buffer back into the pool if pooled -
        otherwise does nothing
    */
    public void free(){
        // do nothing
    }

    @Override
    public String toString(){
        final StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        b.append("buffer = ").append(this.buffer);
        b.append(", originalLimit = ").append(this.originalLimit);
        b.append("]");
        return b.toString();
    }
}
