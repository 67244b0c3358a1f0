package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.ApplicationSwitchingOperation;
import com.zennotec.cp.app.guimodel.EventInteractionGUI;
import com.zennotec.cp.app.guimodel.EventInteractionListener;
import com.zennotec.cp.app.guimodel.EventInteractionProvider;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.impl.app.appmodel.Logger;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * This class handles a application switching operation.
 */
public class ApplicationSwitchingOperationImpl implements ApplicationSwitchingOperation, EventInteractionListener {

	private static final int LOG_LEVEL = 8;
	
	private ApplicationSwitchingHandler switchHandler = null;
	private ApplicationGUIManager guiManager = null;
	private KShellImpl kshell = null;
	ApplicationContextImpl ctx = null;
	private String appType;
	private int appId;
	private Dictionary props = null;
	EventInteractionGUI eventInteractionGUI = null;
	private int eventInteractionId;
	private Object syncObj = new Object();
	
	public ApplicationSwitchingOperationImpl(ApplicationSwitchingHandler switchHandler,
			ApplicationContextImpl ctx,
			ApplicationGUIManager guiManager, 
			KShellImpl kshell,
			String appType, 
			int appId,
			Dictionary props) {
		this.switchHandler = switchHandler;
		this.ctx = ctx;
		this.guiManager = guiManager;
		this.kshell = kshell;
		this.appType = appType;
		this.appId = appId;
		this.props = props;
		if(isDebugOn()) 
			debug("Created(" + appType + "," + appId + "," + props + ")");
	}
	
	//never in GUI thread
	public int start() {
		if(isDebugOn()) debug("Start opertation called...");		
		// start() blocks on the interaction wait, so running it on the GUI thread would freeze the
		// UI it waits for.
		if(ApplicationGUIManager.isGUIThread()) throw new RuntimeException("Called from GUI thread");		
		guiManager.sendEventAdminEvent("com/zennotec/shell/appswitchoperation/started", null);
		//Remove any active screen. etc. access level dialog
		kshell.hideAccessLevelDialog();
		
		//Is current actvive application?
		if(kshell.isActiveApplicationSync(appType, appId)) {
			//No need to show EventInteractionAdpter because
			//current application is active.
			
			//means interruped
			if(eventInteractionId == -2) {
				if(isDebugOn()) debug("Current actvive application but interruped");
				return -2;
			}
			
			if(isDebugOn()) debug("Current actvive application. Auto accept switching: " + appType + "," + appId);
			boolean success = kshell.show(appType, appId, props, false);
			if(!success) return -3;
			return 2;
		}
		
		//means interruped.
		//We may need to check the registered listener count and if no 
		//listener then fire interrupt event before showing interaction ui
		if(eventInteractionId == -2) 
			return -2;
		
		
		boolean idle = kshell.isAppIdleTimeout();
		// When the application is idle-timed-out the user is not asked; the switch is accepted
		// directly.
		if(idle) {
			if(isDebugOn()) debug("Idle activity. Auto accept switching: " + appType + "," + appId);			
			kshell.handleApplicationSwitchingStarted(appType, appId, props);
			boolean success = kshell.show(appType, appId, props, true);
			if(success) {
				return 2;
			}			
			else {
				return -3;
			}
		}
		else {
			return startOperation();
		}
	}
	
	//Runs start() through ApplicationGUIManager.executeRunnable
	public void launch() {
		if(isDebugOn()) debug("Launch");
		// Runs start() off the calling thread; its return value is discarded here.
		ApplicationGUIManager.executeRunnable("AppSwitchRequest(" + appType + "," + appId + ")", new Runnable() {
			public void run() {
				start();
			}
		});
	}
	public void interrupt() {
		if(isDebugOn()) debug("Interrupt");
		// The id is written before notifyAll, so the waiter sees -2 when it wakes.
		eventInteractionId = -2;
		synchronized(syncObj) {
			syncObj.notifyAll();
		}
	}
	//from EventInteractionGUI - notification received from user through ui
	public void userActionPerformed(int actionId) {
		if(isDebugOn()) debug("UserActionPerformed event: " + actionId);
		// Any id written here becomes the result of startOperation; positive ids mean the switch
		// is accepted.
		eventInteractionId = actionId;		
		synchronized(syncObj) {
			syncObj.notifyAll();
		}
	}
	
