/*
 * Holds the display's configuration tree in the inherited root and serves it as a settings
 * provider. When the configuration changes, it passes the DATA_POINTS child to the display's data
 * point setup and applies the data types. It also pushes the DISPLAY_BRIGHTNESS property to the
 * backlight. getState reports a fixed tree of four data points. getCategoryName fetches the
 * localized title from the resource provider that Activator tracks.
 */
package com.zennotec.cp.impl.app.display;

import com.zennotec.cp.app.appmodel.SettingsProvider;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

import java.io.IOException;

/**
 * The config node for the CP display application
 */

public class CPDisplayConfig extends DefaultCPConfigurable implements SettingsProvider {
    private CPDisplay cpDisplay = null;
    /**
     * Passed to the provider as the resource type, and also used as the lock in getResource.
     */
    private String[] resourceType = {CPDisplay.APP_TYPE};

    /**
     * resource keys
     */
    public static final String TITLE="TITLE";
    public static final String DISPLAY_BRIGHTNESS="DISPLAY_BRIGHTNESS";
    public static final String OK="OK";
    public static final String BACK="BACK";

    public CPDisplayConfig(CPDisplay cpDisplay) {
        super(CPDisplay.APP_TYPE, -1, false);

        this.cpDisplay = cpDisplay;
		// If the base class already produced a root, data types are applied now; otherwise an
		// empty root named after the app type is created so later code can read it.
		if (super.root != null)
			cpDisplay.setDataTypesConfigurations(super.root);
		else
			checkEmptyRoot();
    }

    /**
     * Synchronized so that two callers do not both create a root; it does nothing once a root
     * exists.
     */
    private synchronized void checkEmptyRoot() {
		if (super.root == null) {
			super.root = new ConfigNode();
			super.root.setName(CPDisplay.APP_TYPE);
		}
	}

    /**
     * With a root, its DATA_POINTS child configures the data points. Without one, an empty root is
     * created and the data point configuration is reset to null. Either way root is non-null
     * afterwards, which the property read below depends on.
     */
    protected void configurationUpdated() {
        if (super.root != null) {
            ConfigNode dataPoints = super.root.getChild("DATA_POINTS");
            try {
                cpDisplay.setDPConfiguration(dataPoints);
            } catch (IOException ex) {
                System.out.println("Failed to set DPConfiguration!");
                ex.printStackTrace();
            }
        } else {  // No configuration: clear the data point configuration
			checkEmptyRoot();
			try {
                cpDisplay.setDPConfiguration(null);
            } catch (IOException ex) {
                System.out.println("Failed to set DPConfiguration!");
                ex.printStackTrace();
            }
		}
		cpDisplay.setDataTypesConfigurations(super.root);
		// A Number is expected here; for example, an Integer 80 leads to setBacklightDisplay(80).
		// An absent property or no handler skips the call.
		Number brightness = (Number) super.root.getProperty(DISPLAY_BRIGHTNESS);
		AtmelHandler atmelHandler = cpDisplay.getAtmelHandler();
		if (brightness != null && atmelHandler != null)
			atmelHandler.setBacklightDisplay(brightness.intValue());
    }

    public void clear() {
        super.dispose();
        // The display reference is dropped after the base node is disposed.
        cpDisplay = null;
    }

    /**
     * The CPDisplay state
     *
     * @return StateNode
     */
    public StateNode getState() {
        // These fixed bytes are reported as the DP1 data type and value format properties.
        byte dp1DataType = 5;
        byte dp1ValueFormat = 2;

        String dp0Addr = "";
        String dp1Addr = "";
        String dp2Addr = "";
        String dp3Addr = "";

        StateNode dpRoot = new StateNode();
        dpRoot.setName(CPDisplay.APP_TYPE);
        dpRoot.setProperty("$DP1_DATATYPE", new Byte(dp1DataType));
        dpRoot.setProperty("$DP1_VALUE_FORMAT", new Byte(dp1ValueFormat));
        StateNode dps = new StateNode();
        dps.setName("DATA_POINTS");
        // One child per data point id in CPDisplay, each carrying its address as $ADDR0.
        addDataPointState(dps, "DP0", dp0Addr);
        addDataPointState(dps, "DP1", dp1Addr);
        addDataPointState(dps, "DP2", dp2Addr);
        addDataPointState(dps, "DP3", dp3Addr);
        dpRoot.addChild(dps);
        return dpRoot;
    }

    private void addDataPointState(StateNode dps, String name, String addressValue) {
        StateNode dpNode = new StateNode();
        dpNode.setName(name);
        dpNode.setProperty("$ADDR0", addressValue);
        dps.addChild(dpNode);
    }

    /**
     * Get an internationalized value for given key. It will get the value
     * from the resource provider.
     *
     * @return the value for key from the resource provider
     * @param key the resource key
     * @param params array of parameters
     */
    private String getResource(String key, Object params[]) {
        String resource = null;
        // Serializes lookups on this instance's lock. The static field is read each time, so the
        // result is null while no provider is tracked.
        synchronized(resourceType) {
            if (Activator.resourceProvider != null)
                resource=Activator.resourceProvider.getString(resourceType, key, params);
        }
        return resource;
    }

    public String getCategoryName() {
        // The title takes no parameters; null when no provider is tracked.
        return getResource(TITLE, null);
    }
}
