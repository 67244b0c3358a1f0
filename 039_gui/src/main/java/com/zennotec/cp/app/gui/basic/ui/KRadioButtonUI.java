/*
 * Sets up a radio button's look from the inherited check-box UI, with sizes fixed at construction
 * by KUtils.is9Inch() and icons loaded in installDefaults. The constructor picks one of two sets
 * of width, height and inset values. installDefaults then casts the component to several button
 * types to hand it icons, colours, bounds, insets and alignment. getHighlightedIcon reads the
 * selected-state icons that installDefaults stored, so it returns null until installDefaults has
 * run once.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

/**
 * The icon fields are instance state that installDefaults overwrites on each call, so they hold
 * whichever image set the most recent call loaded.
 */
public class KRadioButtonUI extends KCheckBoxUI {

    private QPixmap UNCHECK_ICON;
    private QPixmap UNCHECK_DISABLED_ICON;
    private QPixmap UNCHECK_SELECTED_ICON;
    private QPixmap CHECK_ICON;
    private QPixmap CHECK_DISABLED_ICON;
    private QPixmap CHECK_SELECTED_ICON;
    private final int WIDTH;
    private final int HEIGHT;
    private final int ICON_LEFT_INSET;
    private final int TEXT_LEFT_INSET;
    private final int ICON_BOTTOM_INSET;
    private final int TEXT_BOTTOM_INSET;

    /**
     * Every size field is final, so both branches must assign all six; the 9-inch values are
     * roughly three quarters of the others.
     */
    public KRadioButtonUI() {
        if (KUtils.is9Inch()) {
            WIDTH = 191;
            HEIGHT = 49;
            ICON_LEFT_INSET = 12;
            TEXT_LEFT_INSET = 12;
            ICON_BOTTOM_INSET = 14;
            TEXT_BOTTOM_INSET = 18;
        }
        else {
            WIDTH = 244;
            HEIGHT = 65;
            ICON_LEFT_INSET = 15;
            TEXT_LEFT_INSET = 15;
            ICON_BOTTOM_INSET = 20;
            TEXT_BOTTOM_INSET = 27;
        }
    }

    public void installDefaults(KComponent c) {
        KRadioButton button = (KRadioButton)c;

        // Standalone buttons take their icons from one skin image set and the rest from another;
        // both branches read frame 0 as normal, frame 2 as disabled and frame 1 as selected.
        if (((KPushButton)button).isStandalone()) {
            UNCHECK_ICON = KSkinManager.getImage("06", "144").getFrame(0);
            UNCHECK_DISABLED_ICON = KSkinManager.getImage("06", "144").getFrame(2);
            UNCHECK_SELECTED_ICON = KSkinManager.getImage("06", "144").getFrame(1);
            
            CHECK_ICON = KSkinManager.getImage("06", "145").getFrame(0);
            CHECK_DISABLED_ICON = KSkinManager.getImage("06", "145").getFrame(2);
            CHECK_SELECTED_ICON = KSkinManager.getImage("06", "145").getFrame(1);
        }
        else {
            UNCHECK_ICON = KSkinManager.getImage("08", "016").getFrame(0);
            UNCHECK_DISABLED_ICON = KSkinManager.getImage("08", "016").getFrame(2);
            UNCHECK_SELECTED_ICON = KSkinManager.getImage("08", "016").getFrame(1);
           
            CHECK_ICON = KSkinManager.getImage("08", "017").getFrame(0);
            CHECK_DISABLED_ICON = KSkinManager.getImage("08", "017").getFrame(2);
            CHECK_SELECTED_ICON = KSkinManager.getImage("08", "017").getFrame(1);
        }
        // The inherited check column width is the icon plus both left insets, e.g. off 9-inch a
        // 35-pixel icon gives 35 + 15 + 15 = 65.
        CHECK_WIDTH = CHECK_ICON.width() + ICON_LEFT_INSET + TEXT_LEFT_INSET;

        ((KPushButton)button).setIcon(UNCHECK_ICON);
        ((KToggleButton)button).setToggleIcon(CHECK_ICON);
        ((KPushButton)button).setDisabledIcon(UNCHECK_DISABLED_ICON);
        ((KToggleButton)button).setToggleDisabledIcon(CHECK_DISABLED_ICON);

        // FONT and the FOREGROUND colours come from the parent check-box UI, so it must have set
        // them before this runs.
        button.setFont(FONT);
        button.setForeground(FOREGROUND);
        button.setPressedForeground(FOREGROUND_SELECTED);
        button.setDisabledForeground(FOREGROUND_DISABLED);
        ((KScrollableComponent)button).setBounds(0.0, 0.0, WIDTH, HEIGHT);
        ((KPushButton)button).setIconGap(TEXT_LEFT_INSET);
        ((KPushButton)button).setTextBaseline(TEXT_BOTTOM_INSET);
        ((KPushButton)button).setInsets(new KInsets(0, ICON_LEFT_INSET, ICON_BOTTOM_INSET, 0));
        ((KCheckBox)button).setCheckboxBounds(new QRectF(0, 0, CHECK_ICON.width() + ICON_LEFT_INSET + TEXT_LEFT_INSET, HEIGHT));
        ((KPushButton)button).setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
        ((KPushButton)button).setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

        // Backgrounds are installed last, after bounds and insets are set on the button.
        installBackgrounds(button);
    }

    /**
     * Used for the selected look: a toggled button gets the checked selected frame, otherwise the
     * unchecked one.
     */
    public QPixmap getHighlightedIcon(boolean toggled) {
        return toggled ? CHECK_SELECTED_ICON : UNCHECK_SELECTED_ICON;
    }
}
