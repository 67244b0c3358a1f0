/*
 * Registers itself on construction as an OSGi EventHandler for update and application topics and
 * turns those events into ApplicationGUIManager calls. It also listens for configuration changes
 * on the services given to it and forwards external changes to the manager. The update-start event
 * records whether a splash file is missing, which marks the import as initial. The update-finish
 * event then posts an import-success message unless preview mode is on or the import was initial.
 * After close, guiManager and kshell are null.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ConfigurationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class is responsible for  notifying CP for application created, stopping, deleting or changed events. <br>
 * The application manager sends some events (application created, application stopping, application deleting)
 * to the topics (com/zennotec/app/...) that are handled by this handler.
 * <p>
 * This class handles also import (update) finished and import (update) started events
 * when arrive in the according topic.
 */
public class ApplicationHandler implements EventHandler, ConfigurationListener {
  private static final int LOG_LEVEL = 2;

	private BundleContext bc;
	private ApplicationGUIManager guiManager;
	private ServiceRegistration reg = null;
	private ArrayList appList = null;
	private boolean isInitialProjectImport = false;
	/**
	 * The trailing wildcard makes the handler receive every topic below com/zennotec/app.
	 */
	private String[] TOPICS = { "com/zennotec/update", "com/zennotec/app/*" };
	private KShellImpl kshell = null;

	public ApplicationHandler (BundleContext bc, ApplicationGUIManager guiManager, KShellImpl kshell) {
		this.bc = bc;
		this.guiManager = guiManager;
		this.kshell = kshell;
		this.isInitialProjectImport = false;
		
		Hashtable props = new Hashtable(2);
		props.put(org.osgi.service.event.EventConstants.EVENT_TOPIC, TOPICS);
		reg = bc.registerService(org.osgi.service.event.EventHandler.class.getName(), this, props);
	}

	public void close() {
		removeConfigurationListeners();
		
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		kshell = null;
		guiManager = null;
	}
	
	protected void removeConfigurationListeners() {
		if (appList != null) {
			ApplicationService appService = null;
			for (int i = 0; i < appList.size(); i++) {
				appService = (ApplicationService) appList.get(i);
				appService.removeConfigurationListener(this);
			}
			appList.clear();
		}
	}

	/**
	 * Requires appList to be set by an earlier addConfigurationListeners call; while it is null,
	 * this throws NullPointerException.
	 */
	protected void addConfigurationListener (ApplicationService appService) {
		appList.add(appService);
		appService.addConfigurationListener (this);
	}
	
	/**
	 * Removes the listener from the previously held services first, so no service keeps a stale
	 * registration. The given list is kept by reference, so a later removeConfigurationListeners
	 * clears the caller's list.
	 */
	protected void addConfigurationListeners(ArrayList appServices) {
		removeConfigurationListeners();
		
		ApplicationService appService = null;
		for (int i = 0; i < appServices.size(); i++) {
			appService = (ApplicationService) appServices.get(i);
			appService.addConfigurationListener(this);
		}
		
		appList = appServices;
	}
	
	/**
	 * Handles the event produced by Update Manager and  Application Manager services
	 * @param event the event to handle 
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if(topic.startsWith("com/zennotec/update")) {
			// Events without an id are ignored. An id that is not an Integer throws
			// ClassCastException.
			Integer eventType = (Integer)event.getProperty("id");
			if(eventType == null) {
				return;
			}
			if (eventType.intValue() == 1) {
				guiManager.handleUpdateStarted();

				// This flag is set at update start and read at update finish. It is true when no
				// splash.properties file exists under the storage root.
				isInitialProjectImport = !hasSplashScreen();
			} else if (eventType.intValue() == 2) {
				guiManager.handleUpdateFinished();
				
				if (isPreviewMode()) {
					return;
				}
				
				if(!isInitialProjectImport) {
					CoreSystemMessages sysMessages = kshell.getCoreSystemMessages();
					if(sysMessages != null) {
						sysMessages.postInfo("Import.Message.IMPORT_SUCCESSFUL");
					}
				}
			}
		} else if(topic.startsWith("com/zennotec/app")) {
			Integer eventType = (Integer) event.getProperty("id");
			String appType = (String) event.getProperty("configType");
			Integer instanceId = (Integer) event.getProperty("instanceId");
			// Events missing any of the three properties are ignored, and ids other than the three
			// constants do nothing.
			if ((eventType == null) || (appType == null) || (instanceId == null)) {
				return;
			}
			// The comparison uses equals, so the Integer ids are compared by value rather than by
			// identity.
			if(ApplicationManager.EVENT_APPLICATION_CREATED.equals(eventType)) {
				guiManager.handleApplicationCreated(appType, instanceId.intValue());
			} else if(ApplicationManager.EVENT_APPLICATION_STOPPING.equals(eventType)) {
				guiManager.handleApplicationStopping(appType, instanceId.intValue());
			} else if(ApplicationManager.EVENT_APPLICATION_DELETING.equals(eventType)) {
				guiManager.handleApplicationDeleting(appType, instanceId.intValue());
			}
		}
	}
	
	public void configurationChangedExternally(ApplicationService ser) {
		guiManager.handleActiveApplicationUpdated(ser);
	}
	
	private boolean isPreviewMode() {
		return Boolean.getBoolean("cp.preview");
	}
	
  private  boolean hasSplashScreen() {
    // Without the property the path is the relative directory "storage", resolved against the
    // working directory.
    String storagePath = System.getProperty("mbs.storage.root", "storage");
    File splashStorageFile = new File(storagePath, "splash.properties");
    if(splashStorageFile != null && splashStorageFile.exists() && splashStorageFile.isFile()) {
      return true;
    } else {
      return false;
    }
  }
}
