/*
 * Common contract for manifest transactions: timestamp, file id, checksum access, removal state,
 * type code and byte serialization.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public interface ITransaction {

    boolean isRemoved();

    long getTimestamp();

    void setTxChecksum(MD5Value txChecksum);

    MD5Value getTxChecksum();

    FileId getFileId();

    ByteBuffer toByteBuffer();

    public byte getTxType();

}