	//---------------
	//Actual methods
	//---------------	
	protected Dictionary getProperties() {
		return props;
	}
	private void showInteraction() {
		ApplicationGUIFactory guiFactory = guiManager.getGUIFactory(appType);
		final EventInteractionProvider provider = (guiFactory instanceof EventInteractionProvider) 
				?(EventInteractionProvider)guiFactory : null;
		final ShellGUI shellSPI = kshell.getShellSPI();
		if(shellSPI != null) {
			// The interaction GUI must be created on the GUI thread; invokeAndWait makes sure
			// eventInteractionGUI is set before the wait begins.
			ApplicationGUIManager.invokeAndWait(new QTRunnable() {
				public void safeRun() {
					if(isDebugOn()) debug("ShowEventInteraction. EventInteractionProvider(" +
							(provider != null) + ")");	
					eventInteractionGUI = shellSPI.showEventInteraction(ctx, provider);
					eventInteractionGUI.addEventInteractionListener(ApplicationSwitchingOperationImpl.this);
				}
			});
		}
	}
	private void hideInteraction() {
		final ShellGUI shellSPI = kshell.getShellSPI();
		if(shellSPI != null) {
			ApplicationGUIManager.invokeAndWait(new QTRunnable() {
				public void safeRun() {
					if(isDebugOn()) debug("HideEventInteraction");	
					shellSPI.hideEventInteraction(eventInteractionGUI);
				}
			});
		}
	}
	//Shows the interaction ui and waits for the user's answer or the timeout
	private int startOperation() {
		synchronized(syncObj) {		
			// Registering first lets a later request for the same instance cancel this one with -5
			// while it is waiting.
			switchHandler.operationStart(appType, appId, this);
						
			//show event interaction through shell SPI.
			//This is not on GUI thread
			eventInteractionId = -4;
			showInteraction();
			
			//wait for sometime
			int timeout = switchHandler.getAppSwitchingTimeout();
			if(isDebugOn()) debug("Start waiting. timeout: " + timeout + " sec");
			long t1 = System.currentTimeMillis(); 
			// The timeout is in seconds, e.g. 30 becomes a 30000 ms wait; a value of 0 would mean
			// wait with no time limit.
			try {syncObj.wait(timeout * 1000);} catch(Exception e) {}
			long t2 = System.currentTimeMillis();
			if(isDebugOn()) 
				debug("Finished waiting: " + (t2 - t1) + " mils. eventInteractionId: " +
						eventInteractionId);
		}//end synchronized
		
		// Outside the lock: a choice the GUI thread delivers now must not block on it while
		// hideInteraction waits for that thread.
		switchHandler.operationFinished(appType, appId, this);
		
		//hide interaction ui
		hideInteraction();
		
		// Only positive ids show the application; 0 and negative codes (-2, -3, -4, -5) are
		// returned unchanged.
		if(eventInteractionId > 0) {
			if(isDebugOn()) 
				debug("Show application(" + appType + "," + appId + "," + props + ")");
			
			if(kshell.isActiveApplication(appType, appId)) {
				kshell.deactivateActiveScreen();
			}
			// The chosen action id is passed to the shown application under
			// APPLICATION_REQUEST_STATUS_PROP.
			if(props == null) props = new Hashtable();
			props.put("APPLICATION_REQUEST_STATUS_PROP", new Integer(eventInteractionId));
			boolean success = kshell.show(appType, appId, props, true);
			// A failed show is turned into -3 unless an interrupt arrived meanwhile, in which case
			// -2 is kept.
			if(eventInteractionId != -2 && !success) {
				eventInteractionId = -3;
			}
		}
		
		if(isDebugOn()) debug("Finished. eventInteractionId: " + eventInteractionId);
		return eventInteractionId;
	}
	
	//--------------
	//Debug utility
	//--------------
	final boolean isDebugOn() {
		return (Logger.isDebugOn(LOG_LEVEL));
	}
	final void debug(String msg) {
		Logger.debug(LOG_LEVEL, "[OPERATION][" + this.hashCode() + "] " + msg);
	}
	private void error(String msg, Throwable t) {
		Logger.error(LOG_LEVEL, msg, t);
	}
}
