package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.app.appmodel.Activator;
import com.zennotec.cp.impl.app.appmodel.Logger;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;

/**
 * Handle job event with cursor and/or dialog
 */
public class JobWaitDialogHandler implements Runnable, TimerListener {
	
	// log
	private static final int LOG_LEVEL = 6;
	
	/**
	 * Setting the property to anything other than "true" makes interruptCurrentJob return without
	 * waiting for the job.
	 */
	private boolean waitJobToFinish = System.getProperty("bje.cp.shell.job.waittofinish", "true").equals("true");
	
	private static int SHOW_DIALOG_TIMER 		= 0;
	private static int JOB_TIMEOUT_TIMER		= 1;

	private boolean started;
	private boolean timeout;
	private JobWaitInfo currentJobInfo;
	
	private Object jobWaitSync = new Object();
	private Object jobFinishSync = new Object();

	private KShellImpl kshell;
	
	private ArrayList queue = null;
	private Thread thread = null;
	private Object queueSync = new Object();
	private boolean running = false;
	
	// timeout for the whole job
	private int JOB_TIMEOUT = Integer.getInteger("bje.cp.shell.job.timeout", 360000);

	
	/**
     * Constructor.
     */
    public JobWaitDialogHandler(KShellImpl kshell) {
    	this.kshell = kshell;
    	queue = new ArrayList();
		thread = new Thread(this, "JobWaitDialogHandler");
		thread.start();
    }
    
    
    public void run() {
    	if(isDebugOn()) debug("Start thread");
		// Jobs run one at a time. After runJob the loop blocks until handleJobFinished clears
		// started, so the next queued job waits.
		running = true;
    	while(running) {
    		while(queue.size() > 0) {
    			if(isDebugOn()) debug("Jobs in queue: " + queue.size());
    			if(!running){
    				break;
    			}
    			synchronized(queueSync) {
    				currentJobInfo = (JobWaitInfo)queue.remove(0);
    			}
    			if(isDebugOn()) debug("Will run job from queue: " + currentJobInfo);
    			runJob(currentJobInfo);
    			
    			// Wait job to finish
    			synchronized(jobFinishSync) {
    				// If the job already finished, started is false and no wait happens, so a
    				// notify that came earlier is not missed.
    				if(started){
    					long t1 = Time.getTick();
    	    			if(isDebugOn()) debug("Wait job to finish: " + currentJobInfo);
    	    			try {
    	    				jobFinishSync.wait();
						} catch (Exception exc) {}
						long t2 = Time.getTick();
    	    			if(isDebugOn()) debug("Finished wait job (" + (t2 - t1) + ") mils");
    				}
    			}
    			currentJobInfo = null;
    		}
    		// wait job in queue
    		synchronized(queueSync) {
    			try {
    				// Waits for startJobWaitDialog or close to notify. The queue size and running
    				// flag are checked again under queueSync before waiting, so no notify is missed.
    				if(running && queue.size() == 0) {
    					queueSync.wait();
    				}
				} catch (Exception exc) {}
			}
    	}
    	if(isDebugOn()) debug("End thread");
    }
    
    
    protected void close() {
    	queue.clear();
		running = false;
    	synchronized(queueSync) {
			queueSync.notify();
    	}
    	interruptCurrentJob();
    }
    
    
    protected JobWaitInfo getCurrentJobInfo() {
    	return currentJobInfo;
    }
    
    protected ArrayList getQueue(){
    	return queue;
    }
    

