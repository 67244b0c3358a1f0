/*
 * Shows a value-display service's value as text in a Qt bubble and refreshes it on each update
 * callback. createBubble reads the display parameters from the first child of the service's
 * configuration and, depending on the datatype, builds a table mapping keys to texts. initBubble
 * shows the current value once. valueUpdated moves every update onto the Qt application thread,
 * where valueUpdated0 uses the configured text for a matching key or formats the value with the
 * configured separators, decimals and unit.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFValueDisplay;
import com.zennotec.cp.app.cf.CFValueDisplayListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KTextDisplay;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFValueDisplayGUI;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.trolltech.qt.core.QCoreApplication;

/**
 * GUI bubble for a CFValueDisplay.
 * 
 * @see CFValueDisplayGUI
 */
public class CFValueDisplayBubble extends CFControlFrameBubble implements CFValueDisplayListener {

    /**
     * The same object as the inherited appService, cast in createBubble; initBubble reads its
     * area-0 value for the first display.
     */
    protected CFValueDisplay valueDisplay;

    protected KTextDisplay textDisplay;

    private byte datatype;

    private byte decimals;
    
    private boolean thousands;

    private String unit;

    /**
     * Flat table of key/text pairs: each even index holds a key and the next odd index the text
     * shown for it. It stays null for datatypes other than 1 and 5, which turns the lookup off.
     */
    private Object[] valueText;

    public CFValueDisplayBubble(ApplicationContext appContext, CFApplicationGUIFactory factory) {
        super(appContext, factory);
    }

    protected KAbstractSwitch createBubble() {
        this.valueDisplay = (CFValueDisplay) appService;
        this.textDisplay = new KTextDisplay();

        // get config parameters from the value display
        DefaultCPConfigurable config = (DefaultCPConfigurable) appService;
        // Parameters come from the configuration's first child node, so the configuration needs at
        // least one child.
        ConfigNode root = config.getConfig().getChildAt(0);
        datatype = config.getByte(root, "$DP0_DATATYPE", (byte) 5); //$NON-NLS-1$
        unit = config.getString(root, "AREA1_UNIT", ""); //$NON-NLS-1$ //$NON-NLS-2$
        decimals = config.getByte(root, "$DP0_DEC_PLACES", 0, 3, (byte) 0); //$NON-NLS-1$
        thousands = config.getBoolean(root, "AREA1_1000_SEP", false); //$NON-NLS-1$
        // Datatype 1 builds two pairs: Boolean.FALSE maps to TEXT0 and Boolean.TRUE maps to TEXT1.
        if (datatype == 1) {
            valueText = new Object[4];
            valueText[0] = Boolean.FALSE;
            valueText[1] = config.getString(root, "TEXT0", null); //$NON-NLS-1$

            valueText[2] = Boolean.TRUE;
            valueText[3] = config.getString(root, "TEXT1", null); //$NON-NLS-1$
        }
        else if (datatype == 5) {
            valueText = new Object[16];
            // v steps through the slots while i counts the pairs, so 16 slots hold eight pairs,
            // VALUE0/TEXT0 through VALUE7/TEXT7. For example, i=3 fills slots 6 and 7.
            for (int v = 0, i = 0; v < valueText.length; v += 2, i++) {
                valueText[v] = new Integer(config.getInt(root, "VALUE" + i, 0, 255, 0)); //$NON-NLS-1$
                valueText[v + 1] = config.getString(root, "TEXT" + i, null); //$NON-NLS-1$
            }
        }

        applyGeneralParams(textDisplay);

        return textDisplay;
    }

    /**
     * Shows the area-0 value once before the inherited initialisation runs; later values arrive
     * through valueUpdated.
     */
    protected void initBubble() {
        // request the current value as an initial display.
        valueUpdated(valueDisplay, 0, valueDisplay.getValue(0));

        super.initBubble();
    }

    public void setEnabled(CFControlFrame cf, boolean enabled) {
        ((KAbstractSwitch) textDisplay).setEnabled(enabled);
    }

    public StateNode getState() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.cf.CFValueDisplayListener#valueUpdated(com.zennotec.cp.app.cf.CFValueDisplay,
     *      int, java.lang.Object)
     */
    public void valueUpdated(final CFValueDisplay valueDisplay, final int area, final Object value) {
        // Updates may arrive on any thread. Off the Qt application thread the work is queued with
        // invokeLater, so the text widget is only changed on that thread.
        if (AbstractControlFrameGUI.isQApplicationThread()) {
            valueUpdated0(valueDisplay, area, value);
        }
        else {
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun() {
                    valueUpdated0(valueDisplay, area, value);
                }
            });
        }
    }

    /**
     * Updates the text display with the given value; runs on the Qt application thread.
     */
    final void valueUpdated0(CFValueDisplay valueDisplay, int area, Object value) {
        String valueStr = null;

        // lookup in the 'valueText' array for the value
        if (valueText != null) {
            // The first matching key wins. A text left unconfigured is null, so a matched key
            // without text still falls through to normal formatting.
            for (int i = 0; i < valueText.length; i += 2) {
                if (CFValueDisplayGUI.match(valueText[i], value)) {
                    valueStr = (String) valueText[i + 1];
                    break;
                }
            }
        }

        // no text lookup found, format normally
        String text = valueStr;
        // The unit is added only to formatted values, never to texts taken from the lookup table.
        if (valueStr == null) {

            // format the number as appropriate
            valueStr = value instanceof Number //
                ? NumberUtils.toString((Number) value, thousands, decimals) //
                : String.valueOf(value);

            // add units
            text = valueStr + unit;
        }

        // now set the value
        debug("VALUE UPDATED: " + value + " -> " + valueStr); //$NON-NLS-1$ //$NON-NLS-2$
        textDisplay.setText(text);
    }

}
