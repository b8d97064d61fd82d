package com.renrilin.nio;

import com.renrilin.utils.LangUtils;

import java.util.Arrays;

/**
<pre>
Data Buffers
<ul>

    <li>A list of {@link DataBuffer data buffers}. This should be used when
        there are multiple buffers which must be written at the same
        time and likely transient.
    </li>
</ul>
</pre>
*/
public class DataBufferList {
    private final DataBuffer[] buffers;
    private final boolean priority;
    private final boolean discardable;
    private final int originalTotalBytes;

    /**
     * @param buffers
     *            Data Buffer Array
     * @param priority
     *            High Priority buffer if true.
     * @param discardable
     *            the buffers may be discarded instead of written if true.
     */
    public DataBufferList(DataBuffer[] buffers, boolean priority, boolean discardable) {
        super();
        // Checked only with assertions enabled. Otherwise an empty array fails later in
        // hasRemaining.
        assert buffers != null && buffers.length > 0;
        this.buffers = buffers;
        this.priority = priority;
        this.discardable = discardable;
        // pre-calculate how much data is present at start
        int total = 0;
        // Fixed at construction: buffers with 10, 0 and 5 remaining give 15, however much is
        // written later.
        for (int len = this.buffers.length, i = 0; i < len; i++) {
            total += this.buffers[i].getBuffer().remaining();
        }
        this.originalTotalBytes = total;
    }

    public final boolean isPriority() {
        return priority;
    }

    /**
        If it is not required to be written to the channel (e.g. our local buffer pool
        grew to large and the write didn't happen soon enough). Then it can be discarded.
    */
    public boolean isDiscardable() {
        return discardable;
    }

    public final int getOriginalTotalBytes() {
        return originalTotalBytes;
    }

    /**
     * Returns the internal array itself, so changes to its elements are seen by this list.
     */
    public final DataBuffer[] array() {
        return this.buffers;
    }

    /**
     * Recomputed on every call, unlike originalTotalBytes.
     */
    public final int remaining() {
        int remaining = 0;
        for (int len = buffers.length, i = 0; i < len; i++) {
            remaining += buffers[i].getBuffer().remaining();
        }
        return remaining;
    }

    public final boolean hasRemaining() {
        // Only the last buffer is checked. This equals "any bytes left" only when buffers are
        // drained in array order, as a gathering write does.
        return buffers[this.buffers.length - 1].getBuffer().hasRemaining();
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
        buffer.append("priority = ").append(priority);
        if(discardable) {
            buffer.append(", discardable = ").append(discardable);
        }
        buffer.append(", originalTotalBytes = ").append(originalTotalBytes);
        buffer.append(", buffers = ").append(Arrays.asList(buffers).toString());
        buffer.append("]");
        return buffer.toString();
    }
}
