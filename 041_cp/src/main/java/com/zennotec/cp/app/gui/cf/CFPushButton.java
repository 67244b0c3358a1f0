/*
 * Holds the configuration keys and constants shared by the frame push buttons and reads the common
 * settings in init after the superclass has set up. Subclasses use textIcon to choose between a
 * text label and an icon, so they need init to have run before they build their UI.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zalnoren.mgui.gfx.Image;

public abstract class CFPushButton extends CFControlFrame implements KActionListener
{
    protected static final String TEXT_ICON = "BUTTON_TEXT_ICON";
    protected static final String WATERMARK_ICON = "WATERMARK_ICON";
    protected static final String STATE_TYPE = "STATE1_TYPE";
    protected static final String EDGE = "EDGE";
    protected static final String DATATYPE = "DATATYPE";
    protected static final String VALUE1 = "VALUE1";
    protected static final String VALUE2 = "VALUE2";

    protected static final byte STATE_NO = 1;
    protected static final byte STATE_TEXT = 2;
    protected static final byte STATE_ICON = 3;

    protected static final byte TEXT = 1;
    protected static final byte ICON = 2;

    /**
     * Used when BUTTON_TEXT_ICON is not configured, so buttons show text by default.
     */
    protected static final byte DEF_TEXT_ICON = TEXT;

    protected static final byte EDGE_PRESS = 1;
    protected static final byte EDGE_RELEASE = 2;

    protected byte textIcon;
    protected Image watermark;
    protected byte stateType;

    public CFPushButton(String appType, int appId)
    {
        super(appType, appId);
    }

    public void init()
    {
        super.init();

        textIcon = getByte(TEXT_ICON, DEF_TEXT_ICON);
        debug("  textIcon: " + textIcon);
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case; in every other case no watermark is loaded.
        if (Boolean.getBoolean("bje.cp.watermarks"))
            watermark = getImage("07_scene_watermark-CP_WM", WATERMARK_ICON);
        else
            watermark = null;
        debug("  watermarkIcon: " + watermark);

        // Without a STATE1_TYPE setting the state type is STATE_ICON.
        stateType = getByte(STATE_TYPE, STATE_ICON);
        debug("  stateType: " + stateType);
    }
}
