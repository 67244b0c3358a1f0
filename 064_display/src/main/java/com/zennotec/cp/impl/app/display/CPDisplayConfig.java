package com.zennotec.cp.impl.app.display;

import com.zennotec.cp.app.appmodel.CustomSettingsProvider;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.settings.KSliderFrame;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.util.event.EventListener;

import java.io.IOException;

/**
 * The config node for the CP display application
 */

public class CPDisplayConfig extends DefaultCPConfigurable implements CustomSettingsProvider, ChangeListener, KActionListener {
    private CPDisplay cpDisplay = null;
    private String[] resourceType = {CPDisplay.APP_TYPE};

    /**
     * resource keys
     */
    public static final String TITLE="TITLE";
    public static final String DISPLAY_BRIGHTNESS="DISPLAY_BRIGHTNESS";
    public static final String OK="OK";
    public static final String BACK="BACK";

    // ui dimention
    public static final int BUTTON_WIDTH=191;
    public static final int BUTTON_HEIGHT=49;

    public static final int BUTTON_X=0;
    public static final int BUTTON_LAST_X=597;

    public static final int BUTTON_Y=27;
    public static final int BUTTON_VERTICAL_GAP=5;
    public static final int BUTTON_LAST_Y=297;

    /**
     * The main panel
     */
    protected KPanel mainPanel;

    /**
     * The page title
     */
    protected KPageTitle title;

    /**
     * The slider frame
     */
    protected KSliderFrame sliderFrame;

    /**
     * control buttons
     */
    protected KPushButton ok;
    protected KPushButton back;

    /**
     * the interface's callback
     */
    protected EventListener listener;

    /**
     * holds the current slider value
     */
    protected Number selectedValue;


    public CPDisplayConfig(CPDisplay cpDisplay) {
        super(CPDisplay.APP_TYPE, -1, false);

        this.cpDisplay = cpDisplay;
		// When a saved configuration exists, it is passed on; otherwise an empty root named after
		// the app type is created instead.
		if (super.root != null)
			cpDisplay.setDataTypesConfigurations(super.root);
		else
			checkEmptyRoot();
    }

    /**
     * Synchronized so that getUI and configurationUpdated do not both create a root; it does
     * nothing once a root exists.
     */
    private synchronized void checkEmptyRoot() {
		if (super.root == null) {
			super.root = new ConfigNode();
			super.root.setName(CPDisplay.APP_TYPE);
		}
	}

