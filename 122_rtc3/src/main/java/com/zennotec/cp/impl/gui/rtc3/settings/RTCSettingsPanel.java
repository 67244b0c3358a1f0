/*
 * Builds the RTC settings page as a two-by-two grid of select boxes for mode reset, heat/cool
 * reset, temperature unit and summer compensation, each preset from the configurable's current
 * config. The first three are SettingsSelectBox instances that read and store their own 1-based
 * Byte values. Summer compensation is a plain KSelectbox that this class maps to a Boolean
 * property itself. On save, one ConfigNode is fetched, every box updates it, and setConfig runs
 * only if at least one of them reported a change.
 */
package com.zennotec.cp.impl.gui.rtc3.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.config.ConfigNode;

import org.osgi.framework.BundleContext;

public class RTCSettingsPanel extends BaseSettingsPanel implements SaveButtonPressHandler {

	private static final String TEMP_UNIT_TITLE = "SETTINGS.TEMP_UNIT";
	
	/**
	 * These labels are shown as written, not localized; SettingsSelectBox stores the first as 1
	 * and the second as 2.
	 */
	private static final String[] TEMP_UNIT_VALUES = { "\u00B0C", "\u00B0F" };
	private static final String TEMP_UNIT_CONFIG = "TEMP_UNIT";
	
	private static final String MODE_RESET_TITLE = "SETTINGS.MODE_RESET";

	/**
	 * SettingsSelectBox appends 1 to count to this prefix, giving the keys "SETTINGS.MODE_RESET.1"
	 * to "SETTINGS.MODE_RESET.4".
	 */
	private static final String MODE_RESET_OPTIONS = "SETTINGS.MODE_RESET.";
	private static final String MODE_RESET_CONFIG = "MODE_RESET";
	
	private static final String HEAT_COOL_RESET_TITLE =	"SETTINGS.HEAT_COOL_RESET";

	private static final String HEAT_COOL_RESET_OPTIONS = "SETTINGS.HEAT_COOL_RESET.";
	private static final String HEAT_COOL_RESET_CONFIG = "HEAT_COOL_RESET";

	private static final String SUMMER_COMPENSATION_TITLE = "SETTINGS.SUMMER_COMPENSATION";

	private static final String SUMMER_COMPENSATION_OPTIONS = "SETTINGS.SUMMER_COMPENSATION.";
	/**
	 * The config key differs from the localization stem, and the stored value is a Boolean rather
	 * than the Byte used by the other three keys.
	 */
	private static final String SUMMER_COMPENSATION_CONFIG = "SETP_CRT";
	
	private SettingsSelectBox modeResetSelectBox;
	private SettingsSelectBox heatCoolResetSelectBox;
	private SettingsSelectBox tempUnitSelectBox;
	/**
	 * Kept as a plain KSelectbox because its value is a Boolean, which SettingsSelectBox does not
	 * handle.
	 */
	private KSelectbox summerCompensationSelectBox;
	
	public RTCSettingsPanel(BundleContext bc, ApplicationService service, ApplicationLocalizer localizer) {
		super(bc, service, localizer);
		
		// Four localized options; when no value is stored, the default value 1 selects the first
		// option.
		this.modeResetSelectBox = new SettingsSelectBox(localizer, super.configurable,
				MODE_RESET_OPTIONS, 4, MODE_RESET_CONFIG, 1);
		addCell(localizer.getLocalizedProperty(MODE_RESET_TITLE), this.modeResetSelectBox, 0, 0);
		
		// Two localized options with the same default of 1, so an empty config selects the first.
		this.heatCoolResetSelectBox = new SettingsSelectBox(localizer, super.configurable,
				HEAT_COOL_RESET_OPTIONS, 2, HEAT_COOL_RESET_CONFIG, 1);
		addCell(localizer.getLocalizedProperty(HEAT_COOL_RESET_TITLE), this.heatCoolResetSelectBox, 1, 0);
		
		// temperature unit select
		this.tempUnitSelectBox = new SettingsSelectBox(super.configurable,
				TEMP_UNIT_VALUES, TEMP_UNIT_CONFIG);
		addCell(localizer.getLocalizedProperty(TEMP_UNIT_TITLE), this.tempUnitSelectBox, 0, 1);

		// summer compensation select: index 0 is on, index 1 is off
		this.summerCompensationSelectBox = getSelectBox(SUMMER_COMPENSATION_OPTIONS, 2);
		// A missing or false property selects index 1, and only a stored true selects index 0.
		Boolean value = (Boolean) getConfigProperty(SUMMER_COMPENSATION_CONFIG);
		this.summerCompensationSelectBox.setSelection((value != null && value.booleanValue()) ? 0 : 1);
		addCell(localizer.getLocalizedProperty(SUMMER_COMPENSATION_TITLE), this.summerCompensationSelectBox, 1, 1);

	}


	/**
	 * Drops the box references before the base class runs its own clean-up.
	 */
	@Override
	protected void release() {
		this.modeResetSelectBox = null;
		this.heatCoolResetSelectBox = null;
		this.tempUnitSelectBox = null;
		this.summerCompensationSelectBox = null;
		super.release();
	}
	
	/**
	 * Each saveValue call sits before "|| save" so that short-circuiting never skips a later box
	 * once an earlier one has changed something. All changes collect in one ConfigNode that is
	 * written back once.
	 */
	public void onSaveButtonPressed() throws SaveError {
		ConfigNode config = super.configurable.getConfig();
		boolean save = false;
		
		save = this.modeResetSelectBox.saveValue(config) || save;
		save = this.heatCoolResetSelectBox.saveValue(config) || save;
		save = this.tempUnitSelectBox.saveValue(config) || save;
		save = saveSummerCompensationMode(config) || save;
		
		if (save) {
			super.configurable.setConfig(config);
		}

	}

	/**
	 * Off is stored by removing the key, so a missing key and false both mean off. This returns
	 * false when nothing changed, for example no property and off selected. Otherwise it removes
	 * the key or stores true and returns true.
	 */
	private boolean saveSummerCompensationMode(ConfigNode config) {
		boolean value = this.summerCompensationSelectBox.getSelection() == 0;
		Boolean property = (Boolean) getConfigProperty(SUMMER_COMPENSATION_CONFIG);
		if ((property != null && property.booleanValue() == value)
				|| (property == null && value == false)) {
			return false;
		} else {
			if (!value) {
				config.removeProperty(SUMMER_COMPENSATION_CONFIG);
			} else {
				config.setProperty(SUMMER_COMPENSATION_CONFIG, value);
			}
			return true;
		} 

	}

}
