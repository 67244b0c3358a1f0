/*
 * A KSelectbox that maps its 0-based selection to a 1-based Byte stored under one config key. Each
 * constructor fills in the options and preselects from the stored Byte or from the default.
 * saveValue writes a value back only when it differs, and it removes the key when the choice
 * equals the default, so a missing key always means the default.
 */
package com.zennotec.cp.impl.gui.rtc3.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

public class SettingsSelectBox extends KSelectbox {

	private final String configKey;

	private final int defaultValue;

	/**
	 * Option labels are localized from value+"1" through value+count. A stored Byte b selects
	 * index b-1, and no stored value selects defaultValue-1, so a default of 1 selects index 0.
	 */
	public SettingsSelectBox(ApplicationLocalizer localizer, CPConfigurable configurable,
			String value, int count, String configKey, int defaultValue) {

		this.configKey = configKey;
		this.defaultValue = defaultValue;

		for (int i = 0; i < count; i++) {
			super.addElement(localizer.getLocalizedProperty(value + (i + 1)));
		}

		Byte configByte = (Byte) configurable.getConfig().getProperty(configKey);
		int selection = (configByte != null) ? (configByte.byteValue() - 1) : (defaultValue - 1);
		super.setSelection(selection);
	}

	/**
	 * Options are used as given, and the default is fixed at 1, so a missing key selects the first
	 * entry.
	 */
	public SettingsSelectBox(CPConfigurable configurable,
			String[] values, String configKey) {
		this.configKey = configKey;
		this.defaultValue = 1;
		
		for (int i = 0; i < values.length; i++) {
			super.addElement(values[i]);
		}

		Byte configByte = (Byte) configurable.getConfig().getProperty(configKey);
		int selection = (configByte != null) ? (configByte.intValue() - 1) : 0;
		super.setSelection(selection);
	}

	/**
	 * Index 2 is saved as byte 3. The method returns true only when it removed or set the key in
	 * config.
	 */
	public boolean saveValue(ConfigNode config) {

		byte selection = (byte) (super.getSelection() + 1);

		Byte property = (Byte) config.getProperty(this.configKey);

		if ((property != null && property.byteValue() == selection) ||
				(property == null && selection == defaultValue)) {
			return false;
		} else {
			if (selection == defaultValue) {
				config.removeProperty(this.configKey);
			} else {
				config.setProperty(this.configKey, new Byte(selection));
			}
			return true;
		}
	}

}
