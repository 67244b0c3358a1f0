/*
 * Paints a toggle button by reusing the push-button painter and swapping in the toggled state when
 * choosing the background, text, icon and text colour. installDefaults sets the font, the normal,
 * pressed and disabled text colours, centred alignment and the backgrounds. Each override casts
 * its argument to KToggleButton, so only toggle buttons may be passed in.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KToggleButtonUI extends KPushButtonUI {

    @Override
    public void installDefaults(KComponent comp) {
        //Set the default value.
        KToggleButton button = (KToggleButton) comp;
        button.setFont(FONT);
        button.setForeground(FOREGROUND);

        // The pressed colour set here is what getCurrentForeground returns while the button is
        // toggled or highlighted.
        button.setPressedForeground(FOREGROUND_SELECTED);
        button.setDisabledForeground(FOREGROUND_DISABLED);

        button.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        installBackgrounds(button);
    }

    @Override
    protected void paintRect(QPainter paint, KPushButton comp, QRectF bounds, boolean toggle) {
        // The caller's toggle argument is ignored and the button's own toggled state is passed on,
        // so the background follows the toggle and not the press.
        super.paintRect(paint, comp, bounds, ((KToggleButton) comp).isToggled());
    }

    @Override
    protected String getCurrentText(KPushButton button) {
        KToggleButton tb = (KToggleButton) button;
        // Toggle text is used only when the button is toggled and that text is non-null; a button
        // with no toggle text keeps a single label.
        return tb.isToggled() && tb.getToggleText() != null ? tb.getToggleText() : super.getCurrentText(button);
    }

    @Override
    protected QPixmap getCurrentIcon(KPushButton button) {
        KToggleButton tb = (KToggleButton) button;
        // The lock icon wins over every other icon when it is enabled and the arrangement is
        // horizontal: an access level above zero gives LOCK_ICON, and zero or less gives
        // UNLOCK_ICON.
        if (button.isShowLockIcon() && !button.isVerticalArrangement()) {
            boolean hasAccessLevel = button.getAccessLevel() > 0;
            return hasAccessLevel ? LOCK_ICON : UNLOCK_ICON;
        } else {
            QPixmap icon = null;
            if (button.isEnabled()) {
                // Check boxes show the toggle icon only when toggled. Other buttons also show it
                // while highlighted, unless they are in manual mode.
                if (button instanceof KCheckBox) {
                    icon = tb.isToggled() ? tb.getToggleIcon() : tb.getIcon();
                } else {
                    icon = tb.isToggled() || (tb.isHighlighted() && !tb.isManualMode()) ? tb
                            .getToggleIcon() : tb.getIcon();
                }
            } else {
                // must be disabled, check the disabled pictures.
                icon = tb.isToggled() ? tb.getToggleDisabledIcon() : button.getDisabledIcon();
                if (icon == null) {
                    // if there doesn't exist any disabled pictures, use the
                    // normal on/off ones.
                    icon = tb.isToggled() ? tb.getToggleIcon() : tb.getIcon();
                }
            }

            // fall back to the normal icon
            if (icon == null) {
                // For example, a toggled button with no toggle icon ends up here with its normal
                // icon; the result is still null if no icon is set.
                icon = button.getIcon();

            }
            return icon;
        }
    }

    @Override
    protected QColor getCurrentForeground(KPushButton button) {
        KToggleButton tb = (KToggleButton) button;
        if (button.isEnabled()) {
            // A null pressed colour falls back to the normal foreground.
            if (button.isHighlighted() || tb.isToggled()) {
                // if highlighted, use the selected one.
                return button.getPressedForeground() != null // check it
                        ? button.getPressedForeground() // selected one
                        : button.getForeground(); // default one
            } else {

                return button.getForeground(); // default one
            }
        } else {
            // if there no special one is specified, use the default one.
            return button.getDisabledForeground() != null ? button.getDisabledForeground() : button
                    .getForeground();
        }
    }
}
