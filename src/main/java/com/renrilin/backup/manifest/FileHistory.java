/*
 * Keeps the ordered versions of one file and converts them to and from a deflated byte record.
 * Each version stores block info: the first version's info is used as its full block list, and
 * each later version's info is a set of instructions that BlockListUtility applies to the list of
 * the version before it. Any block list is therefore rebuilt by walking the versions from the
 * start, so adding and removing versions depends on order, and removal rebuilds the kept versions'
 * instructions. The Control set through setControl is passed to the block list utilities and
 * polled during the scans for bad or duplicate versions.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BlockListUtility;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class that represents a line in the file manifest file. A file history is the series of file versions for a given
 * fileId. This class is immutable for the given fileId but appendable for the list of reflected file versions.
 *
 * Bytes format: SHORT marker (4242), SHORT data file version (2), FileId, file manifest entry checksum, then the
 * version datas. The result is deflated.
 */
public class FileHistory extends AFileHistory {

    private static final Logger log =
        Logger.getLogger(FileHistory.class.getName());

    private static final long serialVersionUID = 8230312681412342134L;

    /**
     * Bytes written before the version datas in toBytes: two shorts take 4 bytes, so the FileId
     * and checksum bytes must together take 32 for the buffer to be sized exactly.
     */
    static final int HEADER_SIZE = 36;

    /**
     * May be null, in which case check does nothing; it is handed as is to BlockListUtility.
     */
    private Control control;

    /**
     * Order matters: each entry's block info is read against the entries before it, so entries are
     * only appended or replaced as a whole list.
     */
    private final ArrayList<VersionData> versionDatas;

    public FileHistory(FileId fileId) {
        super(fileId);
        versionDatas = new ArrayList<VersionData>();
    }

    /**
     * Parses the current format through init. An IOException is passed on, but any other failure
     * clears whatever versions were already added and parses again with initVersion0, whose own
     * failure goes to the caller.
     */
    public FileHistory(byte[] fileHistoryBytes) throws Exception {
        versionDatas = new ArrayList<VersionData>();
        try {
            final Init init = init(fileHistoryBytes);
            build(init);
            return;
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            // Fall back to the version 0 format
            log.trace("FH:: Exception building FileHistory, build as version 0! e=" + t);
            versionDatas.clear();
            final Init init = initVersion0(fileHistoryBytes);
            build(init);
        }
    }

    /**
     * Reads versions until the buffer is empty, each in the data format version found by the
     * header parse, appending them in byte order.
     */
    private void build(Init init) throws Exception {
        final ByteBuffer buf = init.buf;

        while (buf.hasRemaining()) {
            final VersionData versionData = new VersionData(init.dataFormatVersion, buf);
            addVersionData(versionData);
        }
    }

    public void setControl(Control control) {
        this.control = control;
    }

