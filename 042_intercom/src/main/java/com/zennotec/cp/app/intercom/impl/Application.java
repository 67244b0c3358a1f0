/*
 * Plain holder for the predefined messages, the panel groups and the list of all panels.
 */
package com.zennotec.cp.app.intercom.impl;

/**
 * Application consists of all needed information about
 * all predefined messages and PanelsGroups defined in topology.
 * 
 */
public class Application {

	/**
	 * Each array is null until its setter is called.
	 */
	private PredefinedMessage[] messages;
	private PanelsGroup[] groups;
	private ReceiverClient[] allPanels;
	
	
	public Application() {
		super();
	}

	/**
	 * Setters store the given array reference as-is, and getters return that same reference, so
	 * changes made by a caller through it show here too.
	 */
	public void setMessages(PredefinedMessage[] messages) {
		this.messages = messages;
	}

	public PredefinedMessage[] getMessages() {
		return messages;
	}

	public void setGroups(PanelsGroup[] groups) {
		this.groups = groups;
	}

	public PanelsGroup[] getGroups() {
		return groups;
	}

	public void setAllPanels(ReceiverClient[] allPanels) {
		this.allPanels = allPanels;
	}

	public ReceiverClient[] getAllPanels() {
		return allPanels;
	}
	
	
	public void sendMessage(int messageIndex) {
	}
	
	public void sendMessage(int messageIndex, ReceiverClient[] panels) {
	}
}
