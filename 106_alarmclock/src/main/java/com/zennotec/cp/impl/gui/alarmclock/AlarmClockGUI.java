/*
 * Adapts an application context to the ApplicationGUI contract. The constructor casts the
 * context's application service to AlarmClockService and builds the view with that service's
 * localizer. The instance id and type are read from the same service, cast to
 * DefaultCPConfigurable. The service must implement both types, or a ClassCastException is raised.
 * deactivate destroys the view and drops it, so getUI returns null afterwards.
 */
package com.zennotec.cp.impl.gui.alarmclock;

import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;

public class AlarmClockGUI implements ApplicationGUI {

  private final ApplicationContext applicationContext;
  private AlarmClockView alarmClockView;

  public AlarmClockGUI(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
    final ApplicationService applicationService = applicationContext.getApplicationService();
    alarmClockView = new AlarmClockView((AlarmClockService) applicationService,
        applicationService.getLocalizer());
  }

  public int getInstanceId() {
    return ((DefaultCPConfigurable) applicationContext.getApplicationService()).getInstanceId();
  }

  public StateNode getState() {
    // This GUI keeps no saved state and returns null.
    return null;
  }

  public String getType() {
    return ((DefaultCPConfigurable) applicationContext.getApplicationService()).getType();
  }

  public KComponent getUI() {
    return alarmClockView;
  }

  public void deactivate() {
    // Destroying the view closes the overview panel first, which saves any pending alarm time
    // edits.
    alarmClockView.destroy();
    alarmClockView = null;

  }

  public void accessLevelChanged(int newLevel) {

  }

  public ApplicationGUI[] getChildren() {
    // This GUI has no child GUIs and returns null.
    return null;
  }

  public void showApplicationGUI(Dictionary props) {
    
  }

}
