/*
 * Shows the values of a CFValueDisplay service either as plain text (display type 1) or as a
 * graphic value display (any other type). createKControlFrame builds the control and reads the
 * per-area unit, decimal places, thousands flag and an optional value-to-text table from the
 * service config. It must run before initKControlFrame, valueUpdated and getState, because they
 * all use the display, the control and these arrays. initKControlFrame pushes the current values
 * through valueUpdated, which moves each update onto the Qt thread. There valueUpdated0 turns the
 * value into text and routes it to the left, centre or right field according to the area count,
 * and getAreaText reads the same fields back for getState.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFValueDisplay;
import com.zennotec.cp.app.cf.CFValueDisplayListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KTextDisplay;
import com.zennotec.cp.app.gui.control.KValueDisplay;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.NumberUtils;
import com.trolltech.qt.core.QCoreApplication;

public class CFValueDisplayGUI extends CFControlFrameGUI implements CFValueDisplayListener {

    // config data
    private byte[] types;
    private byte[] decimals;
    private boolean[] thousands;
    private String[] units;
    /**
     * Flat table of alternating entries: each even slot holds a value to match and the next odd
     * slot holds its text. It stays null when the first area's data type has no mapping.
     */
    private Object[] valueText;
    /**
     * DSP_AREAS setting for graphic displays: 1 builds the control with one text area and
     * refreshes only the middle area at start, while 2 builds it with three areas.
     */
    private byte areasGFX;

    // runtime objects
    protected CFValueDisplay display;
    protected KTextDisplay displayControl;

    public CFValueDisplayGUI(ApplicationContext ctx, CFApplicationGUIFactory wrapper) {
        super(ctx, wrapper);
    }

    public void initConfigProperties() {
        super.initConfigProperties();
        // text display takes its frame size from the config
        if (((CFValueDisplay) appService).getDisplayType() == 1) {
            // Read with bounds 1 and 2 and default 1. Graphic displays keep the frame size set by
            // the superclass.
            super.frameSize = getByte("CTRL_FRAME_SIZE", 1, 2, (byte) 1);
        }
    }

    protected KControlFrame createKControlFrame() {
        // Every later method reads this field, so no update or state query may come before this
        // method.
        display = (CFValueDisplay) appService;
        byte displayType = display.getDisplayType();
        int areas = display.getAreas();
        if (displayType == 1) {
            displayControl = new KTextDisplay(super.frameSize, areas);
        } else {
            // The second KValueDisplay argument becomes 1 or 3 from DSP_AREAS. The third is 1 for
            // display type 2 and 0 for other graphic types.
            areasGFX = getByte("DSP_AREAS", 1, 2, (byte) 1);
            displayControl = new KValueDisplay(super.frameSize,
                    (areasGFX == 1 ? 1 : 3),
                 displayType == 2 ? 1 :
                        0);
        }
        applyGeneralParams(displayControl);
        // Indexed by area number in valueUpdated0. The graphic branch below fills indices 0 to 2.
        types = new byte[areas];
        units = new String[areas];
        decimals = new byte[areas];
        thousands = new boolean[areas];
        ApplicationService config = (ApplicationService) display;
        // The keys read below live under the first child of the config root.
        ConfigNode root = ((DefaultCPConfigurable)config).getConfig().getChildAt(0);
        if (displayType == 1) {
            // data point keys count areas from 0, area keys count from 1
            int x = 1;
            for (int i = 0; i < areas; i++) {
                // For i = 0 this reads $DP0_DATATYPE and $DP0_DEC_PLACES together with AREA1_UNIT
                // and AREA1_1000_SEP.
                types[i] = ((DefaultCPConfigurable)config).getByte(root, "$DP" + i + "_DATATYPE", (byte) 5);
                units[i] = ((DefaultCPConfigurable)config).getString(root, "AREA" + x + "_UNIT", "");
                decimals[i] = ((DefaultCPConfigurable)config).getByte(root, "$DP" + i + "_DEC_PLACES", 0, 3, (byte) 0);
                thousands[i] = ((DefaultCPConfigurable)config).getBoolean(root, "AREA" + x + "_1000_SEP", false);
                x++;
            }
            // Only the first area's data type decides the table, and the table then applies to
            // updates of every area. Types other than 1 and 5 leave valueText null, so every value
            // is formatted.
            if (types[0] == 1) {
                // boolean data: map false/true to configured texts
                valueText = new Object[4];
                // match uses equals here, so only a Boolean false gets TEXT0. If TEXT0 is unset,
                // its null text makes valueUpdated0 fall back to formatting.
                valueText[0] = Boolean.FALSE;
                valueText[1] = ((DefaultCPConfigurable)config).getString(root, "TEXT0", null);
                valueText[2] = Boolean.TRUE;
                valueText[3] = ((DefaultCPConfigurable)config).getString(root, "TEXT1", null);
            } else if (types[0] == 5) {
                // up to 8 configured value/text pairs
                valueText = new Object[16];
                int j = 0;
                // i runs 0, 2, …, 14 while j runs 0 to 7, so VALUE0/TEXT0 fill slots 0 and 1 and
                // VALUE7/TEXT7 fill slots 14 and 15. Unset VALUE keys all default to 0, and the
                // first pair keyed 0 wins.
                for (int i = 0; i < valueText.length; i += 2) {
                    // Stored as Integer so match compares it with the incoming number read as an
                    // unsigned byte.
                    valueText[i] = new Integer(((DefaultCPConfigurable)config).getInt(root, "VALUE" + j, 0, 255, 0));
                    valueText[i+1] = ((DefaultCPConfigurable)config).getString(root, "TEXT" + j, null);
                    j++;
                }
            }
        } else {
            // graphic display: range from areas 1 and 3, area 2 formatting used for all areas
            if (((Number) display.getValue(2)).intValue() != 0) {
                ((KValueDisplay) displayControl).setRange(((Number) display.getValue(0)).doubleValue(),
                        ((Number) display.getValue(2)).doubleValue());
            }
            // The second area (AREA2 keys, $DP1 decimals) supplies the formatting that is copied
            // to all three areas.
            String unit = ((DefaultCPConfigurable)config).getString(root, "AREA2_UNIT", "");
            boolean thousand = ((DefaultCPConfigurable)config).getBoolean(root, "AREA2_1000_SEP", false);
            byte dechalf = ((DefaultCPConfigurable)config).getByte(root, "$DP1_DEC_PLACES", 0, 3, (byte) 0);
            for (int i = 0; i < 3; i++) {
                thousands[i] = thousand;
                decimals[i] = dechalf;
                units[i] = unit;
            }
        }
        return displayControl;
    }

    protected void initKControlFrame() {
        int areas = display.getAreas();
        // A text display refreshes every area. A graphic one always refreshes area 1, and the
        // others only when areasGFX is 2; with areasGFX 1 and three areas, only area 1 is pushed.
        if (display.getDisplayType() == 1) {
            for (int i = 0; i < areas; i++) {
                valueUpdated(display, i, display.getValue(i));
            }
        } else {
            for (int i = 0; i < areas; i++) {
                if (i == 1 || areasGFX == 2) {
                    valueUpdated(display, i, display.getValue(i));
                }
            }
        }
    }

    /**
     * Builds a node named after getType with one child, "PLAIN" or "GFX", that holds the headline
     * and the three area texts.
     */
    public StateNode getState() {
        StateNode n = new StateNode();
        n.setName(getType());
        StateNode tn = new StateNode();
        n.addChild(tn);
        tn.setProperty("@DS_HEADLINE_TEXT", displayControl.getHeadlineText());
        if (display.getDisplayType() == 1) {
            tn.setName("PLAIN");
            tn.setProperty("@DS_AREA1_TEXT", getAreaText(0));
            tn.setProperty("@DS_AREA2_TEXT", getAreaText(1));
            tn.setProperty("@DS_AREA3_TEXT", getAreaText(2));
        } else {
            tn.setName("GFX");
            tn.setProperty("@DS_AREA1_MIN_TEXT", getAreaText(0));
            tn.setProperty("@DS_AREA2_TEXT", getAreaText(1));
            tn.setProperty("@DS_AREA3_MAX_TEXT", getAreaText(2));
        }
        return n;
    }

    /**
     * Follows the routing in valueUpdated0: one area uses the centre text, two areas use left and
     * right, three use left, centre and right. Any other combination yields "".
     */
    private String getAreaText(int area) {
        int a = display.getAreas();
        if (area == 0) {
            if (a > 1) {
                return displayControl.getLeftText();
            } else {
                return displayControl.getText();
            }
        } else if (area == 1) {
            if (a == 3) {
                return displayControl.getText();
            } else if (a == 2) {
                return displayControl.getRightText();
            }
        } else if (area == 2) {
            if (a == 3) {
                return displayControl.getRightText();
            }
        }
        return "";
    }

    // action callbacks, not used by a display
    public void risingEdge(KAction e) {
    }

    public void longPress(KAction e) {
    }

    public void releasedLong(KAction e) {
    }

    public void releasedShort(KAction e) {
    }

    // CFValueDisplayListener methods
    public void setEnabled(CFControlFrame source, boolean enabled) {
        ((KControlFrame) displayControl).setEnabled(enabled);
    }

    /**
     * The listener may be called off the Qt thread. The update runs directly on the Qt application
     * thread and is otherwise queued with invokeLater. The parameters are final so the anonymous
     * runnable can capture them.
     */
    public void valueUpdated(final CFValueDisplay source, final int area, final Object newValue) {
        if (isQApplicationThread()) {
            valueUpdated0(source, area, newValue);
        } else {
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun() {
                    valueUpdated0(source, area, newValue);
                }
            });
        }
    }

    // runs on the Qt thread
    final void valueUpdated0(CFValueDisplay source, int area, Object newValue) {
        // is there a value->text mapping?
        String text = null;
        // Linear scan over the pairs; the first matching key wins.
        if (valueText != null) {
            for (int i = 0; i < valueText.length; i += 2) {
                if (match(valueText[i], newValue)) {
                    text = (String) valueText[i + 1];
                    break;
                }
            }
        }
        String valueStr = text;
        // Without mapped text, a Number is formatted with the area's thousands flag and decimals,
        // and anything else goes through String.valueOf, so null becomes "null". Only then is the
        // unit appended: if NumberUtils yields "21.5" and the unit is "°C", the text is "21.5°C".
        // Mapped texts get no unit.
        if (text == null) {
            valueStr = newValue instanceof Number ? NumberUtils.toString((Number) newValue, thousands[area], decimals[area]) :
                    String.valueOf(newValue);
            text = valueStr + units[area];
        }
        debug("VALUE UPDATED: " + newValue + " -> " + valueStr);
        // map area to the display's text fields
        int a = source.getAreas();
        if (area == 0) {
            if (a > 1) {
                displayControl.setLeftText(text);
            } else {
                displayControl.setText(text);
            }
        } else if (area == 1) {
            if (a == 3) {
                displayControl.setText(text);
            } else {
                displayControl.setRightText(text);
            }
        } else if (area == 2) {
            displayControl.setRightText(text);
        }
        // for GFX, value is also set
        if (area == 1 && source.getDisplayType() != 1) {
            ((KValueDisplay) displayControl).setValue(((Number) newValue).doubleValue());
        }
    }

    /**
     * Tries equals first. Otherwise an Integer key is compared with the low 8 bits of any Number,
     * read unsigned, so a Byte of -1 matches 255 and an Integer 256 matches 0. A null key never
     * matches, and Boolean keys match only through equals.
     */
    public static boolean match(Object config, Object value) {
        if (config != null) {
            if (config.equals(value)) {
                return true;
            } else if (config instanceof Integer && value instanceof Number) {
                // compare with the value as unsigned byte
                return ((Integer) config).intValue() == (((Number) value).byteValue() & 0xFF);
            }
        }
        return false;
    }

}
