package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.gfx.Font;

/**
 * This class implements a numeric pad.
 * It consists of buttons for Digits, 'plus/minus', 'period'
 * and of 'Delete', 'Cancel' and 'OK' buttons.
 *
*/
public class KNumpadControl extends KDigitsControl
{

    // state
    /**
    * Allows the user to choose if the value is positiv or negative.
    * @see #dispose()
    */
    protected KPushButton plusMinus;

    /**
    * Allows the user to enter the period
    * @see #dispose()
    */
    protected KPushButton dot;

    /**
    * Allows the user to cancel his choice.
    * Enabled by default.
    * @see #dispose()
    */
    protected KPushButton cancel;

    /**
    * Allows the user to delete one
    * of the values he entered.
    * Disabled by default.
    * @see #dispose()
    */
    protected KPushButton delete;

    /**
    * Allows the user to tell the control
    * that his input is complete.
    * @see #dispose()
    */
    protected KPushButton ok;

    /**
    * Creates the 'plus/minus', 'period', 'Cancel', 'Delete' and 'OK'
    * buttons using the class {@link KPushButton}, places them below
    * the digit buttons and adds them to this component.
    * @see KPushButton
    */
    public KNumpadControl()
    {
        // The extra height makes room for the two rows added below the three digit rows, that is
        // rows 3 and 4.
        setHeight(265);

        plusMinus = new KPushButton("+/-", true, false);
        // Row 3 has +/- in column 0 and the dot in column 2; the buttons start disabled, except
        // dot and cancel.
        plusMinus.setBounds(0, 3*(BUTTON_SIZE.height + verticalGap), BUTTON_SIZE.width, BUTTON_SIZE.height);
        plusMinus.addKActionListener(this);
        plusMinus.setEnabled(false);
        add(plusMinus);

        dot = new KPushButton(".", true, false);
        dot.setBounds(2*(BUTTON_SIZE.width + horizontalGap), 3*(BUTTON_SIZE.height + verticalGap), BUTTON_SIZE.width, BUTTON_SIZE.height);
        dot.addKActionListener(this);
        dot.setEnabled(true);
        add(dot);

        // These labels are placeholders until setLocalizedStrings replaces them.
        cancel = new KPushButton("Cancel*", true, false);
        cancel.setBounds(0, 4*(BUTTON_SIZE.height + verticalGap), BUTTON_SIZE.width, BUTTON_SIZE.height);
        cancel.addKActionListener(this);
        cancel.setEnabled(true);
        add(cancel);

        delete = new KPushButton("DEL*", true, false);
        delete.setBounds(BUTTON_SIZE.width + horizontalGap, 4*(BUTTON_SIZE.height + verticalGap), BUTTON_SIZE.width, BUTTON_SIZE.height);
        delete.addKActionListener(this);
        delete.setEnabled(false);
        add(delete);

        ok = new KPushButton("OK*", true, false);
        ok.setBounds(2*(BUTTON_SIZE.width + horizontalGap), 4*(BUTTON_SIZE.height + verticalGap), BUTTON_SIZE.width, BUTTON_SIZE.height);
        ok.addKActionListener(this);
        ok.setEnabled(false);
        add(ok);
    }

    /**
    * Disposes the control and releases the references to the buttons.
    */
    public void dispose()
    {
        // After dispose the fields are null, so the setter methods below throw if they are called.
        super.dispose();

        plusMinus = null;
        dot = null;
        cancel = null;
        delete = null;
        ok = null;
    }

    /**
    * Used to set all the functions the current phrases.
    * @param labels - the functions array with 3 elements: Cancel, Delete, OK
    */
    public void setLocalizedStrings(String[] labels)
    {
        // labels needs at least three entries, in the order Cancel, Delete, OK; a shorter array
        // throws before all of them are set.
        cancel.setText(labels[0]);
        delete.setText(labels[1]);
        ok.setText(labels[2]);
    }

    /**
    * Sets the same font for both the digits and the textual buttons.
    * @param font - the font to be used.
    */
    public void setFont(Font font)
    {
        // Only +/- and dot get the font here; cancel, delete and ok keep their own font.
        super.setFont(font);
        plusMinus.setFont(font);
        dot.setFont(font);
    }

    // ----------- Public interface --------------------------------------------

    /**
    * Enable/disable the delete button.
    * By default it is disabled.
    * @param enabled - whether the button should be enabled or disabled
    */
    public void setDeleteEnabled(boolean enabled)
    {
        delete.setEnabled(enabled);
    }

    /**
    * Enable/disable the dot button.
    * @param enabled - whether the button should be enabled or disabled
    */
    public void setDotEnabled(boolean enabled)
    {
        dot.setEnabled(enabled);
    }

    /**
    * Enable/disable the +/- button.
    * @param enabled - whether the button should be enabled or disabled
    */
    public void setPlusMinusEnabled(boolean enabled)
    {
        plusMinus.setEnabled(enabled);
    }

    /**
    * Enable/disable the OK button.
    * @param enabled - whether the button should be enabled or disabled
    */
    public void setOKEnabled(boolean enabled)
    {
        ok.setEnabled(enabled);
    }

    /**
    * Switches the decimal point to E and vise versa depending on the
    * value of the parameter toDot.
    * @param toDot - <tt>true</tt> the decimal point will be set to '.'
    *                <tt>false</tt> the decimal point will be set to E
    */
    public void switchDotButton(boolean toDot)
    {
        // Only the displayed text changes; a press still fires action type 7 either way.
        dot.setText(toDot ?".":"E");
    }

    /**
    * Behaviour on button press.
    * Handles plus/minus, dot, cancel, delete and ok buttons and invokes
    * {@link KDigitsControl#buttonPressed(KAction, int)} for all other buttons.
    * Fires new KActionEvents.
    * @param action the action which was fired
    * @param type the type of action fired
    * @see #cancel
    * @see #delete
    * @see #ok
    * @see KDigitsControl#buttonPressed(KAction, int)
    */

    protected void buttonPressed(KAction action, int type)
    {
        // Each function button fires its own action type: +/- is 6, dot 7, cancel 3, delete 5, ok
        // 2; digit presses are passed to the superclass.
        Object source = (Object)action.getSource();
        KAction realAction;

        if(source.equals(plusMinus))
        {
            realAction = new KAction(this, 6);
            fireKActionEvent(type, realAction);
        }
        else if(source.equals(dot))
        {
            realAction = new KAction(this, 7);
            fireKActionEvent(type, realAction);
        }
        else if(source.equals(cancel))
        {
            realAction = new KAction(this, 3);
            fireKActionEvent(type, realAction);
        }
        else if(source.equals(delete))
        {
            realAction = new KAction(this, 5);
            fireKActionEvent(type, realAction);
        }
        else if(source.equals(ok))
        {
            realAction = new KAction(this, 2);
            fireKActionEvent(type, realAction);
        }
        else
        {
            super.buttonPressed(action, type);
        }
    }
}
// end KNumpadControl
