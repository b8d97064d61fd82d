package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * File format: 4 bytes for number of todos 8 bytes for total length for todos 1 byte: whether or not it is a new file 1
 * byte: state 8 bytes: source length 8 bytes: last modified 16 bytes: fileId 16 bytes: parent File id 1 byte:
 * type 2 bytes: path length byte array: path,UTF-8
 * 
 */
public final class FileTodoSet extends DataFile {

    // static logger
    private static final Logger log = Logger.getLogger(FileTodoSet.class.getName());

    // newFile(1) + state(1) + sourceLength(8) + lastMod(8) + fileId(16) + parentFileId(16) + type(1) + pathLen(2)
    private static final int FIXED_PORTION_SIZE = 53;

    private static final short MAX_ENC_PATH_LEN = Short.MAX_VALUE;

    private static final byte REMOVED = (byte) 0xFF;

    private static final String KEY_INDEX_EXT = "x";
    private static final String ID_INDEX_EXT = "i";

    private interface StatsHeader {

        int NUM_TODOS_POS = 0;
        int NUM_TODOS_SIZE = 4;
        int NUM_BYTES_POS = NUM_TODOS_POS + NUM_TODOS_SIZE;
        int NUM_BYTES_SIZE = 8;
        /**
         * 4 + 8 = 12 bytes; the first entry always starts at offset 12.
         */
        int TOTAL_LEN = NUM_BYTES_POS + NUM_BYTES_SIZE;
    }

    private ByteBuffer writeBuffer = ByteBuffer.allocate(4096);
    private final ByteBuffer statsBuffer = ByteBuffer.allocate(StatsHeader.TOTAL_LEN);
    private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
    private boolean reindex;

    private final BplusTreeIndexFile keyIndex = new BplusTreeIndexFile(super.getPath() + KEY_INDEX_EXT,
            20);
    private final BplusTreeIndexFile fileIdIndex = new BplusTreeIndexFile(super.getPath() + ID_INDEX_EXT,
            16);

    // num todos and size in bytes
    private int numTodos;
    private long numBytes;
    private long lastCommitTs;

    public FileTodoSet(String path) {
        super(path);
    }

    @Override
    public final synchronized FileTodoSet open() throws FileNotFoundException, FileLockException, IOException {
        if (!isOpen()) {
            // open the datasource
            super.open();
            // open the index
            openCompareKeyIndex();
            openFileIdIndex();
        }
        return this;
    }

