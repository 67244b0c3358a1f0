/*
 * Stand-in for the maker's thread pool (com.zalnoren.util.threadpool): a cached pool of daemon
 * threads; idle threads end after a minute.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManagerImpl implements ThreadPoolManager {

  private final ExecutorService pool;

  public ThreadPoolManagerImpl() {
    final AtomicInteger count = new AtomicInteger();
    pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
        new ThreadFactory() {
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "pool-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
          }
        });
  }

  public void execute(Runnable job, String name) {
    execute(job, Thread.NORM_PRIORITY, name);
  }

  public void execute(final Runnable job, final int priority, final String name) {
    pool.execute(new Runnable() {
      public void run() {
        Thread t = Thread.currentThread();
        String poolName = t.getName();
        t.setName(name == null ? poolName : name);
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        try {
          job.run();
        } catch (Throwable e) {
          System.err.println("[ThreadPoolManager] job " + name + " failed:");
          e.printStackTrace();
        } finally {
          t.setName(poolName);
          t.setPriority(Thread.NORM_PRIORITY);
        }
      }
    });
  }

  /**
   * Stops taking jobs; running jobs go on.
   */
  public void close() {
    pool.shutdown();
  }
}
