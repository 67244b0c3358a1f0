/*
 * Builds an 800-by-45 status bar for the shell and places its tiles at fixed absolute x positions
 * worked out from a 1-based slot index from 1 to 14. A clock covers slots 1 and 2, the messages
 * toggle button sits in slot 8, simulated presence sits in slot 13, and components added through
 * addPlugin take the slot their plugin reports. The boolean array availablePlugins records which
 * slots are occupied, and paint draws a vertical separator between each pair of occupied
 * neighbours. Pressing either toggle button opens a popup menu above it. Choosing a messages entry
 * opens the matching application through the shell, and choosing the simulated presence entry
 * flips that state and saves it to the service configuration. Message counters passed to
 * addUserMessage add, relabel or remove messages menu entries.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.app.shell.MessageType;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import java.util.Date;

/**
 * Status bar of the shell.
 * 
 */
public class KStatusbarImpl extends KPanel implements KStatusBar, KActionListener, KSections,
		KImages, MouseListener {

	/* constants for button size */
	public static final Dimension BUTTON_SIZE = Dimension.getDimension(46, 45);

	/* resource IDs */
	public static final String PLAY_SCENE = "SIM_PRESENCE_PLAY";
	public static final String RECORD_SCENE = "SIM_PRESENCE_RECORD";
	public static final String OPEN_EMAIL = "OPEN_EMAIL";
    public static final String OPEN_IMAGE_MEMO = "OPEN_IMAGE_MEMO";
    public static final String OPEN_VOICE_MEMO = "OPEN_VOICE_MEMO";
    public static final String OPEN_DES_HISTORY = "OPEN_DES_HISTORY";

	/**
	 * Top offset of every tile inside the bar; separators start one pixel below it.
	 */
	public static final int PLUGIN_Y = 8;	

	public static final int PLUGIN_HEIGHT = 45;

	// registered indexes go from 1 to 14; they also include empty spaces, for which there are
	// no plugins. The plugins are placed one after another starting at index 1, with absolute sizes per plugin
	private static int getPluginSize (int index) {
		// Slot widths: slot 1 is 137, slot 2 is 86, slot 3 is 84 and slots 4 to 14 are 46, the
		// BUTTON_SIZE width; any other index gets width 0.
		if (index < 1 || index > 14)
			return 0;
		switch (index)
		{
		case 1: return 137;
		case 2: return 86;
		case 3:  return 84;
		default: return 46;
		}	
	}
	
	// the positions are absolute
	private static int getPluginXPosition (int index) {
		// Out-of-range slots are placed at 800, the width the constructor gives the bar.
		if (index < 1 || index > 14)
			return 800;
		int x=0;
		// Each earlier slot adds its width minus one, so neighbours share one pixel column, where
		// the separator is drawn. Example: slot 3 is at 136 + 85 = 221, slot 8 at 484 and slot 13
		// at 709.
		for (int i=1;i < index; i++)
			x+=getPluginSize(i)-1;		
		return x;
	}
	
	
	/**
	 * Occupancy per slot, 0-based: element i stands for slot i + 1, so messages (slot 8) use index
	 * 7, the login status (slot 6) uses index 5 and simulated presence (slot 13) uses index 12.
	 */
	protected boolean[] availablePlugins = new boolean[14];
	
	private KClock clock;
	
	/* Simulated Presence components */
	protected KToggleButton simPresenceButton;
	protected KMenu simPresenceMenu;
	protected Image simPresencePlay;
	protected Image simPresenceRecord;
	
	protected KToggleButton messagesButton;
	protected KMenu messagesMenu;
	protected Image messages;
	
	// CPConfigurable for the simulated presence service
	private CPConfigurable simPresenceService;
	
	private Color verticalSeparator;

    /*
	 * The shell.
	 */
	protected KShellImpl shell;

	private Color highlightColor;
	
	/**
	 * Creates the status bar with the clock.
	 *
	 * @param shell - the KShell implementation.
	 */
	public KStatusbarImpl(KShellImpl shell) {
		super(null, "StatusBar");

		this.shell = shell;

		setSize(800, 45);
		// The highlight colour is reused for separators, pressed button backgrounds and the clock,
		// so it is read before the clock and the buttons are created.
		highlightColor = LookAndFeel.getLFColor("StatusBar", "Highlight Background"); //$NON-NLS-1$
		verticalSeparator = highlightColor;
		
		// The bar listens to its own mouse releases and to the clock's, so a release on either
		// closes any open status bar menu.
		addMouseListener(this);

		for (int i = 0; i < availablePlugins.length; i++)
			availablePlugins[i] = false;
		
		// The clock gets this bar as its owner and is started before its UI is added.
		clock = new KClock(this, highlightColor);
		clock.start();

		// Add status bar's component
		PComponent clockGUI = clock.getUI();
		// Width 222 spans slots 1 and 2 (x 0 to 221), which is why both slots are marked occupied
		// below.
		clockGUI.setBounds(0,PLUGIN_Y, 222, PLUGIN_HEIGHT);
		clockGUI.addMouseListener(this);
		add(clockGUI);	
		
		availablePlugins[0] = true;
		// and the presets for the bar
		availablePlugins[1]=true;
		
		initShellContainers();
	}

	public Color getSeparatorColor() {
		return verticalSeparator;
	}
	
	/*
	 * Initializes the other status bar containers.
	 */
	private void initShellContainers() {		
		// Creates simulated presence button
		simPresenceRecord = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_simulate_record"); //$NON-NLS-1$
		simPresencePlay = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_simulate_act"); //$NON-NLS-1$

		// Create simulated presence button
		simPresenceButton = createContainer(simPresenceRecord, simPresencePlay);
		// Both toggle buttons start hidden: simulated presence is shown by
		// updateSimulatedPresence, and messages by addUserMessage.
		simPresenceButton.setPressedBackground(highlightColor);
		// Slot 13 resolves to x = 709.
		simPresenceButton.setLocation(getPluginXPosition(13),PLUGIN_Y);
		simPresenceButton.setVisible(false);	
		add(simPresenceButton);
		// Create menu for simulated presence
		initSimulatedMenu();
		
		// Creates messages button
		messages = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_message"); //$NON-NLS-1$

		// Create messages button
		messagesButton = createContainer(messages, messages);
		messagesButton.setPressedBackground(highlightColor);
		// Slot 8 resolves to x = 484.
		messagesButton.setLocation(getPluginXPosition(8),PLUGIN_Y);
		messagesButton.setVisible(false);	
		add(messagesButton);
		// Create menu for messages 
		initMessagesMenu();
	}
	
	private void initSimulatedMenu() {
		// The menu holds exactly one entry, which changeSimPresenceState replaces at index 0 on
		// every state change; it starts with the play label.
		simPresenceMenu = new KMenu();
		simPresenceMenu.addMenu(getLocalizedProperty(PLAY_SCENE));
		simPresenceMenu.addActionListener(this);
	}
	
	private void initMessagesMenu() {
		// Starts empty; addUserMessage inserts one entry per message type with a non-zero counter.
		messagesMenu = new KMenu();
		messagesMenu.addActionListener(this);		
	}

	/*
	 * Creates the messages or simulated presence tile.
	 * 
	 * @param normal 	- shown when the button is up
	 * @param toggled	- shown when the button is toggled
	 * 
	 * @return the created container.
	 */
	private KToggleButton createContainer(Image normal, Image toggled) {

		KToggleButton result;
		
		result = new KToggleButton();
		result.setManualMode(true);
		result.setFocusPainted(false);
		result.setTextMoveable(false);
		result.setIconMoveable(false);
		result.setBorderPainted(false);
		// Fixed at 46 by 45, the same width getPluginSize gives slots 4 to 14.
		result.setSize(BUTTON_SIZE);
		result.setPreferredSize(BUTTON_SIZE);
		result.setMinimumSize(BUTTON_SIZE);
		result.setMaximumSize(BUTTON_SIZE);

		result.setType(1);
		result.setNormalImage(normal);
		result.setToggledImage(toggled);
		// Registering the bar as listener routes releases of both buttons to releasedShort and
		// releasedLong.
		result.addKActionListener(this);

		return result;
	}

	/**
	 * Frees all shell status bar memory.
	 */
	public void dispose() {		
		// Children are detached first, then each owned component is disposed and its reference
		// cleared; the clock-backed update methods check for null and so do nothing afterwards.
		removeAll();

		if (clock != null) {
			clock.dispose();
			clock = null;
		}
		
		if (simPresenceButton != null) {
			simPresenceButton.dispose();
			simPresenceButton = null;
		}
		
		if (simPresenceMenu != null) {
			simPresenceMenu.dispose();
			simPresenceMenu = null;
		}

		simPresencePlay = null;
		simPresenceRecord = null;
		simPresenceService = null;
		
		if (messagesButton != null) {
			messagesButton.dispose();
			messagesButton = null;
		}
		
		if (messagesMenu != null) {
			messagesMenu.dispose();
			messagesMenu = null;
		}
		
		messages = null;		
		super.dispose();
	}

	/*
	 * Shows/hides the given menu.
	 * 
	 * @param button  - the button that invoked the menu.
	 * @param menu 	  - the menu.
	 */
	private void showMenu(KToggleButton button, KMenu menu) {

		// Before the messages menu opens, the entries for each of these four application types get
		// their access level refreshed from the shell.
		if (menu == messagesMenu){ 
			// check if there are apps whose access level has changed
			checkAccessLevels("CP-MAIL");
			checkAccessLevels("CP-GFXMSG");
			checkAccessLevels("CP-VOICEMSG");
			checkAccessLevels("CP-DES");
		}
		else if (menu == simPresenceMenu ) {
			// USER_LEVEL must be a Byte or absent: null leaves the entry's access level unchanged,
			// and any other type throws ClassCastException.
			Byte level = (Byte) getSimPresenceProperty("USER_LEVEL");
			if (level != null)
				simPresenceMenu.setAccessLevel(level.intValue(), 0);
		}
		
		// Clearing the selection makes releasedShort ignore the menu until the user picks an entry
		// again.
		menu.setSelectedIndex(-1);

		PComponent desktop = Env.getShared().getCurrentDesktop();
		// The button's origin is converted to desktop coordinates and the menu's bottom edge is
		// placed on the button's top; in right-to-left layout the right edges line up. Example: a
		// button at desktop x 484, 46 wide, with a 200-wide menu gives x 330.
		Point p = PGUIUtilities.convertPoint(button, 0, 0, desktop);
		Dimension size = menu.getMinimumSize();

		menu.initLocation(menu.isRightToLeft() ? p.x + button.getWidth() - size.width : p.x, p.y - size.height);
		// Toggling visibility means a second press on the same button closes the menu.
		menu.setVisible(!menu.isVisible());
	}

	public void longPress(KAction action) {
	}

	public void risingEdge(KAction action) {
	}

	/**
	 * A long release only opens the buttons' menus; menu selections are handled in releasedShort.
	 */
	public void releasedLong(KAction action) {
		PComponent source = (PComponent)action.getSource();
		if (source == simPresenceButton) {
			showMenu((KToggleButton)source, simPresenceMenu);
		} else if (source == messagesButton) {					
			showMenu((KToggleButton)source, messagesMenu);
		}
	}
	public void releasedShort(KAction action) {
		PComponent source = (PComponent)action.getSource();
		int actionType = action.getActionType();
		if (source == simPresenceButton) {
			showMenu((KToggleButton)source, simPresenceMenu);
		} else if (source == simPresenceMenu) {
			// Flips the state read from the button's toggle and writes the new state to the
			// service configuration.
			if (simPresenceMenu.getSelectedIndex() != -1) {				
				boolean isActive = simPresenceButton.isToggled();
				changeSimPresenceState(!isActive, true);
			}
		} else if (source == messagesButton) {
			showMenu((KToggleButton)source, messagesMenu);		
		} else if (source == messagesMenu && actionType != 10) {
			// mark the app to be opened
			int selected = messagesMenu.getSelectedIndex();
			if (selected == -1)
				return;
			// The entry's application type names the application the shell opens, with instance
			// -1.
			String selectedAppType = ((KMenuItem)messagesMenu.getMenuAt(selected)).getApplicationType();
			try {
				// For DES the system property cp.des.open.history is set only while
				// showApplication runs; the finally block clears it even if opening throws.
				if(selectedAppType == "CP-DES")
					System.setProperty("cp.des.open.history", "true");
				// then have it opened
				shell.showApplication(selectedAppType, -1);
			}
			finally {
				if(selectedAppType == "CP-DES")
					System.setProperty("cp.des.open.history", "false");
			}
		}
	}	

	public void addSystemMessage(MessageType type, Date date, int time) {
	}

	public void addUserMessage(MessageType messageType) {
		if (messageType == null)
			return;
		int msgCount = messageType.getCounter();
		// A zero counter removes the first entry of that type; once the menu is empty the button
		// is hidden and slot 8 is marked free, which also drops its separators.
		if (msgCount == 0) {
			for (int i = 0; i < messagesMenu.getMenuCount(); i++){
				KMenuItem menu = (KMenuItem)messagesMenu.getMenuAt(i);
				if (isMsgTypeEqual2AppType(messageType.getType(), menu.getApplicationType())) {
					messagesMenu.removeMenuAt(i);
					break;
				}
			}
			if (messagesMenu.getMenuCount() == 0) {
				messagesButton.setVisible(false);					
				availablePlugins[7]=false;
			}
			return;
		}
		messagesButton.setVisible(true);					
		availablePlugins[7]=true;
		int msgType = messageType.getType();
		KMenuItem currentMenu = null;
		for (int i = 0; i < messagesMenu.getMenuCount(); i++){
			KMenuItem menu = (KMenuItem)messagesMenu.getMenuAt(i);
			if (isMsgTypeEqual2AppType(msgType, menu.getApplicationType())) {
				currentMenu = menu;
				break;
			}
		}
		
		// An existing entry only has its label refreshed with the new count; otherwise a new entry
		// is inserted at the type's fixed position from getMenuIndex.
		if (currentMenu != null) {
			currentMenu.setText(getMessage(msgType, msgCount));
		} else {
			currentMenu = getMenuItem(msgType, msgCount);
			messagesMenu.insertMenu(currentMenu, getMenuIndex(msgType));
		}
		
	}
	
	/**
	 * Message types map to applications as 5 mail, 6 image memo, 7 voice memo and 9 DES; any other
	 * type matches no entry, so it is never found or removed.
	 */
	private boolean isMsgTypeEqual2AppType(int msgType, String appType){
		boolean result = false;
		switch (msgType) {
		case 5 : result = "CP-MAIL".equals(appType); break;
		case 6 : result = "CP-GFXMSG".equals(appType); break;
		case 7 : result = "CP-VOICEMSG".equals(appType); break;
		case 9 : result = "CP-DES".equals(appType); break;
		}
		
		return result;
	}
	
	/**
	 * Returns null for any type other than 5, 6, 7 and 9.
	 */
	private String getMessage(int msgType, int msgCount){
		String result = null;
		switch (msgType) {
		case 5 : 
			result = getLocalizedProperty(OPEN_EMAIL, new Object[] { new Integer(msgCount) });
			break;
		case 6 :
			result = getLocalizedProperty(OPEN_IMAGE_MEMO, new Object[] { new Integer(msgCount) });
			break;
		case 7 :
			result = getLocalizedProperty(OPEN_VOICE_MEMO, new Object[] { new Integer(msgCount) });
			break;
		case 9 :
			result = getLocalizedProperty(OPEN_DES_HISTORY, new Object[] { new Integer(msgCount) });
			break;
		}
		
		return result;
	}
	
	private KMenuItem getMenuItem(int msgType, int msgCount){
		// Entries get instance id -1, the id that checkAccessLevels(String) matches.
		KMenuItem result = new KMenuItem(this.getMessage(msgType, msgCount));
		switch (msgType) {
		case 5 : result.setApplicationInfo("CP-MAIL", -1); break;
		case 6 : result.setApplicationInfo("CP-GFXMSG", -1); break;
		case 7 : result.setApplicationInfo("CP-VOICEMSG", -1); break;
		case 9 : result.setApplicationInfo("CP-DES", -1); break;
		}
		return result;
	}
	
	private int getMenuIndex(int msgType){
		// Mail goes first, image and voice memos both at 1 and DES at 2; other types get 100.
		int result = 100;
		switch (msgType) {
		case 5 : result = 0; break;
		case 6 : result = 1; break;
		case 7 : result = 1; break;
		case 9 : result = 2; break;
		}
		return result;
	}

	public void hideFlyoutMenu() {
	}

	public void showFlyoutMenu(int position) {
	}
	
	public void updateAccessControl(boolean logged) {
	}
	
	/*
	 * Changes the picture when IR remote control is (de)activated
	 */
	public void updateIRRemoteControl(boolean active) {
		KStatusBarPlugin deviceInfo = shell.getDeviceInfo();
		if (deviceInfo == null)
			return;
		Image image = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", active ? "CP_SB_info-IR" : "CP_SB_info"); //$NON-NLS-1$ //$NON-NLS-2$
		// The device info component must be a KPushButton, or the cast throws ClassCastException.
		KPushButton button = ((KPushButton) deviceInfo.getStatusComponent());
		button.setIcon(image);

		// When switching on, the calling thread sleeps for 100 ms; an interrupt ends the wait
		// early and is ignored.
		if(active){
			try {
				//Do sleep
				Thread.sleep(100);
				}
			catch(InterruptedException ex) {}
		}
	}

	public void updateRemotePCControl(boolean active) {
		KStatusBarPlugin deviceInfo = shell.getDeviceInfo();
		if (deviceInfo == null)
			return;
		Image image = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", active ? "CP_SB_remote" : "CP_SB_info"); //$NON-NLS-1$ //$NON-NLS-2$
		KPushButton button = ((KPushButton) deviceInfo.getStatusComponent());
		button.setIcon(image);
	}

	public void updateAlarmClock(int absTime) {
		if (clock != null)
			clock.setAlarm(absTime);
	}

	public void updateShortTimers(int timerTime, int timerId, String displayName) {
		if (clock != null)
			clock.updateShortTimers(timerTime, timerId, displayName);
	}

	public void updateTime() {
		// Time updates pass false and date updates pass true to the clock.
		if (clock != null)
			clock.updateTime(false);
	}
	
	public void updateDate() {
		if (clock != null)
			clock.updateTime(true);
	}
	
	public void updateBabyMinder(boolean active) {
	}

	public void updateMiniPlayer(boolean active, KApplication application) {
	}
	public void updateVolume(int volume) {
	}
	
	public void updateSimulatedPresence(boolean active) {
		// we do not show the plugin if there is no simulated presence service available
		boolean visible = (simPresenceService != null && simPresenceService.getConfig()!=null) ;
		simPresenceButton.setVisible(visible);
		availablePlugins[12]=visible;
		if (!visible && simPresenceMenu.isVisible())
			simPresenceMenu.setVisible(false);
		// Applies the state to the button and the menu without writing it back to the
		// configuration.
		changeSimPresenceState(active, false);
	}
	
	private Object getSimPresenceProperty(String propName) {
		if (simPresenceService == null)
			return null;
		ConfigNode simConfig = simPresenceService.getConfig();
		if (simConfig != null) {
			Object propValue = simConfig.getProperty(propName);			
			return propValue;
		}
		return null;		
	}
	
	protected boolean getSimPresenceState() {
		Object simActiveObj = getSimPresenceProperty("ACTIVE");
		// Anything but a Boolean ACTIVE property, including a missing service or configuration,
		// counts as inactive.
		if (simActiveObj instanceof Boolean) {
			return ((Boolean)simActiveObj).booleanValue();
		}
		return false;
	}
	
	private void changeSimPresenceState(boolean active, boolean saveConfig) {
		// The active state offers the record label and the inactive state the play label; the
		// button's toggle mirrors the state.
		simPresenceMenu.removeMenuAt(0);
		String menuItem = active ? RECORD_SCENE : PLAY_SCENE;
		simPresenceMenu.addMenu(getLocalizedProperty(menuItem));
		simPresenceButton.setToggled(active);		
		if (saveConfig) {
			// Saving needs a non-null service; a null configuration skips the save, and otherwise
			// ACTIVE is written and the node is handed back through setConfig.
			ConfigNode simConfig = simPresenceService.getConfig();			
			if (simConfig != null) {
				simConfig.setProperty("ACTIVE", new Boolean(active));
				simPresenceService.setConfig(simConfig);
			}
		}
	}	
	
	public void setSimPresence(CPConfigurable service) {
		simPresenceService = service;
    	// The initial state comes from the service's ACTIVE property.
    	updateSimulatedPresence(getSimPresenceState());
	}
	
	public void addPlugin(KStatusBarPlugin plugin) {
		
		PComponent pluginComp = plugin.getStatusComponent();
		int pIndex = plugin.getStatusbarPosition();
		
		// A null component is rejected, while a disposed one is only logged and is still added.
		if (pluginComp == null) {
			Logger.error("StatusBar: null component of plugin: " + plugin); //$NON-NLS-1$
			return;
		}
		
		if (pluginComp.isDisposed()) {
			Logger.error("StatusBar: cannot add disposed component of plugin: " + plugin); //$NON-NLS-1$
		}
		
		// set it on absolute position
		pluginComp.setBounds(getPluginXPosition(pIndex), PLUGIN_Y, getPluginSize(pIndex), PLUGIN_HEIGHT);
		
		availablePlugins[pIndex-1]=true;
		add(pluginComp);
		repaint();
		if (Logger.isDebugOn())
			Logger.debug("added status plugin: " + plugin + ", component: " + pluginComp + " at " + pluginComp.getBounds()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public void removePlugin(KStatusBarPlugin plugin) {		

		PComponent pluginComp = plugin.getStatusComponent();
		int pIndex = plugin.getStatusbarPosition();
		
		// Clears the slot even when the component is null; the position must again be between 1
		// and 14.
		availablePlugins[pIndex-1]=false;
		if (pluginComp != null) {
			pluginComp.removeMouseListener(this);
			remove(pluginComp);
		}
		repaint();
	}
	
	public void paint(Graphics g) {
		// check if there is a logged user info
		KStatusBarPlugin plugin = shell.getLoginStatus();
		// Slot 6 counts as occupied only while the login component exists and is visible, so it is
		// re-evaluated on every paint.
		availablePlugins[5] = (plugin != null && plugin.getStatusComponent() != null && plugin.getStatusComponent().isVisible());
		if ( verticalSeparator != null )
			g.setColor(verticalSeparator);
		// each pair of neighbouring plugins is checked, so the last element is only a right neighbour
        for (int i=0; i < availablePlugins.length-1;i++) {
        	// Example: with messages (index 7) and a plugin in slot 9 (index 8) both present, i =
        	// 7 draws at getPluginXPosition(9) = 529.
        	if ( ! (availablePlugins[i] && availablePlugins[i+1]) )
        		continue;
        	// the separator is drawn at the start of the right plugin, whose 1-based index is i+2
        	drawSeparator(g, getPluginXPosition(i+2));
        }
        // finally, make the separator at the right edge
        drawSeparator(g, getWidth() - 1);
		super.paint(g);
	}

    private void drawSeparator(Graphics g, int x) {
		// Lines run from y 9 down to y 54.
		g.drawLine(x, PLUGIN_Y + 1, x, 54);		
    }
    
	/*
	 * Gets the localized label from the bundle.
	 * 
	 * @param name - the resource name.
	 * 
	 * @return the resource value.
	 */
	protected String getLocalizedProperty(String name) {
		// The shell must also be a KApplication, or the cast throws ClassCastException.
		return ((KApplication)shell).getLocalizedProperty(name);
	}
	
	/*
	 * Gets the localized label from the bundle.
	 * 
	 * @param name - the resource name.
	 * @param parms - params passed into message.
	 * 
	 * @return the resource value.
	 */
	protected String getLocalizedProperty(String name, Object[] parms) {
		return ((KApplication)shell).getLocalizedProperty(name, parms);
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.zennotec.cp.app.shell.KStatusBar#resetResources()
	 */
	public void resetResources() {
		if (clock != null)
			clock.resetResources();
	
	}
	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	/*
	 * Clicking on the statusbar when any of the menus is shown does not deactivate the menu
	 * if not handled by each component of the statusbar 
	 */
	public void mouseReleased(MouseEvent e) {
		// Closes whichever status bar menu is open when a release reaches the bar or the clock.
		KMenu.deactivateCurrentStatusBarMenu();
	}
	
	protected void checkAccessLevels(String appType) {
		// Needs the shell to be an ApplicationManagerImpl; entries are matched with instance id
		// -1.
		KApplication app = ((ApplicationManagerImpl)shell).getApplication(appType, -1);
		checkAccessLevels(app, appType, -1);
	}
	
	/**
	 * Every messages entry with the same application type and instance id takes the application's
	 * access level, and the clock gets the same check; a null application changes nothing, not
	 * even the clock.
	 */
	public void checkAccessLevels(KApplication app, String appType, int instanceId) {
		if (app == null)
			return;
		for (int i = 0; i < messagesMenu.getMenuCount(); i++){
			KMenuItem menuItem = (KMenuItem)messagesMenu.getMenuAt(i);
			if (appType.equals(menuItem.getApplicationType()) && menuItem.getInstanceId() == instanceId)
				messagesMenu.setAccessLevel(app.getAccessLevel(), i);
		}
		if (clock != null)
			clock.checkAccessLevels(app, appType, instanceId);
	}
	

}
