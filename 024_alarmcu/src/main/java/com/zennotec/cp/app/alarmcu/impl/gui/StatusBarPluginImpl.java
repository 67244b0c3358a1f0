/*
 * Supplies a status bar button whose icon shows whether the alarm is armed, ready to arm or
 * blocked, and a popup menu opened by pressing it. The menu holds an arm/disarm item, present only
 * while arming is possible, ahead of an entry that opens the alarm screen through the service
 * found by the tracker. Choosing arm/disarm hands over to PinManager, which shares this object's
 * lock. The constructor registers the object as a KStatusBarPlugin service, and dispose
 * unregisters it and releases the GUI parts.
 */
package com.zennotec.cp.app.alarmcu.impl.gui;

import com.zennotec.cp.app.alarmcu.impl.Circuit;
import com.zennotec.cp.app.alarmcu.impl.Logic;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class StatusBarPluginImpl implements KStatusBarPlugin, KActionListener {

	private Logic logic;
	private ServiceTracker tracker;
	private ServiceRegistration statusbarPluginService;

	private PinManager pinManager;
	
	//status bar plugin variables:
	private KPushButton statusButton;
	private KMenu menu;
	private KMenuItem armMenuItem;
	
	private Image armImage;
	private Image disarmImage;
	private Image readyImage;
	private String armText;
	private String disarmText;
	
	/**
	 * Single monitor shared with PinManager; every public entry point checks isDisposed under it.
	 */
	private Object lock;
	private boolean isDisposed;
	private final KApplication app;
	private KMenuItem openMenuItem;
	
	/**
	 * Images and localized texts are loaded once here; the service is registered last, after every
	 * field is set, so the framework sees a fully built plugin.
	 */
	public StatusBarPluginImpl(final BundleContext bc, final KApplication app, final Logic logic) {
		this.app = app;
		this.logic = logic;
		
		lock = new Object();
		isDisposed = false;
		
		//the status bar component
		armImage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_alarm-control_act");
		disarmImage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44_dis", "CP_SB_alarm-control_inact_dis");
		readyImage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_alarm-control_inact");
		armText = app.getLocalizedProperty("Button.Arm");
		disarmText = app.getLocalizedProperty("Button.Disarm");
		statusButton = new KPushButton();
		statusButton.addKActionListener(this);
		
		// Created without text; refresh sets "Arm" or "Disarm" and decides whether the item is in
		// the menu.
		armMenuItem = new KMenuItem(null);
		
		String openText = app.getLocalizedProperty("Button.Open.Application");
		
		menu = new KMenu();
		openMenuItem = new KMenuItem(openText);
		menu.addMenu(openMenuItem);		
		menu.addActionListener(this);
		
		pinManager = new PinManager(app, logic, lock);
		
		tracker = new ServiceTracker(bc, ApplicationManager.class.getName(), null);
		tracker.open();
		statusbarPluginService = bc.registerService(KStatusBarPlugin.class.getName(), this, null);
	}

	public void refresh() {
		synchronized (lock) {
			if (isDisposed)
				return;
	
			boolean isArmed = logic.isArmed();
	
			Circuit[] circuits = logic.getCircuits();
			boolean isArmEnabled = true;
			// Arming is blocked while disarmed if any monitored circuit reports state 0; when
			// armed the flag stays true so the item remains available for disarming.
			if (!isArmed) {
				//see if the CU can be set to armed state
				for (int i = 0; i < circuits.length; i++) {
					if (circuits[i].getState() == 0 && circuits[i].isCircuitMonitored()) {
						isArmEnabled = false;
						break;
					}
				}
			}
			((AbstractButton) statusButton).setIcon(isArmed ? armImage : (isArmEnabled ? readyImage : disarmImage));
	
			((KLabel) armMenuItem).setText(isArmed ? disarmText : armText);
			// The item is inserted at index 0, which releasedShort depends on: with two entries,
			// index 0 is arm/disarm. Example: disarmed with a monitored circuit at state 0 gives
			// the blocked icon and removes the item, leaving only the open entry at index 0.
			int index = menu.indexOf(armMenuItem);
			if (isArmEnabled) {
				//add to the menu
				if (index == -1)
					menu.insertMenu(armMenuItem, 0);
			}
			else {
				//remove from the menu
				if (index != -1)
					menu.removeMenuAt(index);
			}
		}
		
	}

	public PComponent getStatusComponent() {
		return statusButton;
	}
	
	public int getStatusbarPosition() {
		return 12;
	}
	
	public void dispose() {
		synchronized (lock) {
			if (isDisposed)
				return;
			// pinManager.dispose below takes the same lock again, which Java monitors allow on the
			// owning thread.
			isDisposed = true;
			
			//dispose the tracker
			tracker.close();
			tracker = null;
			
			if (statusbarPluginService != null) {
				statusbarPluginService.unregister();
				statusbarPluginService = null;
			}
			
			//dispose the pin manager
			pinManager.dispose();
			pinManager = null;

			//release the logic:
			logic = null;
			
			
			// The button is disposed only if it has not already been disposed elsewhere.
			if (statusButton != null && !((PComponent) statusButton).isDisposed())
				statusButton.dispose();
			statusButton = null;

			
			menu.dispose();
			menu = null;
			armMenuItem.dispose();
			armMenuItem = null;
		}
	}
	
	private void showMenu(KPushButton button, KMenu menu) {
		// Clears any earlier selection so the next selection event reflects a fresh choice.
		menu.setSelectedIndex(-1);
		//get the menu size
		PComponent desktop = Env.getShared().getCurrentDesktop();
		Dimension menuDim = ((PComponent) menu).getMinimumSize();
		
		// Converts the button origin shifted up by the menu height into desktop coordinates,
		// placing the menu just above the button.
		Point p = PGUIUtilities.convertPoint(button, 0, 0 - menuDim.height, desktop);
		Dimension size = ((PComponent) button).getMinimumSize();
		// In right-to-left layout the menu's right edge is aligned with the button's right edge
		// instead of the left edges.
		menu.initLocation( (((PComponent) menu).isRightToLeft() ? p.x + button.getWidth() - menuDim.width : p.x), p.y);

		// Toggles visibility, so pressing the button while the menu is open closes it.
		menu.setVisible(!((PComponent) menu).isVisible());
		
		// The pooled geometry objects are returned after use.
		Dimension.recycle(menuDim);
		Dimension.recycle(size);
		Point.recycle(p);
	}
	
	public void hideDialogs() {
		synchronized (lock) {
			if (isDisposed)
				return;
			
			//hide the internal dialogs
			pinManager.hideDialogs();
		}
	}
	
	//----------------------------------------------------------------------
	//----- KActionListener methods -----

	public void longPress(KAction action) { }

	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	public void releasedShort(KAction action) {
		
		PComponent source = action.getSource();
		KShell shell = null;
		synchronized (lock) {
			if (isDisposed)
				return;
			if (source == statusButton) {
				// Each menu item receives the application's current access level before the menu
				// is shown.
				int level = app.getAccessLevel();
				int n = menu.getMenuCount();
				for (int i = 0; i < n; i++) {
					menu.getMenuAt(i).setAccessLevel(level);
				}
				showMenu(this.statusButton, menu);
			}
			else if (source == menu && action.getActionType() == 9) {
				int selected = menu.getSelectedIndex();
				// Two entries means the arm/disarm item is present at index 0; any other
				// selection, or a single-entry menu, opens the application screen.
				if (menu.getMenuCount() == 2 && selected == 0)
					pinManager.armPerformed();
				else
					shell = (KShell) tracker.getService();
			}
		}
		// The screen is shown after the lock is released, so showScreen never runs while holding
		// it.
		if (shell != null)
			shell.showScreen("CP-ALCU",-1);
	}

	public void risingEdge(KAction action) { }


}
