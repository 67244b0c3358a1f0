/*
 * Numeric keypad panel laid out as three rows of three buttons plus a tenth button centred in a
 * fourth row, sized for either a 9-inch or a 12-inch screen. The constructor places the buttons,
 * loads their icons and builds the separator lines between them. Button releases arrive through
 * releasedLong and releasedShort, which call buttonPressed. That fires an action event, and
 * mapActionEvent turns each button into an action of this panel with its own id.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QLine;

public class KDigitsControl extends KActionPanel
        implements KSections, KFonts, KColors {

    public static final int BUTTON_WIDTH_9 = 63;
    public static final int BUTTON_WIDTH_12 = 80;
    public static final int BUTTON_HEIGHT_9 = 48;
    public static final int BUTTON_HEIGHT_12 = 62;
    public static final int HGAP_9 = 1;
    public static final int HGAP_12 = 2;
    protected KPushButton[] digits;
    /**
     * Java initialises fields in the order written, so is9Inch must come before the gap and button
     * sizes derived from it, and those before BUTTON_SIZE.
     */
    protected boolean is9Inch = KUtils.is9Inch();
    protected int horizontalGap = is9Inch ? HGAP_9 : HGAP_12;
    protected int buttonWidth = is9Inch ? BUTTON_WIDTH_9 : BUTTON_WIDTH_12;
    protected int buttonHeight = is9Inch ? BUTTON_HEIGHT_9 : BUTTON_HEIGHT_12;
    /**
     * The size of the push button which corresponds to the keypad digit
     */
    protected final QSize BUTTON_SIZE = new QSize(buttonWidth, buttonHeight);
    /**
     * Vertical gap between buttons; the rows of this keypad touch each other.
     */
    protected int verticalGap = 0;

    public KDigitsControl() {
        super("Digit Control");
        // On 9-inch screens this gives 63*3 + 1*2 = 191 by 48*4 = 192 pixels; on 12-inch screens
        // 244 by 248.
        int width = buttonWidth * 3 + horizontalGap * 2;
        int height = buttonHeight * 4;
        setSize(width, height);
        setFunctionLineHeight(0);
        setRounded(0);
        setShadow(null);
        setBackground(KSkinManager.getLinearGradient("Dialog",
                "Content Background Neutral", 0, 0, 0, (int) boundingRect.
                height()));
        setPressedBackground(KSkinManager.getColor("EditField",
                "Highlight Background"));
        digits = new KPushButton[10];
        int index = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Buttons fill the rows left to right; index 0..8 covers the grid, and each icon
                // comes from image id 119 plus the index.
                digits[index] = new KPushButton(null);
                digits[index].setBounds(col * (buttonWidth + horizontalGap),
                        row * (buttonHeight), buttonWidth, buttonHeight);
                digits[index].setIcon(KSkinManager.getImage("06", String.
                        valueOf(119 + index)));
                digits[index].setHighlighted(true);
                add(digits[index]);
                index++;
            }
        }
        // After the loop, index is 9: the tenth button sits in the middle column of the fourth
        // row.
        digits[index] = new KPushButton(null);
        digits[index].setBounds(buttonWidth + horizontalGap, 3 * buttonHeight,
                buttonWidth, buttonHeight);
        digits[index].setIcon(KSkinManager.getImage("06", String.
                valueOf(119 + index)));
        digits[index].setHighlighted(true);
        add(digits[index]);
        // Add horizontal and vertical separators
        separators = new QLine[6];
        index = 0;
        for (int rows = 0; rows < 4; rows++) {
            // Four horizontal lines sit one pixel above the top of each row, the first at y = -1.
            final int y = rows * buttonHeight - 1;
            separators[index++] = new QLine(0, y, width, y);
        }
        for (int cols = 1; cols < 3; cols++) {
            // Each vertical line falls in the gap before a column; on 9-inch screens x is 63 and
            // 127, while the buttons in those columns start at 64 and 128.
            final int x = cols * buttonWidth + (cols - 1) * horizontalGap;
            separators[index++] = new QLine(x, 0, x, height);
        }
    }

    @Override
    protected void release() {
        digits = null;
        super.release();
    }

    public void setButtonsEnabled(boolean enabled) {
        for (byte i = 0; i < digits.length; i++) {
            digits[i].setEnabled(enabled);
        }
    }

    @Override
    public void addKActionListener(KActionListener listener) {
        // A listener that is already registered is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeKActionListener(KActionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void releasedLong(KAction action) {
        renderReleaseStyle(action.getSource());
        buttonPressed(action, 2);
    }

    @Override
    public void releasedShort(KAction action) {
        renderReleaseStyle(action.getSource());
        buttonPressed(action, 3);
    }

    /**
     * Behaviour on the release of a button: notifies the listeners with the action of this
     * control that {@link #mapActionEvent(int, KAction)} maps the button to.
     *
     * @param action the action of the button
     * @param type the kind of notification: 2 released long, 3 released short
     */
    protected void buttonPressed(KAction action, int type) {
        fireKActionEvent(type, action);
    }

    @Override
    protected KAction mapActionEvent(final int kType, KAction action) {
        Object source = action.getSource();
        // An action that a subclass already made for this control passes as it is.
        if (source == this) {
            return action;
        }
        // The tenth button maps to action id 100, and grid button i maps to 101 + i; any other
        // source yields null.
        if (source == digits[9]) {
            return new KAction(this, 100);
        }
        for (int i = 0; i < 9; i++) {
            if (source == digits[i]) {
                return new KAction(this, 101 + i);
            }
        }
        return null;
    }
}
