/*
 * Builds a button-sized panel that holds one left- and bottom-aligned KPushButton under a 1-pixel
 * function line, with an extra skin icon placed on it. Subclasses attach behaviour through
 * addButtonListener and read or write the caption with getText and setText. setText queues its
 * change on the Qt event loop. release nulls the button, so a queued setText does nothing
 * afterwards and getText returns null.
 */
package com.zennotec.cp.gui.settings.utils;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;

public class InputButton extends KActionPanel
{
    private static final String ICON_KEY = "115";

    private static final int FUNCTION_LINE_HEIGHT = 1;

    private static final KInsets BUTTON_INSETS_9 = new KInsets(0, 12, 18, 44);

    private static final KInsets BUTTON_INSETS_12 = new KInsets(0, 15, 27, 56);

    /**
     * Built from BUTTON_INSETS_9 with its right and left values passed in the second and fourth
     * argument positions, and used when isRTL() is true.
     */
    private static final KInsets BUTTON_INSETS_9_RTL = new KInsets(BUTTON_INSETS_9.top, BUTTON_INSETS_9.right,
            BUTTON_INSETS_9.bottom, BUTTON_INSETS_9.left);

    private static final KInsets BUTTON_INSETS_12_RTL = new KInsets(BUTTON_INSETS_12.top,
            BUTTON_INSETS_12.right, BUTTON_INSETS_12.bottom, BUTTON_INSETS_12.left);

    KPushButton button;

    public InputButton(String str)
    {
        super("InputButton");
        this.setSize(GUIConstants.getApplicationButtonSize());
        this.setFunctionLineHeight(FUNCTION_LINE_HEIGHT);
        this.button = new KPushButton(str);
        // The button starts one pixel down and is one pixel shorter than the panel, leaving room
        // for the function line.
        this.button.setBounds(0, FUNCTION_LINE_HEIGHT, this.getWidth(), this.getHeight()
                - FUNCTION_LINE_HEIGHT);
        this.button.setForeground(KSkinManager.getColor("PushButton", "Selection foreground"));
        this.button.setVerticalArrangement(false);

        if (this.isRTL())
        {
            this.button.setInsets(KUtils.is9Inch() ? BUTTON_INSETS_9_RTL : BUTTON_INSETS_12_RTL);
        }
        else
        {
            this.button.setInsets(KUtils.is9Inch() ? BUTTON_INSETS_9 : BUTTON_INSETS_12);
        }

        this.button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        this.button.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);

        KMultipartImage iconImage = KSkinManager.getImage("06", ICON_KEY);

        this.button.setAdditionalIcon(iconImage);

        // In RTL the icon sits at the right inset. Otherwise only the sum is halved: a width of
        // 200, right inset 56 and icon width 40 give 200 - 48 = 152.
        int iconXPos = this.isRTL() ? this.button.getInsets().right : (int) (this.button.getWidth() - (this.button
                .getInsets().right + iconImage.getWidth()) / 2);

        // Centres the icon vertically; an 80-high button with a 40-high icon gives y 20.
        int iconYPos = (int) (this.button.getHeight() - iconImage.getHeight()) / 2;

        this.button.setAdditionalIconPos(new KPoint(iconXPos , iconYPos));

        this.add(this.button);
        this.button.setTransparent(false);
        this.button.setFont(KSkinManager.getFont("PushButton", "Font"));
    }

    @Override
    protected void release()
    {
        // Nulled before the superclass release, so pending RunSetText tasks and later getText
        // calls see null.
        this.button = null;
        super.release();
    }

    protected void addButtonListener(KActionListener listener)
    {
        this.button.addKActionListener(listener);
    }

    public String getText()
    {
        // Trims the caption, so a caption of " " reads as an empty string.
        return button != null ? this.button.getText().trim() : null;
    }

    public void setText(final String text)
    {
        class RunSetText extends QTRunnable
        {

            public void safeRun()
            {
                if (button != null)
                {
                    button.setText(text);
                    button.setTransparent(false);
                }
            }
        }

        // Queued rather than applied at once, so getText right after this call may still return
        // the old text.
        QCoreApplication.invokeLater(new RunSetText());
    }

    @Override
    protected KAction mapActionEvent(int pressType, KAction a)
    {
        return null;
    }
}
