/*
 * Stand-in for the maker's thread pool factory service (com.zalnoren.util.threadpool
 * .ThreadPoolFactory): hands out a thread pool of the given size.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolFactory {

  public ThreadPoolManager getThreadPool(int size, boolean daemon);
}
