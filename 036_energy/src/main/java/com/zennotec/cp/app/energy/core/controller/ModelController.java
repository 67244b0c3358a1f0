/*
 * Only keeps the BundleContext passed to its constructor.
 */
package com.zennotec.cp.app.energy.core.controller;

import org.osgi.framework.BundleContext;

public class ModelController {
	private BundleContext bc = null;
	
	public ModelController(BundleContext c){
		this.bc = c;
		
	}
}
