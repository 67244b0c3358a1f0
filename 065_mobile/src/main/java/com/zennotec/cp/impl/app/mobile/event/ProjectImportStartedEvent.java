/*
 * Event without data of type PROJECT_IMPORT_STARTED, queued when a project import begins.
 */
package com.zennotec.cp.impl.app.mobile.event;

public class ProjectImportStartedEvent implements MobileDeviceEvent {
	
	public ProjectImportStartedEvent() {
		
	}
	
	public byte getType() {
		return PROJECT_IMPORT_STARTED;
	}

}
