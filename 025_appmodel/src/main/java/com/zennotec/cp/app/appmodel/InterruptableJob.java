package com.zennotec.cp.app.appmodel;

/**
 * Interface defining a job that can be interrupted
 * and thereby cancelled.
 * A job will be called by calling run()
 * See interrupt(). 
 * 
 */

public interface InterruptableJob extends Runnable {
  /**
   * calling this method will start the job
   */
  public void run();
  /**
   * interrupts the job, calling this method shall cancel the job
   */
  public void interrupt();
}
