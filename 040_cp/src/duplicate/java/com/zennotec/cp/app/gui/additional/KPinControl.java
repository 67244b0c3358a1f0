package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.gfx.Font;

/**
 * This class implements a pin pad.
 * It consists of buttons for Digits and a Delete button.
 *
*/
public class KPinControl extends KDigitsControl
{
    // state
    /**
    * A push button allowing the user to delete one
    * of the values he entered.
    * Disabled by default.
    * @see #dispose()
    */
    protected KPushButton delete = new KPushButton("DEL", true, false);

    /**
     * Places delete in column 2 of the row below the three digit rows; it starts disabled until
     * setDeleteEnabled(true).
     */
    public KPinControl()
    {
        delete.setBounds(2*(BUTTON_SIZE.width + horizontalGap),
                          3*(BUTTON_SIZE.height + verticalGap),
                          BUTTON_SIZE.width, BUTTON_SIZE.height);
        delete.addKActionListener(this);
        delete.setEnabled(false);
        add(delete);
    }

    /**
    * Disposes the control and releases the reference to the delete button.
    */
    public void dispose()
    {
        // After dispose, setFont and the delete setters throw, because delete is null.
        super.dispose();

        delete = null;
    }

    /**
    * Sets the same font for both the digits and the delete button.
    * @param font - the font to be used.
    */
    public void setFont(Font font)
    {
        super.setFont(font);
        delete.setFont(font);
    }

    /**
    * Sets the delete button text
    * @param text - the new text of the delete button.
    */
    public void setDeleteText(String text)
    {
        delete.setText(text);
    }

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
    * Behaviour on button press.
    * Calls the same method of the superclass for digit buttons.
    * Fires new KActionEvents using the method
    * {@link KDigitsControl#fireKActionEvent(int, KAction)}.
    * @param action the actions which was fired
    * @param type the type of action fired
    * @see #delete
    * @see KDigitsControl#buttonPressed(KAction, int)
    */

    protected void buttonPressed(KAction action, int type)
    {
        KAction realAction;

        // Delete fires action type 7 with this control as its source; every other button is
        // handled as a digit by the superclass.
        if(((Object)action.getSource()).equals(delete))
        {
            realAction = new KAction(this, 7);
            fireKActionEvent(type,realAction);
        }
        else
        {
            super.buttonPressed(action, type);
        }
    }
}
// end KPINControl
