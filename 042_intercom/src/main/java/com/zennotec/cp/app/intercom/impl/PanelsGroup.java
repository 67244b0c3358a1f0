package com.zennotec.cp.app.intercom.impl;

/**
 * A named group of receivers, with an optional predefined message assigned to it.
 */
public class PanelsGroup {
	private String name;
	private ReceiverClient[] panels;
	private PredefinedMessage message;
	
	public PanelsGroup(String name) {
		this.name = name;
	}
	
	public void setPanels(ReceiverClient[] panels) {
		this.panels = panels;
	}
	
	public ReceiverClient[] getPanels() {
		return panels;
	}
	
	/**
	 * Returns true only for a non-empty group in which every receiver has at least one active
	 * panel. For example, counts of [2, 0] give false.
	 */
	public boolean getAvailable() {
		if (panels.length == 0) {
			return false;
		}
		for (int t = 0; t < panels.length; t++) {
			if (panels[t].getCount() == 0) {
				return false;
			}
		}
		return true;
	}
	
	public String getName() {
		return name;
	}

	public PredefinedMessage getMessage() {
		return message;
	}

	public void setMessage(PredefinedMessage message) {
		this.message = message;
	}

}
