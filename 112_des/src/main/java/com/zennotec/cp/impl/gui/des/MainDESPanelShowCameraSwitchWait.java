/*
 * A Qt-thread task that opens the context's wait dialog for the camera-switch job, passing zero
 * and the panel's icon label, with no extra text.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;

class MainDESPanelShowCameraSwitchWait extends QTRunnable {


  private final InterruptableJob job;
  private final MainDESPanel panel;
  

  MainDESPanelShowCameraSwitchWait(MainDESPanel panel, InterruptableJob job) {
    this.panel = panel;
    this.job = job;
  }
  
  public void safeRun() {
    panel.ctx.jobWaitDialog(job, 0, "Camera Switch", null, panel.iconLabel);
  }
}
