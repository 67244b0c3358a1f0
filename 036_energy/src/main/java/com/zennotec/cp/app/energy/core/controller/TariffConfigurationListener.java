/*
 * Runs a thread that prints a fixed message every 2 s until stopThread clears its flag.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.sys.energy.EnergyService;

public class TariffConfigurationListener extends Thread {

	private boolean keepRunning;
	private EnergyService energyService;
	
	public TariffConfigurationListener (EnergyService energyService) {
		this.energyService = energyService;
		keepRunning = false;
	}

	public void run() {
		
		// run sets the flag to true on entry, so a stopThread call made before the thread starts
		// has no effect.
		keepRunning = true;
		
		while(keepRunning) {
			System.out.println("Read all system setting entries and write them to the TariffHistory");
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopThread() {
		this.keepRunning = false;
		this.energyService = null;
	}
}
