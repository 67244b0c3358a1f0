package com.zennotec.cp.app.scenes.impl;

import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.scenes.impl.gui.ListScenesGUI;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.Hashtable;

/**
 * Loads all functions once on a worker thread. Callers waiting on syncLoading are woken when
 * loading ends, and a clear sets isRemoving, which makes running or waiting loads drop their
 * result.
 */
public class LoadFunctions implements InterruptableJob {
	private Activator activator;
	private boolean isStarted;
	private boolean isLoading;
	private boolean isLoaded;
	private boolean isRemoving;
	
	private SceneImpl sceneToUpdate;
	private ListScenesGUI gui;
	
	private Object syncLoading;
	
	private Hashtable functions;
	
	/**
	 * Constructs a new instance
	 * 
	 * @param activator the bundle activator
	 */
	public LoadFunctions(Activator activator) {
		this.activator = activator;
		
		isStarted = false;
		isLoading = false;
		isLoaded = false;
		isRemoving = false;
		
		sceneToUpdate = null;
		gui = null;
		syncLoading = new Object();
	}
	
	/**
	 * @see com.zennotec.cp.app.appmodel.InterruptableJob#interrupt()
	 */
	public void interrupt() {
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.InterruptableJob#run()
	 */
	public void run() {
		ListScenesGUI gui;
		
		boolean toExit = false;
		
		synchronized( syncLoading ) {
			// Waits for any other load to finish, unless a clear is in progress.
			while( isLoading && (!isRemoving) ) {
				try {
					syncLoading.wait();
				} catch (InterruptedException e) {				
				}
			}
			
			// Already loaded or being cleared: no reload, only hand off the pending GUI.
			if( isLoaded || isRemoving ) {
				gui = this.gui;
				this.gui = null;

				toExit = true;
			}
			else {
				isLoading = true;
				gui = null;
			}
		}
		
		if( toExit ) {
			if( gui != null ) {
				if( Logger.isDebugOn() ) {
					Logger.debug("funcions have been loaded and the gui view will be changed");
				}
				gui.editScene();
			}
			
			return;
		}
		
		if( Logger.isDebugOn() ) {
			Logger.debug("start loading all functions");
		}
		
		try {
			DPProtocolCommunicator communicator = activator.getDPCom();
		
			Hashtable functions = setFunctions(communicator.loadFunctions());
			if( Logger.isDebugOn() ) {
				Logger.debug("all functions are loaded, size: "+functions.size());
			}
			
			SceneImpl scene;
			
			synchronized( syncLoading ) {
				// A clear during loading discards the result instead of publishing it.
				if( isRemoving ) {
					functions = null;
					System.gc();
				}
				else {
					isLoaded = true;
					this.functions = functions;
				}
				
				scene = this.sceneToUpdate;
				this.sceneToUpdate = null;
			}
	
			if( scene != null ) {
				scene.functionsLoaded();
			}
		}
		finally {
			// The finally block always releases waiters, even when loading throws.
			isLoading = false;
	
			synchronized( syncLoading ) {
				gui = this.gui;
				this.gui = null;
				
				syncLoading.notifyAll();
			}
		}
	
		if( gui != null ) {
			if( Logger.isDebugOn() ) {
				Logger.debug("gui view will be changed");
			}
			gui.editScene();
		}
	}
	
	private static Hashtable setFunctions(DPFunction[] functions) {
		if( functions == null ) {
			return new Hashtable(1);
		}
		
		Hashtable result = new Hashtable(functions.length);
		
		for (int i = 0; i < functions.length; i++) {
			result.put(functions[i].getAddress(), functions[i]);
		}
		
		return result;
	}
	
	/**
	 * Loads asynchronously (via thread) all functions 
	 */
	public void loadFunctions() {
		synchronized( syncLoading ) {
			if( isStarted && (!isRemoving) ) {
				return;
			}
			else {
				isRemoving = false;
				isStarted = true;
			}
		}
		
		if( Logger.isDebugOn() ) {
			Logger.debug("start new thread: Scene Editor Loading Functions Thread");
		}
		
		activator.exec(this,"Scene Editor Loading Functions Thread");
	}
	
	/**
	 * Partial load used before everything is loaded. It returns the full table when that is
	 * available, and the partial result is not cached.
	 */
	public Hashtable loadFunctions(String[] addresses) {
		synchronized( syncLoading ) {
			while( isLoading && (!isRemoving) ) {
				try {
					syncLoading.wait();
				} catch (InterruptedException e) {				
				}
			}
			
			if( isLoaded ) {
				return functions;
			}
			
			isLoading = true;			
		}
		
		if( Logger.isDebugOn() ) {
			Logger.debug("start loading a part of functions");
		}
		
		try {
			DPProtocolCommunicator communicator = activator.getDPCom();
	
			return setFunctions( communicator.loadFunctions(addresses) );
		}
		finally {
			if( Logger.isDebugOn() ) {
				Logger.debug("part of functions are loaded");
			}
			
			isLoading = false;
			
			synchronized( syncLoading ) {
				syncLoading.notifyAll();
			}
		}
	}
	
	public boolean isLoaded() {
		return isLoaded;
	}
	
	/**
	 * Returns the <code>DPFunction</code> which is associated with the provided address if
	 * functions are loaded
	 * 
	 * @param address the address which is associated with the wanted <code>DPFunction</code>
	 * 
	 * @return the <code>DPFunction</code> which is associated with the provided address if
	 * functions are loaded; otherwise it returns <code>null</code>
	 */
	public DPFunction getFunction(String address) {
		synchronized( syncLoading ) {
			return isLoaded ? (DPFunction)functions.get(address) : null;
		}
	}

	/**
	 * Returns all loaded functions if <code>isLoaded()</code> returns <code>true</code>;
	 * otherwise them returns <code>null</code>
	 * 
	 * @return all loaded functions if <code>isLoaded()</code> returns <code>true</code>;
	 * otherwise them returns <code>null</code>
	 * 
	 * @see #isLoaded()
	 */
	public Hashtable getFunctions() {
		return isLoaded ? functions : null;
	}
	
	/**
	 * Updates the <code>scene</code> after functions are loaded
	 * 
	 * @param scene the <code>SceneImpl</code> which has to be updated after functions are loaded 
	 */
	public void setSceneToUpdate(SceneImpl scene) {		
		synchronized( syncLoading ) {
			if( isRemoving ) {
				return;
			}
			
			// If functions are not loaded yet, the scene is kept and updated by run once loading
			// finishes; only one scene is remembered.
			if( !isLoaded ) {
				sceneToUpdate = scene;				
				
				return;
			}
		}
		
		scene.functionsLoaded();
	}
	
	/**
	 * Updates the <code>gui</code> after functions are loaded
	 * 
	 * @param gui the <code>ListScenesGUI</code> which has to be updated after functions are loaded 
	 */
	public void setGUI(ListScenesGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Clears and dispose the loaded functions
	 */
	public void clear() {
		if( Logger.isDebugOn() ) {
			Logger.debug("all loaded function will be removed");
		}
		
		synchronized( syncLoading ) {
			gui = null;
			sceneToUpdate = null;
			
			// isRemoving stays set until the next loadFunctions, so a load in progress discards
			// its result.
			isRemoving = true;
			if( isLoaded ) {
				isLoaded = false;
				
				functions = null;
				
				System.gc();
			}
		}
	}
}
