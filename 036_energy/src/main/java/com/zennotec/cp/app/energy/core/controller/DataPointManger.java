/*
 * Holds an EnergyService and acts as a DPListener; both handleRequest and dispose do nothing.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.sys.dpe.DPListener;
import com.zennotec.cp.sys.energy.EnergyService;

public class DataPointManger implements DPListener {

	private EnergyService service;
	
	public DataPointManger(EnergyService service){
		this.service = service;
	}
	
	public void handleRequest(int requestId, Object dataPoint) {
	}
	
	public void dispose(){
		
	}

}
