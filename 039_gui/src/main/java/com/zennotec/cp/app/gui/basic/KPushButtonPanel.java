/*
 * Builds an action panel holding one to three push buttons side by side below a function line,
 * with vertical gradient backgrounds taken from the skin manager. The constructor sizes the panel
 * and creates the buttons through addPushButtons, which then calls finishAddPushButtons to choose
 * the main component. Later size or function-line changes lay the buttons out again through
 * fixPushButtonsSize. mapActionEvent turns button presses into panel-level push, left or right
 * actions. A two-button panel can be a rocker, where a highlighted button maps to no action and
 * shows no press or release style.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

public class KPushButtonPanel extends KActionPanel {

    /**
     * Value the constructor passes to the superclass function-line setter; buttons are placed
     * starting at the function-line height.
     */
    private static final int FUNCTION_LINE_HEIGHT = 1;

    protected KPushButton[] buttons;
    protected int padding;

    private boolean hasSeparator;
    private boolean isRocker;

    public KPushButtonPanel(int numButtons) {
        super("PushButtons"+numButtons);
        // Any count outside 1..3 throws before any sizing or skinning happens.
        if (numButtons >= 1 && numButtons <= 3) {
            setSize(GUIConstants.getApplicationButtonSize());
            // Calls the superclass setter directly, so the override's re-layout is not attempted;
            // the buttons are only created later, in addPushButtons.
            super.setFunctionLineHeight(FUNCTION_LINE_HEIGHT);
            int height = (int) getHeight();
            setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton",
                                                                         "Background", 0, 0, 0, height)));
            setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("PushButton",
                                               "Disabled Background", 0, 0, 0, height)));
            // The gap between buttons is 1 only on a 9-inch display with three buttons, and 2 in
            // every other case.
            padding = ((! KUtils.is9Inch()) || (numButtons != 3)) ? 2 : 1;
            addPushButtons(numButtons);
        } else {
            throw new IllegalArgumentException(
                "Number of buttons must be in range [1..3], invalid value " + numButtons);
        }
    }

    /**
     * Creates the buttons without text, each filling the height below the function line, and adds
     * them as children.
     */
    protected void addPushButtons(int numButtons) {
        buttons = new KPushButton[numButtons];
        int buttonY = getFunctionLineHeight();
        int buttonHeight = ((int) getHeight()) - buttonY;
        if (numButtons == 1) {
            buttons[0] = new KPushButton((String) null);
            buttons[0].setBounds(0, buttonY, getWidth(), buttonHeight);
            add(buttons[0]);
        } else {
            int buttonX = 0;
            // Example: width 200, three buttons, padding 2 gives (200 - 4) / 3 = 65; the buttons
            // start at x 0, 67 and 134.
            int buttonWidth = (((int) getWidth()) - padding * (numButtons - 1)) / numButtons;
            for (int i = 0, last = numButtons - 1; i < last; ++i) {
                buttons[i] = new KPushButton((String) null);
                buttons[i].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
                buttonX += buttonWidth + padding;
                add(buttons[i]);
            }
            // The last button takes whatever width is left, 200 - 134 = 66 in the example, so it
            // ends exactly at the panel's right edge.
            buttons[numButtons - 1] = new KPushButton((String) null);
            buttons[numButtons - 1].setBounds(buttonX, buttonY, getWidth() - buttonX, buttonHeight);
            add(buttons[numButtons - 1]);
        }
        finishAddPushButtons();
    }

    /**
     * One button, or the middle button of three, becomes the main component; with two buttons
     * mainComponent is not assigned here.
     */
    protected void finishAddPushButtons() {
        if (buttons.length == 1) {
            super.mainComponent = buttons[0];
        } else if (buttons.length > 2) {
            super.mainComponent = buttons[buttons.length/2]; // center button
        }
    }

    public void setFunctionLineHeight(int functionLineHeight) {
        // Re-lays the buttons only when the height actually changes.
        if(getFunctionLineHeight() != functionLineHeight) {
            super.setFunctionLineHeight(functionLineHeight);
            fixPushButtonsSize();
        }
    }
     
    protected void handleSizeChanged(boolean isWidthChanged, boolean isHeightChanged,
										double prevWidth, double prevHeight) {
        super.handleSizeChanged(isWidthChanged, isHeightChanged, prevWidth, prevHeight);
        fixPushButtonsSize();
    }

    /**
     * Splits the width evenly with no padding; example: width 200 and three buttons gives width 66
     * at x 0, 66 and 132, leaving 2 pixels unused.
     */
    private void fixPushButtonsSize() {
        // Buttons are null before addPushButtons has run and after release.
        if (buttons == null) return;
        int numButtons = buttons.length;
        int buttonWidth = ((int) getWidth()) / numButtons;
        int buttonY = getFunctionLineHeight();
        int buttonHeight = ((int) getHeight()) - buttonY;
        for (int i = 0, buttonX = 0; i < numButtons; ++i, buttonX += buttonWidth) {
            buttons[i].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
        }
    }

    public void release() {
        buttons = null;
        super.release();
    }

    public boolean hasSeparator() {
        return hasSeparator;
    }

    public void setSeparator(boolean hasSeparator) {
        // Only a two-button panel takes a separator, and nothing is repainted unless the flag
        // actually changes.
        if (buttons != null && buttons.length == 2 && this.hasSeparator != hasSeparator) {
            this.hasSeparator = hasSeparator;
            if (hasSeparator) {
                separator = new QLine();
                // The separator is a vertical line at the first button's right edge, running from
                // the function line to the panel bottom.
                int x = (int) (buttons[0].getX() + buttons[0].getWidth());
                separator.setLine(x, getFunctionLineHeight(), x, (int) getHeight());
            } else {
                separator = null;
            }
            repaint();
        }
    }

    public void setPushButtonText(int index, String text) {
        // Setting non-null text clears both icons so the text is shown instead; null text leaves
        // the icons untouched.
        if (text != null) {
            buttons[index].setIcon((QPixmap) null);
            buttons[index].setDisabledIcon((QPixmap) null);
        }
        buttons[index].setText(text);
    }

    public String getPushButtonText(int index) {
        return buttons[index].getText();
    }

    public void setPushButtonFont(int index, QFont font) {
        buttons[index].setFont(font);
    }

    public QFont getPushButtonFont(int index) {
        return buttons[index].getFont();
    }

    public QColor getPushButtonForeground(int index) {
        return buttons[index].getForeground();
    }

    public QColor getPushButtonDisabledForeground(int index) {
        return buttons[index].getDisabledForeground();
    }

    public void setPushButtonIcon(int index, KMultipartImage icon) {
        buttons[index].setIcon(icon);
    }

    public void setPushButtonDefaultIcon(int index, QPixmap icon) {
        buttons[index].setIcon(icon);
    }

    public void setPushButtonDisabledIcon(int index, QPixmap icon) {
        buttons[index].setDisabledIcon(icon);
    }

    public QPixmap getPushButtonDefaultIcon(int index) {
        return buttons[index].getIcon();
    }

    public QPixmap getPushButtonDisabledIcon(int index) {
        return buttons[index].getDisabledIcon();
    }

    public void setPushButtonVisible(int index, boolean visible) {
        buttons[index].setVisible(visible);
    }

    public boolean isPushButtonVisible(int index) {
        return buttons[index].isVisible();
    }

    public void setPushButtonEnabled(int index, boolean enabled) {
        buttons[index].setEnabled(enabled);
    }

    public boolean isPushButtonEnabled(int index) {
        return buttons[index].isEnabled();
    }

    public void setPushButtonHighlighted(int index, boolean isHighlighted) {
        buttons[index].setHighlighted(isHighlighted);
    }

    public boolean isPushButtonHighlighted(int index) {
        return buttons[index].isHighlighted();
    }

    protected KAction mapActionEvent(int kType, KAction action) {
        Object source = action.getSource();
        // In rocker mode, a press on an already highlighted button yields no action.
        if (isRocker && source instanceof KPushButton && ((KPushButton) source).isHighlighted()) {
            return null;
        } else if (buttons.length == 2 ||
                   (buttons.length == 3 && source != buttons[1])) {
            return new KAction(this, (source == buttons[0]) ? KAction.ACTION_PUSH_LEFT : KAction.ACTION_PUSH_RIGHT);
        }
        return new KAction(this, KAction.ACTION_PUSH);
    }

    public void setHighlighted(boolean isHighlighted) {
        super.setHighlighted(isHighlighted);
        // Rocker panels keep each button's own highlight; otherwise the panel's highlight is
        // copied to every button.
        if (! isRocker) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) {
                    buttons[i].setHighlighted(isHighlighted);
                }
            }
        }
    }

    public void setRocker(boolean isRocker) {
        // Only setting the flag is limited to two-button panels; clearing it is allowed for any
        // count.
        if (buttons.length != 2 && isRocker) {
            throw new IllegalArgumentException(
                "Rocker flag can be set if there are only two buttons");
        }
        this.isRocker = isRocker;
    }

    public boolean isRocker() {
        return isRocker;
    }

	protected void renderPressStyle(KComponent source) {
        // Matches mapActionEvent: a highlighted rocker button neither acts nor shows a press or
        // release style.
        if (isRocker && source instanceof KPushButton &&
            ((KPushButton) source).isHighlighted()) {
            return;
        }
        super.renderPressStyle(source);
    }

	protected void renderReleaseStyle(KComponent source) {
        if (isRocker && source instanceof KPushButton &&
            ((KPushButton) source).isHighlighted()) {
            return;
        }
        super.renderReleaseStyle(source);
    }

}
