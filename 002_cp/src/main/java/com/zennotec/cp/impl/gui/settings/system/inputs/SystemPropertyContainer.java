/*
 * Lets the save code find an input's setting and its chosen value.
 */
package com.zennotec.cp.impl.gui.settings.system.inputs;

import com.zennotec.cp.app.settings.SystemSetting;

public interface SystemPropertyContainer {

    SystemSetting getSystemProperty();

    Object getSelectedValue();
}
