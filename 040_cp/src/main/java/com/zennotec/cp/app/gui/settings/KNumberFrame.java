package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.dialogs.DialogInfoExt;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Insets;

/**
 * KNumberFrame.
 * 
 * <pre>
 * Technical note: This componennt assumes, that you use it only inside the 
 *                 given widht
 * </pre>
 */
public class KNumberFrame extends KPanel implements KActionListener {

    /** Constant for the type check. */
    public static final int TYPE_LONG = 0;

    /** Constant for the type check. */
    public static final int TYPE_DOUBLE = 1;

    /** The headline. */
    protected KLabel headline;

    /** The fields. */
    protected KPushButton numberButton;

    /** The dialog. */
    protected DialogInfoExt info;

    /** The type. */
    protected int type;

    /** The allowed minimum. */
    protected double min;

    /** The allowed maximum. */
    protected double max;

    /** The flag 'modified'. */
    protected boolean isModified = false;

    /** The name of the left button of the dialog. */
    private String cancel;

    /** The name of the right button of the dialog. */
    private String ok;

    /** The name of the middle button of the dialog. */
    private String delete;

    /** The app type. */
    private String appType;

    /**
     * Creates a new KNumberFrame object.
     * 
     * @param aType the type
     * @param appType the app type
     */
    public KNumberFrame(int aType, String appType) {
        // The layout is absolute: children get fixed bounds inside the 191x75 frame, headline in
        // rows 0-24 and the value button in rows 26-74.
        super(null, "Number frame");
        this.appType = appType;

        setSize(191, 75);
        type = aType;

        headline = new KLabel();
        headline.setBounds(0, 0, getWidth(), 25);
        headline.setHorizontalAlignment(10);
        headline.setHorizontalTextPosition(10);
        headline.setText("Value: ");
        Color color = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        headline.setForeground(color);
        add(headline);

        numberButton = new KPushButton("", false, true);
        numberButton.setBounds(0, 26, getWidth(), 49);
        numberButton.setTextInsets(numberButton.isRightToLeft() ? Insets.getInsets(0, 0, 0,
                6) : Insets.getInsets(0, 6, 0, 0));
        numberButton.setHorizontalAlignment(2);
        numberButton.setHorizontalTextPosition(2);
        numberButton.addKActionListener(this);
        add(numberButton);
    }

    /**
     * @see com.zalnoren.mgui.PComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean aFlag) {
        super.setEnabled(aFlag);
        numberButton.setEnabled(aFlag);
    }

    /**
     * Sets the button labels for the dialog.
     * 
     * @param left the left label
     * @param right the right label
     * @param middle the middle label
     */
    public void setTexts(String left, String right, String middle) {
        this.cancel = left;
        this.ok = right;
        this.delete = middle;
    }

    /**
     * Shows the Dialog.
     */
    private void showDialog() {
        DialogManager manager = DialogManager.getInstance();

        if (info == null) {
            info = new DialogInfoExt(11, appType);
            info.setLeftButtonText(cancel);
            info.setButtonText(delete);
            info.setRightButtonText(ok);
            info.setTitle(headline.getText());
            info.setAppSubType("gui");
            info.setListener(this);
        }

        // The dialog is created once and reused, so button texts and title are taken from the
        // state at the first opening; later setTexts or setHeadline calls do not reach it.
        if (type == TYPE_LONG) {
            // For TYPE_LONG the button text must parse as a long; an empty text opens the dialog
            // at the minimum, while a text written by setField(double) such as "3.0" makes the
            // Long constructor throw NumberFormatException.
            String text = ((AbstractButton) numberButton).getText();
            Long value = "".equals(text) ? new Long((long) min) : new Long(text);
            info.setDefaultValue(value);
        } else if (type == TYPE_DOUBLE) {
            Double value;
            // An empty button text stands for "no value" and is handed to the dialog as NaN, with
            // setUseNAN allowing that choice.
            if ("".equals(((AbstractButton) numberButton).getText())) {
                value = new Double(Double.NaN);
            } else {
                value = new Double(((AbstractButton) numberButton).getText());
            }
            info.setDefaultValue(value);
            info.setUseNAN(true);
        }

        manager.showDialog(info);
    }

