/*
 * Reads and writes fixed-size source-block records on top of BlockManifestVersion1 and hands out
 * new block numbers. Reads decode one record's fields into a SourceBlock, and writes encode a
 * SourceBlock into the shared write buffer. newBlockNumber is a lazily seeded counter: the first
 * getNewBlockNum call seeds it from the last stored block number, and resetNewBlockNumber forces a
 * reseed. An optional lookup cache, set from outside, is cleared on reset, closed on cleanup and
 * deleted along with the manifest.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.ISourceBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SourceBlockManifestVersion1 extends BlockManifestVersion1 implements ISourceBlockManifest {

  /**
   * Matches the fields decoded in getSourceBlockAtPosition: 8 (block number) + 4 (length) + 4
   * (weak checksum) + 16 (MD5) + 1 (state) + 1 (type) = 34 bytes.
   */
  public static final int SOURCE_RECORD_SIZE = 34;

  /**
   * -1 means not yet seeded; getNewBlockNum seeds it from the last stored block number on its next
   * call.
   */
  private long newBlockNumber = -1;

  private BlockLookupCache blockLookupCache;

  public SourceBlockManifestVersion1(String path) {
    super(path, SOURCE_RECORD_SIZE);
  }

  @Override
  public synchronized void resetNewBlockNumber() {
    super.resetBlockNumber();
    newBlockNumber = -1;
  }

  @Override
  public void setBlockLookupCache(BlockLookupCache lookupCache) {

    this.blockLookupCache = lookupCache;
  }

  @Override
  public final synchronized void reset() throws IOException {
    super.reset();

    // Clear the lookup cache
    if (blockLookupCache != null) {
      blockLookupCache.clear();
    }
  }

  @Override
  protected void cleanup() {
    super.cleanup();
    if (blockLookupCache != null) {
      blockLookupCache.close();
    }
  }

  @Override
  public boolean delete() {
    boolean deleted = super.delete();
    if (blockLookupCache != null) {
      blockLookupCache.delete();
    }
    return deleted;
  }

  @Override
  public void dumpHeader(Logger log, OutputStream out) throws IOException {
    dump(log, out, "blockNum,sourceLength,sourceWeak,sourceMD5,state");
  }

  @Override
  protected void dumpRecord(Logger log, OutputStream out, long recordNum) throws IOException {
    SourceBlock sb = getSourceBlockAtPosition(getRecordPosition(recordNum));
    dump(log, out, sb.toBMFRecordString());
  }

  @Override
  protected void fillRecord(BlockRecord blockRecord) {
    SourceBlock sourceBlock = (SourceBlock) blockRecord;
    long blockNumber = sourceBlock.getBlockNumber();

    ((Buffer) writeRecordBuffer).clear();
    putSourcePart(blockNumber, sourceBlock.getSourceLength(), sourceBlock.getSourceWeakChecksum(), sourceBlock
        .getSourceStrongChecksum(), sourceBlock.getState(), sourceBlock.getType());
    ((Buffer) writeRecordBuffer).flip();
  }

  @Override
  protected synchronized SourceBlock getSourceBlockAtPosition(long position) throws IOException {
    ByteBuffer buf = getRecordAtPosition(position);
    // Fields are read in a fixed order and must follow the same layout that fillRecord writes.
    long blockNum = buf.getLong();
    int sourceLen = buf.getInt();
    int sourceWeak = buf.getInt();
    byte[] sourceMD5 = new byte[16];
    buf.get(sourceMD5);

    byte state = buf.get();
    byte type = buf.get();

    return new SourceBlock(blockNum, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
  }

  @Override
  public synchronized long getNewBlockNum() throws IOException {

    // Example: if the last stored block is 41, the counter is seeded to 41 and calls return 42,
    // then 43; on an empty manifest it is seeded to 0, so the first number returned is 1.
    if (newBlockNumber == -1) {
      long lastBlockNum = getLastBlockNum();
      if (lastBlockNum == -1) {
        // last block doesn't exist, use 0 as first
        newBlockNumber = 0;
      } else {
        // last save block exists, use as first
        newBlockNumber = lastBlockNum;
      }
    }

    return ++newBlockNumber; // always increment and return
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(super.toString());
    buffer.append(", nextBlockNumber = ").append(newBlockNumber);
    buffer.append("]");
    return buffer.toString();
  }

}
