package com.zennotec.cp.impl.app.web.cf;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Event handler that re-registers the applications of a
 * {@link CFManager} when an event is received.
 */
public class UpdateHandler implements EventHandler {
  
  private CFManager cfManager = null;
  
  /**
   * Creates a new <code>UpdateHandler</code> instance for a
   * specific {@link CFManager} to be updated.
   *
   * @param cfManager {@link CFManager}'s instance
   */
  public UpdateHandler(CFManager cfManager) {
    this.cfManager = cfManager;
  }
  
  public void release() {
    // Empty on purpose
  }
  
  public void handleEvent(Event event) {
    if(Logger.isDebugOn()){
      Logger.debug("Received event: " + event);
    }
    // The cached user levels are dropped so that re-registration reads them again.
    Activator.userLevels = null;
    // The tree-update flag is held false while applications are removed and re-added, and is set
    // back to true afterwards.
    System.setProperty("bje.web.update.tree", "false");
    // Unregistering comes before registering so that the new registrations do not collide with
    // existing ones.
    cfManager.unregisterApplications();    
    cfManager.registerApplications();
    // If either call throws, this line is not reached and the property stays "false".
    System.setProperty("bje.web.update.tree", "true");
  }
}
