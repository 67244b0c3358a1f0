/*
 * Registers itself at bundle start as an OSGi ApplicationGUIFactory service, through which the
 * platform builds voice-message GUIs for the single type "CP-VOICEMSG". The platform also calls
 * applicationServiceCreated and applicationServiceDeleting to create and tear down the
 * NotificationCallback. start must run before any factory call, because the bundle context it
 * stores is handed to every view and callback.
 */
package com.zennotec.cp.impl.gui.voicemsg;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator, ApplicationGUIFactory {

	private static final String[] APP_TYPES = new String[] {
		"CP-VOICEMSG"
	};

	private ServiceRegistration registration;
	private Logger logger = null;
	private BundleContext bc;
	private NotificationCallback notificationCallback;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		logger = new Logger(bc);
		registration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
	}

	public void stop(BundleContext bc) throws Exception {
		registration.unregister();
		registration = null;
	}

	public String[] getApplicationTypes() {
		return APP_TYPES;
	}

	public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
		// Delegates with character type 0, so this overload always builds the local, non-remote
		// view.
		return createApplicationGUI(ctx, 0);
	}

	public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType) {
		// character type 1001 denotes the remote component
		boolean isRemoteComponent = characterType == 1001;
		return new VoiceMessageApplicatioGUI(bc, ctx, isRemoteComponent);
	}

	public void applicationServiceCreated(ApplicationContext appCtx) {
		notificationCallback = new NotificationCallback(bc, appCtx);
	}

	public void applicationServiceDeleting(ApplicationContext appCtx) {
		// Assumes applicationServiceCreated ran before; otherwise the callback is still null here.
		notificationCallback.close();
		notificationCallback = null;
	}
}
