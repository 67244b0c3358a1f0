/*
 * Shared RGB color constants, implicitly public static final as interface fields, each created
 * once when the interface is first initialized.
 */
package com.zennotec.cp.impl.app.shell;

import com.zalnoren.mgui.gfx.Color;

/** Color constants for use in all classes. */
public interface KColorsTemp {

    Color BLACK = new Color(0, 0, 0);

    Color WHITE = new Color(255, 255, 255);

    Color GRAY = new Color(128, 128, 128);

    Color DOUBLE_BUTTON_BG = new Color(24, 28, 24);

    Color DISABLE_ICON_BG = new Color(102, 130, 151);

}
