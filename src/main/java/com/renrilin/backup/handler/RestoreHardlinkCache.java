/*
 * Maps each inode to the first file restored for it, and keeps a separate set of files already
 * created as links.
 */
package com.renrilin.backup.handler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RestoreHardlinkCache {
  private final Map<Long, File> items = new HashMap<Long, File>();
  private final HashSet<File> linked = new HashSet<File>();

  public RestoreHardlinkCache() {
  }

  public synchronized File addInode(long inode, File file) {
    // An existing mapping is never replaced; the earlier file is returned instead.
    File existing = items.get(inode);
    if (existing == null) {
      items.put(inode, file);
    }
    return existing;
  }

  public synchronized void addLinked(File file) {
    linked.add(file);
  }

  public synchronized boolean isLinked(File file) {
    return linked.contains(file);
  }

  public synchronized void clear() {
    items.clear();
    linked.clear();
  }

  public synchronized int size() {
    // Counts inodes only; linked files are excluded.
    return items.size();
  }

}
