/*
 * Number field shown as an InputButton caption. Pressing it opens a shared EditFieldDialog on a
 * new thread and writes the chosen value back through setText. The caption is the only stored
 * value, and getValue parses it back. isInteger picks both the formatting and whether the dialog
 * is given a long or a double.
 */
package com.zennotec.cp.gui.settings.utils;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;

public class NumberInput extends InputButton
{
    EditFieldDialog dialog;

    final boolean isInteger;

    public NumberInput(final String title, final String name, double start, double min, double max)
    {
        this(title, name, start, min, max, false);
    }

    /**
     * @see #release()
     */
    public NumberInput(final String title, final String name, double start, double min, double max,
            boolean integer)
    {
        super(valueToString(start, integer));

        // The dialog's second flag is the negation of integer.
        dialog = EditFieldDialog.getInstance(true, !integer);
        isInteger = integer;

        initDialog(title, name);
    }

    protected void release()
    {
        // Hidden before being dropped. The null lets a running dialog thread skip its write-back.
        dialog.hideDialog();
        dialog = null;

        super.release();
    }

    public double getValue()
    {
        String value = super.getText();
        // Blank text gives 0, and non-numeric text throws NumberFormatException. NaN is shown as "
        // ", which getText trims to "", so it reads as 0.
        return value != null && value.trim().length() != 0 ? Double.parseDouble(value) : 0;
    }

    private void initDialog(final String title, final String name)
    {
        addButtonListener(new KActionAdapter()
        {

            @Override
            public void releasedShort(KAction e)
            {
                dialog.setHeaderTitle(title);
                dialog.setOkButtonText(name);

                if (isInteger)
                    dialog.setValue((long) getValue());
                else
                    dialog.setValue(getValue());

                // The value is read only after showDialog(true) returns, and this runs on a new
                // thread rather than the listener's.
                new Thread(new Runnable()
                {

                    public void run()
                    {
                        dialog.showDialog(true);

                        // release may have nulled the dialog while it was showing.
                        if (dialog != null)
                        {
                            String value = valueToString(dialog.getValueDouble());

                            setText(value);
                        }
                    }
                }).start();
            }

            @Override
            public void releasedLong(KAction e)
            {
                // A long press behaves exactly like a short one.
                releasedShort(e);
            }
        });
    }

    final String valueToString(double d)
    {
        return valueToString(d, isInteger);
    }

    private static String valueToString(double d, boolean isInt)
    {
        // The int cast truncates toward zero, so 3.9 gives "3" and -2.7 gives "-2". NaN gives "0"
        // here, and in non-integer mode NaN gives " ".
        if (isInt)
            return Integer.toString((int) d);

        return Double.isNaN(d) ? " " : Double.toString(d);
    }

}
