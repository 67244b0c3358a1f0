/*
 * Stand-in for the maker's int-keyed hash table (com.zalnoren.util.hash), not synchronized.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashIntObjNS {

  private HashMap<Integer, Object> map;

  /**
   * The keys held, read by callers as a field; kept in step with each change.
   */
  public int[] keys = new int[0];

  public HashIntObjNS() {
    map = new HashMap<Integer, Object>();
  }

  public HashIntObjNS(int capacity) {
    map = new HashMap<Integer, Object>(capacity);
  }

  public HashIntObjNS(int capacity, double loadFactor) {
    map = new HashMap<Integer, Object>(capacity, (float) loadFactor);
  }

  public Object put(int key, Object value) {
    Object old = map.put(key, value);
    updateKeys();
    return old;
  }

  public Object get(int key) {
    return map.get(key);
  }

  public Object remove(int key) {
    Object old = map.remove(key);
    updateKeys();
    return old;
  }

  public void removeAll() {
    map.clear();
    updateKeys();
  }

  private void updateKeys() {
    int[] k = new int[map.size()];
    int i = 0;
    for (Integer key : map.keySet()) {
      k[i++] = key.intValue();
    }
    keys = k;
  }

  public int size() {
    return map.size();
  }
}
