/*
 * Provides a status bar button that is published as a KStatusBarPlugin service only while refresh
 * reports at least one message, and is withdrawn when the list is empty. Pressing the button takes
 * the shell from a service tracker and switches to the message center screen. One lock guards
 * registration, the press handler and dispose, and each of these returns early once dispose has
 * run.
 */
package com.zennotec.cp.app.faultalarm.impl.gui;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Displays a fault status icon in the status bar while there are messages.
 * Clicking the icon opens the message center.
 */
public class StatusBarPlugin implements KStatusBarPlugin,
		KActionListener {

	private KPushButton statusButton;
	private ServiceRegistration statusbarPluginService;
	private BundleContext bc;
	private ServiceTracker tracker;
	private Object lock;
	private boolean isDisposed;

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            the bundlecontext of the plugin
	 */
	public StatusBarPlugin(BundleContext bc) {
		this.bc = bc;
		this.lock = new Object();
		this.isDisposed = false;

		Image defimage = ImageManager.getImage("01a_statusbar-CP_SB",
				"CP_SB_44", "CP_SB_fault");
		statusButton = new KPushButton(defimage);
		statusButton.addKActionListener(this);

		// The tracker is opened here so getService can answer from the first press on; dispose
		// closes it.
		tracker = new ServiceTracker(bc, ApplicationManager.class.getName(),
				null);
		tracker.open();

		statusbarPluginService = null;
	}

	private void registerStatusbarService() {
		// The stored handle guards registration, so repeated refresh calls with messages register
		// only once; unregister clears the handle for the same reason.
		if (statusbarPluginService == null) {
			statusbarPluginService = bc.registerService(
					KStatusBarPlugin.class.getName(), this, null);
		}
	}

	private void unregisterStatusbarService() {
		if (statusbarPluginService != null) {
			statusbarPluginService.unregister();
			statusbarPluginService = null;
		}
	}

	public PComponent getStatusComponent() {
		return statusButton;
	}

	public int getStatusbarPosition() {
		return 11;
	}

	public void dispose() {
		synchronized (lock) {
			if (isDisposed) {
				return;
			}

			isDisposed = true;

			unregisterStatusbarService();

			statusButton.dispose();
			statusButton = null;
			bc = null;

			tracker.close();
			tracker = null;
		}
	}

	public void longPress(KAction a) {
	}

	public void releasedLong(KAction a) {
		releasedShort(a);
	}

	public void releasedShort(KAction a) {
		PComponent source = a.getSource();
		KShell shell = null;
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			if (source == statusButton) {
				// The tracked service is cast to KShell. The screen switch below runs after the
				// lock is released, so the lock is not held during navigation.
				shell = (KShell) tracker.getService();
			}
		}

		if (shell != null) {
			// Navigate to the message center, in all cases.
			shell.showScreen("CP-MSGCNTR", -1);
		}
	}

	public void risingEdge(KAction a) {
	}

	public void refresh(Vector messages) {
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			// The messages vector must be non-null; only its size is used.
			if (messages.size() == 0) {
				unregisterStatusbarService();
			} else {
				registerStatusbarService();
			}
		}
	}

}
