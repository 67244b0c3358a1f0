package com.zennotec.cp.app.appmodel;

/**
 * One scene or sequence an application offers to the scenes application: the name shown to the
 * user and the id of the automation sequence, e.g. "CP-ALARM$SEQUENCE0" (null when the entry has
 * no sequence).
 */
public class SceneAndSequenceInfo {

	private String displayName;
	private String automationSequenceId;

	public SceneAndSequenceInfo(String displayName, String automationSequenceId) {
		this.displayName = displayName;
		this.automationSequenceId = automationSequenceId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAutomationSequenceId() {
		return automationSequenceId;
	}

	/**
	 * An entry without a sequence prints as "name (null)".
	 */
	public String toString() {
		return displayName + " (" + automationSequenceId + ")";
	}
}
