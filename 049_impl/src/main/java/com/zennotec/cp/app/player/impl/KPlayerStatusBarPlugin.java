/*
 * Puts an image push button into the shell's status bar and, when it is released after a short or
 * long press, asks the shell to show a screen. The constructor builds the button, registerPlugin
 * publishes this object as a KStatusBarPlugin service and unregisterPlugin withdraws it, so
 * unregistering needs a prior registration. After dispose, getStatusComponent returns null.
 */
package com.zennotec.cp.app.player.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.player.impl.activator.Activator;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

import org.osgi.framework.ServiceRegistration;

public class KPlayerStatusBarPlugin implements KStatusBarPlugin, KActionListener {
private Activator activator;
private KPushButton statusButton;
private ServiceRegistration statusBarPluginRegistration;

public KPlayerStatusBarPlugin(Activator activator) {
	this.activator = activator;
	init();
}

private void init() {
	Image statusBarIcon = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_multimedia");
	statusButton = new KPushButton(statusBarIcon);
	// Listening on its own button routes releases here to releasedShort and releasedLong.
	statusButton.addKActionListener(this);
}

public void dispose() {
	statusButton.dispose();
	statusButton = null;
}

public int getStatusbarPosition() {
	return 9;
}

public PComponent getStatusComponent() {
	return statusButton;
}

public void risingEdge(KAction action) {
}

public void longPress(KAction action) {
}

public void releasedLong(KAction action) {
	// A long release acts exactly like a short one.
	releasedShort(action);
	
}

/**
 * Opens the player screen in the shell, if one is available.
 */
public void releasedShort(KAction action) {
	KShell shell = activator.getShell();
	// With no shell available the release does nothing.
	if (shell != null) {
		shell.showScreen("CP-MP3", -1);
	}
}
public void registerPlugin() {
	// The cast requires the activator to also be an ApplicationFactory, else a ClassCastException
	// is thrown.
	statusBarPluginRegistration = ((ApplicationFactory) activator).getBundleContext().registerService(KStatusBarPlugin.class.getName(), this, null);
	
}

public void unregisterPlugin() {
	statusBarPluginRegistration.unregister();
	statusBarPluginRegistration = null;
}

}
