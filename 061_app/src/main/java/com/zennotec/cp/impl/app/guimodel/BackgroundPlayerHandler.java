/*
 * Pauses a background player while any interrupter service exists. One ServiceTracker, with an OR
 * filter on both interfaces, delivers player and interrupter services to the same add and remove
 * callbacks. Only one player is current at a time: a newly added player stops the old one and
 * takes its place, and it is paused at once if interrupters are present. Interrupters are kept in
 * a list, and only the first addition and the last removal trigger pause and resume. For example,
 * adding two interrupters pauses once; removing the first does nothing, and removing the second
 * resumes.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.BackgroundPlayer;
import com.zennotec.cp.app.appmodel.BackgroundPlayerInterrupter;
import com.zennotec.cp.impl.app.appmodel.Logger;

import java.util.ArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * <ul>
 * <li/>Handles BackgroundPlayer & BackgroundPlayerInterrupter to implement
 * pausing background player if any BackgroundPlayerInterrupter exists.
 * <li/>A newly added BackgroundPlayer stops the current player and becomes
 * the current one.
 * <li/>If there is more than one BackgroundPlayerInterrupters, background player 
 * is paused until all interrupters are removed irrespective of interrupter type.
 * <li/>This implements ServiceTrackerCustomizer interface to handle player and
 * interruper.
 * <ul/>
 */
public class BackgroundPlayerHandler implements ServiceTrackerCustomizer {

	/**
	 * Level passed to every Logger call in this class.
	 */
	private static final int LOG_LEVEL = 5;
	
	//Tracks both BackgroundPlayer and BackgroundPlayerInterrupter services
	private final static String FILTER = 
		"(|" + 
		"(" + "objectClass" + "=" + BackgroundPlayer.class.getName() + ")" +
		"(" + "objectClass" + "=" + BackgroundPlayerInterrupter.class.getName() + ")" +
		")";
	
	private BundleContext bc = null;
	private ServiceTracker tracker = null;
	private BackgroundPlayer currentBackgroundPlayer = null;
	/**
	 * Its size, not the kind of interrupter, decides whether the player is held paused.
	 */
	private ArrayList interrupters = null;

	public BackgroundPlayerHandler(BundleContext bc) {
		this.bc = bc;
		interrupters = new ArrayList();
		try {
			// If the filter cannot be created, the exception is swallowed and tracker stays null,
			// so no services are tracked and close does nothing.
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		}
		catch(Exception e) {
			//ignore
		}
	}
	protected void close() {	
		if(tracker != null) {
			tracker.close();
			tracker = null;
		}
	}
	
