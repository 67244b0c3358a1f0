package com.zennotec.cp.impl.app.scenes;

import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and cache functions.
 *
 */
public class LoadFunctions {

	/**
	 * scenes service factory
	 */
	private ScenesApplicationFactory factory;
	
	/**
	 * <p>true if there is load thread executing</p>
	 */
	private boolean isLoading;
	
	/**
	 * <p>true if the functions loading is finished</p>
	 */
	private boolean isLoaded;
	
	/**
	 * <p>true if functions removing is in progress</p>
	 */
	private boolean isRemoving;

	/**
	 * how many load thread is waiting
	 */
	private int waitLoading;
	
	/**
	 * this monitor is used for synchronization of load thread execution
	 */
	private Object syncLoading;

	/**
	 * contains all functions loaded from DP protocol communicator service.
	 * if it is null, function are not yet loaded and must be loaded
	 */
	private Map functions;

	/**
	 * Constructor
	 * 
	 * @param factory the application factory needed to obtain DPCommunicator and
	 * 				other needed services 
	 */
	public LoadFunctions(ScenesApplicationFactory factory) {
		this.factory = factory;

		isLoading = false;
		isLoaded = false;
		isRemoving = false;

		syncLoading = new Object();
	}

	/**
	 * loads functions
	 */
	public void load() {
		boolean toExit = false;
		synchronized (syncLoading) {
			// Waits while another load runs; a clear() in progress stops the wait so the caller
			// can leave at once.
			while (isLoading && !isRemoving) {
				try {
					// The counter lets clear() wait until every waiting loader has woken up.
					waitLoading++;
					syncLoading.wait();
				} catch (InterruptedException ignore) {
				} finally {
					waitLoading--;
				}
			}
			// Only one thread claims the load; others return if functions are already loaded or
			// are being removed.
			if (!isLoaded && !isRemoving) {
				isLoading = true;
			} else {
				toExit = true;
			}
		}
		if (toExit) {
			return;
		}

		if (Logger.isDebugOn()) {
			Logger.debug("start loading all functions");
		}

		Map functions;
		try {
			DPProtocolCommunicator communicator = factory.getDPCommunicator();
			// No null check on the communicator: if the service is gone this throws, and the
			// finally block still releases the loading flag.
			functions = functionsToMap(communicator.loadFunctions());

			if (Logger.isDebugOn()) {
				Logger.debug("all functions are loaded, size: " + functions
																				.size());
			}

			synchronized (syncLoading) {
				// A clear() during loading wins: the result is dropped and isLoaded stays false.
				if (isRemoving) {
					functions = null;
				} else {
					isLoaded = true;
					this.functions = functions;
				}
			}
		} finally {
			// Written outside the monitor, then waiters are woken so they re-read it.
			isLoading = false;

			synchronized (syncLoading) {
				syncLoading.notifyAll();
			}
		}
	}
	
	
	/**
	 * converts array of all Function objects into Map object. The key in the 
	 * Map is the function address.
	 * 
	 * @param functions array of functions to be converted
	 * @return map containing the functions.
	 */
	private static Map functionsToMap(DPFunction[] functions) {
		if (functions == null) {
			// A null array from the communicator becomes an empty map, so callers never get null
			// from here.
			return new HashMap(1);
		}

		Map result = new HashMap(functions.length);
		for (int i = 0; i < functions.length; i++) {
			// Keyed by address; if two functions share an address, the later one replaces the
			// earlier.
			result.put(functions[i].getAddress(), functions[i]);
		}
		return result;
	}

	/**
	 * Loads only the functions with the given addresses. It waits for a 
	 * running {@link #load()} to finish and returns all loaded functions if
	 * they are already loaded.
	 * 
	 * @param ids array with addresses to be loaded
	 * @return functions map
	 */
	Map loadFunctions(String[] ids) {
		synchronized (syncLoading) {
			while (isLoading && !isRemoving) {
				try {
					syncLoading.wait();
				} catch (InterruptedException ignore) {
				}
			}
			// Returns the full cached map instead of a partial load once everything is loaded.
			if (isLoaded) {
				return functions;
			}
			isLoading = true;
		}
		
		if (Logger.isDebugOn()) {
			Logger.debug("start loading a part of functions");
		}
		
		try {
			DPProtocolCommunicator communicator = factory.getDPCommunicator();
			// The partial result is returned only and never stored, so isLoaded and getFunction
			// are not affected.
			return functionsToMap(communicator.loadFunctions(ids));
		} finally {
			if (Logger.isDebugOn()) {
				Logger.debug("part of functions are loaded");
			}
			isLoading = false;
			
			synchronized (syncLoading) {
				syncLoading.notifyAll();
			}
		}
	}

	/**
	 * it is true if there is functions loaded
	 * 
	 * @return true functions loaded
	 */
	boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * Returns the function for a given group address if functions are loaded.
	 * 
	 * @param grpAddress
	 *            the group address
	 * @return the function object.
	 */
	DPFunction getFunction(String grpAddress) {
		DPFunction function;
		synchronized (syncLoading) {
			// Reads under the monitor so isLoaded and functions are seen together; a missing
			// address gives null.
			function = isLoaded ? (DPFunction) functions.get(grpAddress) 
										: null;
		}
		return function;
	}

	/**
	 * it return functions loaded if are loaded or null otherwise
	 * 
	 * @return functions map
	 */
	Map getFunctions() {
		return isLoaded ? functions : null;
	}
	
	
	/**
	 * removes loaded functions
	 */
	public void clear() {
		if (Logger.isDebugOn()) {
			Logger.debug("all loaded function will be removed");
		}
		
		synchronized (syncLoading) {
			// Sends waiting loaders out of their wait loops before the cache is dropped.
			isRemoving = true;
			syncLoading.notifyAll();
			if (isLoaded) {
				isLoaded = false;
				functions = null;
			}
			// Timed waits release the monitor so woken loaders can reacquire it and decrement the
			// counter.
			while (waitLoading > 0) {
				try {
					syncLoading.wait(10L);
				} catch (Exception ignorIt) {
					// do nothing about it.
				}
			}
			isRemoving = false;
		}
	}

	/**
	 * returns true if there is no loaded functions
	 * 
	 * @return true if functions are empty
	 */
	public boolean isEmpty() {
		return (!isLoaded || functions == null || functions.isEmpty());
	}
}
