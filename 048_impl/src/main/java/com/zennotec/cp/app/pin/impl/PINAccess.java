package com.zennotec.cp.app.pin.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.PinDialogInfo;
import com.zennotec.cp.app.gui.dialogs.PinDialogInterface;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashIntObjS;

import java.util.Vector;

/**
 * Controls access to functions that need the access level to be
 * greater than 0.
 */
public class PINAccess extends AccessControl {

    //resources
    public static final String TITLE="TITLE";
    public static final String STITLE="SUBTITLE";
    public static final String LEVEL="LEVEL";
    public static final String NAME=".$NAME";
    public static final String OK="OK";
    public static final String CANCEL="CANCEL";
    public static final String DELETE="DELETE";
    public static final String ERROR="ERROR";
    public static final String WRONG_PASSWORD="WRONG_PASSWORD";
    
    //The current PIN configuration
    private PINConfig config;
    /**
     * current level
     */
    private int currentLevel=0;
    /**
     * current dialog info if visible
     */
    private PinDialogInfo lastDialogInfo;
    /**
     * reused alert dialog info
     */
    private WarningDialogInfo warningInfo;
    /**
     * Set when the dialogs are hidden, so that a pending PIN prompt stops
     * after a wrong PIN.
     */
    private boolean isDialogsHidden;
    private int dialogSubType;
    private String[] resourceType={"CP-PIN"};
    private KStatusbarPluginLogin loginStatusPlugin;
    private LogoutTimer logoutTimer;
    /**
     * keys are levels and values are Vectors of PinDialog for every level (this
     * is necessary in order to be hidden multiple dialogs showed after one
     * dialog was canceled).
     */
    private HashIntObjS dialogs;
    private Env env;
    
