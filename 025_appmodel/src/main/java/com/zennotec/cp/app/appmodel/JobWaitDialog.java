package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.shell.KShell;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.TimerListener;

import java.util.Date;

/**
 * displays a "please wait" information progress bar
 * in case a job hangs or needs too long.
 * If the job runs longer than the wait timeout, it is interrupted.
 * Delayed setting of timer and showing of dialog is avoided if job is quicker than the delay.
 */
class JobWaitDialog implements Runnable, ActionListener, TimerListener {
  
  /** timer event ID */
  private static final int HIDE_TIMER = 1;

  /** number of currently running jobs */
  private static int threadCounter;
  
  /** which application this dialog is working on */
  private ApplicationWrapper appWrapper;

  /** if job finished before the show timer fired: do not display gui */
  private boolean jobFinished = false;

  /** required for the logic when starting and stopping progressbar as fast as possible */
  private Object threadMonitor = new Object();

  /** if dialog is currently being shown */
  private boolean dialogShowing = false;

  /** this is the job to be executed in another thread, can be interrupted */
  private InterruptableJob job;

  /** information to identify and hide dialog later */
  private DialogInfo dialogInfo;  
  
  /** the key of the system message shown in the dialog */
  private String systemMessageKey;
  
  private Thread jobThread;

  /** timer to create and show waiting dialog */
  private Timer showTimer;

  /** timeout in ms after which a job still running is interrupted */
  private int waitTimeout;
  
  private String name;
  
  private com.zalnoren.util.timer.Timer timerService;
  

  /**
   * private constructor
   * @param job job that can be stopped
   * @param jobName name of job to be shown in dialogue
   * @param appWrapper application having to show a wait dialog
   */
  private JobWaitDialog(InterruptableJob job, int msDialogDelay, String jobName, String systemMessageKey, ApplicationWrapper appWrapper) {
    // The dialog is not shown until startProgressWaitDialog runs this object in a pooled thread.
    this.systemMessageKey = systemMessageKey;
    this.job = job;
    this.name = jobName + " at: " + new Date();
    this.appWrapper = appWrapper;
    this.msDialogDelay = msDialogDelay;
    Logger.debugWaitDialog("new dialog " + this + " in thread " + Thread.currentThread().getName());
    
    this.showTimer = new Timer(msDialogDelay, this);
    this.showTimer.setRepeats(false);
    
    // init value for timeout
    this.waitTimeout = Integer.parseInt(System.getProperty("bje.cp.wait.dialog.timeout", "120000"));
    
    // Each Class object is looked up once and cached in a static field; the lookup is not
    // synchronized.
    timerService =
        (com.zalnoren.util.timer.Timer)appWrapper.getService((timerClass == null) ? timerClass = classForName("com.zalnoren.util.timer.Timer") : timerClass);
  }

  /**
   * creates the JobWaitDialog
   * @param job the job to stop
   * @param appWrapper the application to get resources from
   * @return created non-started dialog
   */
  protected static JobWaitDialog create(InterruptableJob job, int msDialogDelay, String jobName, String systemMessageKey, ApplicationWrapper appWrapper) {
    JobWaitDialog waitDialog = new JobWaitDialog(job, msDialogDelay, jobName, systemMessageKey, appWrapper);
    return waitDialog;
  }

