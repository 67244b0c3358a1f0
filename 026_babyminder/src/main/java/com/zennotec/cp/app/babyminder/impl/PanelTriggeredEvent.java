/*
 * Wraps one panel-triggered call in a Runnable, so running it later on any thread calls
 * wrapper.panelTriggeredEvent(panel) with the panel given here.
 */
package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.sys.bc.RemoteCP;

public class PanelTriggeredEvent implements Runnable {
  
  private BabyMinderAppWrapper wrapper;
  private RemoteCP panel;
  
  public PanelTriggeredEvent(BabyMinderAppWrapper wrapper, RemoteCP panel) {
          
    this.wrapper = wrapper;
    this.panel = panel;
    
  }
  
  public void run() {
    wrapper.panelTriggeredEvent(panel);
  }

}
