/*
 * Supplies the system settings screen with two volume settings for the wrapper's configuration,
 * ringtone volume under key RINGTONE_VOLUME and communication volume under CALL_VOLUME. Each is a
 * slider-style SystemProperty with a byte value of 100, a 0 to 100 range in steps of 1, and a
 * localized label. The category is titled after the application.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.gfx.Point;

/**
 * System Settings Provider used for "editing" the Configuration of the DES.
 */
public class DESSettingsProvider implements SystemSettingsProvider {

	/**
	 * Also serves as the configurable object that these settings edit.
	 */
	private final ApplicationWrapper wrapper;

	public DESSettingsProvider(ApplicationWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public DefaultCPConfigurable getCPConfigurable() {
		return wrapper;
	}

	/**
	 * Returns the list of SystemProperty objects.
	 */
	public SystemProperty [] getProperties() {
		// Each call builds a fresh array, so changes to one result do not reach later calls.
		SystemProperty [] properties = new SystemProperty[2];

		// Ringtone volume
		properties[0] = new SystemProperty(new Byte((byte)100));
		properties[0].setDisplayName(((KApplication)wrapper).getLocalizedProperty(RINGTONE_VOLUME));
		// Only the vertical position differs between the two entries, 54 and 135.
		properties[0].setLocation(Point.getPoint(0, 54));
		properties[0].setEditorType(128);
		properties[0].setJavaType(1);
		properties[0].setMin(new Integer(0));
		properties[0].setMax(new Integer(100));
		properties[0].setStep(new Integer(1));
		// The config key names the stored value, while RINGTONE_VOLUME above is just the label's
		// localization key.
		properties[0].setConfigKey("RINGTONE_VOLUME");
		properties[0].setConfigPath(null);

		// Communication volume
		properties[1] = new SystemProperty(new Byte((byte)100));
		properties[1].setDisplayName(((KApplication)wrapper).getLocalizedProperty(COMMUNICATION_VOLUME));
		properties[1].setLocation(Point.getPoint(0, 135));
		properties[1].setEditorType(128);
		properties[1].setJavaType(1);
		properties[1].setMin(new Integer(0));
		properties[1].setMax(new Integer(100));
		properties[1].setStep(new Integer(1));
		properties[1].setConfigKey("CALL_VOLUME");
		properties[1].setConfigPath(null);


		return properties;
	}

	/**
	 * Returns the title of this Category.
	 */
	public String getCategoryName() {
		return ((KApplication)wrapper).getTitle();
	}

	/**
	 * Localizable constant for RingTone volume
	 */
	public static final String RINGTONE_VOLUME = "Label.RingToneVolume";

	/**
	 * Localizable constant for Communication volume
	 */
	public static final String COMMUNICATION_VOLUME = "Label.CommunicationVolume";


}