    /**
     * Does NOT add to the version datas.
     */
    public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber,
        MD5Value sourceBlocksChecksum, long[] thisBlockList) throws ControlException {
        // Builds instructions against the latest block list, so the result only fits if it is
        // appended right after the current last version.
        return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, thisBlockList,
            false);
    }

    /**
     * Does NOT add to the version datas.
     */
    public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber,
        MD5Value sourceBlocksChecksum, long[] thisBlockList, boolean freshList) throws ControlException {
        // With freshList the previous list is null, so the instructions are built with no earlier
        // list; otherwise they use getLatestBlockList, which is null when there are no versions or
        // the list cannot be rebuilt.
        return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum,
            freshList ? null : getLatestBlockList(), thisBlockList);
    }

    /**
     * Does NOT add to the version datas.
     */
    private VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber,
        MD5Value sourceBlocksChecksum, long[] prevThisBlockList, long[] thisBlockList) throws ControlException {
        // The caller must make prevThisBlockList the full list of whichever version will come just
        // before this one.
        long[] blockInfo = BlockListUtility.buildInstructions(control, prevThisBlockList, thisBlockList);
        return new VersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockInfo);
    }

    /**
     * Building and appending happen under one lock, so no other thread can add a version between
     * the two steps.
     */
    public synchronized void addVersionData(Version version, short handlerId, long metadataBlockNumber,
        MD5Value sourceBlocksChecksum, long[] thisBlockList) throws ControlException {
        final VersionData versionData =
            newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, thisBlockList);
        addVersionData(versionData);
    }

    public synchronized VersionData addDeletedVersionData(Version version, short handlerId) {
        assert version.isDeleted();
        // Deleted versions store metadata block -1, no checksum and empty block info;
        // getMetadataBlockNumbers skips them.
        final VersionData deleted = new VersionData(version, handlerId, -1, null, new long[0]);
        addVersionData(deleted);
        return deleted;
    }

    /**
     * Appends without checking for a repeated timestamp; getVersionData returns the first match.
     */
    public synchronized void addVersionData(VersionData versionData) {
        versionDatas.add(versionData);
    }

    /**
     * Linear search; null when no version has the timestamp.
     */
    public synchronized VersionData getVersionData(long timestamp) {
        for (VersionData vd : versionDatas) {
            if (vd.getTimestamp() == timestamp) {
                return vd;
            }
        }
        return null;
    }

    /**
     * Null on an empty history.
     */
    public synchronized VersionData getLastVersionData() {
        VersionData last = null;
        if (versionDatas.size() > 0) {
            try {
                last = versionDatas.get(versionDatas.size() - 1);
            } catch (Exception e) {
            }
        }
        return last;
    }


    public synchronized boolean contains(long timestamp) {
        return getVersionData(timestamp) != null;
    }


    /**
     * Removes the version with the timestamp; the versions after it keep their block lists.
     */
    public synchronized void removeVersionData(long timestamp) throws IOException {
        VersionData versionData = getVersionData(timestamp);
        if (versionData != null) {
            // Goes through removeVersionDatas so the version after it is re-encoded against its
            // new predecessor.
            removeVersionDatas(Arrays.asList(versionData));
        }
    }

    /**
     * Removes the versions. A block info holds instructions against the list of the version before
     * it, so each kept version's info is built again against the kept version before it.
     */
    public synchronized void removeVersionDatas(Collection<VersionData> versionsToRemove) throws IOException {
        // Matching is by timestamp, so every stored version with a listed timestamp is removed,
        // not only the given objects.
        Set<Long> timestamps = new HashSet<Long>();
        for (VersionData versionData : versionsToRemove) {
            timestamps.add(versionData.getTimestamp());
        }
        // Works on a copy, so versionDatas stays untouched until the new list is complete.
        ArrayList<VersionData> all = new ArrayList<VersionData>(versionDatas);
        ArrayList<VersionData> kept = new ArrayList<VersionData>();
        long[] blockList = null;
        long[] keptBlockList = null;
        for (VersionData versionData : all) {
            // The running list is built from every version, removed ones included, because each
            // info is relative to the version before it in the old order.
            blockList = buildBlockList(blockList, versionData);
            if (!timestamps.contains(versionData.getTimestamp())) {
                // Example: with v1, v2, v3 and v2 removed, v1 gets instructions from null to its
                // own list, and v3 gets instructions from v1's list to v3's full list, which was
                // rebuilt through v2.
                kept.add(newVersionData(versionData, versionData.getHandlerId(), versionData.getMetadataBlockNumber(),
                    versionData.getSourceBlocksChecksum(), keptBlockList, blockList));
                // Only kept versions become the base for the next kept one.
                keptBlockList = blockList;
            }
        }
        // Swapped in only after every kept version was rebuilt; an exception earlier leaves the
        // history as it was.
        versionDatas.clear();
        versionDatas.addAll(kept);
    }

    public synchronized int getNumVersions() {
        return versionDatas.size();
    }

    public synchronized ArrayList<VersionData> getAllVersionDatas() {
        return new ArrayList<VersionData>(versionDatas);
    }

    public synchronized long[] getLatestBlockList() throws ControlException {
        VersionData vd = getLastVersionData();
        // Null on an empty history; otherwise rebuilt from the first version through the last.
        return vd != null ? getBlockList(vd.getTimestamp()) : null;
    }

    /**
     * Applies each version's info in turn and returns as soon as the timestamp matches; null when
     * nothing matches or a RuntimeException occurs, which is logged with extra detail for index
     * errors.
     */
    public synchronized long[] getBlockList(long timestamp) throws ControlException {
        long[] blockList = null;
        // Holds the version being applied so the log can name it.
        long vTimestamp = 0;
        try {
            for (VersionData version : versionDatas) {
                vTimestamp = version.getTimestamp();
                blockList = buildBlockList(blockList, version);
                if (version.getTimestamp() == timestamp) {
                    return blockList;
                }
            }
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting block list! " + e + ", " + this;
            final StringBuilder buf = new StringBuilder(msg);
            if (e instanceof ArrayIndexOutOfBoundsException) {
                buf.append("; blockList=").append(Arrays.toString(blockList));
                buf.append("; vTimestamp=").append(vTimestamp);
                final VersionData versionData = getVersionData(vTimestamp);
                buf.append("; versionData=").append(versionData);
                if (versionData != null) {
                    buf.append("; versionData.blockInfo=").append(Arrays.toString(versionData.getBlockInfo()));
                }
            }
            log.warn(msg, new DebugException(buf.toString(), e));
        }
        return null;
    }

    /**
     * With no earlier list the version's info is taken as the list itself; otherwise the info is
     * applied to the earlier list.
     */
    private long[] buildBlockList(long[] existingBlockList, VersionData versionData) throws ControlException {
        long[] blockInfo = versionData.getBlockInfo();
        long[] blockList = existingBlockList == null ? blockInfo : BlockListUtility.buildBlockList(
            control, existingBlockList, blockInfo);
        return blockList;
    }

    public synchronized void clear() {
        versionDatas.clear();
    }

    public synchronized Set<Long> getMetadataBlockNumbers() throws IOException {
        // Only non-deleted versions with a block number above -1 count, and the set drops repeats.
        Set<Long> distinctBlockNums = new HashSet<Long>();
        for (VersionData versionData : versionDatas) {
            if (!versionData.isDeleted()) {
                long metadataBlockNumber = versionData.getMetadataBlockNumber();
                if (metadataBlockNumber > -1) {
                    distinctBlockNums.add(metadataBlockNumber);
                }
            }
        }
        return distinctBlockNums;
    }

    /*
     * Returns the versions whose rebuilt block list contains a bad block, or null if no good version would remain.
     */
    public synchronized List<VersionData> getVersionDatasWithBadBlocks(Set<Long> badBlocks) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("FH:: Looking for bad versions. #badBlocks=" + badBlocks.size() + "; " + this);
        }
        List<VersionData> toRemove = new ArrayList<VersionData>();
        try {
            int numGoodVersions = 0;
            int count = 0;
            long[] blockList = null;
            // One pass with the same cumulative rebuild as getBlockList.
            for (VersionData versionData : versionDatas) {
                count++;
                // Polls the control on each version so a long scan can be stopped; that
                // IOException leaves the method.
                check();
                if (log.isTraceEnabled() && count % 100 == 0) {
                    log.trace("FH:: Looking for bad versions... count=" + count + ", numGoodVersions="
                        + numGoodVersions + "; " + this);
                }
                boolean bad = false;
                blockList = buildBlockList(blockList, versionData);
                // A version is bad when any block in its full rebuilt list, not only in its own
                // info, is in badBlocks.
                bad = hasBadBlocks(blockList, badBlocks);
                if (bad) {
                    toRemove.add(versionData);
                } else if (!versionData.isDeleted()) {
                    numGoodVersions++;
                }
            }
            // Example: A bad, B deleted and fine, C fine gives [A]; if C were also bad no good
            // version would remain and null is returned.
            if (numGoodVersions <= 0) {
                toRemove = null;
            }
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting versions w/ bad blocks! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
            toRemove = null;
        }
        return toRemove;
    }

    /*
     * Once a version duplicates the one before it, that version and every later version are marked for removal.
     */
    public synchronized DuplicateVersionResult getDuplicateVersionDatas() throws IOException {
        DuplicateVersionResult result = new DuplicateVersionResult();
        int numGoodVersions = 0;
        int count = 0;
        VersionData previous = null;
        boolean duplicateDetected = false;
        try {
            for (VersionData versionData : versionDatas) {
                count++;
                check();
                if (log.isTraceEnabled() && count % 100 == 0) {
                    log.trace("FH:: Looking for duplicate versions... count=" + count + ", numGoodVersions="
                        + numGoodVersions + "; " + this);
                }
                boolean duplicate;
                // After the first duplicate, every later version is marked whatever its contents.
                if (duplicateDetected) {
                    duplicate = true;
                } else if (!isDuplicate(versionData, previous)) {
                    duplicate = false;
                } else {
                    duplicate = true;
                }
                if (duplicate) {
                    if (!duplicateDetected) {
                        // Only the first duplicate is recorded and logged.
                        result.duplicateVersion = versionData;
                        log.warn("FH: Duplicate version detected! versionData=" + versionData + ", previous="
                            + previous + "; " + this);
                    }
                    duplicateDetected = true;
                    result.toRemove.add(versionData);
                } else if (!versionData.isDeleted()) {
                    numGoodVersions++;
                }
                // previous moves on each time, so each version is compared with its immediate
                // predecessor even when that one was marked.
                previous = versionData;
            }
            // With no good version left, toRemove becomes null while duplicateVersion may still be
            // set.
            if (numGoodVersions == 0) {
                result.toRemove = null;
            }
        } catch (RuntimeException e) {
            final String msg = "FH:: Exception getting duplicate versions! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
            // The whole result is null on a runtime failure, unlike the null toRemove above.
            result = null;
        }
        return result;
    }

    private boolean isDuplicate(VersionData versionData, VersionData previous) {
        /*
         * Besides an identical block info list, the two versions must have the same source length and last modified
         * time, be non-directories backed up close together, not both be entire-file lists, and at least one must
         * contain a range indicator.
         */
        if (previous == null || versionData == null) {
            return false;
        }
        // Example: two versions of equal length and modified time, timestamps 3,600,000 apart,
        // both with info [5, -2, 9]: every test passes, so this is a duplicate; with [7, 3, 4] for
        // both, no range indicator is found and it is not.
        boolean duplicate =
            previous.getSourceLength() == versionData.getSourceLength()
                && previous.getSourceLastModified() == versionData.getSourceLastModified()
                && !previous.isDirectory() && !versionData.isDirectory() && isBackupClose(previous, versionData)
                && !bothAreEntireFile(previous, versionData) && (hasRangeIndicator(previous) || hasRangeIndicator(versionData))
                && Arrays.equals(previous.getBlockInfo(), versionData.getBlockInfo());
        return duplicate;
    }

    private boolean isBackupClose(VersionData previous, VersionData versionData) {
        // Close means less than 24 hours apart
        return Math.abs(previous.getTimestamp() - versionData.getTimestamp()) < 24 * 60 * 60 * 1000;
    }

    private boolean bothAreEntireFile(VersionData previous, VersionData versionData) {
        long[] prev = previous.getBlockInfo();
        long[] current = versionData.getBlockInfo();
        // True only when both infos have exactly two entries and are equal.
        return prev.length == 2 && current.length == 2 && Arrays.equals(prev, current);
    }

    private boolean hasRangeIndicator(final VersionData versionData) {
        // A negative entry counts only in an info of more than one entry; a single-entry or empty
        // info never has one.
        boolean result = true;
        long[] blockInfo = versionData.getBlockInfo();
        if (blockInfo.length > 1) {
            for (int index = 0; index < blockInfo.length; index++) {
                if (blockInfo[index] < 0) {
                    return result;
                }
            }
        }
        return false;
    }

    private boolean hasBadBlocks(long[] blockList, Set<Long> badBlocks) {
        boolean result;
        // Stops at the first bad block; an empty list has none.
        for (long blockNumber : blockList) {
            if (badBlocks.contains(blockNumber)) {
                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }

    public synchronized long getTotalSourceSize() {
        // Sums every version, deleted ones included.
        long sourceSize = 0;
        for (VersionData version : versionDatas) {
            sourceSize += version.getSourceLength();
        }
        return sourceSize;
    }

    /**
     * Exact size for toBytes: the header plus each version's own byte length.
     */
    private synchronized int toBytesLength() {
        int totalVersionDataLength = 0;
        for (VersionData vData : versionDatas) {
            totalVersionDataLength += vData.toVersionDataBytesLength();
        }
        int fhLen = totalVersionDataLength + HEADER_SIZE;
        return fhLen;
    }

    public synchronized ByteBuffer toBytes() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
        buf.putShort((short) 4242);
        buf.putShort((short) 2);
        buf.put(getFileId().array());
        buf.put(MD5Value.toNullBytes(getFileManifestEntryChecksum()));
        for (VersionData vData : versionDatas) {
            vData.toVersionDataBytes(buf);
        }
        // Rewound so deflating reads from the start; the buffer was filled exactly, so the limit
        // is its full capacity.
        buf.rewind();
        return CompressUtility.deflateWithBestSpeed(buf);
    }

    /**
     * The control is optional; when it is null nothing is checked.
     */
    private final void check() throws IOException {
        if (control != null) {
            control.check();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(FileHistory.class.getSimpleName());
        builder.append("[");
        builder.append(super.toString());
        builder.append(", #versionDatas = ").append(versionDatas.size());
        builder.append("]");
        return builder.toString();
    }

    /**
     * The lock is held only while iterating; one line per version, each prefixed with the hex file
     * id, then a trailing blank line.
     */
    public String toDebugString() {
        StringBuilder builder = new StringBuilder();
        synchronized (this) {
            for (VersionData versionData : versionDatas) {
                builder.append(getFileId().asHex()).append(" ").append(versionData.toDebugString()).append("\n");
            }
        }
        builder.append("\n");
        return builder.toString();
    }

    public synchronized void dump(OutputStream out) throws IOException {
        // Encoded with the platform default charset.
        byte[] bytesToWrite = toDebugString().getBytes();
        out.write(bytesToWrite);
    }

    /**
     * Result of getDuplicateVersionDatas; toRemove starts empty but that method can set it to
     * null, so callers must check it.
     */
    public final static class DuplicateVersionResult {

        /**
         * The first duplicate found, a VersionData held through its Version type.
         */
        private Version duplicateVersion;

        private List<VersionData> toRemove = new ArrayList<VersionData>();

        public boolean hasDuplicate() {
            return duplicateVersion != null;
        }

        public Version getDuplicateVersion() {
            return duplicateVersion;
        }

        public List<VersionData> getToRemove() {
            return toRemove;
        }
    }
}