    /**
     * the initialization status - once disposed it shouldnt perform anything
     */
    private boolean initted;
    /**
     * Constructor
     * @param logoutTimer the timer which stops after logout to be called.
     */
    public PINAccess(PINConfig config, LogoutTimer logoutTimer){
    	this.config = config;
    	this.logoutTimer = logoutTimer;
    	dialogSubType=0;
    	dialogs=new HashIntObjS(5,1.0);
    }
    /**
     * add the listener and register with the global mouse/keyboard listener for
     * user clicks
     */
    public void init(){
    	super.setInstance(this);
    	lastDialogInfo=null;
    	warningInfo=new WarningDialogInfo(2, resourceType[0]);
        //add global user click listener
        GlobalMouseListener.getInstance().setWrapper(this);
        env=Env.getShared();
        if(Logger.isDebugOn()){
        	Logger.debug("registered PIN dialog");
        }
        initted=true;
    }
    /**
     * clear all listeners and all used objects
     */
    public void dispose() {
    	initted=false;
        //clear the global click listener - compare also in init()
        GlobalMouseListener.getInstance().clear();
        super.setInstance(null);
        config=null;
        hideDialogs();
        warningInfo=null;
        try{
        	logout();
        }catch(Throwable t){
        	if(Logger.isDebugOn()){
        		Logger.error("Cannot loggout but we are disposing now",t);
        	}
        }
        logoutTimer=null;
        if(loginStatusPlugin!=null){
	        loginStatusPlugin.dispose();
	        loginStatusPlugin=null;
        }
    	if(Logger.isDebugOn()){
    		Logger.debug("disposed PIN dialog");
    	}
    }
    /**
     * Try to enter the supplied level by prompting for a PIN, up to three
     * times. If no PIN levels are configured then the access is granted
     * automatically.
     * 
     * @param level
     *            the required access level
     * @return true if the level can be entered by supplying correct PIN and
     *         false if the access is denied or in case of cancel.
     */
    protected boolean enterLevel(int level){
    	// Without a configuration tree every request is granted at once, so the requested level
    	// becomes current without showing any dialog.
    	if(!config.hasConfiguration()){
    		currentLevel=level;
    		levelChanged();
    		return true;
    	}
    	if(Logger.isDebugOn()){
    		Logger.debug("require PIN level "+level);
    	}
    	//prepare the usergroups for the dialog  
    	boolean atLeastOneLevelFound=false;
    	// Slot i holds the display name for level i+1, so levels 1 to 8 are offered; a level with
    	// no configured node keeps a null slot.
    	String[] usergroups=new String[8];
    	for (int i = 0; i < usergroups.length; i++) {
			int levelNumber=i+1;
			if(config.hasConfiguredPIN(levelNumber)){
				usergroups[i]=getConfigResource(LEVEL+levelNumber+NAME);
				atLeastOneLevelFound=true;
			}else{
				usergroups[i]=null;
			}
		}
    	// Level nodes exist but none of 1 to 8 is configured, so access is granted just as with no
    	// configuration at all.
    	if(!atLeastOneLevelFound){
    		if(Logger.isDebugOn()){
    			Logger.debug("no configured levels for PIN access");
    		}
    		currentLevel=level;
    		levelChanged();
    		return true;
    	}
    	// Cleared here so that only a hideDialogs call made while this prompt is running can stop
    	// the retry loop.
    	isDialogsHidden=false;
		PinDialogInfo dialogInfo=new PinDialogInfo(resourceType[0]);
		dialogInfo.setUsergroups(usergroups);
		dialogInfo.setTitle(getResource(TITLE));
		dialogInfo.setUsergroupHeader(getResource(STITLE));
		dialogInfo.setButtonText(getResource(CANCEL));
		dialogInfo.setRightButtonText(getResource(OK));
		dialogInfo.setLeftButtonText(getResource(DELETE));
		
		// Every prompt gets a distinct subtype, for example 0, 1, 2, so prompts that are open
		// together stay separate dialog instances.
		dialogInfo.setAppSubType(""+(dialogSubType++));
		//use the current level in order to hide the dialogs afterwards
		Vector vector=(Vector)dialogs.get(level);
		if(vector==null){
			vector=new Vector(3);
			dialogs.put(level,vector);
		}
		vector.addElement(dialogInfo);
		dialogInfo.setCurrentLevel(level);
		//try 3 times
		for (int i = 1; i <= 3; i++) {
			// Reset before each show, so that a null result after the dialog closes means cancel
			// and not a value left over from the previous attempt.
			dialogInfo.setResultValue(null);
			lastDialogInfo=dialogInfo;
			// The true flag makes this call wait for the dialog result; lastDialogInfo is set only
			// during this window so that hideDialogs and fillPINDialogState can reach the open
			// prompt.
			DialogManager.getInstance().showDialog(dialogInfo,true);
			lastDialogInfo=null;
			Integer entered=(Integer)dialogInfo.getResultValue();
			if(entered!=null){
				boolean match=false;
				if(config.hasConfiguration()){
					// A PIN for the requested level or any higher level is accepted, and the first
					// match wins; for example a request for level 2 with the level 5 PIN enters
					// level 5. Levels without a PIN return -1.
					for (int lev = level; lev <= 8; lev++) {
						if(entered.intValue()==config.getConfiguredPIN(lev)){
							if(Logger.isDebugOn()){
								Logger.debug("pin code matched for level "+lev);
							}
							match=true;
							currentLevel=lev;
							levelChanged();
							break;
						}else{
							if(Logger.isDebugOn()){
								Logger.debug("pin code not matched for level "+lev);
							}
						}
					}
				}else{
					//no config enter the required level
					if(Logger.isDebugOn()){
						Logger.debug("No configuration for PIN protection");
					}
					currentLevel=level;
					levelChanged();
					match=true;
				}
				if(match){
					//remove this dialog from last
					vector=(Vector)dialogs.get(level);
					if(vector!=null){
						vector.removeElement(dialogInfo);
					}
					//match with some level - close all previous dialogs and stop
					for (int j = 0; j < ((HashIntObjNS)(Object)dialogs).keys.length; j++) {
						// Only prompts for this level or lower are closed, because the matched PIN
						// also satisfies those requests; prompts waiting for higher levels stay
						// open.
						if(((HashIntObjNS)(Object)dialogs).values[j]!=null && ((HashIntObjNS)(Object)dialogs).keys[j]<=level){
			                //to avoid synch problems when the result of the dialog
			                //doesnt match, clone the vector and hide the dialogs
			                //ignoring the following
			                vector=(Vector)((HashIntObjNS)(Object)dialogs).values[j];
							if(vector.size()>0){
				                // Works on a copy and empties the stored vector first, so hidden
				                // prompts that wake up and remove themselves do not change the
				                // list being iterated.
				                vector=(Vector)vector.clone();
				                ((Vector)((HashIntObjNS)(Object)dialogs).values[j]).removeAllElements();
				                for (int k=vector.size();k-->0;){
				                	dialogInfo=(PinDialogInfo)vector.elementAt(k);
				                	// Every hidden prompt receives the same entered PIN, so its
				                	// own loop checks that value against the configuration instead
				                	// of treating the close as a cancel.
				                	dialogInfo.setResultValue(entered);
				                	//the result must be same as this one
				                	DialogManager.getInstance().hideDialog(dialogInfo,false);
				                }
							}
						}
					}
	                return true;
				}else{
					showAlertDialog(level);
		    		// A wrong PIN normally leads to another attempt, but if the dialogs were
		    		// hidden in the meantime, for example by a configuration change, the loop
		    		// stops and denies access.
		    		if(isDialogsHidden){
		    			if(Logger.isDebugOn()){
		    				Logger.debug("PIN Dialog canceled");
		    			}
		    			vector.removeElement(dialogInfo);	
		    			return false;
		    		}
				}
			}else{
				if(Logger.isDebugOn()){
					Logger.debug("PIN Dialog canceled");
				}
				vector.removeElement(dialogInfo);
				return false;
			}
		}
		vector.removeElement(dialogInfo);
		//failure: show the welcome screen
		KShell shell=config.activator.getShell();
		shell.showWelcomeScreen();
		return false;
    }
	/**
	 * show the alert dialog 
	 */
    private void showAlertDialog(int requiredLevel){
        if(Logger.isDebugOn()){
        	Logger.debug("PIN code not valid for level "+requiredLevel);
        }
        // The required level is used both as the warning message parameter and as the dialog
        // subtype.
        String level=""+requiredLevel;
        warningInfo.setTitle(getResource(ERROR));
        warningInfo.setButtonText(getResource(OK));
        warningInfo.setMessage(getResource(WRONG_PASSWORD,
        		new String[]{level}));
        warningInfo.setSoundFile(config.getRingTone());
        warningInfo.setVolume(config.getVolume());
        warningInfo.setAppSubType(level);
		// Waits until the warning is closed before the next PIN attempt is shown.
		DialogManager.getInstance().showDialog(warningInfo,true);
    }
    /**
     * Hide all currently visible dialogs from PINAccess.
     */
    public void hideDialogs(){
    	// Set before hiding, so that a running enterLevel loop sees it after its dialog returns.
    	isDialogsHidden=true;
    	// Dialogs are hidden only while a live desktop exists; the map of pending prompts is
    	// cleared in every case.
    	if(env.getCurrentDesktop()!=null && !((PComponent)env.getCurrentDesktop()).isDisposed()){
    		DialogManager dialogManager=DialogManager.getInstance();
    		dialogManager.hideDialog(warningInfo);
    		if(lastDialogInfo!=null){
    			dialogManager.hideDialog(lastDialogInfo);
    		}
    		for (int j = 0; j < ((HashIntObjNS)(Object)dialogs).keys.length; j++) {
    			Vector vector=(Vector)((HashIntObjNS)(Object)dialogs).values[j];
    			if(vector!=null){
    				vector=(Vector)vector.clone();
    				for (int k=vector.size();k-->0;){
    					PinDialogInfo info=(PinDialogInfo)vector.elementAt(k);
    					if(info!=lastDialogInfo){
    						dialogManager.hideDialog(info);
    					}
    				}
    			}
    		}
    	}
    	dialogs.removeAll();
    }
    /**
     * Gets the current access level
     * @return the access level or 0 if no access
     */
    protected int getLevel(){
        return currentLevel;
    }
    private void levelChanged(){
    	if(Logger.isDebugOn()){
    		Logger.debug("current level changed to "+currentLevel);
    	}
    	// After dispose, only the level value changes; no repaint, status bar or timer work is
    	// done.
    	if(!initted){
    		return;
    	}
    	Desktop desktop=Env.getShared().getCurrentDesktop();
    	if(desktop!=null){
    		((PComponent)desktop).repaint();
    	}
    	// The status bar plugin is created the first time the level changes, and only when a
    	// configuration and a shell both exist.
    	if(config.hasConfiguration() && config.activator.getShell()!=null){
    		//change the statusbar
    		getLoginStatusbarPlugin().changeLevel(currentLevel);
    		KApplication shellApp=config.activator.getShellApp();
    		if(shellApp!=null){
    			shellApp.accessLevelChanged();
    		}
    	}
        //start the logout timer
        if(logoutTimer!=null){
        	// A timeout of 0 means no automatic logout; level 0 always stops the timer.
        	if(currentLevel>0){
                int timeout=config.getTimeout();
                if(timeout>0){
                	logoutTimer.start(this, timeout);
                }
        	}else{
        		logoutTimer.stop();
        	}
        }
    }
    
