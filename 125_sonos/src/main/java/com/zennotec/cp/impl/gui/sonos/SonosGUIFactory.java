/*
 * Registers itself as an ApplicationGUIFactory service for the single application type CP-SONOS
 * and reacts to application service lifecycle events. When a newly created service is a
 * SonosManager, it publishes a SonosSettingsProvider as a MultipleEntries service, and it
 * withdraws that provider when a service is deleted. Call register before the factory can be
 * found. unregister removes only the factory registration, not the settings one.
 */
package com.zennotec.cp.impl.gui.sonos;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.sonos.SonosManager;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.impl.gui.sonos.settings.SonosSettingsProvider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SonosGUIFactory implements ApplicationGUIFactory {
	private static final String[] APP_TYPES = { "CP-SONOS" };

	private BundleContext bc = null;
	private ServiceRegistration reg = null;
	private ServiceRegistration settingsReg = null;

	/**
	 * Main constructor.
	 *
	 * @param bc
	 *            The bundle context used for service registration.
	 */
	public SonosGUIFactory(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * Registers the Sonos GUI Factory service.
	 */
	public void register() {
		reg = bc.registerService(ApplicationGUIFactory.class.getName(), this,
				null);
	}

	/**
	 * Unregisters the Sonos GUI Factory.
	 */
	public void unregister() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}

	@Override
	public String[] getApplicationTypes() {
		return APP_TYPES;
	}

	@Override
	public ApplicationGUI createApplicationGUI(ApplicationContext ctx) {
		return null;
	}

	@Override
	public ApplicationGUI createApplicationGUI(ApplicationContext ctx,
			int characterType) {
		return null;
	}

	@Override
	public void applicationServiceCreated(ApplicationContext appCtx) {
		ApplicationService appService = appCtx.getApplicationService();
		// Services of any other type are ignored. Only one settings registration is held, so a
		// second SonosManager replaces the earlier provider rather than adding another.
		if (appService instanceof SonosManager) {
			// Unregister the old providers
			if (settingsReg != null) {
				settingsReg.unregister();
			}

			// Register new MultipleEntries
			settingsReg = bc.registerService(MultipleEntries.class.getName(),
					new SonosSettingsProvider(bc, appService, appCtx), null);
		}
	}

	@Override
	public void applicationServiceDeleting(ApplicationContext appCtx) {
		// This unregisters whichever service is being deleted. It also clears the field, so a
		// repeated call does nothing.
		if (settingsReg != null) {
			settingsReg.unregister();
			settingsReg = null;
		}
	}
}
