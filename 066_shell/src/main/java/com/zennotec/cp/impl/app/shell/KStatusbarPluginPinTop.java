/*
 * Shows and tracks the pin-on-top setting of the current application with a status-bar toggle
 * button. setCurrentApplication sets the button from the given value and registers this object as
 * an OSGi event handler for the config topic of that application's type. handleEvent then rereads
 * ACTIVATE_PIN_ON_TOP and, when it changes, updates the button and stops or restarts the
 * inactivity timer. setCurrentApplication must run before any event arrives, since handleEvent
 * reads the application field. Both methods synchronize on this object, so the application and
 * cached flag change together.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Status bar plugin with a toggle button for pin on top. Follows configuration
 * changes of the current application through the event admin.
 */
public class KStatusbarPluginPinTop implements KStatusBarPlugin, KActionListener, EventHandler {
	protected KToggleButton pinButton;
	private final BundleContext bc;
	private ServiceRegistration eventHandlerReg;
	private KApplication application;
	/**
	 * Last known pin-on-top value, kept so handleEvent reacts only to real changes.
	 */
	private boolean currentPinOnTop;
	private InactivityTimer inactivityTimer;

	public KStatusbarPluginPinTop(BundleContext bc) {
		this.bc = bc;

		Image defimage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_pin_def");
		Image actimage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_pin_act");
		
		/*
		 * Create the button
		 */
		pinButton = new KToggleButton();
		pinButton.addKActionListener(this);

		pinButton.setNormalImage(defimage);
		pinButton.setToggledImage(actimage);
		pinButton.activateOnRisingEdge(true);
	}
	
	public PComponent getStatusComponent() {
		return pinButton;
	}

	public int getStatusbarPosition() {
		return 5;
	}

	public void setInactivityTimer(InactivityTimer it) {
		this.inactivityTimer = it;
	}

	public synchronized void setCurrentApplication(KApplication application, boolean currentPinOnTop) {
		this.application = application;
		this.currentPinOnTop = currentPinOnTop;
		togglePinOnTop(currentPinOnTop);
		//
		// Re-register the event handler service
		//
		if (eventHandlerReg != null) {
			// Dropping the old registration keeps one subscription, so config events for a
			// previous application type stop reaching this handler.
			eventHandlerReg.unregister();
		}
		Hashtable props = new Hashtable(3);
		String[] topics = new String[1];
		// The application must be a DefaultCPConfigurable or this cast throws; a type "CP-TV"
		// gives topic "com/zennotec/config/CP-TV".
		topics[0] = "com/zennotec/config/" + ((DefaultCPConfigurable) application).getType();
		props.put(EventConstants.EVENT_TOPIC, topics);
		eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
	}
	
	/**
	 * Return true if pin on top is activated on the current application.
	 * @return
	 */
	public boolean isActivatedPinOnTop() {
		return pinButton.isToggled();
	}

	/**
	 * Set or unset pin on top
	 */
	public void togglePinOnTop(boolean toggled) {
		pinButton.setToggled(toggled);
	}

	public void dispose() {
		if (pinButton != null) {
			pinButton.dispose();
			// After dispose, togglePinOnTop and isActivatedPinOnTop must not be called because the
			// button is gone.
			pinButton = null;
		}
		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
			eventHandlerReg = null;
		}
		application = null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress(KAction obj) {
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong(KAction obj) {
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort(KAction obj) {
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void risingEdge(KAction action) {
		// The button toggles itself; this only closes any open menu when pressed.
		KMenu.deactivateCurrent();
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	public synchronized void handleEvent(Event event) {
		// When the setting is absent, the per-type default below decides.
		boolean pinOnTop = application.getBoolean("ACTIVATE_PIN_ON_TOP",
				getDefaultPinOnTopForApplication(((DefaultCPConfigurable) application).getType()));

		// Example: cached false, setting now true, so the button is toggled on and the timer
		// stopped; a repeated true event does nothing.
		if (pinOnTop != currentPinOnTop) {
			currentPinOnTop = pinOnTop;
			togglePinOnTop(pinOnTop);
			
			//
			// pin on top and inactivity timeout are mutually exclusive
			//
			if (inactivityTimer != null) {
				if (pinOnTop) {
					inactivityTimer.stop();
				} else {
					inactivityTimer.restart();
				}
			}
		}
	}

	/**
	 * Only the listed types default to pinned; any other type, or null, gives false.
	 */
	private boolean getDefaultPinOnTopForApplication(String appName) {
		return "CP-WEB".equals(appName)
			|| "CP-CAM".equals(appName)
			|| "CP-BABY".equals(appName) 
			|| "CP-PHONE".equals(appName) 
			|| "CP-RADIO".equals(appName) 
			|| "CP-TV".equals(appName)
			|| "CP-INTCOM".equals(appName)
			|| "CP-MP3".equals(appName)
			|| "CP-DES".equals(appName);
	}
}
