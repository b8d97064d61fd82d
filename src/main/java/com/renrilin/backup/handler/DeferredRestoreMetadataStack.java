/*
 * Keeps deferred metadata items as a stack, newest first, so that the front chain holds only
 * directories enclosing the latest item. Adding an item first pops and returns the items that no
 * longer enclose it, for the caller to apply before it.
 */
package com.renrilin.backup.handler;

import com.renrilin.io.FileUtility;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeferredRestoreMetadataStack {

  private final LinkedList<MetadataItem> items = new LinkedList<MetadataItem>();

  public synchronized List<MetadataItem> add(MetadataItem item) {
    // Checked only when assertions are enabled.
    assert item.isDeferred();
    List<MetadataItem> previous = getPreviousItems(item);
    items.addFirst(item);
    return previous;
  }

  private List<MetadataItem> getPreviousItems(MetadataItem item) {
    List<MetadataItem> previous = null;

    // Pull out all items before this that don't belong
    boolean applyLast;
    // Pops files and non-parent directories, and stops at an empty stack, a parent directory, or
    // an item that is neither. Example: with [/a/b, /a], adding /a/c pops /a/b when isParent
    // rejects it and stops at /a.
    do {
      applyLast = false;
      MetadataItem prev;
      if (this.items.size() > 0) {
        prev = items.getFirst();
      } else {
        prev = null;
      }

      if (prev != null) {
        if (FileStat.isFile(prev.getFileType())) {
          applyLast = true;
        } else if (FileStat.isDirectory(prev.getFileType())) {
          boolean parent = FileUtility.isParent(prev.getOutputFile().getPath(), item.getOutputFile().getPath());
          if (!parent) {
            applyLast = true;
          }
        }

        // Get previous item
        if (applyLast) {
          if (previous == null) {
            previous = new ArrayList<MetadataItem>();
          }
          previous.add(items.removeFirst());
        }
      }

    } while (applyLast);

    // Null, not empty, when nothing was popped; otherwise the items in pop order, newest first.
    return previous;
  }

  public synchronized MetadataItem getLast(ResourceFile lastOutputFile) {
    int size = items.size();
    if (size > 0) {
      MetadataItem first;
      if (items.size() > 0) {
        first = items.getFirst();
      } else {
        first = null;
      }

      // Removes the front only when it matches lastOutputFile's actual file; deeper items are
      // never returned here.
      if (first != null && lastOutputFile.getActualFile().equals(first.getOutputFile())) {
        return items.removeFirst();
      }
    }
    return null;
  }

  public synchronized List<MetadataItem> getAllAndClear() {
    try {
      // The copy keeps newest-first order; finally empties the stack after the copy is built.
      return new ArrayList<MetadataItem>(items);
    } finally {
      items.clear();
    }
  }

  public synchronized void clear() {
    items.clear();
  }

  /**
   * Not synchronized, so the count can be stale during concurrent changes.
   */
  public int size() {
    return items.size();
  }
}
