/*
 * Stand-in for the maker's thread pool service (com.zalnoren.util.threadpool): runs jobs on pooled
 * threads. Registered by com.zalnoren.util.threadpool.ThreadPoolActivator.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {

  /**
   * Runs a job on a pooled thread that carries the given name while the job runs.
   */
  public void execute(Runnable job, String name);

  /**
   * Runs a job on a pooled thread with the given thread priority (1-10) and name.
   */
  public void execute(Runnable job, int priority, String name);
}