  public void startProgressWaitDialog() {
    ThreadPoolManager threadPool =
        (ThreadPoolManager)appWrapper.getService((threadPoolManagerClass == null) ? threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager") : threadPoolManagerClass);
    threadPool.execute(this, "[WaitDialog] " + name);
  }
  
  /**
   * event dispatcher
   * @param e the event happened
   */
  public void actionPerformed(ActionEvent e) {
    Object source = ((Event)e).getSource();    
    if (source == showTimer) {
      // show the wait dialog once the show delay has elapsed

      // synchronize with hideWaitDialog so the dialog is not shown after the job has finished
      synchronized (threadMonitor) {
        // hideWaitDialog may already have run. Without this check, a show timer that fired late
        // would open a dialog that nothing ever hides.
        if (jobFinished) {
          Logger.debugWaitDialog("do not show wait dialog, job already finished: " + this);
          return;
        }
        
        KShell shell = (KShell)appWrapper.getService((applicationManagerClass == null) ? applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager") : applicationManagerClass);
        if (shell != null) {
          Logger.debugWaitDialog("Wait Dialog shown for job: " + this);
          // Set while showSystemMessage is running so that hideWaitDialog waits for notify instead
          // of hiding a dialog that is only half created.
          dialogShowing = true;
          try {
            dialogInfo = shell.showSystemMessage(4, systemMessageKey, null);
          } finally {
            dialogShowing = false;
          }
          startHideTimer();
        }
        else {
          String msg = "No shell service";
          Logger.error(appWrapper, msg, new RuntimeException(msg));
        }
        // now unlock thread waiting on dialog (progress) creation
        // that dialog is created and job is still running
        threadMonitor.notify();
      }
    } // end processing of showTimer
  }

  /**
   * event dispatcher for timeouts
   * @param id timer event id
   */
  public void timer(int id) {
    // Called by the timer service waitTimeout ms after the dialog was shown, if the job is still
    // running.
    Logger.debugWaitDialog("Close wait dialog, Job Timeouted after "+waitTimeout+"ms !! "+jobThread.getName());
    jobThread.setName(jobThread.getName()+" Timeouted!!");
    // do all in the timer's thread
    hideWaitDialog(Thread.currentThread().getName(), true);
  }

  /** start timer to hide on timeout */
  private void startHideTimer() {
    // One notification, fired waitTimeout ms from now with id HIDE_TIMER.
    timerService.addNotifyListener((TimerListener)this,
                                   HIDE_TIMER, 0, waitTimeout, 1);
  }
  
  /** stop timer to hide on timeout */
  private void stopHideTimer() {
    timerService.removeListener((TimerListener)this, HIDE_TIMER);
  }

  /** how long to wait until dialog is shown, in milliseconds */
  private int msDialogDelay;
  

  /** called in separate job thread */
  public void run() {
    Thread th = Thread.currentThread();
    this.jobThread = th;
    String oldName = th.getName();

    try {
      // The counter is changed without synchronization.
      threadCounter++;
      // start timer to display wait dialog after some time
      if (showTimer.getInitialDelay() > 0) {
        Logger.debugWaitDialog("start timer to show dialog after "+showTimer.getInitialDelay()+" ms for " + this);
        showTimer.start();
      }
      else {
        // show dialog immediateley
        th.setName(oldName + " showing dialog ");
        Logger.debugWaitDialog("show dialog immediately for " + this);
        // simulate timer's event here
        // WARNING: the dialog will be shown inside this method
        // so after this method, the dialog is already shown
        actionPerformed(new ActionEvent(showTimer, -1, ""));
      }

      // call job
      th.setName(oldName + " job.run");
      Logger.debugWaitDialog("Progress job started at " + new Date() + ", for " + this);
      ((KApplication)appWrapper).longTimeOperation(true);
      // if configured in system properties, then sleep 5 seconds in job thread, so that wait dialog will be shown
      if (Boolean.getBoolean("bje.cp.waitdialog.debug")) Thread.sleep(5000); 
      job.run();
      Logger.debugWaitDialog("Progress job finished at " + new Date() + ", for " + this);
    }
    catch (Throwable t) {
      Logger.error(appWrapper, "cannot start job", t);
    }
    finally {
      th.setName(oldName + " job.finished");
      // This runs on every exit path, so the dialog is hidden and the timers are stopped even when
      // the job throws. Because jobFinished is then set, the show timer can no longer open a
      // dialog.
      hideWaitDialog(oldName, false);
      ((KApplication)appWrapper).longTimeOperation(false);

      // reset inactivity timer after the job, even if it was interrupted
      KShell shell = (KShell)appWrapper.getService((applicationManagerClass == null) ? applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager") : applicationManagerClass);
      if (shell != null) shell.resetInactivityTimer();

      threadCounter--;
    }
    th.setName(oldName);
  }

  /**
   * This can run twice, once from the timeout and once when the job ends. Stopping the timers and
   * hiding the dialog are repeated in that case.
   */
  private void hideWaitDialog(String threadName, boolean interruptJob) {
    Thread th = Thread.currentThread();
    th.setName(threadName + " hide waiting on dialog monitor...");

    // wait for a dialog currently being shown before hiding it
    synchronized (threadMonitor) {
      // Set under the monitor, so a show timer event that has not yet entered its synchronized
      // block will see the flag and will not show the dialog.
      jobFinished = true;

      // stop both timers so that no further timer events arrive
      showTimer.stop();
      stopHideTimer();

      if (dialogShowing) {
        try {
          Logger.debugWaitDialog("job finished just when dialog is showing, wait until dialog is shown " + this);
          // wait until wait dialog has opened fully
          th.setName(threadName + " waiting dialog to show");
          // wait releases threadMonitor. Since actionPerformed holds the monitor for the whole
          // time the dialog is being shown, this branch is entered only if dialogShowing is still
          // true at that point.
          threadMonitor.wait();
        } catch (InterruptedException ignore) {}
      }
      if (interruptJob) {
        // job blocked longer than the timeout: interrupt it
        long t1 = System.currentTimeMillis();
        th.setName(threadName + " interrupting job at " + new Date() + ", for " + this);
        System.out.println("interrupting job " + name + " in " + th.getName());
        // The job itself is expected to stop running when it is interrupted. The interrupt is made
        // while threadMonitor is still held.
        job.interrupt();
        long t2 = System.currentTimeMillis();
        System.out.println("Job interrupted for " + (t2-t1) + "ms at " + new Date() + ", for " + this);
        th.setName(threadName);
      }
      th.setName(threadName + " hiding dialog");
      // dialogInfo is null when the dialog was never shown.
      DialogManager.getInstance().hideDialog(dialogInfo);
      Logger.debugWaitDialog("dialog is hidden " + this);
      th.setName(threadName);
    } // synchronized (threadMonitor)
  }

  /**
   * human readable content
   */
  public String toString() {
    return super.toString() + ", show after " + msDialogDelay + "ms for " + name + ", message: " + systemMessageKey;
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Turns the checked lookup failure into an unchecked error so it can be used inline in field
      // initialisers.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static Class timerClass;
  static Class threadPoolManagerClass;
  static Class applicationManagerClass;
}