    /**
     * Disposes the component.
     */
    public void dispose() {
        // The open dialog is hidden and dropped before the panel itself is disposed, so the dialog
        // does not outlive its listener.
        if (info != null) {
            DialogManager manager = DialogManager.getInstance();
            manager.hideDialog(info);
            info = null;
        }
        super.dispose();
    }

    /**
     * Sets the minimal number.
     * 
     * @param aMin the minimal number
     */
    public void setMin(double aMin) {
        min = aMin;
    }

    /**
     * Sets the maximal number.
     * 
     * @param aMax the maximal number
     */
    public void setMax(double aMax) {
        max = aMax;
    }

    /**
     * Sets the headline string.
     * 
     * @param aHeadline the new headline
     */
    public void setHeadline(String aHeadline) {
        headline.setText(aHeadline);
    }

    /**
     * Sets the long value.
     * 
     * @param value the long value
     */
    public void setField(int value) {
        ((AbstractButton) numberButton).setText(String.valueOf(value));
    }

    /**
     * Sets the double value.
     * 
     * @param value the double value
     */
    public void setField(double value) {
        // NaN is shown as an empty text, the same encoding getField and showDialog read back as
        // NaN.
        if (Double.isNaN(value)) {
            ((AbstractButton) numberButton).setText("");
        } else {
            ((AbstractButton) numberButton)
                    .setText(String.valueOf((double) value));
        }
    }

    /**
     * Sets the double field.
     * 
     * @param value the Double value
     */
    public void setField(Double value) {
        // Throws NullPointerException on a null argument.
        if (value.isNaN()) {
            ((AbstractButton) numberButton).setText("");
        } else {
            ((AbstractButton) numberButton).setText(value.toString());
        }
    }

    /**
     * Returns the value.
     * 
     * @return the value as double
     */
    public double getField() {
        // Empty text maps back to NaN; any other non-numeric text makes the Double constructor
        // throw NumberFormatException.
        if ("".equals(((AbstractButton) numberButton).getText())) {
            return Double.NaN;
        }
        return new Double(((AbstractButton) numberButton).getText())
                .doubleValue();
    }

    /**
     * Returns true if something is modified.
     * 
     * @return true if something is modified
     */
    public boolean isModified() {
        return isModified;
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void longPress(KAction e) {
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void risingEdge(KAction e) {
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void releasedLong(KAction e) {
        if (e.getSource().equals(numberButton)) {
            showDialog();
        }
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void releasedShort(KAction e) {
        // Events from the number button open the dialog; every other source is taken to be the
        // dialog's confirm, whose result is read, clamped and written back.
        if (e.getSource().equals(numberButton)) {
            showDialog();
        } else {
            double value;
            if (type == TYPE_LONG) {
                // The result is clamped to [min, max]; both default to 0, so without setMin and
                // setMax every value ends up 0. Example: min 0, max 10, result 15 gives 10. The
                // int cast truncates values beyond the int range.
                Long field = ((Long) info.getResultValue());
                value = field.doubleValue();

                if (value > max) {
                    value = max;
                } else if (value < min) {
                    value = min;
                }
                setField((int) value);
            } else if (type == TYPE_DOUBLE) {
                Double field = (Double) info.getResultValue();
                value = field.doubleValue();

                // NaN skips clamping, because comparisons with NaN are always false, and clears
                // the field instead.
                if (field.isNaN()) {
                    setField(new Double(Double.NaN));
                    isModified = true;
                    return;
                }

                if (value > max) {
                    value = max;
                } else if (value < min) {
                    value = min;
                }
                setField(value);
            }
            isModified = true;
        }
    }
}
