/*
 * Stand-in for the maker's object pool (com.zalnoren.util.pool.ObjectPool): hands out pooled
 * instances made by its ObjectCreator and takes them back; keeps at most the given number of free
 * instances.
 */
package com.zalnoren.util.pool;

import java.util.ArrayList;

public class ObjectPool {

  private ObjectCreator creator;
  private int maxFree;
  private ArrayList<Object> free = new ArrayList<Object>();

  /**
   * @param maxFree the most free instances kept
   * @param initial the instances made at once
   */
  public ObjectPool(ObjectCreator creator, int maxFree, int initial) {
    this.creator = creator;
    this.maxFree = maxFree;
    for (int i = 0; i < initial; i++) {
      Object o = newInstance();
      if (o != null) {
        free.add(o);
      }
    }
  }

  public synchronized Object getObject() {
    return free.isEmpty() ? newInstance() : free.remove(free.size() - 1);
  }

  public synchronized void releaseObject(Object o) {
    if (o != null && free.size() < maxFree) {
      free.add(o);
    }
  }

  public synchronized void clear() {
    free.clear();
  }

  private Object newInstance() {
    try {
      return creator.getInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot create a pooled object", e);
    }
  }
}
