/*
 * Stand-in for the maker's long-keyed hash table (com.zalnoren.util.hash), not synchronized.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashLongObjNS {

  private HashMap<Long, Object> map;

  public HashLongObjNS(int capacity) {
    map = new HashMap<Long, Object>(capacity);
  }

  public Object put(long key, Object value) {
    return map.put(key, value);
  }

  public Object get(long key) {
    return map.get(key);
  }

  public Object remove(long key) {
    return map.remove(key);
  }
}
