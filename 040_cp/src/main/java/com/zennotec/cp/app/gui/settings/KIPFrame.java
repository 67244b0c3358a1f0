package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.dialogs.DialogInfoExt;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;

/**
 * KIPFrame is a panel class that represents a IP address frame with a headline
 * and a {@link KPushButton KPushButton} leading to a dialog input popup with 
 * a numerical IP input panel.
 */
public class KIPFrame extends KPanel implements KActionListener {

    protected KLabel headline = null;
    protected KPushButton ipButton = null;
    /**
     * -1 marks an unset octet; all four at -1 means no address at all.
     */
    protected int field1 = -1;
    protected int field2 = -1;
    protected int field3 = -1;
    protected int field4 = -1;
    protected DialogInfoExt info = null;
    protected int[] defaultValues = null;
    protected String delete = null;
    protected String cancel = null;
    protected String ok = null;
    
    /**
     * Set only when a dialog result is applied, never reset by setFields.
     */
    protected boolean isModified = false;
    protected boolean isMask = false;

    private String appType;
    
    /**
     * Constructs a new instance of this class with given parameters.
     * If no value is set, the array, if set, is used
     * as default values.
     * 
     * @param isMask <code>true</code> if the frame holds a mask,
     *               otherwise <code>false</code>.
     * @param defaultValue If not <code>null</code> (and containing an int
     *                     array of length 4) in case of no values set
     *                     the defaultValue will be set automatically.
     * @param appType The application type for the input dialog.
     */
    public KIPFrame(boolean isMask, int[] defaultValue, String appType) {
        this(isMask, appType);
        this.defaultValues = defaultValue;
    }
    
    /**
     * Constructs a new instance of this class with given parameter.
     * No default values are set.
     * 
     * @param isMask <code>true</code> if the frame holds a mask,
     *               otherwise <code>false</code>.
     * @param appType The application type for the input dialog.
     */
    public KIPFrame(boolean isMask, String appType) {
        super(null, "IP frame");
        this.appType = appType;
        this.setSize(191, 75);
        
        this.isMask = isMask;
        
        headline = new KLabel();
        headline.setBounds(0, 0, this.getWidth(), 25);
        headline.setHorizontalAlignment(10);
        headline.setHorizontalTextPosition(10);
        headline.setText("Value: ");
        Color foreground = LookAndFeel.getLFColor("SpinButton", "Headline Color");
        headline.setForeground(foreground);
        this.add(headline);
           
        ipButton = new KPushButton("", false, true);
        ipButton.setBounds(0, 26, this.getWidth(), 49);
        ipButton.setHorizontalAlignment(0);
        ipButton.setHorizontalTextPosition(0);
        ipButton.addKActionListener(this);
        this.add(ipButton);
    }

    /**
     * Sets the necessary dialog texts.
     * 
     * @param cancel The cancel button text.
     * @param ok The ok button text.
     * @param delete The delete button text.
     */
    public void setTexts(String cancel, String ok, String delete) {
        this.cancel = cancel;
        this.ok = ok;
        this.delete = delete;
    }
    
    /**
     * Enables/disables the KIPFrame and all its components.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        headline.setEnabled(enabled);
        ipButton.setEnabled(enabled);
    }
    
    /**
     * Hides the IP dialog if it exists and disposes this panel.
     */
    @Override
    public void dispose() {
        if (info != null) {
            DialogManager.getInstance().hideDialog(info);
            info = null;
        }
        super.dispose();
    }
    
    /**
     * Shows the IP dialog popup.
     */
    private void showDialog() {
        DialogManager dialogManager = DialogManager.getInstance();
        if (info == null) {
            // Created once and reused; later calls just refresh the default value from the current
            // fields.
            info = new DialogInfoExt(isMask ? 13 : 12, appType);
            info.setLeftButtonText(cancel);
            info.setButtonText(delete);
            info.setRightButtonText(ok);
            info.setAppSubType("gui");
            info.setTitle(headline.getText());
            info.setListener(this);
        }
        info.setDefaultValue(getFields());
        dialogManager.showDialog(info);
    }
    
    /**
     * Sets the headline for the KIPFrames headline KLabel.
     * 
     * @param headline The headline String.
     */
    public void setHeadline(String headline) {
        this.headline.setText(headline);
    }
    
