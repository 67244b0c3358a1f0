/*
 * Stand-in for the maker's synchronized int-keyed hash table (com.zalnoren.util.hash.HashIntObjS).
 */
package com.zalnoren.util.hash;

public class HashIntObjS extends HashIntObjNS {

  public HashIntObjS() {
    super(11);
  }

  public synchronized Object put(int key, Object value) {
    return super.put(key, value);
  }

  public synchronized Object get(int key) {
    return super.get(key);
  }

  public synchronized Object remove(int key) {
    return super.remove(key);
  }
}
