package com.zennotec.cp.app.faultalarm.impl.gui;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.faultalarm.impl.FAMLogic;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

/**
 * Controller for the full screen version of the FaultAlarm Application.
 *
 */
public class FAMFullScreenView extends KFullScreenApplication {

    // Width of the view.
	/**
	 * Width of the Fault Alarm view.
	 */
	public static final int PANEL_WIDTH = 788;

    // Height of the view
	/**
	 * Height of the Fault Alarm view.
	 */
	public static final int PANEL_HEIGHT = 319;
	
    // Settings Buttons Width and Height
	/**
	 * Width of the Fault Alarm view buttons.
	 */
	public static final int BUTTON_WIDTH = 191;

	/**
	 * Height of the Fault Alarm view buttons.
	 */
	public static final int BUTTON_HEIGHT = 49;
	/**
	 * Y-Position of the last button
	 */
	public static final int BUTTON_LAST_Y = 270;
	/**
	 * X-Position of the button.
	 */
	public static final int BUTTON_X = 597;
	
	// Panels for displaying overview and settings.
    private KPanel applicationPanel;
	private KPageTitle pageTitle;
	private OverviewGUI overviewGUI;
	private SettingsGUI settingsGUI;
	private String name;
	private String titleSettings;
	private FAMLogic logic;


    /**
	 * Constructs a view with the specified <code>appType</code> and the specified 
     * <code>logic</code>.
     * 
     * @param appType
     * 	Type of the full screen application.
     * @param logic
     *  The {@link FAMLogic} which maintains the main functions.
	 */
	public FAMFullScreenView(String appType, FAMLogic logic) {
		super(appType);
		this.logic = logic;
		// The name starts out null so that getName loads the localized title lazily on its first
		// call and caches it.
		this.name = null;
	}
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#getName()
     */
    public String getName() {
        if (this.name == null) {
        	this.name = getLocalizedProperty("TITLE");
        }
        return this.name;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#getUI()
     */
    public PComponent getUI() {
        // This returns null until init has built the panel.
        return this.applicationPanel;
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#init()
     */
    public void init() {
        // Initialize the page title.
        this.pageTitle = new KPageTitle(getName());
        // The overview panel is shown first; it is hidden when the button
        // "Settings" is pressed.

        // Initialize both gui components.
        this.overviewGUI = new OverviewGUI(this, this.logic);
        // Both GUIs are built before their panels are fetched, because getUI returns a panel that
        // the constructor creates.
        this.settingsGUI = new SettingsGUI(this, this.logic);

        KPanel overviewPanel = this.overviewGUI.getUI();
        KPanel settingsPanel = this.settingsGUI.getUI();
        
        // Set the visibility of the settings panel to false.
        settingsPanel.setVisible(false);

        // Place both panels below the page title.
        int y = this.pageTitle.getHeight();
        // Both panels share the same bounds below the title and are switched purely by visibility,
        // so exactly one of them should be visible at a time.
        overviewPanel.setBounds(0, y, PANEL_WIDTH, PANEL_HEIGHT);
        settingsPanel.setBounds(0, y, PANEL_WIDTH, PANEL_HEIGHT);

        
        // add page title, overview and settings panel to our application panel
        this.applicationPanel = new KPanel(null, "FaultAlarm - Application Panel"); 
        this.applicationPanel.add(this.pageTitle);
        this.applicationPanel.add(overviewPanel);
        this.applicationPanel.add(settingsPanel);

        // The latest messages are loaded with the highlight reset to the first row. This happens
        // before the view is registered with the logic.
        this.overviewGUI.setOldMessages(false, false);

        // Set the reference GUI for the logic
        this.logic.setView(this);


    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#dispose()
     */
    public void dispose() {
        super.dispose();
        this.overviewGUI.dispose();
        this.settingsGUI.dispose();
        // The view is unregistered from the logic, so the logic stops calling back into GUIs that
        // have been disposed.
        this.logic.setView(null);
        this.applicationPanel.dispose();
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#activate()
     */
    public void activate() {
        // There is nothing to do.

    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#deactivate()
     */
    public void deactivate() {
        // There is nothing to do.
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#handleRequest(int, java.lang.Object)
     */
    public void handleRequest(int dpId, Object objectValue) {
        // There is no DP to update.
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.KFullScreenApplication#getState()
     */
    public StateNode getState() {
		StateNode appNode = new StateNode();
        appNode.setName(getType());
		
        // Button states are recorded as pressed only while the overview is visible. Otherwise
        // every button is reported as not pressed.
        boolean visible = this.overviewGUI.getUI().isVisible();
        // Fetch the state of Overview panel
		this.overviewGUI.getState(appNode, visible);
		return appNode;
    }

    /**
     * Settings were performed, hide the overview and change the title of the application.
     */
    public void settingsPerformed() {
    	// The settings title is loaded once and cached.
    	if (this.titleSettings == null) {
    		this.titleSettings = getLocalizedProperty("Title.Settings");
    	}
        // Update the Application title
        this.pageTitle.appendTitle(this.titleSettings);
        // Fill the table
        this.settingsGUI.setSettings();
        // Replace the panel.
        this.overviewGUI.getUI().setVisible(false);
        this.settingsGUI.getUI().setVisible(true);
    }

    /**
     * The overview was selected, hide the settings and refresh all messages. Change also the 
     * title of the application.
     */
    public void overviewPerformed() {
        //Update the Application title
        this.pageTitle.removeLastTitle();
        // Reload the messages.
        this.overviewGUI.refreshMessages();
        // Replace the panel
        this.settingsGUI.getUI().setVisible(false);
        this.overviewGUI.getUI().setVisible(true);
    }

    /**
     * Refreshes the shown messages if the overview is visible. The settings panel
     * is not refreshed, because it does not show the messages.
     */
    public void refreshMessages() {
    	// A refresh is skipped while settings are shown. overviewPerformed reloads the list when
    	// the user switches back.
    	if (this.overviewGUI.getUI().isVisible()) {
    		this.overviewGUI.refreshMessages();
    	}
    }
}
