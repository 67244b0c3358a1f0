/*
 * Status-bar plugin showing a login button; a short or long release of it toggles a flyout menu
 * holding a single logout item, and choosing that item calls logout on the PINAccess. The owner
 * registers it as a KStatusBarPlugin service and feeds it the current level through changeLevel.
 * dispose unregisters it and frees the widgets.
 */
package com.zennotec.cp.app.pin.impl;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class KStatusbarPluginLogin implements KStatusBarPlugin, KActionListener
{
	protected KPushButton						pinButton;
	private KMenu 								statusbarFlyout;
	private KMenuItem							logoutMenuItem;
	private PINAccess							pinService;
	private BundleContext						bc;
	private ServiceRegistration 				statusbarPluginService;

	public KStatusbarPluginLogin(PINAccess pinService, BundleContext bc){
		this.pinService = pinService;
		this.bc = bc;

		Image defimage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_login");
		pinButton = new KPushButton(defimage);
		pinButton.addKActionListener(this);

		statusbarFlyout = new KMenu();
		logoutMenuItem = new KMenuItem("Logout*");
		statusbarFlyout.addMenu(logoutMenuItem);
		statusbarFlyout.addActionListener(this);
	}
	
	protected void registerStatusbarService() {
		// Registered under the KStatusBarPlugin interface name with no service properties. Because
		// unregistering clears the registration, a second unregister call does nothing.
		statusbarPluginService = bc.registerService(KStatusBarPlugin.class.getName(), this, null);
	}

	protected void unregisterStatusbarService() {
		if(statusbarPluginService != null) {
			statusbarPluginService.unregister();
			statusbarPluginService = null;
		}
	}
	
	/**
	 * For a positive level, the item text joins the LOGOUT resource and that level's name
	 * resource; for example, level 2 looks up "LEVEL2.$NAME". Level 0 hides the button and any
	 * other level shows it. A negative level leaves the text unchanged.
	 */
	protected void changeLevel(int currentLevel) {
		if(currentLevel > 0) {
			((KLabel) logoutMenuItem).setText(pinService.getResource("LOGOUT") + " " + pinService.getResource("LEVEL" + currentLevel + ".$NAME"));
		}

		boolean show = currentLevel != 0;
		((PComponent) pinButton).setVisible(show);
	}

	/**
	 * @see com.zennotec.cp.app.shell.KStatusBarPlugin#getStatusComponent()
	 */
	public PComponent getStatusComponent() {
		return pinButton;
	}

	/**
	 * @see com.zennotec.cp.app.shell.KStatusBarPlugin#getStatusbarPosition()
	 */
	public int getStatusbarPosition() {
		return 6;
	}

	public void dispose() {
		unregisterStatusbarService();

		pinButton.dispose();
		pinButton = null;
		
		if(statusbarFlyout != null) {
			statusbarFlyout.dispose();
			statusbarFlyout = null;
		}
		logoutMenuItem = null;
		pinService = null;
		bc = null;
	}
	
	private void showMenu(KPushButton button, KMenu menu) {
		// Resetting the selection to -1 means releasedShort only sees an index once the user
		// actually picks the item.
		menu.setSelectedIndex(-1);

		PComponent desktop = Env.getShared().getCurrentDesktop();
		Point p = 
			PGUIUtilities.convertPoint(
					button,
					0,
					0,
					desktop);

		// Current dimension ...
		Dimension size = menu.getMinimumSize();

		// Places the menu directly above the button, right-aligned in right-to-left layouts. For a
		// button at desktop (400, 440), 44 wide, and a menu of 150 by 80, this gives x 294 and y
		// 360.
		menu.initLocation(menu.isRightToLeft() ? 
					(p.x + button.getWidth() - size.width) :
					p.x,
					p.y - size.height);
		
		// Toggles, so a second press hides a menu that is already open.
		menu.setVisible(!menu.isVisible());
	}

	public void longPress(KAction e) {
	}

	public void releasedLong(KAction e) {
		PComponent source = e.getSource();

		if (source == pinButton) {
			showMenu(pinButton, statusbarFlyout);
		}
	}

	public void releasedShort(KAction e) {
		PComponent source = e.getSource();
		if(source == pinButton) {
			showMenu(pinButton, statusbarFlyout);
		} else if(source == statusbarFlyout) {
			int selected = statusbarFlyout.getSelectedIndex();
			// The flyout holds one item, so any selected index means logout.
			if(selected != -1) {
				pinService.logout();
			}
		}
	}

	public void risingEdge(KAction e) {
		// Closes whichever menu is active as soon as a press begins.
		KMenu.deactivateCurrent();
	}
}