	//--------------------------------------
	//ServiceTracker customizer implementation
	//--------------------------------------
	public Object addingService(ServiceReference reference) {
		// The object returned here is handed back by the tracker to removedService, which the
		// identity and list comparisons there depend on.
		Object service = bc.getService(reference);
		if(service instanceof BackgroundPlayer) {
			final BackgroundPlayer addedBackgroundPlayer = (BackgroundPlayer)service;
			if(isDebugOn()) debug("Adding BackgroundPlayer(" + addedBackgroundPlayer.getType() + "," +
					addedBackgroundPlayer.getInstanceId() + ")");
			// The previous player is stopped before the new one becomes current.
			stopBackgroundPlayer();
			currentBackgroundPlayer = addedBackgroundPlayer;			
			// A player that arrives while the list is non-empty starts out paused, because no
			// later pause would reach it.
			if(interrupters.size() > 0) pauseBackgroundPlayer();
		}
		else if(service instanceof BackgroundPlayerInterrupter) {
			final BackgroundPlayerInterrupter interrupter = (BackgroundPlayerInterrupter)service;
			if(isDebugOn()) debug("Adding BackgroundPlayerInterrupter(" + interrupter.getType() + "," +
					interrupter.getInstanceId() + ")");
			interrupters.add(interrupter);
			// Only the change from zero to one pauses, so a second interrupter sends no repeated
			// pause.
			if(interrupters.size() == 1) pauseBackgroundPlayer();
		}
		return service;
    }
    public void removedService(ServiceReference reference, Object service) {
    	if(service instanceof BackgroundPlayer) {
    		final BackgroundPlayer removedBackgroundPlayer = (BackgroundPlayer)service;
    		// Compared by reference, so removing a player that is not current leaves the current
    		// one untouched.
    		boolean iscurrent = (removedBackgroundPlayer == currentBackgroundPlayer);
    		if(isDebugOn()) debug("Removed BackgroundPlayer(" + removedBackgroundPlayer.getType() + "," +
					removedBackgroundPlayer.getInstanceId() + ") current: " + iscurrent);
    		if(iscurrent) {
    			// The reference is cleared without calling stop on the removed player.
    			currentBackgroundPlayer = null;
    		}
    	}
    	else if(service instanceof BackgroundPlayerInterrupter) {
    		final BackgroundPlayerInterrupter interrupter = (BackgroundPlayerInterrupter)service;
    		if(isDebugOn()) debug("Removed BackgroundPlayerInterrupter(" + interrupter.getType() + "," +
    				interrupter.getInstanceId() + ")");
    		// ArrayList.remove(Object) drops the first element equal to the given interrupter.
    		interrupters.remove(interrupter);
    		// Resumes only when the last interrupter is gone, and only a player that is still
    		// current.
    		if(interrupters.size() == 0) resumeBackgroundPlayer();
    	}
    }
    /**
     * Property changes on a tracked service have no effect here.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    	//nothing
    }
    //--------------------------------------
    //Player control
    //--------------------------------------
    protected BackgroundPlayer getCurrentBackgroundPlayer() {
    	return currentBackgroundPlayer;
    }
    protected void stopBackgroundPlayer() {
    	if(currentBackgroundPlayer != null) {
	    	try {
	    		if(isDebugOn()) 
	    			debug("Stop BackgroundPlayer(" + currentBackgroundPlayer.getType() + "," +
    					currentBackgroundPlayer.getInstanceId() + ")");
    			// Failures in stop, pause or resume are logged and not rethrown, so the tracker
    			// callback that caused them still completes.
    			currentBackgroundPlayer.stop();
	    	}
	    	catch(Exception e) {
	    		error("Failed to stop BackgroundPlayer(" + currentBackgroundPlayer.getType() + "," +
    					currentBackgroundPlayer.getInstanceId() + ")", e);
	    	}
    	}
    }
    protected void pauseBackgroundPlayer() {
    	// With no current player, the interrupter count still changes but no player call is made.
    	if(currentBackgroundPlayer != null) {
    		if(isDebugOn()) 
    			debug("Pause BackgroundPlayer(" + currentBackgroundPlayer.getType() + "," +
    					currentBackgroundPlayer.getInstanceId() + ")");
    		try {currentBackgroundPlayer.pause();}
	    	catch(Exception e) {
	    		error("Failed to pause BackgroundPlayer(" + currentBackgroundPlayer.getType() + "," +
    					currentBackgroundPlayer.getInstanceId() + ")", e);
	    	}
    	}
    }
    protected void resumeBackgroundPlayer() {
    	// A player removed while paused is not resumed, since its reference was already cleared.
    	if(currentBackgroundPlayer != null) {
    		if(isDebugOn()) 
    			debug("Resume BackgroundPlayer(" + currentBackgroundPlayer.getType() + "," +
    					currentBackgroundPlayer.getInstanceId() + ")");
    		try {currentBackgroundPlayer.resume();}
	    	catch(Exception e) {
	    		error("Failed to resume BackgroundPlayer(" + currentBackgroundPlayer.getType() + "," +
    					currentBackgroundPlayer.getInstanceId() + ")", e);
	    	}
    	}
    }	
	//--------------
	//Debug utility
	//--------------
	private boolean isDebugOn() {
		return (Logger.isDebugOn(LOG_LEVEL));
	}
	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, "[BackgroundPlayerHandler] " + msg);
	}
	private void error(String msg, Throwable t) {
		Logger.error(LOG_LEVEL, "[BackgroundPlayerHandler] " + msg, t);
	}
}
