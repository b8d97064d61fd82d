/*
 * Represents a path to a named data stream, written as a file path followed by a ':stream' suffix,
 * whose length is supplied by the caller instead of being read from disk. The canonical and
 * absolute forms keep the suffix and carry the stored length into a new instance. getActualFile
 * removes the suffix, and getSafeOutputFile turns every colon into an underscore.
 */
package com.renrilin.os.win.io;

import com.renrilin.os.metadata.ResourceFile;

import java.io.IOException;

public class NamedStreamFile extends ResourceFile {

    static final long serialVersionUID = 6085167818120286058L;

    /**
     * Only the (pathname, length) constructor sets this. Every other constructor leaves it at 0,
     * and length() then reports 0.
     */
    private long length;

    public NamedStreamFile(String pathname, long length) {
        super(pathname);
        this.length = length;
    }

    public NamedStreamFile(java.io.File parent, String child) {
        super(parent, child);
    }

    public NamedStreamFile(String parent, String child) {
        super(parent, child);
    }

    public NamedStreamFile(String pathname) {
        super(pathname);
    }

    public NamedStreamFile(java.net.URI uri) {
        super(uri);
    }

    @Override
    public java.io.File getCanonicalFile() throws IOException {
        return new NamedStreamFile(this.getCanonicalPath(), this.length);
    }

    @Override
    public String getCanonicalPath() throws IOException {

        // get the filename sans stream
        String absPath = super.getAbsolutePath();
        // Everything from the last colon onward is treated as the stream suffix, so only the file
        // part is canonicalized. For example, 'C:\d\..\a.txt:s' gives 'C:\a.txt' plus ':s'. The
        // path must contain a colon: with none, lastIndexOf returns -1 and substring throws.
        int colonInd = absPath.lastIndexOf(':');
        String namePart = absPath.substring(0, colonInd);
        String streamPart = absPath.substring(colonInd);
        namePart = new java.io.File(namePart).getCanonicalPath();
        return namePart + streamPart;
    }

    @Override
    public java.io.File getAbsoluteFile() {
        return new NamedStreamFile(super.getAbsolutePath(), this.length);
    }

    /**
     * Strips the :stream name and returns a regular file object.
     *
     * @return the file without the stream name
     */
    @Override
    public java.io.File getActualFile() {
        String absPath = super.getAbsolutePath();
        int colonInd = absPath.lastIndexOf(':');
        String namePart = absPath.substring(0, colonInd);
        return new java.io.File(namePart);
    }

    public java.io.File getSafeOutputFile() {
        // Every colon is replaced, including a drive letter's, so 'C:\a.txt:s' becomes
        // 'C_\a.txt_s'.
        String newPath = this.getPath().replace(':', UNDERSCORE);
        return new java.io.File(newPath);
    }

    @Override
    public long length() {
        return this.length;
    }

    private static final char UNDERSCORE = '_';
}
