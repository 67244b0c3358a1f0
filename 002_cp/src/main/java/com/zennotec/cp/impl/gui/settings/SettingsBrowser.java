package com.zennotec.cp.impl.gui.settings;

import com.zennotec.cp.app.gui.additional.browser.Browser;

/**
 * The tree of settings categories on the left of the settings GUI; its nodes
 * are the SettingsNodes it is initialized with.
 */
public class SettingsBrowser extends Browser
{
}
