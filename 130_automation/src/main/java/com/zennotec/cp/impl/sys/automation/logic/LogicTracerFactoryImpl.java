/*
 * Keeps one LogicTracerImpl per application id and applies tracing settings that arrive as an OSGi
 * ManagedService configuration. getLogicTracer creates a tracer on first request and returns the
 * same one afterwards, and releaseLog closes it and drops it. register publishes the factory under
 * its PID so that configuration updates reach updated. updated reads four boolean flags into
 * package-visible fields, then closes and reinitialises every tracer. close shuts all tracers and
 * sets the table to null, so it must be the last call on the factory.
 */
package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.Logger;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class LogicTracerFactoryImpl implements ManagedService{
	private static final String	 PID							= "automation.logic.log.file.config";

	/**
	 * Log on
	 */
	private static final String LOG_ON = "LOG_ON";
	
	/**
	 * Full Log 
	 */
	private static final String FULL_LOG = "FULL_LOG";

	/**
	 * All Calculations   
	 */
	private static final String ALL_CALCULATIONS = "ALL_CALCULATIONS";

	/**
	 * Print on console
	 */
	private static final String PRINT_ON_CONSOLE = "PRINT_ON_CONSOLE";

	private ServiceRegistration	reg;

	
	private Hashtable logs;
	
	boolean logOn = false;
	
	boolean  fullLog = false;
	
	boolean  allCalculations = false;

	/**
	 *  Redirect to stdout.
	 */
	boolean  printOnConsole = false;

	public LogicTracerFactoryImpl(){
		logs = new Hashtable();
	}
	
	/**
	 * Tracers are created lazily, and repeated calls with the same id return the same instance
	 * until releaseLog removes it.
	 */
	public  LogicTracerImpl getLogicTracer(String appUniqId){
		LogicTracerImpl log = (LogicTracerImpl)logs.get(appUniqId);
		if (log == null){
			log = new LogicTracerImpl(this, appUniqId);
			logs.put(appUniqId, log);
		}
		return log;
	}
	
	public void releaseLog(String appUniqId){
		LogicTracerImpl log = (LogicTracerImpl)logs.get(appUniqId);		
		if (log != null){
			log.close();
			logs.remove(appUniqId);
		}
	}
	
	public synchronized void close(){
		Iterator i = logs.values().iterator();
		while(i.hasNext()){
			LogicTracerImpl log = (LogicTracerImpl)i.next();
			log.close();
			log = null;
		}
		logs.clear();
		logs = null;
	}

	public void register(BundleContext bc){
		// The reg check makes a repeated register a no-op, and unregister clears it so register
		// can publish again.
		if (reg == null){
			Hashtable properties = new Hashtable(1);
			properties.put(Constants.SERVICE_PID, PID);
			reg = bc.registerService(ManagedService.class.getName(), this,
					properties);
		}
	}

	public void unregister(){
		if (reg != null){
			reg.unregister();
			reg = null;
		}
	}

	/**
	 * All four keys are required. A missing key raises ConfigurationException naming the first
	 * failing key, and settings already read stay changed. Null properties (no configuration yet)
	 * keep the current settings.
	 */
	public synchronized void updated(Dictionary properties)
	throws ConfigurationException{
		Logger.debug("Update log file configuration.");
		if (properties == null) return;

		try{
			// Any value whose text is not "true", ignoring case, turns the flag off, and a missing
			// key fails at toString.
			logOn = Boolean.valueOf(properties.get(LOG_ON).toString()).booleanValue();
		}catch (Exception ex){
			throw new ConfigurationException(LOG_ON, ex.getMessage());
		}
		
		try{
			fullLog = Boolean.valueOf(properties.get(FULL_LOG).toString()).booleanValue();
		}catch (Exception ex){
			throw new ConfigurationException(FULL_LOG, ex.getMessage());
		}

		try{
			allCalculations = Boolean.valueOf(properties.get(ALL_CALCULATIONS).toString()).booleanValue();
		}catch (Exception ex){
			throw new ConfigurationException(ALL_CALCULATIONS, ex.getMessage());
		}

		try{
			printOnConsole = Boolean.valueOf(properties.get(PRINT_ON_CONSOLE).toString()).booleanValue();
		}catch (Exception ex){
			throw new ConfigurationException(PRINT_ON_CONSOLE, ex.getMessage());
		}
		
		// Tracers restart only after all four flags are read, so a failing key leaves open logs
		// untouched.
		Iterator i = logs.values().iterator();
		while(i.hasNext()){
			LogicTracerImpl log = (LogicTracerImpl)i.next();
			log.close();
			log.initLog();
		}
	}
	
}
