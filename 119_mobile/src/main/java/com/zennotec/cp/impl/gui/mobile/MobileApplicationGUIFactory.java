/*
 * Registers itself as an OSGi ApplicationGUIFactory and builds a mobile GUI together with a
 * settings provider when an application service of the mobile kind is created. init must run
 * before the factory can be found through the service registry. The GUI and settings provider live
 * in fields until the service is deleted, and close releases the registration and the GUI.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.mobile.MobileApplication;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Factory for creating MobileGUI.
 * 
 */
public class MobileApplicationGUIFactory implements ApplicationGUIFactory {

	/**
	 * The only application type this factory reports as supported.
	 */
	private static final String[] APP_TYPES = new String[] { "CP-MOBILE" };

	private BundleContext bc = null;

	private ServiceRegistration reg;

	private MobileGUI mobileGUI = null;

	private SettingsProvider settingsProvider;

	public MobileApplicationGUIFactory(final BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * Initialization method.
	 */
	protected void init() {
		// The factory is registered under the ApplicationGUIFactory interface name, with no
		// service properties.
		reg = bc.registerService(ApplicationGUIFactory.class.getName(), this,
				null);
	}

	/**
	 * Called on close of the service.
	 */
	protected void close() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		if (mobileGUI != null) {
			mobileGUI.close();
			mobileGUI = null;
		}
	}

	/**
	 * Returns types of applications that this factory supports creation of GUI
	 * for.
	 */
	public String[] getApplicationTypes() {
		return APP_TYPES;
	}

	/**
	 * Constructs the MobileGUI.
	 */
	public void applicationServiceCreated(final ApplicationContext ctx) {
		final ApplicationService appService = ctx.getApplicationService();
		// Services that are not a MobileApplication leave both fields as they were.
		if (appService instanceof MobileApplication) {
			mobileGUI = new MobileGUI(bc, ctx, (MobileApplication) appService);
			settingsProvider = new SettingsProvider(bc, ctx);
		}
	}

	/**
	 * Called when application is deleted.
	 */
	public void applicationServiceDeleting(final ApplicationContext ctx) {
		if (mobileGUI != null) {
			mobileGUI.close();
			mobileGUI = null;
		}
		if (settingsProvider != null) {
			settingsProvider.close();
			settingsProvider = null;
		}
	}

	/**
	 * No GUI object is handed back by either overload.
	 */
	public ApplicationGUI createApplicationGUI(final ApplicationContext ctx) {
		return null;
	}

	public ApplicationGUI createApplicationGUI(final ApplicationContext ctx,
			final int characterType) {
		return null;
	}

}
