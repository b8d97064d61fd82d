/*
 * Declares what a backed-up file record exposes: its identity, parent, path, type tests and two
 * forms of byte output, one into a caller's buffer and one as a new array.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public interface IBackupFile {

    void toBytes(ByteBuffer buf);

    byte[] toBytes();

    boolean isFile();

    boolean isDirectory();

    boolean isSymlink();
    
    boolean isResourceFile();
    
    boolean isSpecialFile();
    
    byte getFileType();

    FileId getFileId();

    FileId getParentFileId();

    String getSourcePath();

    String toFMFRecordString();

}
