/*
 * Runs NTP checks through CPSysPrefsService on two timer ids that both reach timer(). Id 0 fires
 * every syncInterval seconds. Id 1 is one check one second after start when the network is up.
 * setTimerService restarts with the stored interval, or stops when the timer is null or the
 * interval is 0. initialNTPcheckDone lets makeInitialCheck schedule only once until
 * resetInitialCheck clears it.
 */
package com.zennotec.cp.impl.app.settings;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Timer class that provides periodical time sync. Every syncInterval seconds call CPSysPrefsService.checkNTPServers(). Also make checkNTPServers() call after the running is started.
 */

public class TimeSync implements TimerListener {

  private boolean running;

  private Timer timerService;
  private CPSysPrefsService sysPrefsService;
  private int syncInterval;
  private boolean initialNTPcheckDone = false;


  public TimeSync(CPSysPrefsService sysPrefsService) {
    this.sysPrefsService = sysPrefsService;
  }

  public void setTimerService(Timer timerService) {
    this.timerService = timerService;

    // syncInterval stays 0 until start() is called, so a timer set before that only stops.
    if (timerService == null || syncInterval == 0) {
      //accept empty paramater as stop();
      stop();
    } else {
      start(syncInterval);
    }
  }

  public void start(int syncInterval) {
    this.syncInterval = syncInterval;
    if (running) {
      stop();
    }
    running = true;

    if (timerService != null) {
      // The one-second check is scheduled here only when fh reports the network as up.
      if (sysPrefsService.activator.fh.checkNetworkState()) {
        makeInitialCheck();
      }

      // Seconds become milliseconds: an interval of 300 gives 300000 ms.
      timerService.addNotifyListener(this, 10, 1, syncInterval * 1000, 0);
    }
  }

  public void makeInitialCheck() {
    if (timerService != null && !initialNTPcheckDone) {
      initialNTPcheckDone = true;
      timerService.addNotifyListener(this, 10, 0, 1000, 1);
    }
  }

  public void resetInitialCheck() {
    initialNTPcheckDone = false;
  }

  public void stop() {
    running = false;

    if (timerService != null) {
      timerService.removeListener(this, 0);
    }
  }

  public void timer(int event) {
    // A callback for either id after stop() removes the periodic listener and does no check.
    if (!running) {
      stop();
      return;
    }
    Thread th = Thread.currentThread();
    String oldName = th.getName();
    th.setName(oldName + " check NTP time");
    
    sysPrefsService.checkNTPServers();
    
    th.setName(oldName);
  }

  public void dispose() {
    stop();
    timerService = null;
    sysPrefsService = null;
  }

}
