/*
 * A queued task that tells one ApplicationListener a service was created. safeRun logs the
 * listener's class when the manager's debug is on, then calls applicationCreated. Any Exception
 * the listener throws is reported through manager.error instead of leaving safeRun.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationListener;

class ApplicationGUIManagerNotifyCreated extends QTRunnable {
    private final ApplicationListener listener;
    private final ApplicationService appService;
    private final ApplicationGUIManager manager;
    
     ApplicationGUIManagerNotifyCreated(ApplicationGUIManager manager, ApplicationListener listener, ApplicationService appService) {
      this.manager = manager;
      this.listener = listener;
      this.appService = appService;
    }
    
    public void safeRun() {
      try {
        if(manager.isDebugOn()) {
          manager.debug("notifyApplicationCreatedListener: " + listener.getClass().getName());
        }
        listener.applicationCreated(appService);
      } catch(Exception e) {
        manager.error("FAILED listener.applicationCreated()", e);
      }
    }
  }
