/*
 * Requests meter readings and the MUC time over a ProtocolHandler and turns its asynchronous
 * callbacks into blocking calls. Each request is a colon-separated string carrying a request ID,
 * the configured MUC credentials and this host's IP and port. fetchData sends the string, then
 * polls the newestDataFrame and noData fields, which the notify_ callbacks fill. A background
 * thread started in the constructor refreshes myIP every minute. Until myIP is set, every request
 * method returns without sending anything.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zennotec.cp.app.energy.core.comm.DataFrame;
import com.zennotec.cp.app.energy.core.comm.ProtocolHandler;
import com.zennotec.cp.app.energy.core.comm.ProtocolRegistrar;
import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.app.energy.impl.Activator;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DataFetcher implements ProtocolRegistrar,Runnable {
	
	private final ProtocolHandler protocolHandler;
	/**
	 * Counts up from 1 and is placed in each outgoing request; a reply is accepted only if it
	 * carries the same ID.
	 */
	private int requestID = 1; 
	private DataFrame newestDataFrame = null;
	private boolean noData = false;
	private MUCTimer mucTimer;
	private final MyLogger logger = MyLogger.getInstance();
	private String mucUsername;
	private String mucPassword;

	private String myIP = null;
	private String myPort = "";

	/**
	 * Registers with the handler, reads the credentials from the config and starts the IP
	 * discovery thread. It then sleeps 100 ms to give that thread a chance to set myIP before the
	 * first request.
	 */
	public DataFetcher(ProtocolHandler boundProtocolHandler, ConfigManager configManager) {
		protocolHandler = boundProtocolHandler; 
		protocolHandler.register(this);
		
		mucUsername = configManager.getMUCUsername(); 
		mucPassword = configManager.getMUCPassword();
		myPort = new Integer(7654).toString();

		ipDiscoverThread = new Thread(this);
		ipDiscoverThread.start();
		ipDiscoverThread.setName("[EnergyCore] - IPDiscovery");
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}
	}
	
	public synchronized DataFrame fetchRangeData(String deviceID,String obisT,String startDate,String endDate,String obis) {
		logger.fine("DataFetcher","Fetching RANGE data... (Meter ID: "+deviceID+"; OBIS-T: "+obisT+"; from: "+startDate+"; to: "+endDate+"; OBIS: "+obis+")");
		if (myIP == null) {
			return null;
		}

		// The current ID is captured before fetchData increments it, so the reply is matched
		// against the ID that was actually sent.
		int id = requestID;
		String sendStr = "RANGE:1:"+id+":"+deviceID+":"+mucUsername+":"+mucPassword+":"+myIP+":"+myPort+":"+startDate+":"+endDate+":"+obisT+":"+obis;
		return fetchData(sendStr,id);
	}
	
	public synchronized DataFrame fetchLastData(String deviceID) {
		logger.fine("DataFetcher","Fetching LAST data... (Meter ID: "+deviceID+")");
		
		if (myIP == null) {
			return null;
		}
		
		int id = requestID;
		String sendStr = "LAST:1:"+id+":"+deviceID+":"+mucUsername+":"+mucPassword+":"+myIP+":"+myPort;
		return fetchData(sendStr,id);
	}
	
	public synchronized void requestMUCTime() {
		if (myIP == null) {
			return;
		}
		
		// Asks the MUC to switch its timer on; the reply arrives through notify_MucTime.
		protocolHandler.sendData("TIMER:1:"+requestID+":"+mucUsername+":"+mucPassword+":"+myIP+":"+myPort+":on:"+55);
		increaseRequestID();
	}
	
	/**
	 * Returns null when not connected, on the no-data error, on timeout or on an ID mismatch.
	 * Otherwise it returns the frame once and clears the shared state for the next call.
	 */
	private synchronized DataFrame fetchData(String sendStr,int originalRequestID) {
		
		if (!Activator.IsConnectedToMUC()) {
			return null;
		}
		// Clears any stale frame so that only a reply to this request can end the wait.
		newestDataFrame = null;
				
		protocolHandler.sendData(sendStr);
		
		increaseRequestID();
		
		// Wait for response:
		int counter = 0;
		while (newestDataFrame == null) {
			if (noData) break;
			try {
				counter++;
				// The counter reaches 100 after 99 sleeps of 50 ms, about 4.95 s. The wait then
				// gives up and reports the connection as lost.
				if (counter == 100) {
					logger.warning("DataFetcher","SQI timeout!");
					protocolHandler.connectionLost("SQI timeout!");
					break;
				}
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			
		}
		
		if (newestDataFrame != null) {
			if (newestDataFrame.getRequestID() != originalRequestID) {
				logger.severe("DataFetcher","Expected resquest ID "+originalRequestID+" but received with ID "+newestDataFrame.getRequestID());
				newestDataFrame = null;
			}
		}
		
		DataFrame returnee = newestDataFrame;
		newestDataFrame = null;
		noData = false;
		return returnee;
	}
	
	/**
	 * Stores the frame that fetchData's polling loop is waiting for.
	 */
	public void notify_Data(DataFrame dataFrame) {
		this.newestDataFrame = dataFrame;
	}
	
	public void notify_Error(String obisErrorNumber,String obisErrorText, String internalErrorNumber,String InternalErrorText) {
		if (obisErrorNumber.equalsIgnoreCase("8181C7C7FE03")) {
	        ErrorHandler.getInstance().showErrorMessageDialog(2);
		}
		if (obisErrorNumber.equalsIgnoreCase("8181C7C7FE11")) {
			logger.finest("DataFetcher","Setting dataEmpty = TRUE");
			// This code alone ends the wait early with a null result; the other codes only show
			// dialogs.
			noData = true;
		}
		if (obisErrorNumber.equalsIgnoreCase("8181C7C7FE12")) {
			ErrorHandler.getInstance().showErrorMessageDialog(3);
		}						
	}
	
	public void notify_InbandError(String internalErrorNumber, String InternalErrorText) {
		ErrorHandler.getInstance().showErrorMessageDialog(3);
	}
	
	/**
	 * Marks the MUC as connected and sends the timer "off" request. It then hands the time frame
	 * to mucTimer, so setMUCTimer must have been called before this runs.
	 */
	public void notify_MucTime(String timeFrame) {
		
		try {
			Activator.getInstance().mucConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		protocolHandler.sendData("TIMER:1:"+requestID+":"+mucUsername+":"+mucPassword+":"+myIP+":"+myPort+":off:"+55);
		requestID++;
		mucTimer.setMucTime(timeFrame);
	}

	public void setMUCTimer(MUCTimer mucTimer) {
		this.mucTimer = mucTimer;
	}

	public void dispose() {
		if(protocolHandler != null){
			protocolHandler.unregister(this);
		}
		// Clearing running and interrupting the 60 s sleep lets run leave its loop.
		this.running = false;
		if(this.ipDiscoverThread != null){
			this.ipDiscoverThread.interrupt();
		}
	}
	
	protected synchronized void increaseRequestID() {
		requestID++;

		// Wraps to 1 above one billion; for example 1000000000 becomes 1000000001 and then 1.
		if(requestID > 1000000000){
			requestID = 1;
		}
	}
	
	protected boolean running = true;
	protected Thread ipDiscoverThread = null;
	
	public void run() {
		while(running){
			//regularly check my own IP address!
			try {
				logger.finest("DataFetcher","Detecting own IP address...");
				// myIP first takes the local host address, then the first address resolved for the
				// host name, if there is one. On UnknownHostException the previous value stays.
				InetAddress[] addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				myIP = InetAddress.getLocalHost().getHostAddress();
				if (addrs != null) {
					if (addrs.length > 0) {
						myIP = addrs[0].getHostAddress();
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			logger.info("DataFetcher","My IP is: "+myIP);
			try {
				Thread.sleep(60000);//wait 60sec
			} catch (InterruptedException e) {}		
		}		
	}
}
