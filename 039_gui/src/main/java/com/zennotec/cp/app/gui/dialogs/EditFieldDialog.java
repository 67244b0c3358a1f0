/*
 * A single shared numeric entry dialog built on NumpadDialog. It keeps the typed text in a label
 * that slides left as it grows, and parses that text into both a long and a double when confirmed.
 * Numpad button codes feed buttonReleased, which edits the text and keeps the delete control, the
 * OK button and the dot key in step with it. getInstance reuses one instance and reapplies the
 * sign and dot options on every call. Callers read getValue or getValueDouble after the dialog
 * hides.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class EditFieldDialog
    extends NumpadDialog
    implements KActionListener {

    /**
     * The insets used on 9-inch screens. TEXT_INSETS_12 is used on all others.
     */
    final static KInsets TEXT_INSETS_9 = new KInsets(
                                             0,
                                             12,
                                             17,
                                             12);

    final static KInsets TEXT_INSETS_12 = new KInsets(
                                              0,
                                              15,
                                              23,
                                              15);

    protected KLabel text;
    /**
     * The right edge of the visible text area, equal to the delete control's x plus the left
     * inset. setText uses it to decide when to shift the label.
     */
    private double labelWidth;
    protected long valueLong;
    protected double valueDouble;
    private boolean hasDotButton;
    /**
     * Set only when the most recent applyResult parsed the text without an exception. It gates
     * hiding on confirm.
     */
    private boolean resultParsed;
    private static EditFieldDialog instance;

    public synchronized static EditFieldDialog getInstance() {
        return getInstance(true, true);
    }

    /**
     * Creates the instance on first use only. Both options are reapplied every time, so one
     * caller's settings carry over to the next unless that caller passes its own.
     */
    public synchronized static EditFieldDialog getInstance(boolean hasPlusMinusButton, boolean hasDotButton) {
        if(instance == null) {
            instance = new EditFieldDialog();
        }
        instance.setPlusMinusEnabled(hasPlusMinusButton);
        instance.setDotEnabled(hasDotButton);
        return instance;
    }

    /**
     * Hides and destroys the shared dialog, then clears the reference so the next getInstance
     * builds a fresh one.
     */
    public synchronized static void destroyInstance() {
        if(instance != null) {
            instance.hideDialog();
            KComponent c = (KComponent) instance;
            c.destroy();
            instance = null;
        }
    }

    private EditFieldDialog() {
        super("Edit Field Dialog");
    }

    public void setPlusMinusEnabled(boolean value) {
        super.numpad.setPlusMinusEnabled(value);
    }

    /**
     * When enabled, the dot key is enabled only if the current text has no '.', so a number can
     * hold at most one decimal point. This method reads the label created in initTextField.
     */
    public void setDotEnabled(boolean value) {
        this.hasDotButton = value;
        if(!value) {
            super.numpad.setDotEnabled(false);
        } else {
            super.numpad.setDotEnabled(this.text.getText().indexOf('.') == -1);
        }
    }

    protected boolean hasNumpadDeleteButton() {
        return false;
    }

    @Override
    protected void initTextField(KPanel textFieldPanel) {
        // The label spans from 0 to the delete control's left edge plus the inset, with its text
        // bottom-aligned. The delete control starts hidden because the text starts empty.
        KInsets insets = (is9Inch) ? TEXT_INSETS_9 : TEXT_INSETS_12;

        this.text = new KLabel("");
        this.text.setTextInsets(insets);
        labelWidth = super.delete.getX() + insets.left;
        this.text.setBounds(0, 0, labelWidth, textFieldPanel.getHeight());

        this.text.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
        this.text.setForeground(KSkinManager.getColor("EditField", "Foreground"));
        this.text.setFont(KSkinManager.getFont("EditField", "Font"));
        this.text.setRTL(false);
        super.delete.setVisible(false);
        textFieldPanel.add(this.text);
    }

    @Override
    protected void buttonReleased(int actionType) {
        // Code 7 parses the text and hides only if parsing worked, so text such as "-" keeps the
        // dialog open. Code 6 hides without parsing.
        if(actionType == 7) {
            applyResult(this.text.getText());
            if(this.resultParsed) {
                hideDialog();
            }
        } else if(actionType == 6) {
            hideDialog();
        } else if(actionType == 23) {
            // toggle the sign
            String txt = this.text.getText();
            if(txt.length() > 0) {
                char first = txt.charAt(0);
                // For example, "12" becomes "-12" and "-12" becomes "12". Empty text is left
                // unchanged.
                if(first == '-') {
                    setText(txt.substring(1, txt.length()));
                } else {
                    setText("-" + txt);
                }
            }
        } else if(actionType == 22) {
            // decimal point
            String txt = this.text.getText();
            // Pressing the dot on empty text yields "0.", so the text never starts with a bare
            // '.'. In that case the delete control and OK are shown because the text is no longer
            // empty.
            if(txt.length() == 0) {
                txt = "0";
                super.delete.setVisible(true);
                setOkEnabled(true);
            }
            setText(txt + '.');
            super.numpad.setDotEnabled(false);
        } else if(actionType == 13) {
            // delete the last character
            String txt = this.text.getText();
            if(txt.length() > 0) {
                boolean isDot = (txt.charAt(txt.length() - 1) == '.');
                setText(txt.substring(0, txt.length() - 1));
                // Removing a '.' re-enables the dot key, but only when the dialog allows a dot at
                // all.
                if(this.hasDotButton && isDot) {
                    super.numpad.setDotEnabled(true);
                }
            }
            // txt is the text before the deletion, so a length of 1 means the text is now empty. A
            // 0 length also ends here.
            if(txt.length() == 1) {
                super.delete.setVisible(false);
                setOkEnabled(false);
            }
        } else {
            // Digit buttons send 100 plus the digit, so 107 appends "7".
            int digit = actionType - 100;
            setText(this.text.getText() + digit);
            super.delete.setVisible(true);
            setOkEnabled(true);
        }
    }

    @Override
    protected void resetTextField() {
        // Clears the text and restores the dot key to the dialog's setting. The delete control and
        // OK button are not touched here.
        setText("");
        super.numpad.setDotEnabled(this.hasDotButton);
    }

    /**
     * With a dot, the long is taken from the part before it and the double from the whole text.
     * For example, "-3.75" gives -3 and -3.75, and "12." gives 12 and 12.0. Text that
     * Long.parseLong rejects, such as "-" or digits beyond the long range, leaves both values
     * unchanged and resultParsed false.
     */
    private void applyResult(String text) {
        int dot = text.indexOf(".");
        this.resultParsed = false;
        if(dot == -1) {
            try {
                this.valueLong = Long.parseLong(text);
                this.valueDouble = this.valueLong;
                this.resultParsed = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                long parsedLong = Long.parseLong(text.substring(0, dot));
                double parsedDouble = Double.parseDouble(text);
                this.valueLong = parsedLong;
                this.valueDouble = parsedDouble;
                this.resultParsed = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public long getValue() {
        return this.valueLong;
    }

    public double getValueDouble() {
        return this.valueDouble;
    }

    public void setValue(long value) {
        this.valueLong = value;
        this.valueDouble = value;
        setText(String.valueOf(value));
        setOkEnabled(true);
        super.delete.setVisible(true);
        super.numpad.setDotEnabled(this.hasDotButton);
    }

    /**
     * String.valueOf on a double always contains '.', for example "2.0", so the dot key ends up
     * disabled. The long value is the truncated double.
     */
    public void setValue(double value) {
        this.valueLong = (long) value;
        this.valueDouble = value;
        setText(String.valueOf(value));
        setOkEnabled(true);
        super.delete.setVisible(true);
        super.numpad.setDotEnabled(this.hasDotButton && this.text.getText().indexOf('.') == -1);
    }

    private void setText(String string) {
        this.text.setText(string);
        // The needed width is the font's width of the string plus both insets.
        double textWidth = this.text.getFontMetrics().width(string) + this.text.getTextInsets().left + this.text.getTextInsets().right;

        // text wider than the label is shifted left so its end stays visible
        if(textWidth <= labelWidth) {
            // The label is reset only if it had been shifted left, which happens once the text
            // fits again.
            if(this.text.x() < 0) {
                this.text.setWidth(labelWidth);
                this.text.setPositionX(0);
            }
        } else {
            this.text.setWidth(textWidth);
            // For example, with labelWidth 200 and a text width of 260, the label becomes 260 wide
            // at x = -60, so its right end stays at 200.
            this.text.setPositionX(labelWidth - textWidth);
        }
    }

}
