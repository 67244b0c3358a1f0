/*
 * Runs a thread that repeatedly asks the DataFetcher for the MUC time, then waits 55 s while
 * connected or 90 s otherwise.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.app.energy.impl.Activator;

public class MUCTimeRequester extends Thread {

	private DataFetcher dataFetcher;
	private boolean keepRunning = true;
	
	public MUCTimeRequester(DataFetcher dataFetcher) {
		this.dataFetcher = dataFetcher;
	}
	
	/**
	 * The flag and the interrupt together end both the wait loop and the outer loop.
	 */
	public void stopThread() {
		this.keepRunning = false;
		this.dataFetcher = null;
		this.interrupt();
	}
	
	protected volatile int waitTime = 90*1000;
	/**
	 * Changes the interval and interrupts the wait so the new value applies at once. If 60 s have
	 * passed and the interval drops from 90 s to 55 s, the next request is sent immediately.
	 */
	public void MUCConnectionStateChanged() {
		if (Activator.IsConnectedToMUC()) {
			waitTime = 55*1000;
		} else {
			waitTime = 90*1000;
		}
		this.interrupt();
	}
	
	public void run() {
		long startTime;
		long elapsedTime = 0;
		while (keepRunning) {
			MyLogger.getInstance().fine("MUCTimeRequester","Requesting MUC time...");
			dataFetcher.requestMUCTime();

			// We do the following to ensure the required waiting time!
			// if the thread is interrupted, we run the "while" loop again!
			startTime = System.currentTimeMillis();
			// The non-short-circuit & always recomputes elapsedTime. An interrupt therefore only
			// shortens the remaining sleep, so the full interval from startTime is still kept.
			while ((keepRunning&((elapsedTime = System.currentTimeMillis() - startTime) < waitTime))) {
				try {
					Thread.sleep(waitTime-elapsedTime);
				} catch (InterruptedException e) {
					MyLogger.getInstance().fine("MUCTimeRequester","Interrupted");				
				}
			}
		}
	}

}
