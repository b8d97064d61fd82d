/*
 * Bundles the state shared across one restore: the manifest opened at construction, the deferred
 * metadata stack, the hardlink cache and the reusable block decrypt and inflate tool. Callers work
 * through these delegating methods and finish with close, which releases the manifest and the tool
 * and empties both caches.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.restore.RestoreQueue;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.util.List;

public final class RestoreEnv {

  /**
   * Construction time, shown only by toString.
   */
  private final long envTime = System.currentTimeMillis();
  private final DeferredRestoreMetadataStack deferredRestoreMetadata = new DeferredRestoreMetadataStack();
  private final RestoreHardlinkCache restoreHardlinkCache = new RestoreHardlinkCache();

  private final BlockRestoreTool blockRestoreTool = new BlockRestoreTool();

  private final BackupEntity backupEntity;
  private final ManifestManager manifestMgr;
  private final Manifest manifest;
  private final RestoreQueue restoreQueue;

  /**
   * Guards the manifest close so that a second close does not close it again.
   */
  private boolean open;

  public RestoreEnv(BackupEntity backupEntity, ManifestManager manifestMgr, RestoreQueue restoreQueue) {
    this.backupEntity = backupEntity;
    this.manifestMgr = manifestMgr;
    // Opens the manifest at once; if this throws, no env exists to close.
    this.manifest = this.manifestMgr.openManifest();
    this.restoreQueue = restoreQueue;

    open = true;
  }

  public BackupEntity getBackupEntity() {
    return this.backupEntity;
  }

  public Manifest getManifest() {
    return manifest;
  }

  public RestoreQueue getRestoreQueue() {
    return restoreQueue;
  }

  public BlockRestoreTool getBlockRestoreTool() {
    return blockRestoreTool;
  }

  //
  // DEFERRED RESTORE METADATA
  //

  /**
   * Add a DeferredRestoreMetadataItem and return the other items that must be applied before it is applied.
   */
  public List<MetadataItem> addDeferredRestoreMetadata(MetadataItem item) {
    // Null means nothing has to be applied first.
    List<MetadataItem> toApply = deferredRestoreMetadata.add(item);
    return toApply;
  }

  public MetadataItem getLastDeferredRestoreMetadata(ResourceFile lastOutputFile) {
    return deferredRestoreMetadata.getLast(lastOutputFile);
  }

  public List<MetadataItem> getAllDeferredRestoreMetadata() {
    return deferredRestoreMetadata.getAllAndClear();
  }

  //
  // RESTORE HARDLINKS
  //

  public File addRestoreHardlinkFile(long inode, File file) {
    // Returns null for the first file with that inode and registers it; later files with the same
    // inode get that first file back.
    return restoreHardlinkCache.addInode(inode, file);
  }

  public void addRestoreLinked(File file) {
    restoreHardlinkCache.addLinked(file);
  }

  public boolean isRestoreLinked(File file) {
    return restoreHardlinkCache.isLinked(file);
  }

  //
  // CLOSE
  //

  public final void close() {
    if (open) {
      manifestMgr.closeManifest(manifest);
    }
    // This and the steps below run on every call, even when an earlier close already closed the
    // manifest.
    manifestMgr.closeFilesIfUnused();
    // Ends the shared inflater; the block tool cannot inflate after this.
    blockRestoreTool.close();
    deferredRestoreMetadata.clear();
    restoreHardlinkCache.clear();
    open = false;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("RestoreEnv[");
    buffer.append("envTime = ").append(envTime);

    // Deferred restore metadata
    int defSize = deferredRestoreMetadata.size();
    // Sizes appear only when nonzero, e.g. "RestoreEnv[envTime = 123]" for an empty env.
    if (defSize > 0) {
      buffer.append(", ").append("deferredRestoreMetadata.size = ").append(defSize);
    }

    int hlSize = restoreHardlinkCache.size();
    if (hlSize > 0) {
      buffer.append(", ").append("restoreHardlinkCache.size = ").append(hlSize);
    }

    buffer.append("]");
    return buffer.toString();
  }

}