    private final void openCompareKeyIndex() throws IOException {
        try {
            keyIndex.open();
        } catch (Exception e) {
            log.warn("Exception while opening FTS.Key index! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }

        // An empty data file cannot back any index key. A file with records but an empty index is
        // rebuilt lazily by buildIndexes on the next public call.
        if (length() == 0 && keyIndex.firstKey() != null) {
            log.info("File is empty but the FTS.Key index has a key! Clearing indexes..." + this);
            clearIndexes();

        } else if (length() > StatsHeader.TOTAL_LEN && keyIndex.length() == 0) {
            // the data file has length, but the index is empty.
            log.trace("File has length but no FTS.Key first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    private final void openFileIdIndex() throws IOException {
        try {
            fileIdIndex.open();
        } catch (Exception e) {
            log.warn("Exception while opening FTS.FileId! Clearing indexes..." + this + ", " + e);
            clearIndexes();
        }

        if (length() == 0 && fileIdIndex.firstKey() != null) {
            log.info("File is empty but the FTS.FileId has a key! Clearing indexes..." + this);
            clearIndexes();
        } else if (length() > StatsHeader.TOTAL_LEN && fileIdIndex.firstKey() == null) {
            // the data file has length, but the index is empty.
            log.trace("File has length but no FTS.FileId first key, re-build indexes! " + this);
            reindex = true;
        }
    }

    @Override
    public void truncate(long size) throws IOException {
        super.truncate(size);
    }

    @Override
    protected void init() throws IOException {
        super.init();
        // zero the stats header
        if (super.getDataSize() == 0) {
            setStats(0, 0);
        }
        assert super.getDataSize() >= StatsHeader.TOTAL_LEN : "Incomplete stats header! " + this;
        loadStats();
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // close the index
        keyIndex.close();
        fileIdIndex.close();
    }

    @Override
    public synchronized void clear() throws IOException {
        if (isOpen()) {
            super.clear();
            clearIndexes();
        } else {
            // this is really dependent on the fact that we won't delete this file when it is open...
            log.debug("FileTodoSet is closed when clearing so delete the files. " + this);
            delete();
            keyIndex.delete();
            fileIdIndex.delete();
        }
    }

    private void clearIndexes() throws IOException {
        reindex = true;
        keyIndex.clear();
        fileIdIndex.clear();
    }

    @Override
    public boolean delete() {
        boolean fileDeleted = super.delete();
        boolean keyIndexDeleted = keyIndex.delete();
        boolean fileIdIndexDeleted = fileIdIndex.delete();
        // All three deletes are attempted; true only if each one succeeded.
        return fileDeleted && keyIndexDeleted && fileIdIndexDeleted;
    }

    public final FileTodoIndex addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
        buildIndexes();
        FileId fileId = fileTodoIndex.getFileId();
        ByteArray key = fileTodoIndex.getCompareKey();

        FileTodoIndex oldFti = getFileTodoIndexByFileId(fileId);

        // Check for an existing entry with the same sourceLength and lastModified
        // dig deep to prevent duplicates!!!
        if (oldFti != null) {
            // A directory matches on length and compare key alone; its lastMod is not compared. A
            // match returns the argument itself with nothing written. Otherwise the old entry, or
            // null, is returned.
            if (fileTodoIndex.getSourceLength() == oldFti.getSourceLength()
                    && (fileTodoIndex.isDirectory() || (fileTodoIndex.getSourceLastMod() == oldFti.getSourceLastMod()))
                    && key.equals(oldFti.getCompareKey())) {
                return fileTodoIndex;
            }
            // The stale record is tombstoned before the new one is appended, so stats count the
            // FileId only once.
            removeFileTodoIndex(fileId);
        }

        // always add it!!!
        ((Buffer) writeBuffer).clear();
        try {
            // try to write it
            fileTodoIndex.toBytes(writeBuffer);
        } catch (BufferOverflowException e) {
            // create a new bigger writeBuffer
            // and do it again
            log.warn("Doubling FTS write buffer - current writeBuffer=" + writeBuffer + ", fileTodoIndex="
                + fileTodoIndex);
            // The larger buffer is kept for later calls.
            writeBuffer = ByteBuffer.allocate(writeBuffer.capacity() * 2);
            fileTodoIndex.toBytes(writeBuffer);
        }
        ((Buffer) writeBuffer).flip();
        // New records are always appended at the current end of the data.
        long position = getDataSize();
        assert position >= StatsHeader.TOTAL_LEN : "FTS index position not beyond the stats header! " + this;
        super.write(writeBuffer, position);// write it!
        boolean commit = shouldCommit();
        keyIndex.set(key, position, commit);
        fileIdIndex.set(fileId, position, commit);
        adjustStats(1, fileTodoIndex.getSourceLength());
        return oldFti;
    }

    /**
     * Lets the indexes commit at most once every 2000 ms. lastCommitTs starts at 0, so the first
     * call commits. Writes in between stay uncommitted until a later commit or commit().
     */
    private final boolean shouldCommit() {
        long now = System.currentTimeMillis();
        boolean commit = false;
        // commit every two seconds
        if (now - lastCommitTs > 2000) {
            lastCommitTs = now;
            commit = true;
        }
        return commit;
    }

    public final void commit() throws IOException {
        keyIndex.commit();
        fileIdIndex.commit();
    }

    public final FileTodoIndex getNextFileTodo(FileTodoIndex previousFileTodoIndex) throws IOException {
        buildIndexes();
        FileTodoIndex fileTodoIndex;
        // Walks the key index in compare-key order, skipping index entries that point at removed
        // records.
        while (true) {
            // Get the next key
            ByteArray key;
            if (previousFileTodoIndex != null) {
                ByteArray previousKey = previousFileTodoIndex.getCompareKey();
                key = keyIndex.nextKey(previousKey);
            } else {
                key = keyIndex.firstKey();
            }
            if (key != null) {
                long position = keyIndex.getPosition(key);
                if (position > -1) {
                    // Read the entry from the file
                    fileTodoIndex = getFileTodoIndexAtPosition(position);
                    if (fileTodoIndex != null) {
                        break;
                    } else {
                        // Dropping the stale key is what lets the next nextKey(previousKey) move
                        // past it; without it the loop would return the same key forever.
                        keyIndex.removeKey(key);
                        // fall through again!
                    }
                } else {
                    fileTodoIndex = null;
                    break;
                }
            } else {
                fileTodoIndex = null;
                break;
            }
        }

        return fileTodoIndex;
    }

    public final boolean removeFileTodoIndex(FileId fileId) throws IOException {
        buildIndexes();
        boolean removed = false;
        long position = fileIdIndex.getPosition(fileId);
        if (position > -1) {
            boolean commit = shouldCommit();
            // Read the entry from the file
            ((Buffer) fixedBuf).clear();
            super.get(fixedBuf, position);
            ((Buffer) fixedBuf).flip();
            byte newFileByte = fixedBuf.get();
            if (newFileByte != REMOVED) {
                fixedBuf.get(); // skip state
                long sourceLength = fixedBuf.getLong();
                long sourceLastMod = fixedBuf.getLong();

                // remove it
                super.write(position, REMOVED);
                // The compare key is rebuilt from the stored length and lastMod, because the key
                // index is keyed by it and not by FileId.
                ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
                keyIndex.removeKey(key, commit);
                adjustStats(-1, -sourceLength);
            } else {
                log.warn("Already removed! fileId=" + fileId + ", " + this);
            }
            // remove it
            fileIdIndex.removeKey(fileId, commit);
            removed = true;
        }
        return removed;
    }

    public final boolean containsFileTodoIndex(FileId fileId) throws IOException {
        buildIndexes();
        long position = fileIdIndex.getPosition(fileId);
        return position > -1;
    }

    /**
     * After getting the FileTodoIndex you should be able to get the file path from the FileNode.
     * 
     * @param fileId
     * @return
     * @throws IOException
     */
    public final FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException {
        buildIndexes();
        FileTodoIndex fti = getFileTodoIndexByFileId(fileId);
        return fti;
    }

    private final FileTodoIndex getFileTodoIndexByFileId(FileId fileId) throws IOException {
        FileTodoIndex fti = null;
        long position = fileIdIndex.getPosition(fileId);
        if (position > -1) {
            fti = getFileTodoIndexAtPosition(position);
        }
        return fti;
    }

    private final FileTodoIndex getFileTodoIndexAtPosition(long position) throws IOException {
        // UNEXPECTED EXCEPTION - If we get an unexpected exception here, we need to build a recovery system so we
        // don't get caught in an eternal loop. What must happen here, without exception is that the file POINTER moves
        // to the next record. This can happen for any number of reasons... including corruption in the file.
        // If the file pointer doesn't move, we just hang up all the time! And the backup stops!
        FileTodoIndex fti = null;

        try {
            ((Buffer) fixedBuf).clear();
            super.get(fixedBuf, position);
            ((Buffer) fixedBuf).flip();

            byte newFileByte = fixedBuf.get();
            if (newFileByte == REMOVED) {
                // the entry was already marked as removed
                fti = null;
            } else {
                // Read the fixed portion
                boolean newFile = com.renrilin.io.Byte.toBoolean(newFileByte);
                FileTodoIndex.State state = FileTodoIndex.State.fromState(fixedBuf.get());
                long sourceLength = fixedBuf.getLong();
                long sourceLastMod = fixedBuf.getLong();
                FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
                FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
                byte type = fixedBuf.get();

                // Read the variable portion
                short pathLen = fixedBuf.getShort();

                // check for LONG or NEGATIVE pathLen
                if (pathLen < 0 || pathLen > MAX_ENC_PATH_LEN) {
                    throw new DebugException("getFileTodoIndexAtPosition(): pathLen is INVALID pathLen=" + pathLen
                        + ", position=" + position);
                }
                byte[] pathBytes = new byte[pathLen];
                // The path starts right after the 53-byte fixed part.
                super.get(pathBytes, position + FIXED_PORTION_SIZE);
                String path = Utf8.newString(pathBytes);

                // create a file node
                BackupFile backupFile = new BackupFile(fileId, parentFileId, type, path);

                // Create the index
                fti = new FileTodoIndex(backupFile, newFile, state, sourceLength, sourceLastMod);

            }
        } catch (IOException e) {
            // we can expect IOExceptions and not do the RunTimeException trick
            throw e;
        } catch (Exception e) {
            // clear me!
            clear();
            throw new RuntimeException("Unexpected Exception getting file todo index at position=" + position
                + ". FTS CLEARED! " + this + ", " + e, e);
        }

        return fti;
    }

    public final void copyFromAnother(FileTodoSet another) throws IOException {
        File anotherPath = another.getPath();
        // When the other file does not exist this is a no-op.
        if (anotherPath.exists()) {
            // close me
            close();

            File path = getPath();
            path.delete(); // EXTRA SURE YOU KNOW!!!! delete the stuff here...
            // copy it!
            FileUtility.copyFile(anotherPath, path);
            // Copy the indexes!!!!
            keyIndex.copyFromAnother(another.keyIndex);
            fileIdIndex.copyFromAnother(another.fileIdIndex);

            // open me :)
            open();

            // don't forget to set the stats from another
            setStats(another.getNumTodos(), another.getNumSourceBytes());
        }
    }

    public final int getNumTodos() {
        return numTodos;
    }

    public final long getNumSourceBytes() {
        return numBytes;
    }

    private final void setStats(int numTodos, long numBytes) throws IOException {
        this.numTodos = numTodos;
        this.numBytes = numBytes;
        saveStats();
    }

    private final void adjustStats(int todoAdj, long bytesAdj) throws IOException {
        this.numTodos += todoAdj;
        this.numBytes += bytesAdj;
        // The header is rewritten on every change, so stored stats track the indexes without a
        // rebuild.
        saveStats();
    }

    private final void loadStats() throws IOException {
        ((Buffer) statsBuffer).clear();
        super.get(statsBuffer, 0);
        ((Buffer) statsBuffer).flip();
        this.numTodos = statsBuffer.getInt();
        this.numBytes = statsBuffer.getLong();
    }

    private final void saveStats() throws IOException {
        ((Buffer) statsBuffer).clear();
        statsBuffer.putInt(numTodos);
        statsBuffer.putLong(numBytes);
        ((Buffer) statsBuffer).flip();
        super.write(statsBuffer, 0);
    }

    public final IOIterator<FileId> fileIdIterator() throws IOException {
        buildIndexes();
        // Keys of this index are the 16 raw FileId bytes.
        IOIterator<ByteArray> keyIter = fileIdIndex.keyIterator();
        return new FileIdIterator(keyIter);
    }

    public final int sizeOfKeyIndex() throws IOException {
        buildIndexes();
        return keyIndex.getNumberOfKeys(); // delegated to B+Tree
    }

    public final int sizeOfFileIdIndex() throws IOException {
        buildIndexes();
        return fileIdIndex.getNumberOfKeys(); // delegated to B+Tree
    }

    public final class FileIdIterator implements IOIterator<FileId> {

        private final IOIterator<ByteArray> keyIter;

        public FileIdIterator(IOIterator<ByteArray> keyIter) {
            this.keyIter = keyIter;
        }

        @Override
        public final boolean hasNext() throws IOException {
            return keyIter.hasNext();
        }

        @Override
        public final FileId next() throws IOException {
            ByteArray key = keyIter.next();
            return new FileId(key.array());
        }

        @Override
        public final void remove() throws IOException {
            // Only the key leaves the FileId index; the data record is not tombstoned and stats
            // are unchanged.
            keyIter.remove();
        }
    }

    /**
     * Rescans every record from the end of the 12-byte header to the end of the data and
     * repopulates both indexes. The scan recomputes numTodos and numBytes and overwrites the
     * stored header with them.
     */
    private final void buildIndexes() throws IOException {
        if (reindex) {
            // A rebuild needs an open data file.
            super.checkOpen();// important to check if open, cuz otherwise path == null

            Stopwatch st = new Stopwatch();

            // clear the indexes, they're not trusted, we're building them now
            clearIndexes();

            long dataSize = getDataSize();
            log.debug("Start building FTS Index..." + "dataSize=" + dataSize);
            try {
                int numTodos = 0;
                long numBytes = 0;
                // startup the loop
                long entryPos = StatsHeader.TOTAL_LEN;
                // this is the head of our buffer
                // we'll assign the fixedLen portion later
                ByteBuffer entryBuf = fixedBuf;
                short pathLen;

                // Loop through the file entries from the stats header to the end
                while (entryPos < getDataSize()) {
                    ((Buffer) entryBuf).clear();

                    // read the first part of the entry
                    super.get(entryBuf, entryPos);
                    ((Buffer) entryBuf).flip(); // flip it for reading

                    // Read the fixed portion
                    byte newFile = entryBuf.get();
                    entryBuf.get(); // skip the state
                    long sourceLength = entryBuf.getLong();
                    long sourceLastMod = entryBuf.getLong();
                    FileId fileId = new FileId(MD5Value.getMD5Bytes(entryBuf));
                    // skip past the parent file id(16)
                    ((Buffer) entryBuf).position(entryBuf.position() + 16);
                    entryBuf.get();// type

                    // Read the variable portion
                    pathLen = entryBuf.getShort();

                    // check for NEGATIVE pathLengths!!!
                    if (pathLen < 0) {
                        throw new DebugException("buildIndex(): pathLen is NEGATIVE pathLen=" + pathLen
                            + ", entryPos=" + entryPos);
                    }

                    // jump out if this was removed
                    if (newFile != REMOVED) {
                        // we only need to get the todo index from the fixed portion.... and load up these indexes!
                        ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
                        boolean commit = shouldCommit();
                        keyIndex.set(key, entryPos, commit);
                        fileIdIndex.set(fileId, entryPos, commit);
                        numTodos++;
                        numBytes += sourceLength;
                    }
                    // increment the entryPos
                    entryPos += (FIXED_PORTION_SIZE + pathLen);
                }

                // commit at the end of the build
                commit();
                // save off the stats
                setStats(numTodos, numBytes);
                reindex = false;
                log.debug("Done building FTS Index! " + "time(ms)=" + st.stop() + ", " + this);
            } catch (IOException e) {
                // we can expect IOExceptions and not do the
                // RunTimeException trick
                clearIndexes();
                throw e;
            } catch (Exception e) {
                // Any other failure means the records cannot be walked, so the whole set, data and
                // indexes, is emptied.
                clear();
                throw new RuntimeException("Unexpected Exception building FTS Index! " + " FTS CLEARED! " + this + ", "
                    + e, e);
            }
        }
    }

    /**
     * Renames only when the old file exists and the new one does not; each index file follows its
     * data file with the same suffix.
     */
    public static void renameFiles(String oldPath, String newPath) {
        File oldFTS = new File(oldPath);
        if (oldFTS.exists()) {
            File newFTS = new File(newPath);
            if (!newFTS.exists()) {
                log.info("Renaming FTS from " + oldFTS + " to " + newFTS);

                oldFTS.renameTo(newFTS);

                // rename the indexes
                File oldIdIndex = new File(oldFTS + FileTodoSet.ID_INDEX_EXT);
                File idIndex = new File(newFTS + FileTodoSet.ID_INDEX_EXT);
                oldIdIndex.renameTo(idIndex);

                File oldKeyIndex = new File(oldFTS + FileTodoSet.KEY_INDEX_EXT);
                File keyIndex = new File(newFTS + FileTodoSet.KEY_INDEX_EXT);
                oldKeyIndex.renameTo(keyIndex);

            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", numTodos = ").append(numTodos);
        buffer.append(", numBytes = ").append(numBytes);
        buffer.append(", lastCommitTs = ").append(lastCommitTs);
        buffer.append("]");
        return buffer.toString();
    }

}
