/*
 * Marks that a file was removed; it carries only type code 10 and the file id, and
 * DefaultTransaction writes and skips its zero filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Store {@link com.renrilin.backup.manifest.Manifest} transaction when a file is removed
 */
@SuppressWarnings( { "serial" })
public class FileRemoved extends DefaultTransaction {

    // Written by Transaction.toByteBuffer as the first byte of each serialized record.
    public final static byte TYPE = (byte) 10;
    private final static long serialVersionUID = 5694869317121205982L;

    public FileRemoved(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public FileRemoved(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public FileRemoved(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
