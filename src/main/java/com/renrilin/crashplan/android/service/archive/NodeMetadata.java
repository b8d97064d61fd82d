/*
 * Holds one backed-up file's metadata as public final fields: its file id, last backup time,
 * device guid, a remote and a local path, and an int state. Only code in this package can
 * construct it, through the package-private constructor.
 */
package com.renrilin.crashplan.android.service.archive;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.util.Date;

public class NodeMetadata {
  public final FileId fileId;
  public final Date lastBackup;
  public final long deviceGuid;
  public final Path remoteSafePath;
  public final Path localSafePath;
  public final int state;

  NodeMetadata(FileId id, Date lastBackup, long deviceGuid, Path remoteSafePath, Path localSafePath, int state) {
    this.fileId = id;
    this.lastBackup = lastBackup;
    this.deviceGuid = deviceGuid;
    this.remoteSafePath = remoteSafePath;
    this.localSafePath = localSafePath;
    this.state = state;
  }
}
