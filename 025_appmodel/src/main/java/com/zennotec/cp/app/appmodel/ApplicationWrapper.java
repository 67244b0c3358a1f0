/*
 * Wraps a real KApplication that an ApplicationFactory creates lazily, and forwards lifecycle, UI,
 * data point requests and screen flags to it. The wrapper owns the configuration root and the data
 * point communicator. initRealApp builds the real app, hands it the communicator, resource
 * provider and config, then inits it. activate, deactivate and dispose move both objects through
 * numeric states: 0–7 are named in stateToString, and 8 and 9 are set only by initRealApp. A
 * configuration update deactivates an active app, re-registers data points, calls
 * configurationInitted, then reactivates it and reattaches its UI to the saved parent.
 */
package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPListener;
import com.zalnoren.mgui.PComponent;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ApplicationWrapper extends KApplication {
	/**
	 * Marker that configurationInitted0 puts into configurationChangedPath, so getConfigChangePath
	 * returns it while configurationInitted runs from setBundleContext.
	 */
	public final static String SET_BUNDLE_CONTEXT = "SET_BUNDLE_CONTEXT";

	/**
	 * Null until initRealApp runs, and null again after disposeRealApp or dispose.
	 */
	protected KApplication realApp;
	
	private ApplicationFactory factory;
	private BundleContext bundleContext;
	/**
	 * Set only by a successful init and never cleared here, unlike initedRealApp, which
	 * disposeRealApp resets so the next activate builds a new real app.
	 */
	private boolean inited = false;
	private boolean initedRealApp = false;
	/*
	 * Set while the wrapper saves its own configuration, so that configurationUpdated
	 * only calls configurationInitted instead of deactivating and reactivating the application.
	*/
	private boolean skipSuperUpdate;
	/**
	 * UI parent captured by keepUIParent before a configuration update deactivates the app; it is
	 * cleared at the start of every update.
	 */
	private PComponent appParent;
	private SoundHandler soundHandler;
	/**
	 * Shared by all wrappers: setBundleContext adds each configuration init duration to it when
	 * TIME_SHORT_DEBUG is on and publishes it as the system property config.init.total.time.
	 */
	private static long configInitTotalTime = 0L;

	public ApplicationWrapper(String type, int id, ApplicationFactory factory) {
		super(type, id, false);

		this.factory = factory;
		bundleContext = factory.getBundleContext();

		// configurationUpdated resets currentNode to root in the same way.
		currentNode = root;
		if (Logger.isDebugOn()) {
			Logger.debug("creating wrapper " + this);
		}
	}

	public void accessLevelChanged() {
		if (realApp != null) {
			realApp.accessLevelChanged();
		}
	}

	public synchronized void activate() {
		if (Logger.isDebugOn()) {
			Logger.debug("activating " + this);
		}
		try {
			if (state == 7) {
				if (Logger.isDebugOn()) {
					Logger.debug("Cannot activate application which is disposed " + this);
				}
			}
			// init itself calls initRealApp, so the second check matters after a deactivate:
			// inited stays true but initedRealApp is false, and a fresh real app is created here.
			if (!inited) {
				init();
			}
			if (!initedRealApp) {
				initRealApp();
			}
			// If realApp.activate throws, both objects stay in state 2 (Activating) and the error
			// is only logged.
			this.state = 2;
			realApp.state = 2;
			realApp.activate();
			realApp.state = 3;
			this.state = 3;
		} catch (Throwable t) {
			Logger.error(this, "cannot activate", t);
		}
	}

	/**
	 * Deactivation disposes the whole real app, not just its activity, so a later activate
	 * recreates it through initRealApp.
	 */
	public synchronized void deactivate() {
		try {
			if (Logger.isDebugOn()) {
				Logger.debug("deactivating " + this);
			}
			this.state = 4;
			disposeRealApp();
			this.state = 5;
		} catch (Throwable t) {
			Logger.error(this, "cannot deactivate", t);
		}
	}

	/**
	 * Steps the real app through 4 to 7. disposeRealAppUI must run while realApp is still set,
	 * because it goes through getUI, which throws on a null realApp.
	 */
	public void disposeRealApp() {
		try {
			if (realApp != null ) {
				realApp.state = 4;
				realApp.deactivate();
				realApp.state = 5;
				disposeRealAppUI();
				realApp.state = 6;
				realApp.dispose();
				realApp.state = 7;
				if (Logger.isDebugOn()) {
					Logger.debug("destroyed real for "+this);
				}
				realApp = null;
			}
		} catch (Throwable t) {
			Logger.error(this, "Cannot deactivate " + toString(), t);
		}
		// Reset even after a failure. In that case realApp stays non-null, and initRealApp later
		// reuses it, only giving it the config again and re-initing it.
		initedRealApp = false;
	}

	public synchronized void dispose() {
		if (Logger.isDebugOn()) {
			Logger.debug("!!! Disposing Wrapper " + this);
		}
		// Read before state is overwritten with 6, because after that the wrapper could no longer
		// tell that it had been active.
		boolean active = state == 3;

		this.state = 6;
		try {
			if (active) {
				deactivate();
			}
			unregisterSoundHandler();
			if (dpCommunicator != null) {
				dpCommunicator.release();
				dpCommunicator = null;
			}
			// Reached with a non-null realApp when the wrapper was inited but never activated (for
			// example state 1), so deactivate did not run.
			if (realApp != null) {
				realApp.state = 6;
				realApp.dispose();
				realApp.state = 7;
				realApp = null;
			}
		} catch (Throwable t) {
			Logger.error(this, "Cannot dispose " + this, t);
		}
		// With factory cleared, any later initRealApp on this wrapper throws the already disposed
		// exception.
		bundleContext = null;
		factory = null;
		appParent = null;
		super.dispose();
		this.state = 7;
	}

	/**
	 * keepUIParent, restoreUIParent and disposeRealAppUI all depend on this, so they need a live
	 * real app.
	 */
	public PComponent getUI() {
		if(realApp == null) {
			throw new RuntimeException("Application must be activated before getting the UI");
		}
		return realApp.getUI();
	}

	/**
	 * Holds state 8 while building and 9 when done; stateToString shows these as "Unknown state:8"
	 * and "Unknown state:9". Exceptions are not caught here but in the init or activate that
	 * called it.
	 */
	public synchronized void initRealApp(){
		if(initedRealApp) {
			return;
		}
		this.state = 8;
		long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;
		long fullTime = time;
		if(ApplicationManager.TIME_FULL_DEBUG) {
			System.out.println("----- init real application "+type+" "+id+" starting...");
		}		
		if (realApp == null) {
			if (Logger.isDebugOn()) {
				Logger.debug("Creating real application " + type + "," + id  + ", factory: " + factory);
			}
			if (factory == null) {
                throw new RuntimeException(
                        "Cannot init application which is already disposed: "
                                + toString());
            }
			
			realApp = factory.createApplication(type, id);
			realApp.state = 0;
			if(ApplicationManager.TIME_FULL_DEBUG) {
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method initRealApp -> factory.createApplication: "+(System.currentTimeMillis()-time));
				time = System.currentTimeMillis();
			}
			if (Logger.isDebugOn()) {
				Logger.debug("Created real application " + type + "," + id  + "=" + realApp);
			}
			// The communicator is handed over only at creation, so if setBundleContext later
			// replaces dpCommunicator, the existing real app keeps the old reference.
			realApp.dpCommunicator = dpCommunicator;
			realApp.setResourceProvider(resourceProvider);
			if(ApplicationManager.TIME_FULL_DEBUG) {
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method initRealApp -> realApp.setResourceProvider: "+(System.currentTimeMillis()-time));
				time = System.currentTimeMillis();
			}
			if (Logger.isDebugOn()) {
				Logger.debug("CREATED real for " + this);
			}
		}
		
		// Runs on every call, including when an existing realApp is reused after a failed dispose.
		realApp.setConfig(root);
		if(ApplicationManager.TIME_FULL_DEBUG) {
			System.out.println("ApplicationWrapper ("+type+", "+id+"), method initRealApp -> realApp.setConfig: "+(System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
		}
		realApp.init();
		realApp.state = 1;
		if(ApplicationManager.TIME_FULL_DEBUG) {
			System.out.println("ApplicationWrapper ("+type+", "+id+"), method initRealApp -> realApp.init: "+(System.currentTimeMillis()-time));
			System.out.println("real application "+type+" "+id+" inited: "+(System.currentTimeMillis()-fullTime));
		}	
		this.state = 9;
		initedRealApp = true;
	}
	
	/**
	 * inited becomes true only if initRealApp succeeds; a failure leaves state 0, and the next
	 * init or activate tries again.
	 */
	public synchronized void init() {
		if(inited) {
			return;
		}
		if (Logger.isDebugOn()) {
			Logger.debug("initing " + this);
		}
		try {
			this.state = 0;
			initRealApp();
			this.state = 1;
			inited = true;

		} catch (Throwable t) {
			Logger.error(this, "cannot init application " + getType() + "," + getInstanceId(), t);
		}
	}

	/**
	 * A null root passes null to clear the data points. Otherwise it walks getDataPointsPath from
	 * root; with the default {"DATA_POINTS"} this is root's DATA_POINTS child, and if that child
	 * is missing nothing is registered.
	 */
	private void registerDatapoints() {
		if (root == null) {
			if (Logger.isDebugOn()) {
				Logger.debug("Deleting DATAPOINTS FOR " + this);
			}
			registerDataPoints(null);
		} else {
			String[] nodeNames = getDataPointsPath();
			int depth = nodeNames.length;
			ConfigNode dpNode = root;
			for (int i = 0; i < depth && dpNode != null; i++) {
				dpNode = dpNode.getChild(nodeNames[i]);
			}
			if (dpNode != null) {
				if (Logger.isDebugOn()) {
					Logger.debug("REGISTER DATAPOINTS " + this);
				}
				registerDataPoints(dpNode);
			} else {
				if (Logger.isDebugOn()) {
					Logger.debug("NO DATAPOINTS FOR " + this);
				}
			}
		}

	}

	public void deleteDB() {
		super.deleteDB();
		if (dpCommunicator != null) {
			dpCommunicator.destroy();
		}
	}

	/**
	 * A non-null context registers any existing sound handler, creates the communicator once, and
	 * pushes the data types. It then calls configurationInitted0 if a configuration exists, or
	 * initDefaultConfiguration if not. A null context releases and drops the communicator.
	 */
	public void setBundleContext(BundleContext bc) {
		this.bundleContext = bc;
		long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;
		if (this.bundleContext != null) {
			if (soundHandler != null) {
				soundHandler.register(bc);
				if(ApplicationManager.TIME_FULL_DEBUG) {
					System.out.println("ApplicationWrapper ("+type+", "+id+"), method setBundleContext -> register SoundHandler: "+(System.currentTimeMillis()-time));
					time = System.currentTimeMillis();
				}
			}
			try {
				if (dpCommunicator == null) {
					dpCommunicator = new DPCommunicatorImpl(this.bundleContext, this, type, id);
					if(ApplicationManager.TIME_FULL_DEBUG) {
						System.out.println("ApplicationWrapper ("+type+", "+id+"), method setBundleContext -> create DPComunicator: "+(System.currentTimeMillis()-time));
						time = System.currentTimeMillis();
					}
				}
                dpCommunicator.setDataTypesConfigurations(getDataTypesNode());
    			if(ApplicationManager.TIME_FULL_DEBUG) {
    				System.out.println("ApplicationWrapper ("+type+", "+id+"), method setBundleContext -> DPComunicator.setDataTypesConfigurations: "+(System.currentTimeMillis()-time));
    			}
			} catch (Throwable t) {
				Logger.error(this, "Cannot initialize DataPoints " + toString(), t);
			}
			
			if(ApplicationManager.TIME_SHORT_DEBUG) {
				time = System.currentTimeMillis();
			}
			// time becomes a duration only when TIME_SHORT_DEBUG is on, and that is also the only
			// case in which it is added to configInitTotalTime.
			if (root != null) {
				configurationInitted0();
				if(ApplicationManager.TIME_SHORT_DEBUG) {
					time = System.currentTimeMillis() - time;
					if(ApplicationManager.TIME_FULL_DEBUG) {
						System.out.println("ApplicationWrapper ("+type+", "+id+"), method setBundleContext -> configurationInitted: "+time);
					}
				}
			} else {
				initDefaultConfiguration();
				if(ApplicationManager.TIME_SHORT_DEBUG) {
					time = System.currentTimeMillis() - time;
					if(ApplicationManager.TIME_FULL_DEBUG) {
						System.out.println("ApplicationWrapper ("+type+", "+id+"), method setBundleContext -> initDefaultConfiguration: "+time);
					}
				}
			}
			 if(ApplicationManager.TIME_SHORT_DEBUG) {
				 ApplicationWrapper.configInitTotalTime += time;
				 System.getProperties().put("config.init.total.time", new Long(ApplicationWrapper.configInitTotalTime));
			 }
		} else if (dpCommunicator != null) {
			dpCommunicator.release();
			if(ApplicationManager.TIME_FULL_DEBUG) {
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method setBundleContext -> DPCommunicator.release(): "+(System.currentTimeMillis()-time));
			}
			dpCommunicator = null;
		}
	}

	public void initDefaultConfiguration() {
	}

	/**
	 * Data types are set before the data point configuration so the points can refer to current
	 * types; any failure, including a communicator not yet created by setBundleContext, is logged.
	 */
	public void registerDataPoints(ConfigNode dpNode) {
		if (Logger.isDebugOn()) {
			Logger.debug("AppWrapper register Datapoints: bundleContext: "
					+ bundleContext);
		}

		try {
			dpCommunicator.setDataTypesConfigurations(getDataTypesNode());
            dpCommunicator.setDPConfiguration(dpNode);
		} catch (Throwable t) {
			Logger.error(this, "Cannot initialize DataPoints " + toString(), t);
		}
	}

	/**
	 * 
	 * @return  the path that triggered the configuration change currently being processed
	 */
	protected String getConfigChangePath() {
		return configurationChangedPath;
	}
	
	private String configurationChangedPath;
	/**
	 * The path is held only for the duration of the superclass update, so callbacks made during
	 * that call can read it through getConfigChangePath.
	 */
	protected synchronized void configurationUpdated0(String changedPath) {
		configurationChangedPath = changedPath;
		super.configurationUpdated0(changedPath);
		configurationChangedPath = null;
	}

	protected synchronized void configurationUpdated() {
		currentNode = root;
		long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;
		// Set by saveConfigProperty and saveConfigNode, so a save made by the wrapper itself only
		// reruns configurationInitted and keeps the app active.
		if (skipSuperUpdate) {
			configurationInitted();
			if(ApplicationManager.TIME_FULL_DEBUG) {
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method configurationUpdated, skipSuperUpdate -> configurationInitted: "+(System.currentTimeMillis()-time));
			}
			return;
		}

		int oldState = this.state;

		appParent = null;
		// deactivate
		if (oldState == 3) {
			if(ApplicationManager.TIME_FULL_DEBUG) {
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method configurationUpdated -> start deactivating...: ");
				time = System.currentTimeMillis();
			}
			keepUIParent();
			deactivate();
			if(ApplicationManager.TIME_FULL_DEBUG) {
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method configurationUpdated -> deactivate: "+(System.currentTimeMillis()-time));
				time = System.currentTimeMillis();
			}
		}
		registerDatapoints();
		if(ApplicationManager.TIME_FULL_DEBUG) {
			System.out.println("ApplicationWrapper ("+type+", "+id+"), method configurationUpdated -> registerDatapoints: "+(System.currentTimeMillis()-time));
			time = System.currentTimeMillis();
		}
		// During a system update a CP-WELCOME wrapper returns after re-registering data points, so
		// configurationInitted is skipped and a previously active app stays deactivated in state
		// 5.
		if (isSystemUpdating() && "CP-WELCOME".equals(getType())) {
			if (Logger.isDebugOn()) {
				Logger.debug("Skip ACTIVATE while system is updating for application: " + getType() + ", ID: " + getInstanceId());
			}
			return;
		}

		configurationInitted();
		if(ApplicationManager.TIME_FULL_DEBUG) {
			time = System.currentTimeMillis() - time;
			System.out.println("ApplicationWrapper ("+type+", "+id+"), method configurationUpdated -> configurationInitted: "+time);
			time = System.currentTimeMillis();
		}
		// if was active activate
		if (oldState == 3) {
			activate();
			if(ApplicationManager.TIME_FULL_DEBUG) {
				time = System.currentTimeMillis() - time;
				System.out.println("ApplicationWrapper ("+type+", "+id+"), method configurationUpdated -> activate: "+time);
			}
			// restoreUIParent goes through getUI, which needs the real app that activate just
			// created.
			if(root != null) { // the configuration may have been removed
				restoreUIParent();
			}
		}

	}

	protected void configurationInitted() {
	}
	/**
	 * Wraps configurationInitted with the SET_BUNDLE_CONTEXT marker and clears it afterwards, so
	 * subclasses can tell this call apart from a regular update.
	 */
	private void configurationInitted0() {
		configurationChangedPath = SET_BUNDLE_CONTEXT;
		configurationInitted();
		configurationChangedPath = null;
	}

	public int getAppState() {
		return state;
	}

	public String getName() {
		return type + ", " + id;
	}
	
	protected String[] getDataPointsPath() {
		return new String[] { "DATA_POINTS" };
	}

	/**
	 * The method is intended for overriding only.
	 * 
	 * @return the path from the configuration root to the data types node
	 */
	protected String[] getDataTypesPath() {
		// An empty path makes getDataTypesNode return root itself.
		return new String[] {};
	}

	/**
	 * The node is found the same way as the data points node, and fillDataTypesDefaults runs on it
	 * each time it is found, before it is returned.
	 */
	protected ConfigNode getDataTypesNode() {
		if (root == null) {
			return null;
		}
		String[] nodeNames = getDataTypesPath();
		int depth = nodeNames.length;
		ConfigNode dataTypesNode = root;
		for (int i = 0; i < depth && dataTypesNode != null; i++) {
			dataTypesNode = dataTypesNode.getChild(nodeNames[i]);
		}
		if (dataTypesNode != null) {
			if (Logger.isDebugOn()) {
				Logger.debug("REGISTER DATAPOINT TYPES " + this);
			}
			fillDataTypesDefaults(dataTypesNode);
		}
		return dataTypesNode;
	}

	public void fillDataTypesDefaults(ConfigNode dataTypesNode) {
	}

	/**
	 * Requests are dropped while no real app exists; the real app must implement DPListener,
	 * otherwise the cast throws ClassCastException.
	 */
	public void handleRequest(int dpId, Object data) {
		if (Logger.isDebugOn()) {
			Logger.debug("APPWrapper (" + type + "," + id
					+ ") received dp: " + dpId + " = " + data);
		}
		if (realApp != null) {
			((DPListener)realApp).handleRequest(dpId, data);
		}
	}

	public String toString() {
		return super.toString() + ", type: " + type + ", id: " + id + ", state: " + stateToString();
	}

	private String stateToString() {
		switch (state) {
		case 0:
			return "Initializing";
		case 1:
			return "Inited";
		case 2:
			return "Activating";
		case 3:
			return "Activated";
		case 4:
			return "Deactivating";
		case 5:
			return "Deactivated";
		case 6:
			return "Disposing";
		case 7:
			return "Disposed";
		default:
			return "Unknown state:" + state;
		}
	}

	/**
	 * Both calls dereference realApp directly, so they need an inited or active wrapper.
	 */
	public boolean isFullScreen() {
		return realApp.isFullScreen();
	}

	public KCompactApplication getCompactApplication() {
		return realApp.getCompactApplication();
	}
	
	/**
	 * Returns null when there is no real app, and also when the cast to CPState or the call fails;
	 * the failure is logged.
	 */
	public StateNode getState() {
		try { 
			if(realApp == null) {
				return null;
			}
			return ((CPState)realApp).getState();
		} catch (Throwable t) {
			Logger.error(this,"cannot get state tree for " + this, t);
		}
		return null;
	}

	public void saveConfigProperty(String [] tree, String key, Object value) {
		try {
			if (Logger.isDebugOn()) {
				Logger.debug("AUTOMATION Config requesting update");
			}
			this.skipSuperUpdate = true;
			setProperty(tree, key, value);
			this.skipSuperUpdate = false; 
		} catch (Throwable t) {
			Logger.error(this,	"Cannot save timers configuration " + this.toString(), t);
		}
	}
	
	public void saveConfigNode(String [] tree, ConfigNode childNode) {
		if (Logger.isDebugOn()) {
			Logger.debug("AUTOMATION Config requesting update");
		}
		try {
			this.skipSuperUpdate = true;
			setNode(tree, childNode);
			this.skipSuperUpdate = false;
		} catch (Throwable t) {
			Logger.error(this,	"Cannot save timers configuration " + this.toString(), t);
		}
	}

	public boolean isSkipSuperUpdate() {
		return skipSuperUpdate;
	}
	
	/**
	 * With no bundle context yet, the handler is registered later by setBundleContext.
	 */
	public final void registerSoundHandler() {
		soundHandler = new SoundHandler(this);
		if(bundleContext != null) {
			soundHandler.register(bundleContext);
		}
	}

	public final void unregisterSoundHandler() {
		if(soundHandler != null) {
			soundHandler.dispose();
			soundHandler = null;
		}
	}

	public void pauseSound(){
	}
	
	public void resumeSound(){
	}
	
	public boolean enterSoundLevel() {
		// Reading the field once means a concurrent unregisterSoundHandler cannot null it between
		// the check and the call.
		SoundHandler soundHandler = this.soundHandler;
		return soundHandler != null ? soundHandler.enterSoundLevel() : false;
	}
	
	public void exitSoundLevel() {
		SoundHandler soundHandler = this.soundHandler;
		if(soundHandler != null) {
			soundHandler.exitSoundLevel();
		} 
	}
	
	public boolean isPinnedOnTop() {
		// A running long-time operation pins the wrapper regardless of what the real app reports.
		if (longTimeOperationStarted) {
			return true;
		}
		if(realApp != null) {
			return realApp.isPinnedOnTop();
		}
		return super.isPinnedOnTop();
	}
	
	public boolean isScreenSaverSuppressed() {
		if (realApp != null) {
			return realApp.isScreenSaverSuppressed();
		}
		return super.isScreenSaverSuppressed();
	}
	
	/**
	 * The wrapper keeps its own copy as well, which isScreenSaverSuppressed reports while no real
	 * app exists.
	 */
	public void setScreenSaverSuppressed(boolean suppressed) {
		if (realApp != null) {
			realApp.setScreenSaverSuppressed(suppressed);
		}
		super.setScreenSaverSuppressed(suppressed);
	}

	protected void disposeRealAppUI() {
		PComponent appUI = getUI();
		if (appUI != null) {
			PComponent appParent = appUI.getParent();
			if (appParent != null) {
				appParent.remove(appUI);
			}
		}
	}

	/**
	 * Paired with restoreUIParent in configurationUpdated: the parent is captured before
	 * deactivate removes the UI and is used again after activate.
	 */
	protected void keepUIParent() {
		PComponent appUI = getUI();
		if(appUI != null) {
			appParent = appUI.getParent();
		}
	}
	
	protected void restoreUIParent() {
		PComponent appUI = getUI();
		if(appUI != null && appParent != null) {
			// After re-adding the UI, the parent is resized to the UI's minimum size.
			appParent.add(appUI);
			appParent.setSize(appUI.getMinimumSize());
		}
	}
	
	/**
	 * Returns null when there is no bundle context or no service is registered under the class
	 * name.
	 */
	protected Object getService(Class clazz) {
		if(bundleContext == null) {
			return null;
		}
		ServiceReference sr = bundleContext.getServiceReference(clazz.getName());
		if(sr != null) {
			return bundleContext.getService(sr);
		}
		return null;
	}	
	
	public void jobWaitDialog(final InterruptableJob job, final int msDialogDelay,
			final String jobName, final String systemMessageKey) {
		JobWaitDialog.create(job, msDialogDelay, jobName, systemMessageKey, this).startProgressWaitDialog();
	}

	/**
	 * Empty hooks for subclasses to override, like pauseSound and resumeSound.
	 */
	public void stopBackgroundPlaying(boolean makeResumable) {}
	public void resumeBackgroundPlaying() {}
	public void cleanBackgroundPlayingInfo() {}
}
