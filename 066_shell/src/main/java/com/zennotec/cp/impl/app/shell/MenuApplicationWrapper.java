package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;

/**
 * Application wrapper for menu applications, whose real application
 * is a KMenuContainer. The real application reference is kept on
 * deactivation so that selectLink can track down menu items within
 * menu applications.
 */
public class MenuApplicationWrapper extends ApplicationWrapper {

	public MenuApplicationWrapper(String appType, int appId, ApplicationFactory factory) {
		super(appType, appId, factory);
	}

	public void setConfig(ConfigNode config) {
		super.setConfig(config);
	}
	
	/**
	 * Called when the configuration for this node changes.
	 */
	protected void configurationUpdated() {
		configurationInitted();
		// The reference survives deactivation, so config changes are passed on to a deactivated
		// menu container too.
		if (super.realApp != null) {
			super.realApp.setConfig(root);
		}
	}
	
	/** 
	 * Deactivates the real application. Both this wrapper and the real
	 * application pass through state 4 while deactivating and end in state 5.
	 */
	public synchronized void deactivate() {
		state = 4;
		if(realApp!=null) {
			// The real application's state is forced around its own deactivate, since it is driven
			// only through this wrapper.
			super.realApp.state = 4;
			super.realApp.deactivate();
			super.realApp.state = 5;
		}
		state = 5;
	}
	
	/**
	 * Select the menu link
	 */
	public boolean selectLink(String appName, int appInstance) {
		// the realApp is a KMenuContainer
		KMenuContainer kmc = (KMenuContainer)super.realApp;
		KMenu menu = kmc.menu;
		KNavButton button = kmc.navButton;
		// if there is a match for the menu button, set it as
		// toggled on.
		if ((appName.equals(button.getApplicationType()) && button.getInstanceId() == appInstance)) {
			((KToggleButton)button).setToggled(true);
			((KToggleButton)button).setManualMode(true);
			return true;
		}

		for (int n = 0; n < menu.getMenuCount(); n++) {
			KMenuItem item = menu.getMenuAt(n);
			String type = item.getApplicationType();
			int instanceId = item.getInstanceId();
			if (appName.equals(type) && instanceId == appInstance) {
				selectMenu(menu, n);
				return true;
			}
		}
		return false;
	}

	/** 
	 * selects the menu
	 * @param itemIndex
	 */
	private void selectMenu(KMenu menu, int itemIndex) {
		KMenu.setSelected(menu, itemIndex);
	}

	/*
	 * @see com.zennotec.cp.app.appmodel.ApplicationWrapper#checkAccessLevels(com.zennotec.cp.app.appmodel.KApplication, java.lang.String, int, com.zalnoren.mgui.gfx.Dimension, com.zalnoren.mgui.gfx.Font)
	 */
	public boolean checkAccessLevels(KApplication app, String appType, int instanceId, Dimension iconSize,
			Font btnFont) {
		
		// Returning false means no level changed and no relayout is needed.
		if (app == null) {
			return false;
		}
		// the realApp is a KMenuContainer
		KMenuContainer kmc = (KMenuContainer)super.realApp;
		KMenu menu = kmc.menu;
		KNavButton button = kmc.navButton;
		
		// if there is a match for the menu button, set the access level
		if ((appType.equals(button.getApplicationType()) && button.getInstanceId() == instanceId)) {
			int oldLevel = ((KToggleButton)button).getAccessLevel();
			int newLevel = app.getAccessLevel();
			((KToggleButton)button).setAccessLevel(newLevel);
			// Size is recalculated even when the level is unchanged; only a real change returns
			// true.
			button.calculateSize(iconSize, btnFont);
			if (oldLevel != newLevel) {
				return true;
			}
			else {
				return false;
			}
		}
		
		for (int n = 0; n < menu.getMenuCount(); n++) {
			KMenuItem item = menu.getMenuAt(n);
			String type = item.getApplicationType();
			int instanceId1 = item.getInstanceId();
			if (appType.equals(type) && instanceId1 == instanceId) {
				// A matching menu item returns false unless the prefs special case applies, so
				// callers see no change for ordinary items.
				menu.setAccessLevel(app.getAccessLevel(), n);
				// In release 1, the menu item of the prefs app gets access level 0
				// and the menu button takes over the level of the prefs app.
				if (appType.equals("CP-SYS-PREFS") && KMenuContainer.isRelease1()) {
					item.setAccessLevel(0);
					((KToggleButton)button).setAccessLevel(app.getAccessLevel());
					button.calculateSize(iconSize, btnFont);
					return true;
				}
			}
		}
		return false;
		
	}
}
