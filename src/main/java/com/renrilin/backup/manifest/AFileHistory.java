/*
 * Base for a file history record decoded from compressed bytes, keeping the file id and the MD5 of
 * its manifest entry. init decompresses the data, detects whether a versioned record header is
 * present, reads the file id and, for version 2, the nullable entry checksum. It returns an Init
 * carrying the buffer positioned past those fields plus the detected version, so subclasses can go
 * on decoding their own fields. initVersion0 skips header detection for data already known to be
 * headerless.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Stores the file id and the checksum of its file manifest entry.
 */
public class AFileHistory implements Serializable {
    private static final long serialVersionUID = -3858083264177927227L;

    /**
     * Marker stored as the first short of versioned records; any other value there is taken to
     * mean headerless version 0 data.
     */
    protected static final short RECORD_INDICATOR = 4242;
    static final short DATA_FORMAT_VERSION_0 = 0;
    static final short DATA_FORMAT_VERSION_1 = 1;
    static final short DATA_FORMAT_VERSION_2 = 2;
    static final short CURRENT_DATA_FORMAT_VERSION = DATA_FORMAT_VERSION_2;
    private static final Logger log = Logger.getLogger(AFileHistory.class.getName());

    /**
     * Inner, non-static class, so each Init is tied to an AFileHistory instance; it hands the
     * partly read buffer and version from init to subclass decoding.
     */
    protected class Init {
        protected short dataFormatVersion = CURRENT_DATA_FORMAT_VERSION;
        protected ByteBuffer buf;

        public Init(ByteBuffer buf, short version) {
            this.buf = buf;
            dataFormatVersion = version;
        }

        @Override
        public String toString() {
            return "Init:dataFormatVersion=" + dataFormatVersion;
        }
    }

    /** The file id. */
    private FileId fileId;

    /** The checksum of the file manifest entry. */
    private MD5Value fileManifestEntryChecksum;

    /**
     * Leaves both fields null until init or initVersion0 fills them.
     */
    public AFileHistory() {
    }

    protected AFileHistory(FileId fileId) {
        this.fileId = fileId;
    }

    protected Init init(byte[] periodData) throws IOException {
        ByteBuffer buf = null;
        // Gzip data is uncompressed first; if that throws CompressionIOException the warning is
        // logged and the bytes are retried as a deflate stream, as non-gzip data always is.
        if (CompressUtility.isGzip(periodData)) {
            try {
                buf = ByteBuffer.wrap(CompressUtility.uncompress(periodData));
            } catch (CompressionIOException e) {
                log.warn("CompressionIOException using GZIP unzip, trying inflate! " + e.getCause());
            }
        }
        if (null == buf) {
            buf = CompressUtility.inflate(ByteBuffer.wrap(periodData));
        }
        // first test to see if it is the new format
        int prevPosition = buf.position();
        short test = buf.getShort();
        short dataFormatVersion;
        if (test == RECORD_INDICATOR) {
            dataFormatVersion = buf.getShort();
        } else { // old format without a record header
            dataFormatVersion = 0;
            ((Buffer) buf).position(prevPosition);
        }
        // Every version starts its payload with the file id's MD5 bytes.
        byte[] md5Value = MD5Value.getMD5Bytes(buf);
        fileId = new FileId(md5Value);
        // set the fileManifestEntryChecksum
        if (dataFormatVersion > DATA_FORMAT_VERSION_1) {
            fileManifestEntryChecksum = MD5Value.getNullableMD5Bytes(buf);
        }
        // The buffer is returned positioned just after the fields read here.
        return new Init(buf, dataFormatVersion);
    }

    /**
     * Always gzip-uncompresses with no inflate fallback and no header check, and leaves the entry
     * checksum untouched.
     */
    protected Init initVersion0(byte[] periodData) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(CompressUtility.uncompress(periodData));
        short origDataFormatVersion = 0; // old format
        byte[] md5Value = MD5Value.getMD5Bytes(buf);
        fileId = new FileId(md5Value);
        return new Init(buf, origDataFormatVersion);
    }

    /**
     * Get the fileId.
     * 
     * @return fileId
     */
    public FileId getFileId() {
        return fileId;
    }

    /**
     * Gets the fileManifestEntryChecksum, may return null.
     * 
     * @return Returns the fileManifestEntryChecksum.
     */
    public MD5Value getFileManifestEntryChecksum() {
        // Null for records decoded from versions 0 or 1 unless set afterwards.
        return fileManifestEntryChecksum;
    }

    /**
     * Sets the fileManifestEntryChecksum.
     * 
     * @param fileManifestEntryChecksum The fileManifestEntryChecksum to set.
     */
    public void setFileManifestEntryChecksum(MD5Value fileManifestEntryChecksum) {
        this.fileManifestEntryChecksum = fileManifestEntryChecksum;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("AFileHistory[");
        buffer.append(", fileId = ").append(fileId);
        buffer.append(", fileManifestEntryChecksum = ").append(fileManifestEntryChecksum);
        buffer.append("]");
        return buffer.toString();
    }
}
