/*
 * Runs the CP-DSPL data point application with app id -1, acting on requests for four data points.
 * A request can switch the backlight, set the display backlight level, or turn on echoing of
 * backlight switches to the status data point. Hardware access goes through an AtmelHandler
 * service that is looked up on each use. The constructor registers a CPDisplayConfig under two
 * service interfaces, and clear withdraws them before releasing the communicator.
 */
package com.zennotec.cp.impl.app.display;

import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.dpe.DPCommunicator;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Display application controlling the display backlight through data points
 */
public class CPDisplay extends DPCommunicator {
    /**
     * One name used for the communicator, the config node, its registration properties and the
     * resource type.
     */
    public static final String APP_TYPE = "CP-DSPL";

    // data point identifiers
    private static final int BACKLIGHT_SET = 0;
    /**
     * These ids line up with the DP0 to DP3 nodes that CPDisplayConfig.getState reports.
     */
    private static final int BACKLIGHT_DISPLAY = 1;
    private static final int STATUS_ENABLE = 2;
    private static final int STATUS = 3;

    BundleContext bc = null;

    private CPDisplayConfig cpDisplayConfig = null;
    private ServiceRegistration cpDisplayConfigReg = null;
    private ServiceRegistration cpDisplaySettingsProvReg = null;

    /**
     * False until a STATUS_ENABLE request carries true, so by default backlight switches are not
     * echoed.
     */
    private boolean statusEnabled = false;

    /**
     * Constructor
     */
    public CPDisplay(BundleContext bc) {
        super(APP_TYPE, -1);

        this.bc = bc;

        // Needs bc, so bc is assigned first.
        registerConfig();
    }

    /**
     * The value type depends on dpID: a Boolean for BACKLIGHT_SET and STATUS_ENABLE, a Number for
     * BACKLIGHT_DISPLAY. Any other type throws ClassCastException and a null throws
     * NullPointerException. STATUS and unknown ids are ignored.
     */
    public void handleRequest(int dpID, Object value) {
        switch (dpID) {
            case BACKLIGHT_SET:
                boolean backlightSet = ((Boolean)value).booleanValue();
                AtmelHandler ah = getAtmelHandler();
                // With no handler the backlight stays as it is, but the status echo below still
                // happens.
                if (ah != null)
                    ah.switchBacklight(backlightSet);
                // Generate a status change
                if (statusEnabled) {
                    try {
                        // Echoes the same Boolean, so a true request reports true on STATUS.
                        // Failures are printed and swallowed so the request still completes.
                        sendRequest(STATUS, value);
                    } catch (Exception ex) {
                        System.out.println("Failed to send request");
                        ex.printStackTrace();
                    }
                }
                break;
            case BACKLIGHT_DISPLAY:
                ah = getAtmelHandler();
                if (ah != null) {
                    Number number = (Number)value;
                    // intValue truncates, so 42.7 becomes 42.
                    ah.setBacklightDisplay(number.intValue());
                }
                break;
            case STATUS_ENABLE:
                statusEnabled = ((Boolean)value).booleanValue();
                break;
            default:
                break;
        }
    }

    // **********************************************************************
    // CPConfigurable stuff
    // **********************************************************************

    private void registerConfig() {
        cpDisplayConfig = new CPDisplayConfig(this);

        // These properties let consumers of CPConfigurable pick this node by type and id; the
        // SettingsProvider registration below carries none.
        Dictionary props = new Hashtable(2);
        props.put("appType", APP_TYPE);
        props.put("appId", new Integer(-1));
        cpDisplayConfigReg = bc.registerService(CPConfigurable.class.getName(), cpDisplayConfig, props);
        cpDisplaySettingsProvReg = bc.registerService(SettingsProvider.class.getName(), cpDisplayConfig, null);
    }

    /**
     * Each reference is nulled after use, so a second call unregisters nothing twice.
     */
    private void unregisterConfig() {
        if (cpDisplayConfigReg != null) {
            cpDisplayConfigReg.unregister();
            cpDisplayConfigReg = null;
        }
        if (cpDisplaySettingsProvReg != null) {
            cpDisplaySettingsProvReg.unregister();
            cpDisplaySettingsProvReg = null;
        }
        if (cpDisplayConfig != null) {
            cpDisplayConfig.clear();
            cpDisplayConfig = null;
        }
    }

    // **********************************************************************
    // General stuff
    // **********************************************************************

    public void clear() {
        unregisterConfig();

        // Config services are withdrawn before the communicator is released.
        super.release();
    }

    /**
     * Looked up on every call, so a handler registered later is picked up; null when none is
     * registered.
     */
    public AtmelHandler getAtmelHandler() {
        AtmelHandler ah = null;
        ServiceReference ref = bc.getServiceReference(
                AtmelHandler.class.getName());
        if (ref != null)
            ah = (AtmelHandler) bc.getService(ref);
        return ah;
    }
}
