package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

/**
 * The <code>KRockerSwitch</code> serves as a two-state control element. The states are represented via the onscreen
 * icons (if set).
 * <p>
 * The content of the label - if set - will be switched whenever the state of the rocker switch will be changed either via user input or via programmatic change.
 * <p>
 * The width of the label cannot be defined. The left label covers the left half of the control frame, the right label
 * covers the right half.
 * </p>
 */
public class KRockerSwitch extends KControlFrame {

    /**
     * Two halves of one switch; exactly one of them shows state 1 (active) at a time, as kept by
     * setActivated.
     */
    private KMultiStateButton leftButton;
    private KMultiStateButton rightButton;

    private boolean isToggled;

    public KRockerSwitch(int columns, boolean icons) {
        // The frame gets two rows with icons and three without, to leave room for the text labels.
        super(columns, icons ? 2 : 3);

        setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Neutral"));
        setHeadlineText("KRockerSwitch");

        rightButton = new KMultiStateButton(2, icons);
        leftButton = new KMultiStateButton(2, icons);

        // hook into message passing among control panels
        rightButton.addKActionListener(this);
        leftButton.addKActionListener(this);

        leftButton.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
        rightButton.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));

        int gutterWidth = 2;
        // Halves split what is left after the gutter; with width 101 the left gets 49 and the
        // right 50, so an odd pixel goes to the right.
        int leftWidth = (int) (getWidth() - gutterWidth) / 2;
        int rightWidth = (int) getWidth() - gutterWidth - leftWidth;

        int ofs = super.is9Inch ? 45 : 62;
        // The separator sits at the left half's right edge and rises ofs pixels from the bottom,
        // less on the 9-inch layout.
        separator = new QLine(leftWidth, (int)getHeight() -ofs, leftWidth, (int)getHeight());
        
        addTouchComponents(new KComponent[] { leftButton, rightButton }, new int[] { leftWidth, rightWidth },
                gutterWidth);
    }

    /**
     * Sets the icon on for the left part of the switch.
     * 
     * @param icon the icon
     */
    public void setLeftIcon(KMultipartImage icon) {
        setButtonIcon(leftButton, icon);
        // Re-applies the state so the new icon shows at once; the left half is in state 1 while
        // the switch is toggled.
        leftButton.setState(isActivated() ? 1 : 0);
    }

    /**
     * Sets a string as label for the left part of the switch.
     * 
     * @param text the string
     */
    public void setLeftText(final String text) {
        setButtonText(leftButton, text);
        leftButton.setState(isActivated() ? 1 : 0);
    }

    /**
     * Sets the icon on for the right part of the switch.
     * 
     * @param icon the icon
     */
    public void setRightIcon(KMultipartImage icon) {
        setButtonIcon(rightButton, icon);
        // The right half mirrors the left: state 1 while the switch is not toggled.
        rightButton.setState(isActivated() ? 0 : 1);
    }

    /**
     * Sets a string as label for the right part of the switch.
     * 
     * @param text the string
     */
    public void setRightText(final String text) {
        setButtonText(rightButton, text);
        rightButton.setState(isActivated() ? 0 : 1);
    }

    /**
     * A null image clears both states; otherwise frame 1 is the state 0 icon and frame 0 the state
     * 1 icon.
     */
    private static void setButtonIcon(KMultiStateButton button, KMultipartImage image) {
        if (image == null) {
            button.setIcon(0, (KMultipartImage) null);
            button.setIcon(1, (KMultipartImage) null);
            return;
        }

        // A single-frame image has no frame 1, so state 0 gets no icon of its own.
        QPixmap icon = image.frameCount() > 1 ? image.getFrame(1) : null;
        QPixmap inactiveIcon = image.getFrame(0);

        button.setIcon(0, icon);

        if (inactiveIcon != null) {
            button.setIcon(1, new KMultipartImage(inactiveIcon));
        } else if (icon != null) {
            // With no frame 0, state 1 gets a dimmed copy of the current icon with every pixel's
            // alpha set to 0x50 (80 of 255).
            int brightness = 0x50;
            inactiveIcon = ((KPushButton)button).getIcon().copy(KUtils.DEFAULT_QRECT);

            QPixmap alpha = new QPixmap(inactiveIcon.width(), inactiveIcon.height());
            QColor alphaColor = new QColor(brightness, brightness, brightness, brightness);
            alpha.fill(alphaColor);
            inactiveIcon.setAlphaChannel(alpha);

            button.setIcon(1, inactiveIcon);

            // Held references keep the Qt objects alive past this method.
            KUtils.refQObject(alphaColor);
            KUtils.refQObject(inactiveIcon);
            KUtils.refQObject(alpha);
        }
    }

    private static void setButtonText(KMultiStateButton button, String text) {
        button.setText(0, text);
        button.setText(1, text);
    }

    public void toggle() {
        // Goes through setActivated so the button states follow the flag.
        setActivated(!isToggled);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isActivated() {
        return isToggled;
    }

    /**
     * {@inheritDoc}
     */
    public int getType() {
        return 1;
    }

    /**
     * Sets the state of the control element programmatically. 
     */
    public void setActivated(boolean value) {
        // The frame is always marked activated; the on/off state lives only in isToggled.
        super.setActivated(true);

        // Repeating the current value changes nothing, so button states are left as they are.
        if (isToggled != value) {
            isToggled = value;

            if (value) {
                leftButton.setState(1);
                rightButton.setState(0);
            } else {
                rightButton.setState(1);
                leftButton.setState(0);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected KAction mapActionEvent(int type, KAction e) {
        // map the two buttons to distinct action types
        return new KAction(this, e.getSource() == leftButton ? 3 : 2);
    }

    public QPixmap getLeftButtonIcon() {
        return KControlFrame.getButtonIcon(leftButton);
    }

    public QRectF getLeftButtonBounds() {
        return leftButton.getBounds();
    }

    public QPixmap getRightButtonIcon() {
        return KControlFrame.getButtonIcon(rightButton);
    }

    public QRectF getRightButtonBounds() {
        return rightButton.getBounds();
    }

    public String getLeftButtonText() {
        return leftButton.getText();
    }

    public String getRightButtonText() {
        return rightButton.getText();
    }

}
