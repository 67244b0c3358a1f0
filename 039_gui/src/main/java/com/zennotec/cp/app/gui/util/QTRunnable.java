/*
 * Wraps a subclass's safeRun so that any Throwable it throws is logged instead of leaving run.
 * System properties turn on two optional extras: renaming the thread while the body runs, and, in
 * debug mode, recording the creation tick and stack so that run reports slow starts and slow
 * bodies.
 */
package com.zennotec.cp.app.gui.util;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zalnoren.util.time.Time;

/**
 * Runnable that does not allow exceptions to be thrown
 *
 */
public abstract class QTRunnable implements Runnable {

	public static final boolean THREAD_NAMES = Boolean.getBoolean("cp.saferun.threads");
	public static final boolean QTRUNNABLE_DEBUG = Boolean.getBoolean("cp.saferun.debug");
	/**
	 * Threshold for the gap between construction and the start of run, default 1000; with the
	 * default, a gap of 1500 prints a delay warning.
	 */
	public static final int QTRUNABLE_DELAY =  Integer.getInteger("cp.saferun.delay",1000).intValue(); //ms
	public static final int QTRUNABLE_TIMEOUT  = Integer.getInteger("cp.saferun.timeout",1000).intValue(); //ms
	
        private long created = 0;
	private Throwable creator = null;

        public QTRunnable(){
            if(QTRUNNABLE_DEBUG)
            {
                created = Time.getTick();
                // A non-null creator is what enables all timing checks in run, and its stack trace
                // shows where the runnable was built.
                creator = new Throwable("[" + this + "] created");
            }
        }

	public abstract void safeRun();

	public final void run() {

		long invoked = (creator!=null)?Time.getTick():0;
		String name = null;

	      // add the object name to the thread name
		 if(THREAD_NAMES)
		 {
		  name  = Thread.currentThread().getName();
		 }
                 if(creator!=null)
                 {
                    if((invoked-created)>QTRUNABLE_DELAY)
                    {
  			System.err.println(">>> QTRunnable [" + this + "] was delayed "+(invoked-created)+" ms.");
                        if(creator!=null)
                            creator.printStackTrace();
                    }
                 }
		try {
		    if(THREAD_NAMES)
		      Thread.currentThread().setName(name+"-safeRun["+this+"]");
			safeRun();
		}
		catch (Throwable re) {
			Logger.error("Exception when executing a safe QT runnable!", re);
			if(KUtils.isDebugOn()){
				re.printStackTrace();
			}
		}
		finally
		{
		    if(THREAD_NAMES)
		      Thread.currentThread().setName(name);
		}
		if(creator!=null)
		{
                      long t = Time.getTick()-invoked;
                      if(t>QTRUNABLE_TIMEOUT)
                      {
                        System.err.println("\n\n#### QTRunnable.safeRun()  ["+this+"] TIMEOUT "+t+" ms. ####\n");
                        if(creator!=null)
                            creator.printStackTrace();
                      }
 		}
		// Clearing creator makes any later run of the same instance skip both timing checks.
		creator = null;
	}
}
