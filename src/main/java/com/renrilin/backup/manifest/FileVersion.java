/*
 * Pairs a backup file record with one of its versions, exposing the file's identity and path and
 * the version's type, time and deletion state. toBytes writes the file record and then the version
 * bytes, and the ByteBuffer constructor reads them back in that same order. The static helpers
 * turn a collection into an array of byte arrays and back into a TreeSet, whose order comes from
 * compareTo.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

public class FileVersion implements IFileVersion, Comparable<FileVersion>, Serializable {

    private static final long serialVersionUID = -6347171424551070558L;

    private final BackupFile backupFile;

    private final Version version;

    /**
     * Neither part is checked for null; only isDeleted allows a null version.
     */
    public FileVersion(BackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    public FileVersion(byte[] buffer) {
        this(ByteBuffer.wrap(buffer));
    }

    /**
     * Reads the backup file first and then the version from the same buffer, the order toBytes
     * writes them.
     */
    public FileVersion(ByteBuffer buf) {
        backupFile = new BackupFile(buf);
        version = new Version(buf);
    }

    @Override
    public FileId getFileId() {
        return backupFile.getFileId();
    }

    @Override
    public boolean isFile() {
        return version.isFile();
    }

    @Override
    public boolean isDirectory() {
        return version.isDirectory();
    }

    @Override
    public boolean isSymlink() {
        return version.isSymlink();
    }

    @Override
    public boolean isResourceFile() {
        return version.isResourceFile();
    }

    public boolean isSpecialFile() {
        return version.isSpecialFile();
    }

    /**
     * False for anything that is not a directory; for a directory, the compare form of its path is
     * passed to FileUtility.isBundle.
     */
    public boolean isDirectoryAndNotBundle() {
        boolean result = false;
        if (isDirectory()) {
            String path = Path.getComparePath(backupFile.getSourcePath(), isDirectory());
            boolean bundle = FileUtility.isBundle(path);
            result = !bundle;
        }
        return result;
    }

    @Override
    public long getTimestamp() {
        return version.getTimestamp();
    }

    @Override
    public BackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public boolean isDeleted() {
        return getVersion() != null ? getVersion().isDeleted() : false;
    }

    /**
     * Uses the version's file type and source length with the given path, not this record's source
     * path.
     */
    public File getFile(String path) {
        return FileStat.getFile(version.getFileType(), path, version.getSourceLength());
    }

    public String getSourcePath() {
        return backupFile.getSourcePath();
    }

    public Path getPath() {
        return new Path(getSourcePath(), isDirectory());
    }
    
    public RestorePath getRestorePath() {
        return getRestorePath(version);
    }
    
    /**
     * Takes the directory flag from the given version but the path and file id from this record.
     */
    public RestorePath getRestorePath(Version version) {
        return new RestorePath(getSourcePath(), version.isDirectory(), getFileId());
    }

    @Override
    public byte[] toBytes() {
        byte[] bfBytes = backupFile.toBytes();
        byte[] verBytes = version.toVersionBytes();
        // Sized to the two parts exactly, so array() holds just the written bytes.
        ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + verBytes.length);
        buf.put(bfBytes).put(verBytes);
        return buf.array();
    }

    public static Object[] toBytes(Collection<FileVersion> fileVersions) {
        // A null collection gives an empty array.
        Object[] byteArrays =
            new Object[(fileVersions == null) ? 0 : fileVersions.size()];
        if (fileVersions != null) {
            int index = 0;
            for (FileVersion fileVersion : fileVersions) {
                byteArrays[index++] = fileVersion.toBytes();
            }
        }
        return byteArrays;
    }

    public static TreeSet<FileVersion> fromBytes(Object[] byteArrays) {
        // Versions equal under compareTo collapse into one entry.
        TreeSet<FileVersion> fileVersions = new TreeSet<FileVersion>();
        for (Object obj : byteArrays) {
            // Each element must be a byte array, as toBytes produces.
            fileVersions.add(new FileVersion((byte[]) obj));
        }
        return fileVersions;
    }

    /*
     * Directories sort before files, then by source path, file id and version.
     */
    @Override
    public int compareTo(FileVersion version) {
        String thisSourcePath = backupFile.getSourcePath();
        String anotherSourcePath = version.backupFile.getSourcePath();
        boolean thisIsDir = isDirectory();
        boolean anotherIsDir = version.isDirectory();

        int result;
        // Example: a directory against a file gives -1 at once; two files at /a and /b compare by
        // path; the same path falls through to file id, then to version.
        if (thisIsDir == anotherIsDir) {
            result = 0;
        } else if (thisIsDir && !anotherIsDir) {
            result = -1;
        } else {
            result = 1;
        }
        if (result == 0) {
            result = thisSourcePath.compareTo(anotherSourcePath);
            if (result == 0) {
                result = getFileId().compareTo(version.getFileId());
            }
        }

        return result == 0 ? getVersion().compareTo(version.getVersion()) : result;
    }

    @Override
    public String toFMFRecordString() {
        // The backup file fields and then the version's, joined by a comma.
        StringBuffer buffer = new StringBuffer();
        buffer.append(backupFile.toFMFRecordString());
        buffer.append(",").append(version.toFMFRecordString());
        return buffer.toString();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("FileVersion[");
        buffer.append("backupFile = ").append(backupFile);
        buffer.append(", version = ").append(version);
        buffer.append("]");
        return buffer.toString();
    }

}