    /**
     * Sets the IP fields in its button.
     * 
     * @param fields An int array that contains the necessary 4 IP values.
     */
    public void setFields(int[] fields) {
        if (fields != null && fields.length == 4) {
            setFields(fields[0], fields[1], fields[2], fields[3]);
        }
    }
    
    /**
     * Sets the IP fields in its button directly.
     * 
     * @param f1 The first IP octet.
     * @param f2 The second IP octet.
     * @param f3 The third IP octet.
     * @param f4 The forth IP octet.
     */
    public void setFields(int f1, int f2, int f3, int f4) {
        field1 = f1;
        field2 = f2;
        field3 = f3;
        field4 = f4;
        // All four at -1 means no address: the defaults are shown if valid, otherwise the button
        // is blank and the fields stay at -1.
        if (field1 == -1 && field2 == -1 && field3 == -1 && field4 == -1) {
            if (defaultValues != null && defaultValues.length == 4) {
                field1 = defaultValues[0];
                field2 = defaultValues[1];
                field3 = defaultValues[2];
                field4 = defaultValues[3];
                ipButton.setText(field1 + "." + field2 + "." + field3 + "." + field4);
            } else {
                ipButton.setText("");
            }
        } else {
            field1 = (field1 == -1 || field1 == 0) ? (isMask ? 0 : 1) : field1;
            field2 = (field2 == -1) ? 0 : field2;
            field3 = (field3 == -1) ? 0 : field3;
            field4 = (field4 == -1) ? 0 : field4;
            ipButton.setText(field1 + "." + field2 + "." + field3 + "." + field4);
        }
    }
    
    /**
     * Returns the IP values in an int array.
     * 
     * @return The int array containing the necessary 4 IP values.
     */
    public int[] getFields() {
        // Partly set fields are normalised in place with -1 becoming 0; a fully unset address is
        // returned as four -1 values.
        if (field1 != -1 || field2 != -1 || field3 != -1 || field4 != -1) {
            field1 = (field1 == -1) ? 0 : field1;
            field2 = (field2 == -1) ? 0 : field2;
            field3 = (field3 == -1) ? 0 : field3;
            field4 = (field4 == -1) ? 0 : field4;
        }
        return new int[] { field1, field2, field3, field4 };
    }
    
    /**
     * Returns the IP values in a String, separated by single points.
     * 
     * @return The IP String value.
     */
    public String getIP() {
        // Like getFields this also rewrites unset octets to 0 as a side effect.
        if (field1 == -1 && field2 == -1 && field3 == -1 && field4 == -1) {
            return "";
        }
        field1 = (field1 == -1) ? 0 : field1;
        field2 = (field2 == -1) ? 0 : field2;
        field3 = (field3 == -1) ? 0 : field3;
        field4 = (field4 == -1) ? 0 : field4;
        return field1 + "." + field2 + "." + field3 + "." + field4;
    }
    
    /**
     * Returns the the current modification status of the KIPFrame.
     * 
     * @return <code>true</code> if its content has been changed, 
     *         otherwise <code>false</code>.
     */
    public boolean isModified() {
        return isModified;
    }

    /**
     * Unused.
     */
    public void longPress(KAction e) {}
    
    /**
     * Unused.
     */
    public void risingEdge(KAction e) {}
    
    /**
     * Shows the IP dialog when the KIPFrames button is pressed.
     */
    public void releasedLong(KAction e) {
        if (((KAction)e).getSource().equals(ipButton)) {
            showDialog();
        }
    }
    
    /**
     * Depending on whether the button with the IP values or the 
     * dialogs OK button has been pressed either the dialog opens
     * or the KIPFrame sets the selected IP value. 
     * <code>isModified</code> will then be set to <code>true</code>.
     */
    public void releasedShort(KAction e) {
        // Any other source is taken as the dialog, whose result replaces the fields and marks the
        // frame modified.
        if (((KAction)e).getSource().equals(ipButton)) {
            showDialog();
        } else {
            // Assumes info exists, which holds once the dialog has been shown, since only that
            // dialog has this frame as listener.
            int[] fields = (int[]) info.getResultValue();
            setFields(fields);
            isModified = true;
        }
    }

}