    protected void interruptCurrentJob() {
    	if(queue.size() > 0){
    		if(isDebugOn()) debug("Clear queue jobs: " + queue.size());
    	}
    	queue.clear();
    	
    	if(currentJobInfo == null) {
    		return;
    	}
    	
    	if(isDebugOn()) debug("Interrupt current job: " + currentJobInfo);
    	try {
			currentJobInfo.job.interrupt();
		} catch(Throwable thr) {
			error("Error interrupt current job: " + currentJobInfo, thr);
		}
    	
		// Block the caller until the job is finished; a call from the job itself goes on.
    	if(waitJobToFinish) {
    		
    		// Skip wait job to interrupt while the system is updating
    		if(!isSystemUpdating()) {
    			// Wait for job to be finished
        		if(started && currentJobInfo.thread != Thread.currentThread()) {
        			if(isDebugOn()) {
        				debug("START wait job to interrupt: " + currentJobInfo
                		 + "\r\n caller: " + Thread.currentThread().getName());
        			}
        			JobWaitInfo waitInfo = currentJobInfo;
        			long s1 = Time.getTick();
					// Released by the job runnable's finally block through jobWaitSync.notifyAll.
					synchronized(jobWaitSync) {
						try {
							while(waitInfo != null && !waitInfo.finished) {
								jobWaitSync.wait();
							}
						} catch (Exception exc) {}
					}
					long s2 = Time.getTick();
					if(isDebugOn()) {
						debug("FINISHED wait job to interrupt (" + (s2 - s1) + " mils): "  + currentJobInfo);
					}
        		}
    		} else {
    			if(isDebugOn()) {
        			debug("Project importing. SKIP wait job to interrupt: " + currentJobInfo);
    			}
    		}
    	}
    	
    	// Hides the cursor or dialog and releases the queue thread at once, even if the job thread
    	// is still running.
    	handleJobFinished();
    }	// void interruptCurrentJob()
    
    private boolean isSystemUpdating(){
    	return Boolean.getBoolean("com.zennotec.update");
    }

	/**
	 * Start job wait cursor and/or dialog
	 * 
	 * @param appCtx
	 * @param job
	 * @param msDialogDelay
	 * @param jobName
	 * @param text
	 * @param center
	 */
	protected void startJobWaitDialog(ApplicationContext appCtx, InterruptableJob job, int msDialogDelay, String jobName, String text, KComponent center) {
		if (job == null) {
			throw new IllegalArgumentException("Null InterruptableJob");
		}
		JobWaitInfo jobInfo = new JobWaitInfo(appCtx, job, msDialogDelay, jobName, text, center);
		if(isDebugOn()) debug("Add new job in queue: " + jobInfo
				 + "\r\n caller: " + Thread.currentThread().getName());
		synchronized(queueSync) {
			queue.add(jobInfo);
			queueSync.notify();
		}
	}

	/**
	 * Execute
	 * 
	 * @param jobInfo
	 */
	protected void runJob(final JobWaitInfo jobInfo) {
		// Runnable for executing
		Runnable r = new Runnable() {
			public void run() {
				long s1 = Time.getTick();
				jobInfo.thread = Thread.currentThread();
				try {
					handleJobStarting();
					if(isDebugOn()) debug("Run job: " + jobInfo);
					jobInfo.job.run();
				} catch(Throwable thr) {
					error("Error run InterruptableJob: " + jobInfo, thr);
				} finally {
					long s2 = Time.getTick();
					if(isDebugOn()) debug("Finished job (" + (s2 - s1) + " mils): " + jobInfo);
						
					// Unblock the thread waiting for the job to be interrupted.
					if(waitJobToFinish) {
						synchronized(jobWaitSync) {
							jobInfo.finished = true;
							jobWaitSync.notifyAll();
						}
					}
					// Runs even if the job throws, while this job is still the current one, so the
					// wait indicator is hidden and the queue thread continues.
					synchronized(jobFinishSync) {
						if(currentJobInfo == jobInfo) {
							handleJobFinished();
						}
					}
				}
			}
		};
		
		started = true;
		timeout = false;

		// Start job wait information
		if(jobInfo.msDialogDelay == -1) {
			// Start job cursor
			kshell.showWaitCursor(jobInfo);
		} else if(jobInfo.msDialogDelay == 0) {
			// Show job wait dialog
			kshell.showWaitDialog(jobInfo);
		} else {
			// First start cursor and after delay show
			kshell.showWaitCursor(jobInfo);
			ApplicationGUIManager.registerTimer(this, jobInfo.msDialogDelay, SHOW_DIALOG_TIMER);
		}
		// Job run runnable
		if(isDebugOn()) debug("Execute runnable: " + jobInfo);
		ApplicationGUIManager.executeRunnable("InterruptableJob: " + jobInfo, r);
	}


