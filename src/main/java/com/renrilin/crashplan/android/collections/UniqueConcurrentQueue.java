/*
 * Extends a concurrent linked queue so that add skips elements already present by equals, and
 * addAll goes through that add. Polling and removal work as inherited.
 */
package com.renrilin.crashplan.android.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Concurrent queue that does not allow multiple add's of the same element, like a set.
 *
 */
public class UniqueConcurrentQueue<E> extends ConcurrentLinkedQueue<E> {

  private static final long serialVersionUID = -2756925641050933656L;

  public UniqueConcurrentQueue() {
  }

  /**
   * Duplicates are dropped by passing through a HashSet, so the initial queue order follows the
   * set's iteration order, not the source collection's.
   */
  public UniqueConcurrentQueue(Collection<? extends E> c) {
    super(new HashSet<E>(c));
  }

  @Override
  public synchronized boolean add(E e) {
    boolean wasElemenentAdded = false;
    if (!contains(e)) {
      super.add(e);
      wasElemenentAdded = true;
    }
    return wasElemenentAdded;
  }

  @Override
  public boolean addAll(Collection<? extends E> collection) {
    boolean modified = false;
    for (E foo : collection) {
      if (add(foo)) {
        modified = true;
      }
    }
    return modified;
  }
}
