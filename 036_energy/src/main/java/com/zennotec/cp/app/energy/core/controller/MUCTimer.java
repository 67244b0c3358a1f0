/*
 * Keeps the latest MUC time as a UTC string and owns the MUCTimeRequester thread that keeps it
 * refreshed. DataFetcher.notify_MucTime feeds replies into setMucTime, and state changes are
 * passed on to the requester. start must be called to begin polling, and dispose stops the thread.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MUCTimer {
	private volatile String mucTime;
	private UIController guiController;
	private MUCTimeRequester requester;
	
	public MUCTimer(DataFetcher dataFetcher) {
		this.requester = new MUCTimeRequester(dataFetcher);
		requester.setName("[EnergyCore] - MUCTimeRequester");
	}
	
	public void start() {
		this.requester.start();
	}
	
	public void dispose() {
		if(this.guiController != null){
			this.guiController = null;
		}
		if(this.requester != null){
			this.requester.stopThread();
			this.requester = null;
		}
	}
	
	/**
	 * Returns null until the first reply has been parsed.
	 */
	public synchronized String getMucTime() {
		return mucTime;
	}
	
	public void setGUIController(UIController guiController) {
		this.guiController = guiController;
	}
	
	/**
	 * Takes tokens four at a time and uses the first ';' field of the fourth as seconds since the
	 * epoch. For example 86400 gives "1970-01-02 00:00:00.0". A token count that is not a multiple
	 * of four throws NoSuchElementException.
	 */
	public synchronized void setMucTime(String timeFrame) {
		StringTokenizer st = new StringTokenizer(timeFrame,":");
		while (st.hasMoreElements()) {
			st.nextToken();
			st.nextToken();
			st.nextToken();
			String rest = st.nextToken(); 
			StringTokenizer st2 = new StringTokenizer(rest,";");
			// first field holds the MUC time in seconds since the epoch
			Date d = new Date((new Long(st2.nextToken()).longValue())*1000);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			mucTime = f.format(d);
			MyLogger.getInstance().info("MUCTimer","MUC time: "+mucTime);			
			// Any value below 86400 seconds, including 0, falls on the first epoch day and brings
			// up error dialog 5.
			if (mucTime.startsWith("1970-01-01")) {
				ErrorHandler.getInstance().showErrorMessageDialog(5);
			}
		}
	}
	
	public void MUCConnectionStateChanged() {
		requester.MUCConnectionStateChanged();
	}
}
