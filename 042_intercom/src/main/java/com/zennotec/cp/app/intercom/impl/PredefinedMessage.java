package com.zennotec.cp.app.intercom.impl;

import java.io.File;

/**
 * A predefined message file for one panel group. A static wrapper, when one is set, is told about
 * edits and deletions under the group ID.
 */
public class PredefinedMessage {
	private PanelsGroup assignedGroup;
	private String groupID;
	private File file;
	private String configFilePath;
	private boolean isValid;
	// Static.
	private static IntercomWrapperImpl wrapper;
	
	public PredefinedMessage(PanelsGroup assignedGroup, String groupID) {
		this.assignedGroup = assignedGroup;
		this.groupID = groupID;
	}
	
	public PanelsGroup getAsignedGroup() {
		return assignedGroup;
	}
	
	public String getName() {
		return assignedGroup.getName();
	}
	
	public void setFile(File file, String configFilePath) {
		this.file = file;
		this.configFilePath = configFilePath;
	}
	
	public File getFile() {
		return file;
	}
	
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public boolean isValidFile() {
		return isValid;
	}
	
	public static void setWrapper(IntercomWrapperImpl impl) {
		wrapper = impl;
	}
	
	/**
	 * Both file callbacks change validity only when a wrapper is set. Without a wrapper, the flag
	 * and the stored message stay as they were.
	 */
	public void fileEdited() {
		if (wrapper != null) {
			isValid = true;
			wrapper.setGroupMessage(groupID, configFilePath);
		}
	}
	
	public void fileDeleted() {
		if (wrapper != null) {
			isValid = false;
			wrapper.deleteGroupMessage(groupID);
		}
	}
}
