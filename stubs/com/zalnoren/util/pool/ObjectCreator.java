/*
 * Stand-in for the maker's object pool factory interface (com.zalnoren.util.pool.ObjectCreator):
 * makes the new instances of an ObjectPool.
 */
package com.zalnoren.util.pool;

public interface ObjectCreator {

  public Object getInstance() throws Exception;
}
