/*
 * Records that a new version was added for a file; a payload-free transaction with type code 0
 * that can be ordered by time.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Store {@link com.renrilin.backup.manifest.Manifest} transaction when a version is added
 */
@SuppressWarnings( { "serial" })
public class VersionAdded extends DefaultTransaction implements Comparable<VersionAdded> {

    public final static byte TYPE = (byte) 0;
    private final static long serialVersionUID = 5694869317121205982L;

    public VersionAdded(final long timestamp, final FileId fileId) {
        super(timestamp, fileId);
    }

    public VersionAdded(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }
    
    public VersionAdded(final ByteBuffer buf) {
        super(buf);
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    /**
     * compares by timestamp then FileId
     * 
     * @param another
     * @return
     */
    public int compareTo(final VersionAdded another) {
        final long tz1 = getTimestamp();
        final long tz2 = another.getTimestamp();
        int i;
        if (tz1 < tz2) {
            i = -1;
        } else if (tz1 == tz2) {
            i = 0;
        } else {
            i = 1;
        }
        return (i == 0) ? getFileId().compareTo(another.getFileId()) : i;
    }
}
