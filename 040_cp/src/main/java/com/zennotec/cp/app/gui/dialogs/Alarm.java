/*
 * A Notice dialog titled Alarm that takes its look and feel from the DialogAlarm section and its
 * icon from its own constant.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;

/**
 * Predefined dialog - alarm dialog.
 */
public class Alarm extends Notice {
    private static final int INSETS_DATE_LEFT = 4;
    
    /**
     * Constructs a new instance of this class.
     */
    protected Alarm() {
        super("Alarm");
    }
    
    protected String getSection() {
        return "DialogAlarm";
    }

    protected String getIconConstant() {
        return "CP-MC_DIA_alarm";
    }

    /**
     * Passes a 4-pixel date inset where the base version passes 0, so a date drawn in the title
     * keeps that gap to the title line.
     */
    public void setTitle(Font titleFont, Color titleColor, Color titleLineColor, int titleX, int titleY, int titleWidth, int titleTextRight) {
        mainPanel.setTitle(titleFont, titleColor, titleLineColor, titleX, titleY, titleWidth, titleTextRight, INSETS_DATE_LEFT);
    }
}
