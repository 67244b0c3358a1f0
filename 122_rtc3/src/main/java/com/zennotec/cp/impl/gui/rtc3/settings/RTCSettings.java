/*
 * Publishes one settings-tree entry for a single RTC application instance as an OSGi SingleEntry
 * service, registered in the constructor and withdrawn in close. getTreePath and
 * getNodesDisplayNames give a two-level path with matching labels, createPanel builds a new
 * RTCSettingsPanel on each call, and destroyPanel tears one down. The service passed in is cast
 * both to DefaultCPConfigurable and to RTCApplication, so it has to implement both.
 */
package com.zennotec.cp.impl.gui.rtc3.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RTCSettings implements SingleEntry {
	private static final String SETTINGS_TITLE = "SETTINGS.TITLE";

	private ServiceRegistration registration;
	
	private final ApplicationLocalizer localizer;
	private final ApplicationService service;
	private final BundleContext bc;
	
	public RTCSettings(BundleContext bc, ApplicationService service) {
		this.bc = bc;
		
		this.service = service;
		this.localizer = service.getLocalizer();
		
		// Registration comes last, so a callback arriving during registration sees service and
		// localizer set.
		this.registration = bc.registerService(
				SingleEntry.class.getName(), this, null);
	}

	public void close() {
		this.registration.unregister();
		this.registration = null;
	}

	/**
	 * The shared parent "rtc" is followed by a child named after the instance id, so id 3 gives
	 * {"rtc", "rtc.3"} and each application instance gets its own node.
	 */
	public String[] getTreePath() {
		return new String[] {
				"rtc", 
				"rtc." + ((DefaultCPConfigurable)this.service).getInstanceId() 
			};
	}

	/**
	 * Labels line up by position with getTreePath: the localized settings title labels "rtc", and
	 * the application's headline text labels the instance node.
	 */
	public String[] getNodesDisplayNames() {
		RTCApplication rtc = (RTCApplication) this.service;
		
		return new String[] {
				this.localizer.getLocalizedProperty(SETTINGS_TITLE), 
				rtc.getHeadlineText() 
			};
	}

	/**
	 * Every call builds a new panel from the current config.
	 */
	public KComponent createPanel() {
		return new RTCSettingsPanel(this.bc, this.service, this.service.getLocalizer());
	}

	public void setTreeRow(TreeRow row) {
	}

	public void destroyPanel(KComponent panel) {
		panel.destroy();
	}
}
