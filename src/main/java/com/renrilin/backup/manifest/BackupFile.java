/*
 * Represents one backup manifest entry: a file id, its parent's id, a one-byte file type and a
 * source path, with a compact binary form and a sort order. Instances are built from a FileStat,
 * from a java.io.File, from explicit fields, or by parsing bytes. The byte constructors read
 * fields in the order the private toBytes writes them: file id, parent id, type, a 16-bit path
 * length, then the UTF-8 path. The File handle is never written by toBytes; getSourceFile rebuilds
 * it lazily from type and path under the instance lock. Static helpers convert whole collections
 * to and from arrays of byte arrays.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BackupFile implements IBackupFile, Comparable<BackupFile>, Serializable {
    private static final long serialVersionUID = -7884296551856496279L;

    private static final int FILE_ID_SIZE = 16;
    private static final int PARENT_FILE_ID_SIZE = 16;
    private static final int TYPE_SIZE = 1;
    private static final int PATH_LEN_SIZE = 2;

    // fileId(16) + parentFileId(16) + type(1) + pathLen(2) = 35 bytes
    public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_LEN_SIZE;
    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final String sourcePath;
    /**
     * The only non-final field. The FileStat and File constructors set it, the field and byte
     * constructors leave it null, and getSourceFile and setSourceFile fill or replace it under the
     * instance lock.
     */
    private File sourceFile;

    public BackupFile(FileId fileId, FileId parentFileId, FileStat fileStat) {
        super();
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileStat.getFileType();
        this.sourcePath = fileStat.getSafePath();
        this.sourceFile = fileStat.getFile();
    }

    public BackupFile(FileId fileId, FileId parentFileId, File sourceFile) {
        super();
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = FileStat.getFileType(sourceFile);
        this.sourcePath = FileUtility.getSafePath(sourceFile);
        this.sourceFile = sourceFile;
    }

    /**
     * Leaves sourceFile null, so the first getSourceFile call rebuilds it from fileType and
     * sourcePath.
     */
    public BackupFile(FileId fileId, FileId parentFileId, byte fileType, String sourcePath) {
        super();
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.sourcePath = sourcePath;
    }

    public BackupFile(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Reads one record from the buffer's current position and leaves the position just past the
     * path, so a caller can keep reading from the same buffer. A buffer shorter than the record
     * makes the ByteBuffer reads throw BufferUnderflowException.
     */
    public BackupFile(ByteBuffer buf) {
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
        fileType = buf.get();
        // The length is a signed short, matching the putShort in toBytes. For example, the path
        // "a/b" gives 3 here, and three path bytes follow.
        short pathLen = buf.getShort();
        byte[] pathBytes = new byte[pathLen];
        buf.get(pathBytes);
        sourcePath = Utf8.newString(pathBytes);
    }

    @Override
    public FileId getFileId() {
        return fileId;
    }

    @Override
    public FileId getParentFileId() {
        return parentFileId;
    }

    @Override
    public byte getFileType() {
        return fileType;
    }

    @Override
    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    @Override
    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    @Override
    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    @Override
    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    @Override
    public boolean isSpecialFile() {
        return FileStat.isSpecialFile(fileType);
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Passes 0 as the length. Because the result is cached, whichever overload runs first decides
     * the File that later calls return.
     */
    public File getSourceFile() {
        return getSourceFile(0);
    }

    public Path getPath() {
        return new Path(sourcePath, isDirectory());
    }

    /**
     * Builds the File at most once per instance, while sourceFile is null. The length argument
     * matters only on that first call, and synchronization keeps two threads from building it
     * twice.
     */
    public synchronized File getSourceFile(long length) {
        if (sourceFile == null) {
            sourceFile = FileStat.getFile(fileType, sourcePath, length);
        }

        return sourceFile;
    }

    public synchronized void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Orders directories before non-directories, then by path with String.compareTo, then by file
     * id as the final tie-breaker. For example, a directory "z" sorts before a file "a", and two
     * files with path "a" fall back to their FileIds.
     */
    @Override
    public int compareTo(BackupFile another) {
        String thisSourcePath = sourcePath;
        String anotherSourcePath = another.sourcePath;
        int i;
        boolean thisIsDir = isDirectory();
        boolean anotherIsDir = another.isDirectory();
        if (thisIsDir == anotherIsDir) {
            i = 0;
        } else if (thisIsDir && !anotherIsDir) {
            i = -1;
        } else {
            i = 1;
        }
        if (i == 0) {
            i = thisSourcePath.compareTo(anotherSourcePath);
            if (i == 0) {
                i = getFileId().compareTo(another.getFileId());
            }
        }
        return i;
    }

    @Override
    public byte[] toBytes() {
        byte[] pathBytes = Utf8.getBytes(sourcePath);
        // Sizes the buffer exactly, so the returned array has no spare bytes: a path that encodes
        // to 10 UTF-8 bytes gives FIXED_SIZE + 10 = 45 bytes.
        ByteBuffer buf = ByteBuffer.allocate(FIXED_SIZE + pathBytes.length);
        this.toBytes(buf, pathBytes);
        return buf.array();
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        byte[] pathBytes = Utf8.getBytes(sourcePath);
        this.toBytes(buf, pathBytes);
    }

    private void toBytes(ByteBuffer buf, byte[] pathBytes) {
        // The stored length is the UTF-8 byte count, not the character count, cast to a 16-bit
        // short.
        short pathLen = (short)pathBytes.length;

        buf.put(fileId.array());
        buf.put(parentFileId.array());
        buf.put(fileType);
        buf.putShort(pathLen);
        buf.put(pathBytes);
    }

    /**
     * A null collection yields an empty array. Otherwise each element of the result is a byte[],
     * in the collection's iteration order.
     */
    public static Object[] toBytes(Collection<BackupFile> backupFiles) {
        Object[] byteArrays = new Object[backupFiles == null ? 0 : backupFiles.size()];
        if (backupFiles != null) {
            int i = 0;
            for (BackupFile backupFile : backupFiles) {
                byteArrays[i] = backupFile.toBytes();
                i++;
            }
        }
        return byteArrays;
    }

    /**
     * The array must be non-null, since its length sizes the list. Each element must be a byte[]
     * in the toBytes layout, or the cast throws ClassCastException.
     */
    public static List<BackupFile> fromBytes(Object[] byteArrays) {
        List<BackupFile> backupFiles = new ArrayList<BackupFile>(byteArrays.length);
        fromBytesToTarget(byteArrays, backupFiles);
        return backupFiles;
    }

    /**
     * Appends one parsed BackupFile per element to target, in array order. Duplicate input arrays
     * become duplicate entries unless the target collection itself discards them.
     */
    public static void fromBytesToTarget(Object[] byteArrays, Collection<BackupFile> target) {
        for (Object element : byteArrays) {
            element = (byte[])element;
            byte[] byteArray = (byte[])element;
            target.add(new BackupFile(byteArray));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BackupFile[");
        sb.append(fileId);
        sb.append(", parent=").append(parentFileId);
        sb.append(", type=").append(fileType);
        sb.append(", sourcePath=").append(sourcePath);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileId);
        buffer.append(",").append(parentFileId);
        buffer.append(",").append(fileType);
        buffer.append(",").append(sourcePath);
        return buffer.toString();
    }

}
