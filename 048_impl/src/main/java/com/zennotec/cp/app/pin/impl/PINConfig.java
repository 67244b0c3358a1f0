package com.zennotec.cp.app.pin.impl;

import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.gfx.Point;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Central registry and configuration for PIN access control.
 * <p>
 * The CP-PIN application's properties are:
 * <ul>
 *   <li> RINGTONE: The name of the ringtone to be played when the PIN is 
 *        not correctly inserted.</li>
 *   <li> TIMEOUT: The timeout for the logout with positive access
 *        level to be activated (0 to 60, default 2).</li>
 *   <li> DEFAULT_VOL: The volume of the warning dialog.</li>
 *   <li> LEVELn: The node whose $PIN property is the PIN code for level n.</li>
 * </ul>
 * </p>
 * <p>
 * The application checks any of the configured levels that are higher or
 * equal to the requested level. If no matching PIN is found to the level or
 * above, an error is displayed and the access is denied.
 * </p>
 */
public class PINConfig extends DefaultCPConfigurable implements CPState,SystemSettingsProvider {

    private static final String CONFIG_DEFAULT_VOL="DEFAULT_VOL";
    /**
     * The BC of the bundle where to get the application info.
     */
    protected BundleContext bc;
    /**
     * The service registration for the CP-PIN configuration.
     */
    private ServiceRegistration cpPINConfigReg;
    /**
     * The code of the PIN access.
     */
    private PINAccess pinAccess;
    /**
     * The activator of the bundle.
     */
    protected Activator activator;
    
    private String[] resourceType={"CP-PIN"};
    private boolean isRegistered;
    private ServiceRegistration registration;
	public static final String DEFAULT_VOLUME="SETTINGS.DEFAULT_VOLUME";

    /**
     * Constructor
     */
    public PINConfig(BundleContext bc, Activator activator, LogoutTimer logoutTimer) {
        // The second argument, -1, is the same value used as the appId when the service is
        // registered.
        super("CP-PIN",-1);
        this.bc=bc;
        this.activator=activator;
        // Must run before register so that the settings provider matches the initial configuration
        // tree.
        checkEmptyRoot();
        register(logoutTimer);
    }
    /**
     * Checks if the root has been set and registers or unregisters the
     * settings provider accordingly.
     */
    private synchronized void checkEmptyRoot(){
    	// The settings provider is registered only while a configuration tree exists, and at most
    	// once.
    	if(super.root!=null && !isRegistered){
    		//register the settings provider - at least one configuration exists
    		isRegistered=true;
    		registration=activator.bc.registerService(SettingsProvider.class.getName(),this,null);
    	}else if(super.root==null && isRegistered){
    		//unregister - empty config
    		isRegistered=false;
    		unregisterSettingsProvider();
    	}
    }
    /**
     * Called when the configuration has changed.
     */
    protected void configurationUpdated(){
    	// Runs before the superclass update and the logout so that no open prompt survives the
    	// configuration change.
    	checkEmptyRoot();
    	if(pinAccess!=null){
    		pinAccess.hideDialogs();
    	}
        super.configurationUpdated();
        //always logout to prevent any privileged access (after changed config)
        try{
        	if(pinAccess!=null){
        		pinAccess.logout();
        	}
        }catch(Throwable t){
        	if(Logger.isDebugOn()){
        		Logger.error("Cannot loggout when pin config is changed",t);
        	}
        }
    }
    protected void logout(){
    	if(pinAccess!=null){
    		pinAccess.logout();
    	}
    }
    /**
     * Clear the current configuration.
     */
    public void clear() {
    	// The configurable service is unregistered first, and the PIN access is disposed as part
    	// of that, before the settings provider is removed.
    	unregister();
    	unregisterSettingsProvider();
    }
    private void unregisterSettingsProvider(){
    	if(registration!=null){
    		registration.unregister();
    		registration=null;
    		isRegistered=false;
    	}
    }
    /**
     * Registers the configurable service and creates the PIN access.
     */
    private void register(LogoutTimer logoutTimer) {
        Dictionary props=new Hashtable(2);
        props.put("appType", "CP-PIN");
        props.put("appId",new Integer(-1));
        cpPINConfigReg=bc.registerService(CPConfigurable.class.getName(),this,props);
        // Created after the service registration; init must follow so that the global click
        // listener and the warning dialog info exist.
        pinAccess=new PINAccess(this,logoutTimer);
        pinAccess.init();
    }
    private void unregister(){
        if (cpPINConfigReg != null){
        	cpPINConfigReg.unregister();
        	cpPINConfigReg = null;
        }
        super.dispose();
        // pinAccess is assumed non-null here; register always creates it.
        pinAccess.dispose();
        pinAccess=null;
        activator=null;
    }

