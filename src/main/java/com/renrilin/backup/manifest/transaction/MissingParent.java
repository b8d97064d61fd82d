/*
 * Records that a file's parent was missing, as type code 6 for the given file id. It extends
 * Transaction directly but uses the same 12-byte zero filler as DefaultTransaction, writing it in
 * toByteBuffer and skipping it when reading, so its records keep the common fixed size.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings( { "serial" })
public class MissingParent extends Transaction {
    public final static byte TYPE = (byte) 6;
    private final static long serialVersionUID = 5225813608374050257L;
    private static final int FILLER_SIZE = 12;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    public MissingParent(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public MissingParent(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public MissingParent(final ByteBuffer buf) {
        super(buf);
        // Moving past the filler leaves the buffer positioned for the next record.
        final int pos = buf.position();
        ((Buffer) buf).position(pos + FILLER_SIZE);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.put(FILLER);
    }

    public String toTLRecordString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        // The two empty fields match the payload-free record strings of DefaultTransaction.
        buffer.append(",");
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }    
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }

}
