package com.zennotec.cp.app.gui.additional.editor;

import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Edits the numeric value of a data point in the {@link EditFieldDialog} and hands the result back
 * to the {@link ValueEditorPanel}.
 * <p>
 * Data types 9 (2 byte float) and 12 (4 byte float) take a decimal point and give a Double, the
 * others give a Long. Signed types (4, 7, 9, 10, 12) take a sign. The entered value is kept within
 * the display range of the function.
 */
class EditFieldDialogHandler
{
    /** The editor the values are handed back to: */
    private final ValueEditorPanel editor;

    /** The utilities: */
    private final IUtilitiesProvider utilProvider;

    /**
     * Construct the handler
     * @param editor the value editor panel
     * @param u      the utilities provider
     */
    EditFieldDialogHandler(final ValueEditorPanel editor, final IUtilitiesProvider u)
    {
        this.editor = editor;
        this.utilProvider = u;
    }

    /**
     * Shows the edit field dialog with the value of the given DP info. The dialog blocks on a
     * thread of its own; a changed value is handed to the editor on the Qt thread, a cancelled or
     * unchanged one is dropped.
     * @param r the DP info
     */
    void showEditFieldDialog(final IDPInfo r)
    {
        final DPFunction function = r.getDPFunction();
        final byte dataType = function.getDataType();
        final boolean isFloat = dataType == 9 || dataType == 12;
        final boolean isSigned = dataType == 4 || dataType == 7 || dataType == 9 || dataType == 10 || dataType == 12;

        final EditFieldDialog dialog = EditFieldDialog.getInstance(isSigned, isFloat);
        dialog.setHeaderTitle(function.getName() != null ? function.getName() : "");
        dialog.setOkButtonText(utilProvider.getLocalizedProperty("Button.OK"));

        final Object oldValue = r.getValue();
        // A null or non-numeric current value starts the dialog at 0.
        final double oldNumber = oldValue instanceof Number ? ((Number)oldValue).doubleValue() : 0;
        if (isFloat)
        {
            dialog.setValue(oldNumber);
        }
        else
        {
            // Integer types show the value truncated toward zero, so an old 3.7 is shown as 3.
            dialog.setValue((long)oldNumber);
        }

        // showDialog(true) blocks until the dialog is closed, so it runs on a thread of its own.
        // The editor is only touched through invokeLater on the Qt thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                dialog.showDialog(true);

                // Cancel keeps the value that was set before showing, so an unchanged value means
                // there is nothing to update.
                double entered = isFloat ? dialog.getValueDouble() : dialog.getValue();
                // For integer types the entry is compared with the truncated old value, so an old
                // 3.7 left at 3 does not count as a change.
                if (entered == (isFloat ? oldNumber : (long)oldNumber))
                {
                    return;
                }
                entered = clamp(function, entered);
                // Clamping can bring the value back to the old one, e.g. old 100, max 100, entry
                // 150. A non-numeric old value is always replaced, even by 0.
                if (entered == oldNumber && oldValue instanceof Number)
                {
                    return;
                }
                // Long values are truncated toward zero; the bounds were applied as doubles before
                // that.
                final Object newValue = isFloat ? (Object)new Double(entered) : (Object)new Long((long)entered);
                QCoreApplication.invokeLater(new QTRunnable()
                {
                    public void safeRun()
                    {
                        editor.updateValue(r, newValue);
                    }
                });
            }
        }, "EditFieldDialogHandler").start();
    }

    /**
     * Keeps a value within the display range of the function; a bound the function does not give
     * is not applied.
     */
    private static double clamp(final DPFunction function, double value)
    {
        Number min = function.getDisplayMin();
        Number max = function.getDisplayMax();
        // The minimum is applied before the maximum, so if a function gives min > max, the value
        // ends up at max.
        if (min != null && value < min.doubleValue())
        {
            value = min.doubleValue();
        }
        if (max != null && value > max.doubleValue())
        {
            value = max.doubleValue();
        }
        return value;
    }
}
