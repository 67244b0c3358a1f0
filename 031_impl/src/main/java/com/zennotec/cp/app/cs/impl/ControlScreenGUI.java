package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;
import java.util.Vector;

/**
 * The Qt GUI of a control screen (CP-CS, CP-WELCOME): the screen lays out its frames, made
 * through this GUI's context.
 */
public class ControlScreenGUI implements ApplicationGUI {

	private final ApplicationContext context;
	private final KControlScreenImpl screen;
	/** the screen's panel and the GUIs of its frames as built for this GUI */
	private KComponent ui;
	private Vector apps;

	public ControlScreenGUI(ApplicationContext context) {
		this.context = context;
		// The context's application service must be a KControlScreenImpl, or this cast throws
		// ClassCastException.
		this.screen = (KControlScreenImpl) context.getApplicationService();
		// made on the GUI thread, where the factory is asked; a build still shown by a GUI of the
		// same screen stays with that GUI
		screen.dispose();
		ui = screen.getUI(context);
		apps = screen.getApplications();
	}

	public String getType() {
		return screen.getType();
	}

	public int getInstanceId() {
		return screen.getInstanceId();
	}

	public KComponent getUI() {
		return ui;
	}

	public ApplicationGUI[] getChildren() {
		return null;
	}

	public void deactivate() {
		// The screen's current build is disposed only while it is still the one this GUI took, so
		// a newer GUI's build is kept; this GUI's own panel and frames are disposed either way.
		if (screen.getApplications() == apps) {
			screen.dispose();
		}
		KControlScreenImpl.dispose(ui, apps);
		ui = null;
		apps = null;
	}

	public void accessLevelChanged(int accessLevel) {
		screen.accessLevelChanged();
	}

	public void showApplicationGUI(Dictionary activationProperties) {
		screen.showApplicationGUI(activationProperties);
	}

	public StateNode getState() {
		return screen.getState();
	}
}
