package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Application service that reads data types and data points from a "PLAN" section whenever the
 * configuration root has one.
 */
public abstract class ControlScreensWrapper extends ApplicationService {
		/**
		 * 
		 * @param appType
		 *            the application type
		 * @param appId
		 *            the application id
		 * @param factory
		 *            the creating application factory
		 */
	
	
	public ControlScreensWrapper(String appType, int appId,
			ApplicationFactory factory) {
		super(appType, appId, factory);
	}
	
	/**
	 * Returns the path to the data types section.
	 * 
	 * @return the path to the data types section
	 */
	protected String[] getDataTypesPath() {
		ConfigNode n = root.getChild("PLAN");
		if (n != null ){			//since plan is not the default section so we now check for this too
			// The data types path is only {"PLAN"}, while data points sit one level below it at
			// {"PLAN","DATA_POINTS"}.
			return new String[] { "PLAN" };
		}
		return super.getDataTypesPath();
	}

	/**
	 * Returns the path to the data points section.
	 * 
	 * @return the path to the data points section
	 */
	protected String[] getDataPointsPath() {
		ConfigNode n = root.getChild("PLAN");
		if (n != null) return new String[] { "PLAN", "DATA_POINTS" };
		return super.getDataPointsPath();
	}
}
