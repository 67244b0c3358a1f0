/*
 * Application-model wrapper for KCalibrateAppl: deactivatedApp lets the application request its
 * own deactivation, and setConfig always runs the inherited deactivate() before passing the new
 * configuration to the base class.
 */
package com.zennotec.cp.app.calibrate.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Controller of the KCalibrateAppl execution
 * @see KCalibrateAppl
 * 
 */

public class CalibrateWrapper
	extends ApplicationWrapper {
	
	public CalibrateWrapper(String applicationType, int instanceId, ApplicationFactory factory) {
		super(applicationType, instanceId, factory);
	}
	
    public void deactivatedApp(){
    	deactivate();
    }
	
	public void setConfig(ConfigNode root) {
	    deactivate();
        super.setConfig(root);
    }
}
