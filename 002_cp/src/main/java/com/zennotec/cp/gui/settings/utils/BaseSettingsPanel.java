/*
 * Base panel for settings screens that derives its layout sizes from GUIConstants cell geometry
 * and offers helpers to build controls and place them in grid cells. addCell wraps select boxes,
 * spin buttons and push buttons in a KLabeledComponent. Other controls get a separate KLabel at
 * the frame location, with the control aligned to the bottom of that frame. Config values are read
 * through the configurable. Notes and warnings go to the SystemNotifications OSGi service, which
 * is looked up and released on every post.
 */
package com.zennotec.cp.gui.settings.utils;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.impl.gui.settings.Logger;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Basic panel to be implemented for the settings GUI panels. It keeps the bundle context, the
 * configurable and the ApplicationLocalizer.
 */

public class BaseSettingsPanel extends KActionPanel
{
    /**
     * Horizontal padding is 8 when KUtils.is9Inch() is true and 10 otherwise, and it feeds
     * CELL_WITH and TEXT_INSETS.
     */
    protected final int H_PADDING = KUtils.is9Inch() ? 8 : 10;

    protected final int V_PADDING = KUtils.is9Inch() ? 5 : 10;

    /**
     * WIDTH, HEIGHT and CELL_WITH all derive from this size, so it must stay declared above them,
     * because instance initializers run in textual order.
     */
    protected final QSizeF FULL_CELL_SIZE = GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, 2);

    /**
     * Half of the width left after one horizontal padding; for example a width of 800 with padding
     * 10 gives (800 - 10) / 2 = 395.
     */
    protected final int CELL_WITH = ((int) FULL_CELL_SIZE.width() - H_PADDING) / 2;

    protected final int CELL_PADDING = V_PADDING;

    private final KInsets TEXT_INSETS = new KInsets(0, H_PADDING, 0, 0);

    private final KInsets TEXT_INSETS_RTL = new KInsets(0, 0, 0, H_PADDING);

    public static final KInsets LABEL_TEXT_SETTINS_INSETS_9 = new KInsets(0, 6, 5, 6);

    public static final KInsets LABEL_TEXT_SETTINS_INSETS_12 = new KInsets(0, 10, 8, 10);

    protected final int WIDTH = (int) FULL_CELL_SIZE.width();

    /**
     * Full cell height minus one application button height.
     */
    protected final int HEIGHT = (int) (FULL_CELL_SIZE.height() - GUIConstants.getApplicationButtonSize().height());

    protected final int ROW_HEIGHT = (int) GUIConstants.getCellSize(2, 1)
            .height();

    /**
     * Row height minus a button height and four vertical paddings; for example 200 - 80 - 4 * 10 =
     * 80. getLabel uses it as the label height.
     */
    protected final int TEXT_HEIGHT = (int) (ROW_HEIGHT - GUIConstants.getApplicationButtonSize().height()
            - 4 * V_PADDING);

    protected final BundleContext bc;

    protected final CPConfigurable configurable;

    protected final ApplicationLocalizer localizer;

    public BaseSettingsPanel(BundleContext bc, CPConfigurable configuration, ApplicationLocalizer localizer)
    {
        super("BaseSettingsPanel");
        this.localizer = localizer;
        this.bc = bc;
        this.configurable = configuration;
    }

    /**
     * Returns null for every press type, so this panel maps no action events.
     */
    protected KAction mapActionEvent(int pressType, KAction a)
    {
        return null;
    }

    /**
     * A labelled control is placed as one wrapper when getLabeledComponent supports its type;
     * otherwise a separate label is stacked with the control in the same frame.
     */
    protected final SettingsGUICell addCell(String name, KComponent control, int col, int row)
    {
        // Check boxes are never highlighted, and every other control is.
        if (! (control instanceof KCheckBox))
        {
            control.setHighlighted(true);
        }

        KLabeledComponent labeledControl = getLabeledComponent(control,name);
        // The wrapper is added instead of the bare control, so the returned cell has no separate
        // label.
        if (labeledControl != null)
        {
            labeledControl.setPos(GUIConstants.getControlFrameLocation(row, col));
            add(labeledControl);
            return new SettingsGUICell(labeledControl);
        }

        QPointF location = GUIConstants.getControlFrameLocation(row, col);

        KLabel text = getLabel(name);
        text.setPos(location);
        text.setTextInsets(KUtils.is9Inch() ? LABEL_TEXT_SETTINS_INSETS_9 : LABEL_TEXT_SETTINS_INSETS_12);
        add(text);

        // Bottom-aligns the control in a one-row frame; a frame at y 100, 120 high, with a 60-high
        // control puts it at y 160.
        control.setPos(location.x(),
                location.y() + GUIConstants.getControlFrameHeight(1) - control.getHeight());
        add(control);

        return new SettingsGUICell(text, control);
    }

    /**
     * Returns null for any type other than select box, spin button or push button, which sends
     * addCell down the separate-label path.
     */
    protected final KLabeledComponent getLabeledComponent(KComponent control, String name)
    {
        if (control instanceof KSelectbox)
        {
            return new KLabeledComponent((KSelectbox)control, name , 11 );
        }
        if (control instanceof KSpinButton)
        {
            return new KLabeledComponent((KSpinButton)control, name , 11 );
        }
        if (control instanceof KPushButton)
        {
            return new KLabeledComponent((KPushButton)control, name , 11 );
        }
        return null;
    }

    /**
     * Same highlight and bottom-aligned placement as the labelled variant, with no label at all.
     */
    protected final SettingsGUICell addCell(KComponent control, int col, int row)
    {
        if (! (control instanceof KCheckBox))
        {
            control.setHighlighted(true);
        }

        QPointF location = GUIConstants.getControlFrameLocation(row, col);

        control.setPos(location.x(),
                location.y() + GUIConstants.getControlFrameHeight(1) - control.getHeight());
        add(control);

        return new SettingsGUICell(control);
    }

    protected final KLabel getLabel(String name)
    {
        KLabel text = new KLabel(name);
        // Sized to half a cell by TEXT_HEIGHT and drawn in the skin's disabled foreground colour.
        text.setSize(CELL_WITH, TEXT_HEIGHT);
        text.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        text.setForeground(KSkinManager.getColor("Defaults", "Disabled foreground"));

        return text;
    }

    protected final KPushButton getButton(String name)
    {
        return getButton(name, true);
    }

    protected final KPushButton getButton(String name, final boolean chooseable)
    {
        KPushButton button = new KPushButton(name, false, true) {

            @Override
            public boolean playTickAt(int x, int y)
            {
                // When chooseable is false, playTickAt returns false for any point; when it is
                // true, the superclass decides.
                return chooseable ? super.playTickAt(x, y) : false;
            }

        };
        button.setSize(GUIConstants.getApplicationButtonSize());
        button.setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Default"),
                KSkinManager.getColor("ControlFrame", "Function Line Disabled"));
        button.setTransparent(false);

        return button;
    }

    protected final KSelectbox getSelectBox(String namePrefix, int optionsCount)
    {
        KSelectbox control = new KSelectbox();

        for (int i = 0; i < optionsCount; i++)
        {
            // Entries are localized keys numbered from 1; prefix "opt." with a count of 3 reads
            // opt.1, opt.2 and opt.3, and a count of 0 leaves the box empty.
            control.addElement(localizer.getLocalizedProperty(namePrefix + (i + 1)));
        }

        return control;
    }

    protected KSelectbox getSelectBox(String names[], String configName)
    {
        KSelectbox control = new KSelectbox();

        for (int i = 0; i < names.length; i++)
        {
            control.addElement(names[i]);
        }

        // The stored value must be a Byte, or the cast throws ClassCastException. It is 1-based,
        // so 3 selects index 2, and a missing value selects index 0.
        Byte value = (Byte) getConfigProperty(configName);
        int current = value != null ? value.intValue() - 1 : 0;
        control.setSelection(current);

        return control;
    }

    protected final int getRowY(int row)
    {
        // Plain multiple of ROW_HEIGHT; row 3 with a 200-pixel row height gives 600.
        return row * ROW_HEIGHT;
    }

    protected final int getColumnX(int col)
    {
        // Takes the x of the column's cell in row 0.
        return (int) GUIConstants.getCellLocation(0, col).x();
    }

    protected final void postNote(String key)
    {
        // Info posts carry no parameters.
        postSystemNotification(key, null, false);
    }

    protected final void postWarning(String key)
    {
        postWarning(key, null);
    }

    protected final void postWarning(String key, Object[] params)
    {
        postSystemNotification(key, params, true);
    }

    protected final Object getConfigProperty(String name)
    {
        return configurable.getConfig().getProperty(name);
    }

    private final void postSystemNotification(String key, Object[] params, boolean isWarning)
    {
        postSystemNotification(bc, key, params, isWarning);
    }

    /**
     * Static, so code without a panel instance can post with its own bundle context.
     */
    public static final void postSystemNotification(BundleContext bc, String key, Object[] params,
            boolean isWarning)
    {
        // Looked up on each call. A missing reference or service logs an error and returns without
        // posting.
        ServiceReference ref = bc.getServiceReference( SystemNotifications.class.getName());
        try
        {
            SystemNotifications sn = ref != null ? (SystemNotifications) bc.getService(ref) : null;
            if (sn == null)
            {
                Logger.error("SystemNotifications service not available!");
                return;
            }

            // Warnings pass the parameters and the current time, while info passes only the key.
            if (isWarning)
                sn.postWarning(null, key, params, System.currentTimeMillis());
            else
                sn.postInfo(null, key);
        }
        finally
        {
            // Runs even if posting throws, and ungets only when a reference was actually obtained.
            if (ref != null) bc.ungetService(ref);
        }
    }

}