    protected boolean hasConfiguration(){
    	return super.root!=null;
    }
    
	/**
	 * Get the configured PIN code for a level
	 * @param level the access level >=1
	 * @return the PIN code or <tt>-1</tt> if no pin configuration found for
	 * the level.
	 */
	protected int getConfiguredPIN(int level){
		// Callers must check hasConfiguration first; root is used without a null check.
		ConfigNode levelConfig=super.root.getChild(PINAccess.LEVEL+level);
		if(levelConfig!=null){
			Integer pin=(Integer)levelConfig.getProperty("$PIN");
			if(pin!=null){
				return pin.intValue();
			}
		}
		return -1;
	}
	/**
	 * Checks if there is a PIN configured for a level.
	 * @param level the access level >=1
	 * @return <code>true</code> if there is configuration for this level and
	 * <code>false</code> otherwise.
	 */
	protected boolean hasConfiguredPIN(int level){
		ConfigNode levelConfig=super.root.getChild(PINAccess.LEVEL+level);
		return levelConfig!=null;
	}
    /**
     * Gets the logout timeout.
     *
     * @return the timeout, or 0 if there is no configuration.
     */
    public int getTimeout() {
        if(!hasConfiguration()){
        	return 0;
        }
        // A missing value gives the default of 2; a set value is limited to the range 0 to 60, for
        // example 75 becomes 60 and -3 becomes 0.
        Number prop=(Number)super.root.getProperty("TIMEOUT");
        int timeout=2;
        if(prop!=null){
        	timeout=prop.intValue();
        	if(timeout<0){
        		timeout=0;
        	}
        	if(timeout>60){
        		timeout=60;
        	}
        }
        return timeout;
    }

    public StateNode getState() {
        StateNode node=new StateNode();
        node.setName("CP-PIN");
        node.setProperty("@DS_CURRENT_LEVEL",new Integer(pinAccess!=null?pinAccess.getLevel():0));
        if(pinAccess!=null){
        	pinAccess.fillPINDialogState(node);
        }
        return node;
    }
    
    /**
     * Get the configured ringtone
     * 
     * @return the configured ringtone
     */
    public String getRingTone() {
        // Like getVolume, this needs a non-null root; the warning is shown only after a
        // configuration was found.
        String prop=(String)super.root.getProperty("RINGTONE");
        if(prop==null){
            prop="02_warn_master_stereo.wav";
        }
        return prop;
    }
    
    /**
     * Get the volume.
     * 
     * @return the volume.
     */
    public int getVolume() {
        Number prop=(Number)super.root.getProperty(CONFIG_DEFAULT_VOL);
        int volume=50;
        if(prop!=null){
        	volume=prop.intValue();
        }
        return volume;
    }
    /**
     * Retrieves the string with given key.
     *
     * @param key the key of the string to be retrieved.
     * @param params the parameters to use for parameterization
     * @return the String which the key maps to, or null if no resource
     * provider is available.
     */
    protected String getResource(String key, Object[] params) {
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
     * Always returns this
     */
    public DefaultCPConfigurable getCPConfigurable(){
    	return this;
    }
    /**
     * Returns the volume setting shown in the system settings.
     */
    public SystemProperty[] getProperties(){
    	// The registration state is refreshed before the system settings read the properties.
    	checkEmptyRoot();
    	SystemProperty[] properties= new SystemProperty[1];
    	// Initial value 50, the same default volume that getVolume returns; the editor allows 0 to
    	// 100 in steps of 1 and writes to DEFAULT_VOL.
    	properties[0]=new SystemProperty(new Byte((byte) 50));
    	properties[0].setDisplayName(getResource(DEFAULT_VOLUME,null));
    	properties[0].setLocation(Point.getPoint(0, 54));
    	properties[0].setEditorType(128);
    	properties[0].setJavaType(1);
    	properties[0].setMin(new Integer(0));
    	properties[0].setMax(new Integer(100));
    	properties[0].setStep(new Integer(1));
    	properties[0].setConfigKey(CONFIG_DEFAULT_VOL);
    	properties[0].setConfigPath(null);
    	return properties;
    }
    /**
     * Returns the localized name of the settings category.
     */
    public String getCategoryName(){
    	return getResource(PINAccess.TITLE,null);
    }
}
