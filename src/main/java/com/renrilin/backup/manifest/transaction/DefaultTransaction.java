/*
 * Base for transactions that carry nothing beyond the common header. It writes 12 zero bytes as
 * payload and the buffer constructor skips the same 12, keeping these records the same size as
 * those with real payloads. Subclasses only supply a type code.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Use when we don't have anything to store other than the Type byte
 */
@SuppressWarnings("serial")
public abstract class DefaultTransaction extends Transaction {

    private static final long serialVersionUID = 5694869317121205983L;

    private static final int FILLER_SIZE = 12;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public DefaultTransaction(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public DefaultTransaction(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }
    
    public DefaultTransaction(final ByteBuffer buf) {
        super(buf);
        final int pos = buf.position();
        ((Buffer) buf).position(pos + FILLER_SIZE);
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.put(FILLER);
    }

    public String toTLRecordString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        // Two empty fields take the place of the payload, so the record string has the same shape
        // as those with two values.
        buffer.append(",");
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }  

}
