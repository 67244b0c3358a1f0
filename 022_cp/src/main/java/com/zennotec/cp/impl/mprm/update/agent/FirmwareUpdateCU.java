/*
 * Exposes firmware update as a managed control unit registered in the OSGi service registry with
 * fixed type, id and version properties. Its only action, update.firmware, takes a URL string and
 * hands it to FimwareUpdateManager; other actions and every state variable query are rejected with
 * IllegalArgumentException. A flag guarded by a lock lets one update run at a time, and a second
 * caller fails at once instead of waiting.
 */
package com.zennotec.cp.impl.mprm.update.agent;

import java.util.Hashtable;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FirmwareUpdateCU implements ManagedControlUnit, FirmwareUpdateConstants{

    private ServiceRegistration cuRegistration;

    private FimwareUpdateManager firmwareUpdateManager;

    /**
     * Set and cleared only inside sync, so checking and claiming the flag is one atomic step.
     */
    private volatile boolean runningUpdate = false;
    private Object sync = new Object();

    void start(BundleContext bc) {
        Hashtable cuProperties = new Hashtable(3, 1.0F);
        cuProperties.put("mbs.control.type", COMPONENT_TYPE);
        cuProperties.put("mbs.control.id", COMPONENT_ID);
        cuProperties.put("mbs.control.version", COMPONENT_VERSION);
        // Published under the ManagedControlUnit interface; stop withdraws only this registration.
        cuRegistration = bc.registerService(ManagedControlUnit.class.getName(), this, cuProperties);
        
        firmwareUpdateManager = new FimwareUpdateManager(bc);
    }

    void stop() {
        if(cuRegistration != null){
            cuRegistration.unregister();
            cuRegistration = null;
        }
    }

    public void setControlUnitCallback(CUAdminCallback cuAdminCallback) {
    }

    public String getId() {
        return COMPONENT_ID;
    }

    public String getType() {
        return COMPONENT_TYPE;
    }

    public Object queryStateVariable(String varID) {
        throw new IllegalArgumentException("Firmware Update CU has no variable \'" + varID + "\'!");
    }

    public Object invokeAction(String actionID, Object argument) throws Exception {

        if(actionID.equals(COMPONENT_ACTION_UPDATE_FIRMWARE)){
            synchronized(sync){
                if(runningUpdate){
                    throw new Exception("Update is already running");
                }
                runningUpdate = true;
            }
            try {
                if (argument instanceof String) {

                    String url = (String) argument;

                    firmwareUpdateManager.updateFirmware(url);

                    return null;
                } else {
                    throw new IllegalArgumentException("Argument must be a string");
                }
            }  finally {
                // Cleared in finally, so a failed download, failed install or wrong argument type
                // still lets the next update run.
                synchronized(sync){
                    runningUpdate = false;
                }
            }
        } else {
            throw new IllegalArgumentException("Firmware Update control unit has no action \'" + actionID + "\'!");
        }
    }
}
