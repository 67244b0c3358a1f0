package com.zennotec.cp.impl.app.appmodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.sys.config.StateNode;

public class CPContService extends ApplicationService{
	/**
	 * Type of the service
	 */
	protected final static String CP_CONT = "CP-CONT";
	
	//Boolean to indicate if configuration was initialized
	private boolean isInitted = false;
	//Flag to indicate if application service is visible
	private boolean isVisible = true;
	
	/**
	 * Constructor.
	 * @param id - id of application service
	 * @param factory - factory of application service
	 */
	public CPContService(int id,  Factory factory) {
		super(CP_CONT, id, factory);
	}
	
	protected void configurationInitted() {
		super.configurationInitted();
		// The previous flag is captured before setting, so the reload below is skipped on the
		// first initialisation.
		boolean wasInitted = isInitted;
		isInitted = true;
		// A missing VISIBLE property counts as visible, matching the field's default.
		boolean isVisible = getBoolean("VISIBLE", true);
		if (this.isVisible != isVisible) {
			this.isVisible = isVisible;
			// A visibility change after the first initialization requires a navigation bar reload
			if (wasInitted) {
				ShellGUI gui = ((Factory)factory).getShellGUI();
				if (gui != null) {
					gui.reloadNavigationBar();
				}
			}
		}
	}

	public void handleRequest(int id, Object arg) {
	        
	}

	@Override
	public StateNode getState() {
		return null;
	}

}