	/**
	 * SHOW_DIALOG_TIMER switches from cursor to dialog. JOB_TIMEOUT_TIMER reports a fault for a
	 * job that is still running after JOB_TIMEOUT ms (default 360000).
	 */
	public void timer(int type) {
		if(type == SHOW_DIALOG_TIMER) {
			
			synchronized(jobFinishSync) {
				if(started) {
					if(isDebugOn()) debug("Show dialog timeout: " + currentJobInfo);
	
					timeout = true;
					
					// Switch cursor to dialog mode
					kshell.hideWaitCursorShowWaitDialog(currentJobInfo);
				}
			}	// synchronized(jobFinishSync)
		} else if(type == JOB_TIMEOUT_TIMER) {
			// Control task running 
			if(!started || currentJobInfo == null) {
				return;
			}
			String msg = "ERROR DETECTED! "
				+ "TIMEOUT RUNNING JOB: " + currentJobInfo
				+ ". Job timeout: " + JOB_TIMEOUT;
			error(msg, null);
			
			// report the fault to the framework:
			FaultManager faultManager = Activator.getFaultManager();
			if(faultManager != null) {
				error("FaultManager.fault(OS_RESTART)", null);
				faultManager.fault(3, msg);
			} else {
				error("FaultManager service not found!", null);
			}
		}
	}
	
	private void handleJobStarting() {
		if(isDebugOn()) debug("Handle job starting: " + currentJobInfo);
		
		// Notify shell about job start
		kshell.jobStarting(currentJobInfo);
		// Job timeout control
		ApplicationGUIManager.registerTimer(this, JOB_TIMEOUT, JOB_TIMEOUT_TIMER);
	}
	
	/**
	 * Finish wait cursor/dialog
	 */
	private void handleJobFinished() {
		// Runs under jobFinishSync so the dialog timer cannot switch modes at the same moment.
		// Clearing started and notifying releases the queue thread.
		synchronized(jobFinishSync) {
			try {
				handleJobFinished0();
			} catch(Exception exc) {
				error("Error job finished.", exc);
			} finally {
				started = false;
				currentJobInfo = null;
				jobFinishSync.notifyAll();
			}
		}
	}
	
	private void handleJobFinished0() {
		// Returns at once if the job already finished, so a second call from interrupt and from
		// the job thread does nothing.
		if(!started) return;
		if(isDebugOn()) debug("Handle job finished: " + currentJobInfo);
		ApplicationGUIManager.unregisterTimer(this, JOB_TIMEOUT_TIMER);
		if(currentJobInfo.msDialogDelay == -1) {
			kshell.hideWaitCursor(currentJobInfo);
		} else if(currentJobInfo.msDialogDelay == 0) {
			kshell.hideWaitDialog(currentJobInfo);
		} else {
			// Cancel show dialog timer
			ApplicationGUIManager.unregisterTimer(this, 0);
			
			// Hide cursor or dialog
			if(timeout) {
				kshell.hideWaitDialog(currentJobInfo);
			} else {
				kshell.hideWaitCursor(currentJobInfo);
			}
		}
		
		kshell.jobFinished(currentJobInfo);
	}

	private boolean isDebugOn() {
		return Logger.isDebugOn(LOG_LEVEL);
	}
	
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, msg);
	}
	
	private void error(String msg, Throwable t) {
		Logger.error(LOG_LEVEL, msg, t);
	}

	
	class JobWaitInfo {
		protected ApplicationContext appCtx;
		protected InterruptableJob job;
		protected int msDialogDelay;
		protected String jobName;
		protected String text;
		protected KComponent center;
		protected Thread thread;
		protected boolean finished;
		public JobWaitInfo(ApplicationContext appCtx, InterruptableJob job, int msDialogDelay, String jobName, String text, KComponent center) {
			this.appCtx = appCtx;
			this.job = job;
			this.msDialogDelay = msDialogDelay;
			this.jobName = jobName;
			this.text = text;
			this.center = center;
		}
		
		public void clear() {
			this.appCtx = null;
			this.job = null;
			this.center = null;
		}
		
		public String toString() {
			return "[" + hashCode() + "] "
			+ "name: " + jobName
			+ " ms: " + msDialogDelay;
		}
	}
}
