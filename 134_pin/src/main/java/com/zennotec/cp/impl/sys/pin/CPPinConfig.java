/*
 * Publishes a configurable object for the CP-PIN app type as an OSGi CPConfigurable service. The
 * constructor passes the type and id -1 to the base class, sets priority 40 and registers at once;
 * close() unregisters before disposing the base. Configuration updates are ignored and getState
 * reports no state.
 */
package com.zennotec.cp.impl.sys.pin;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class CPPinConfig
        extends DefaultCPConfigurable
        implements
        CPState {

    public static final String APP_TYPE = "CP-PIN";
    private BundleContext bc = null;
    private ServiceRegistration configReg = null;

    public CPPinConfig( BundleContext bc) {
        super( APP_TYPE, -1);
        setConfigurationPriority( 40);
        this.bc  = bc;
        register();
    }

    protected void close(){
        unregister();
        super.dispose();
    }
    protected void configurationUpdated() {
    }

    public StateNode getState() {
        return null;
    }

    private void register() {
        Dictionary props = new Hashtable( 2);
        props.put( "appType",APP_TYPE);
        // The appId of -1 matches the id given to the superclass constructor, so the service
        // properties and the configurable agree.
        props.put( "appId", new Integer( -1));
        configReg = bc.registerService( 
                                            new String[]{ CPConfigurable.class.getName()},
                                            this, props);
        if( Logger.isDebugOn()){
            Logger.debug( "CP-PIN conifgurable is registered.");
        }
    }
    private void unregister() {
        // The null check and reset make a second close() skip unregistering, because an OSGi
        // registration that is unregistered twice throws IllegalStateException.
        if( configReg != null){
            configReg.unregister();
            configReg = null;
        }
        if( Logger.isDebugOn()){
            Logger.debug( "CP-PIN conifgurable is unregistered.");
        }
    }
}
