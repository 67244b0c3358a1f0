/*
 * Keeps at most one CFContainer per numeric instance id in a static table, releasing the old
 * container when a new one is built for the same id.
 */
package com.zennotec.cp.impl.app.web.cfpages.wgui;

import com.zennotec.cp.impl.app.web.cfpages.Logger;

import java.util.Hashtable;
import java.util.Vector;

public class ContainerManager {

  private static Hashtable cfContainers = new Hashtable(5);
  
  public static void createContainer(Vector cfProperties, int instanceId) {
	try {
	  // The old container is removed and released first, so if construction fails the id is left
	  // with no container.
	  destroyContainer(instanceId);  
	  CFContainer cfContainer = new CFContainer(cfProperties, instanceId + "");
	  cfContainers.put(new Integer(instanceId), cfContainer);
	} catch (Exception e){
	  Logger.error("Exception creating web container (" + instanceId + ")!", e);
	  e.printStackTrace();
	}
  }
  
  public static void destroyContainer(int instanceId) {
	CFContainer cfContainer = (CFContainer)cfContainers.remove(new Integer(instanceId));
	if (cfContainer != null) cfContainer.destroy();
  }
    
}
