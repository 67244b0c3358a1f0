/*
 * Stand-in for the maker's int-keyed hash table (com.zalnoren.util.hash), not synchronized.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashIntObjNS {

  private HashMap<Integer, Object> map;

  public HashIntObjNS(int capacity) {
    map = new HashMap<Integer, Object>(capacity);
  }

  public HashIntObjNS(int capacity, double loadFactor) {
    map = new HashMap<Integer, Object>(capacity, (float) loadFactor);
  }

  public Object put(int key, Object value) {
    return map.put(key, value);
  }

  public Object get(int key) {
    return map.get(key);
  }

  public Object remove(int key) {
    return map.remove(key);
  }

  public void removeAll() {
    map.clear();
  }

  public int size() {
    return map.size();
  }
}
