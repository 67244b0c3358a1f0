/*
 * Reads styling values from an application service's configuration and applies them to GUI
 * controls. applyGeneralParams sets the access level, a background image for the released state
 * and a background color for the pressed state on any KComponent. applyCFSpecificParams sets the
 * function line color and the headline font size, alignment and text color on a control frame.
 * Image paths are loaded through KSkinManager, and color strings pass through a chain of getColor
 * overloads. That chain returns null when a key is missing, empty or invalid, or when parsing
 * throws, and such colors and images leave the control's current setting unchanged.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

public class CFUtils {

    // xml attribute names
    static final String HEADLINE_FONTSIZE = "HEADLINE_FONTSIZE";
    static final String HEADLINE_ALIGNMENT = "HEADLINE_ALIGNMENT";
    static final String HEADLINE_TEXTCOLOR = "HEADLINE_TEXTCOLOR";
    static final String HEADLINE_TEXT = "HEADLINE_TEXT";
    static final String FUNCTIONLINE = "FUNCTIONLINE";
    static final String BACKGROUND_RELEASED = "BACKGROUND_RELEASED";
    static final String BACKGROUND_PRESSED = "BACKGROUND_PRESSED";
    
    /**
     * Apply default XML defined parameters to both control types
     */
    public static void applyGeneralParams(ApplicationService appService, KComponent control) {
        
        // set the correct access level
        control.setAccessLevel(((DefaultCPConfigurable)appService).getAccessLevel());
        
        // get default background image
        Object o = getUserImage(appService, BACKGROUND_RELEASED);
        if (o != null) {
            control.setBackgroundBrush(new KBrush((QPixmap) o));
        }
        
        // get default background color for pressed buttons
        o = getColor(appService, BACKGROUND_PRESSED);
        // getColor already returns either a valid color or null, so this is a second guard before
        // the brush is built.
        if (o != null && ((QColor) o).isValid()) {
            control.setPressedBackgroundBrush(new QBrush((QColor) o));
        }
    }

    /**
     * Apply default XML defined parameters to a control frame
     */
    public static void applyCFSpecificParams(ApplicationService appService, KControlFrame control) {
        
        // get default FUNCTIONLINE
        QColor o = getColor(appService, FUNCTIONLINE);
        // The cast requires the frame to also be a KPanel.
        if (o != null) {
            ((KPanel) control).setFunctionLineColor(o);
        }
        
        // get default HEADLINE_FONTSIZE        
        int i = ((DefaultCPConfigurable)appService).getInt(HEADLINE_FONTSIZE, control.getHeadlineTextFontSize());
        control.setHeadlineTextFontSize(i);
        
        // get default HEADLINE_ALIGNMENT
        byte b = ((DefaultCPConfigurable)appService).getByte(HEADLINE_ALIGNMENT, (byte) 1);
        control.setHeadlineTextAlignment(b);
        
        // get default HEADLINE_TEXTCOLOR
        o = getColor(appService, HEADLINE_TEXTCOLOR);
        if (o != null) {
            control.setHeadlineTextColor(o);
        }
    }
    
    private static QPixmap getUserImage(ApplicationService service, String xmlKey) {
        String imagePath = ((DefaultCPConfigurable)service).getString(xmlKey, null);
        // A null path means no image is configured for this key.
        if (imagePath == null) {
            return null;
        }
        return KSkinManager.loadUserImage(imagePath);
    }

    private static QColor getColor(ApplicationService service, String property) {
        // Looks the property up in the service's root configuration node.
        return getColor(service, ((DefaultCPConfigurable)service).getConfig(), property);
    }

    private static QColor getColor(ApplicationService service, ConfigNode node, String property) {
        return getColor(service, node, property, null);
    }

    private static QColor getColor(ApplicationService service, ConfigNode node, String property, QColor defValue) {
        String colorDef = ((DefaultCPConfigurable)service).getString(node, property, null);
        // An empty string is treated like a missing entry.
        if (colorDef == null || colorDef.length() == 0) {
            return defValue;
        }
        try {
            QColor result = KSkinManager.getColor(colorDef);
            // A string that parses to an invalid color also yields the default.
            return (result.isValid() ? result : defValue);
        } catch (Exception e) {
            // The error is printed and swallowed, so one bad color entry does not stop the
            // remaining settings from being applied.
            e.printStackTrace();
            return defValue;
        }
    }
}
