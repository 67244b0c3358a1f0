package com.zennotec.cp.app.gui.skin.image;

/**
 * Group codes match the two-digit number at the start of a section folder name.
 */
public interface KImageGroups {

    // "01" - Status bar icons
    public final static String GROUP_STATUS_BAR = "01";

    // "02" - Navigation bar icons
    public final static String GROUP_NAV_BAR = "02";

    // "03" - Common buttons
    public final static String GROUP_CF_BUTTONS = "03";

    // "04" - Common states
    public final static String GROUP_CF_STATES = "04";

    // "05" - Chat room
    public final static String GROUP_CF_ROOM = "05";

    // "06" - Application
    public final static String GROUP_CF_APP = "06";

    // "07" - Application (compact)
    public final static String GROUP_CF_COMPACT_APP = "07";

    // "08" - Lists
    public final static String GROUP_LIST = "08";

    // "11" - Dialog content
    public final static String DIALOG_CONTENT = "11";

    // "51" - Chat bubbles
    public final static String GROUP_CF_ROOM_BUBBLES = "51";

    // "54" - Dialog controls
    public final static String GROUP_DIALOG_CONTROLS = "54";

    // "60" - Scrollbar
    public final static String GROUP_SCROLLBAR = "60";

}
