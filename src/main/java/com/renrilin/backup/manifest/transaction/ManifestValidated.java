/*
 * Marks that the whole manifest was validated; it always uses the root file id, has type code 4
 * and carries no payload beyond DefaultTransaction's filler.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Store {@link com.renrilin.backup.manifest.Manifest} transaction when the manifest has been validated
 */
@SuppressWarnings( { "serial" })
public class ManifestValidated extends DefaultTransaction {

    public final static byte TYPE = (byte) 4;
    private final static long serialVersionUID = 5943464145384565976L;

    public ManifestValidated(final long timestamp) {
        super(timestamp, FileId.ROOT_ID);
    }

    // Calls the parent's byte-array constructor directly, which wraps the array the same way the
    // sibling classes do.
    public ManifestValidated(final byte[] bytes) {
        super(bytes);
    }

    public ManifestValidated(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }
}