    protected void configurationUpdated() {
        if (super.root != null) {
            // A missing DATA_POINTS child passes null to the communicator, the same as having no
            // configuration at all.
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
		// This runs on both branches, so the data types are always refreshed from the current
		// root, which is never null at this point.
		cpDisplay.setDataTypesConfigurations(super.root);
    }

    public void clear() {
        super.dispose();
        cpDisplay = null;
    }

    /**
     * The CPDisplay state
     *
     * @return StateNode
     */
    public StateNode getState() {
        // The data point addresses default to empty, so the reported state carries the DP0–DP3
        // structure with no addresses filled in.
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
     * Dispose all the resources
     */
    public void dispose() {
        if (mainPanel != null) {
            mainPanel.dispose();
            mainPanel = null;
        }
        // release the rest of the elements
        title = null;
        sliderFrame = null;
        ok = null;
        back = null;

        // if the selected value is not null the value
        // selected but not set yet
        if (selectedValue != null) {
            setBrightness(selectedValue.intValue());
            selectedValue = null;
        }
    }

    /**
     * Save the selected properties
     */
    private void saveConfiguration() {
        ConfigNode rootConfigNode = super.getConfig();

        // check if the slider values differ from the starting values

        // brightness
        if (sliderFrame.isModified()) {
            // The slider value is narrowed to a byte; 30..100 fits, and it is stored as Byte so
            // that getUI can read it back through byteValue.
            selectedValue = new Byte((byte)(sliderFrame.getValue()));
            rootConfigNode.setProperty(CPDisplayConfig.DISPLAY_BRIGHTNESS, selectedValue);
        }

        // The configuration is written back even when nothing changed.
        super.setConfig(rootConfigNode);
    }

    /**
     * Fire an event
     */
    private void fireEvent() {
        if (listener != null)
            listener.event(null, null);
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
        // Synchronizes on the per-instance array that is passed to the provider. The result is
        // null while no ResourceProvider is tracked.
        synchronized(resourceType) {
            if (Activator.resourceProvider != null)
                resource=Activator.resourceProvider.getString(resourceType, key, params);
        }
        return resource;
    }

    /**
     * Set the display brightness
     */
    final void setBrightness(int value) {
        AtmelHandler atmelHandler = cpDisplay.getAtmelHandler();
        if (atmelHandler != null)
            atmelHandler.setBacklightDisplay(value);
    }

    // ************************************************************************************
    // Customized configuration stuff
    // ************************************************************************************

    public void addCloseListener(EventListener listener) {
        this.listener = listener;
    }

    public KPanel getUI() {
		checkEmptyRoot();

        // The override means disposing the panel from outside also applies a brightness that is
        // still pending.
        mainPanel = new KPanel((LayoutManager)null, "Main display properties panel") {
            /**
             * Dispose this panel
             */
            public void dispose() {
                // if the selected value is not null the value
                // selected but not set yet
                if (selectedValue != null) {
                    setBrightness(selectedValue.intValue());
                    selectedValue = null;
                }
                super.dispose();
            }
        };

        // The panel fills 788x346. The buttons are placed at x 597 with width 191 (597 + 191 =
        // 788), so they sit against the right edge.
        mainPanel.setBounds(0, 0, 788, 346);

        // getApplication returns null when no application manager is tracked, and this method
        // dereferences the result without a check.
        KApplication cpApp = Activator.getApplication("CP-SYS-PREFS", -1);
        // build the appTitle object
        title = new KPageTitle(cpApp.getLocalizedProperty(CPDisplayConfig.TITLE), Insets.getInsets(2, 0, 9, 4));
        title.appendTitle(getCategoryName());

        mainPanel.add(title);

        // build the slider
        sliderFrame = new KSliderFrame();
        //brightness
        sliderFrame.setMin(30);
        sliderFrame.setMax(100);
        sliderFrame.setExtent(1.0);
        // A stored brightness is used when present; otherwise the default is 100, the top of the
        // 30..100 slider range.
        selectedValue = (Number) super.getProperty(new String[1], DISPLAY_BRIGHTNESS);
        if(selectedValue==null) {
            // the brightness must be 100 if not set
            selectedValue=new Byte((byte)100);
        }
        sliderFrame.setValue(selectedValue.byteValue());
        sliderFrame.setHeadline(getResource(CPDisplayConfig.DISPLAY_BRIGHTNESS, null));

        sliderFrame.setLocation(0,81);
        sliderFrame.setChangeListener(this);

        mainPanel.add(sliderFrame);

        back = new KPushButton("", false, true);
        // Back sits one button height plus the gap above OK: 297 - 5 - 49 = 243.
        back.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - BUTTON_VERTICAL_GAP - BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
        back.setText(getResource(BACK, null));
        back.addKActionListener(this);
        mainPanel.add(back);

        ok = new KPushButton("", false, true);
        ok.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
        ok.setText(getResource(OK, null));
        ok.addKActionListener(this);
        mainPanel.add(ok);

        return mainPanel;
    }

    public String getCategoryName() {
        return getResource(TITLE, null);
    }

    /**
     * Set the brightness when changed
     */
    public void stateChanged(ChangeEvent e) {
        // Moving the slider applies the brightness straight away as a preview; only OK writes it
        // into the configuration.
        setBrightness((int)Math.round(sliderFrame.getValue()));
    }

    public void longPress(KAction action) {

    }

    public void risingEdge(KAction action) {

    }

    /**
     * A long release is treated the same as a short one.
     */
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    /**
     * Save and close
     */
    public void releasedShort(KAction action) {
        PComponent source = action.getSource();
        // get the clicked button
        if (source.equals(ok)) {
            saveConfiguration();
            // dispose() runs after saveConfiguration has set selectedValue, so the saved
            // brightness is also applied. Back applies the value that was loaded when the UI
            // opened.
            dispose();
            fireEvent();
        } else if (source.equals(back)) {
            dispose();
            fireEvent();
        }
    }
}
