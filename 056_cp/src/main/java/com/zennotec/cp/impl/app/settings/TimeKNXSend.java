/*
 * Sends the KNX date and then the KNX time through CPSysPrefsService once a minute. start() sets
 * running and registers a 60-second listener with id 0 if a Timer is present. If no Timer is
 * present, setTimerService registers it later, using timerAdded. After stop(), a late callback
 * removes the listener again.
 */
package com.zennotec.cp.impl.app.settings;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public class TimeKNXSend implements TimerListener {

  private boolean running;
  private boolean timerAdded;
  private Timer timerService;
  private CPSysPrefsService sysPrefsService;

  public TimeKNXSend(CPSysPrefsService sysPrefsService) {
    this.sysPrefsService = sysPrefsService;
  }

  public void setTimerService(Timer timerService) {
    this.timerService = timerService;

    if (running && !timerAdded) {
      start();
    }
  }

  public void start() {
    if (running) {
      stop();
    }

    running = true;
    timerAdded = false;

    if (timerService != null) {
      // Period 60000 ms with listener id 0, the same id that stop() removes.
      timerService.addNotifyListener(this, 10, 1, 60000L, 0);
      timerAdded = true;
    }
  }

  public void stop() {
    running = false;

    if (timerService == null) {
      return;
    }

    timerService.removeListener(this, 0);
  }

  
  public void timer(int event) {
    // Removes the listener when a callback arrives after stop().
    if (!running) {
      stop();
      return;
    }

    Thread th = Thread.currentThread();
    String oldName = th.getName();
    th.setName(oldName + " KNX sendCurrentTime");
    
    sysPrefsService.sendKNXDate();
    sysPrefsService.sendKNXTime();
    
    th.setName(oldName);
  }

  public void dispose() {
    stop();
    timerService = null;
    sysPrefsService = null;
  }

}