    /**
     * Retrieves the string with given key.
     * 
     * @param key
     *            the key of the string to be retrieved.
     * @return the String which the key maps to, or null if no resource
     *         provider is available.
     */
    protected String getResource(String key) {
        return getResource(key,null);
    }
    /**
     * Retrieves the string with given key parameterized with given parameters.
     * 
     * @param key
     *            the key of the string to be retrieved.
     * @param params
     *            the parameters to use for parameterization
     * @return the String which the key maps to, or null if no resource
     *         provider is available.
     */
    protected String getResource(String key, Object[] params) {
    	// resourceType is a fixed array instance, so it serves as a lock shared by all calls on
    	// this object.
    	synchronized (resourceType) {
            if (Activator.resourceProvider != null) {
                String result=Activator.resourceProvider.getString(resourceType,key,params);
                return result;
            } else{
            	return null;
            }
    	}
    }
    /**
     * Retrieves the string from the `config` property
     * @param property the property to get the locale-aware value
     * @return the localized property value
     */
    private String getConfigResource(String property){
    	return KApplication.getLocalizedConfigProperty(
    			property,
    			"Default",
    			null,
    			"<Text>",
    			((DefaultCPConfigurable)config).getConfig(),
    			Activator.resourceProvider,
    			resourceType);
    }
    /**
     * Performs the logout action by dropping the access level back to 0.
     */
    public void logout() {
        // The thread is renamed while logout runs so that it can be identified; the finally block
        // always restores the original name.
        Thread th=Thread.currentThread();
        String name=th.getName();
        th.setName(name+" PIN logout");
        try{
	        if(Logger.isDebugOn()){
	        	Logger.debug("user logouted");
	        }
	        // The status plugin is removed before the level is reset; levelChanged creates it
	        // again only if a configuration exists.
	        if(loginStatusPlugin!=null){
	        	loginStatusPlugin.dispose();
	        	loginStatusPlugin=null;
	        }
	        currentLevel=0;
	        levelChanged();
        }catch(RuntimeException e){
        	throw e;
        }finally{
        	th.setName(name);
        }
    }
    private KStatusbarPluginLogin getLoginStatusbarPlugin(){
    	if(loginStatusPlugin==null){
    		loginStatusPlugin=new KStatusbarPluginLogin(this,config.bc);
    		loginStatusPlugin.registerStatusbarService();
    	}
    	return loginStatusPlugin;
    }
    /**
     * get the pin dialog and current level to be saved
     * @param state the state where to put the pin config
     */
    public void fillPINDialogState(StateNode state){
    	PinDialogInfo dialogInfo=lastDialogInfo;
    	if(dialogInfo!=null){
    		// State is saved only while a PIN prompt is actually shown; the partly entered PIN and
    		// the requested level are recorded.
    		PinDialogInterface stub=(PinDialogInterface)DialogManager.getInstance().getVisibleDialog(dialogInfo);
    		if(stub!=null){
    			int pin=stub.getEnteredPin();
    			state.setProperty("@DS_CURRENT_KEY",new Integer(pin));
    			state.setProperty("@DS_GROUP_LIST",new Integer(dialogInfo.getCurrentLevel()));
    		}
    	}
    }
    /**
     * called on user click
     */
	public void userClick() {
        // Any user activity at a positive level restarts the logout countdown.
        if(currentLevel>0){
	        //restart the timer
	        int timeout=config.getTimeout();
	        if(timeout>0){
	        	logoutTimer.start(this, timeout);
	        }
        }
	}
}
