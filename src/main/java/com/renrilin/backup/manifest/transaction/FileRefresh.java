/*
 * Marks that a file was refreshed; a payload-free transaction identified only by type code 11 and
 * the file id, with serialization handled by DefaultTransaction.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Store {@link com.renrilin.backup.manifest.Manifest} transaction when a file is refreshed
 */
@SuppressWarnings( { "serial" })
public class FileRefresh extends DefaultTransaction {

    // Written by Transaction.toByteBuffer as the first byte of each serialized record.
    public final static byte TYPE = (byte) 11;
    private final static long serialVersionUID = -1793122530175172283L;
    
    public FileRefresh(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public FileRefresh(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public FileRefresh(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
