/*
 * Full-screen application whose UI is built and owned by the ViewManager singleton. init binds the
 * manager, activate fetches its main panel and sends code 0 to notifyDESCore, and deactivate drops
 * the panel and sends 1. init must run before activate or deactivate, because both use the manager
 * it sets.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

/**
 * Main class for Door Entry Station application.
 */
public class DESApplication extends KFullScreenApplication {
	private ViewManager manager;
	private KPanel mainPanel;

	public DESApplication(String applicationType, int uniqueAppId, boolean common) {
		super(applicationType);
	}

	public void handleRequest(int requestType, Object requestedObject) {
		// nothing to do
	}

	public StateNode getState() {
		return null;
	}

	public String getName() {
		return "Door Entry";
	}

	public PComponent getUI() {
		// Null until activate runs, and null again after deactivate.
		return mainPanel;
	}

	public void init() {
		manager = ViewManager.getManager();
		manager.init(this);
	}

	public void activate() {
		mainPanel = manager.getMainPanel();
		manager.notifyDESCore(0);
		// Boolean.getBoolean reads a system property, so the history opens only when
		// cp.des.open.history is set to true.
		if (Boolean.getBoolean("cp.des.open.history")) {
			manager.showHistory();
		}
	}

	public void deactivate() {
		mainPanel = null;
		manager.notifyDESCore(1);
		manager.deactivate();
	}

}
