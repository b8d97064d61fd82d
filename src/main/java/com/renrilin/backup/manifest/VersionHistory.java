/*
 * Keeps the list of Version records for one file, either empty for a FileId or parsed from a
 * serialized byte array. The byte constructor asks the base class to parse the header, then build
 * walks the remaining buffer one record at a time. If that fails for any reason other than
 * IOException, parsing restarts under the version 0 layout. Lookups work on a sorted copy, so the
 * stored order never changes, and every public accessor locks the instance.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Handles serialization/deserialization of file version bytes
 */
public class VersionHistory extends AFileHistory {
    private static final long serialVersionUID = -698101937888719913L;
    private final static Logger log = Logger.getLogger(VersionHistory.class.getName());

    /**
     * Kept in insertion order, not timestamp order, so getLastVersion returns the most recently
     * added entry.
     */
    private final ArrayList<Version> versions = new ArrayList<Version>();

    public VersionHistory(final FileId fileId) {
        super(fileId);
    }

    public VersionHistory(final byte[] bytes) throws Exception {
        try {
            build(super.init(bytes));
        } catch (final IOException e) {
            throw e;
        } catch (final Throwable e) {
            log.trace("Exception building VersionHistory, build as version 0! e=" + e);
            // Clearing drops any versions the failed pass added before the exception, so the
            // version 0 pass starts from an empty list.
            versions.clear();
            build(super.initVersion0(bytes));
        }
    }

    /**
     * @param init
     * @throws Exception
     */
    private void build(final AFileHistory.Init init) throws Exception {
        final ByteBuffer buf = init.buf;
        // The trailing fields are skipped from wherever the Version constructor leaves the
        // position: 2 bytes, 8 more from format 1 up, 16 more from format 2 up, then a 4-byte
        // count and that many 8-byte hashes. Example: format 2 with a count of 3 moves 2+8+16+4+24
        // = 54 bytes.
        while (buf.hasRemaining()) {
            addVersion(new Version(init.dataFormatVersion, buf));
            ((Buffer) buf).position(buf.position() + 2);
            if (init.dataFormatVersion > 0) {
                ((Buffer) buf).position(buf.position() + 8);
                if (init.dataFormatVersion > 1) {
                    // skip the change sizes stored in newer formats
                    ((Buffer) buf).position(buf.position() + 16);
                }
            }
            final int num = buf.getInt();
            // Make sure to move pos past the block hashes (each is 8 bytes)
            // so we can read in next version
            ((Buffer) buf).position(buf.position() + (num * 8));
        }
    }

    public synchronized void addVersion(final Version version) {
        versions.add(version);
    }

    public synchronized Version getVersion(final long timestamp) {
        for (final Version version : versions) {
            if (version.getTimestamp() == timestamp) {
                return version;
            }
        }
        return null;
    }

    public synchronized Version getLastVersion() {
        if (versions.size() > 0) {
            try {
                return versions.get(versions.size() - 1);
            } catch (final Exception e) {
                // ignore
            }
        }
        return null;
    }

    public synchronized Version getClosestVersion(final long timestamp) {
        return getClosest(timestamp, false);
    }

    public synchronized Version getClosestNonDeletedVersion(final long timestamp) {
        return getClosest(timestamp, true);
    }

    /**
     * Sorts newest first and returns the first version no more than 1000 ms newer than the
     * requested time; a timestamp of 0 returns the newest. Example: with versions at 5000 and
     * 9000, a query of 8500 gives 9000 because 9000 <= 9500, and a query of 3000 gives null. Runs
     * under the caller's lock.
     */
    private Version getClosest(final long timestamp, final boolean nonDeleted) {
        final List<Version> sortedCopy = getAllVersions();
        Collections.sort(sortedCopy, new ReverseVersionComparator());
        for (final Version version : sortedCopy) {
            // getAllVersions may return a deleted version, so ignore
            if (nonDeleted && nonDeleted && version.isDeleted()) {
                continue;
            }
            // second check allows a fuzzfactor of 1 second
            if (timestamp == 0 || version.getTimestamp() <= timestamp + 1000) {
                return version;
            }
        }
        return null;
    }

    /**
     * Returns a fresh copy, so callers may sort or change it without touching the stored list.
     */
    public synchronized ArrayList<Version> getAllVersions() {
        return new ArrayList<Version>(versions);
    }

    public synchronized long getTotalSourceSize() {
        long sourceSize = 0;
        for (final Version version : versions) {
            sourceSize += version.getSourceLength();
        }
        return sourceSize;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("VersionHistory[");
        buffer.append(super.toString());
        buffer.append(", #versions = ").append(versions.size());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Orders by descending timestamp; equal timestamps fall back to the source checksums, also
     * compared in reverse.
     */
    private final static class ReverseVersionComparator implements Comparator<Version> {
        public int compare(final Version o1, final Version o2) {
            final long tz1 = o1.getTimestamp();
            final long tz2 = o2.getTimestamp();
            int i;
            if (tz1 < tz2) {
                i = 1;
            } else if (tz1 == tz2) {
                i = 0;
            } else {
                i = -1;
            }
            return i == 0 ? o2.getSourceChecksum().compareTo(o1.getSourceChecksum()) : i;
        }

    }

}
