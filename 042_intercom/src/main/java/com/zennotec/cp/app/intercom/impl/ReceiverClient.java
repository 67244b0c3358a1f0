package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.sys.bc.RemoteCP;

import java.util.Vector;

/**
 * A named receiver with a selection flag and a list of the panels currently active for it. Panels
 * are matched by serial number, and selection changes are saved through a shared static wrapper.
 */
public class ReceiverClient {
	public static final boolean DEFAULT_SELECTED = false;
	private static IntercomWrapperImpl wrapper;
	private String name;
	private boolean isSelected;
	private Vector activePanels;
	
	public ReceiverClient(String name) {
		this.name = name;
		this.isSelected = DEFAULT_SELECTED;
		this.activePanels = new Vector(1); // one - expected number.
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * Every change is saved through the wrapper, even one that sets the same value again.
	 */
	public void setSelected(boolean value) {
		isSelected = value;
		if (wrapper != null) {
			wrapper.saveReceiver(this);
		}
	}
	
	// Active Panels
	public int getCount() {
		return activePanels.size();
	}
	
	public void clearActivePanels() {
		activePanels.removeAllElements();
	}
	
	public void addActivePanel(RemoteCP panel) {
		// This adds the panel without checking for duplicates. checkAndAddActivePanel is the
		// method that avoids repeating a serial number.
		activePanels.addElement(panel);
	}
	
	public boolean removeActiveCPSN(RemoteCP panel) {
		// returns true if has been removed
		synchronized (activePanels) {
			int total = activePanels.size();
			String value = panel.getSerialNumber();
			for (int t = 0; t < total; t++) {
				RemoteCP rcp = (RemoteCP) activePanels.elementAt(t);
				// Only the first entry with the same serial number is removed. Returns false if no
				// entry matches.
				if (rcp.getSerialNumber().equals(value)) {
					activePanels.removeElementAt(t);
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean checkAndAddActivePanel(RemoteCP panel) {
		// returns true if has been added, false - if updated.
		synchronized (activePanels) {
			int total = activePanels.size();
			String value = panel.getSerialNumber();
			for (int t = 0; t < total; t++) {
				RemoteCP rcp = (RemoteCP) activePanels.elementAt(t);
				if (rcp.getSerialNumber().equals(value)) {
					// An entry with the same serial number is replaced at its position, so the
					// list order and size stay the same. The return value false means the entry
					// was updated rather than added.
					activePanels.setElementAt(panel, t); // override
					return false;
				}
			}
			activePanels.addElement(panel);
			return true;
		}
	}
	
	public RemoteCP[] getActivePanels() {
		synchronized (activePanels) {
			// Returns a copy of the list taken under the lock, so later changes to the list do not
			// affect the array the caller gets.
			RemoteCP[] result = new RemoteCP[activePanels.size()];
			activePanels.copyInto(result);
			return result;
		}
	}
	
	public void addActiveTo(Vector all) {
		synchronized (activePanels) {
			int length = activePanels.size();
			for (int t = 0; t < length; t++) {
				// Adds this receiver's panels to a list shared by the caller, for example to
				// gather the panels of several receivers in one vector.
				all.addElement(activePanels.elementAt(t));
			}
		}
	}
	
	public static void setWrapper(IntercomWrapperImpl impl) {
		ReceiverClient.wrapper = impl;
	}
}
