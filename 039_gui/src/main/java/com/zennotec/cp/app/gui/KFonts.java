/*
 * Font key strings; INFORMATION_FONT and STATE_DISPLAY_FONT equal the literals GUIConstants passes
 * to KSkinManager.getFont.
 */
package com.zennotec.cp.app.gui;

public interface KFonts {
    public static final String FONT = "Font";
    public static final String SELECTED_FONT = "Selected Font";
    public static final String HEADLINE_FONT = "Headline Font";
    public static final String STATE_DISPLAY_FONT = "State Display Font";
    public static final String INFORMATION_FONT = "Information Font";
    public static final String TITLE_FONT = "Title Font";
}
