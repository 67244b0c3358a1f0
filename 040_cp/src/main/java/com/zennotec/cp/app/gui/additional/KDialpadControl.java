package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.PageCoordinates;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

/**
 * Class implements behavior and look of the dialpad screen
 *
 */
public class KDialpadControl extends KNumpadControl implements
        KColors, PageCoordinates {
    
    /**
     * Asterisk button
     */
    protected KPushButton asterisk;
    
    /**
     * Hash button
     */
    protected KPushButton hash;
        
    /**
     * SOS button
     */
    protected KPushButton sos;
    
        
    /**
     * Redial button
     */
    protected KPushButton redial;
    
    
    /**
     * Holds the typed digits
     */
    private StringBuffer buffer;
    
    /**
     * Label to holds the typed number
     */
    private KLabel field;
    
    /**
     * Number pad panel       
     */
    private KPanel mainPanel;
    
    /**
     * Constructor
     */    
    public KDialpadControl() {       
        
        setBackgroundImage(null);
        
        // reuse the numpad buttons as dialpad buttons
        
        asterisk = plusMinus;
        // The plus/minus, dot, cancel and ok buttons of the numpad are reused as *, #, SOS and
        // redial.
        asterisk.setText("*");
        asterisk.setEnabled(true);
                
        hash = dot;
        hash.setText("#");
        
        sos = cancel;
        sos.setText("SOS");

       redial = ok;
        redial.setText(null);
        redial.setIcons("10_applicationfunctions-CP_APP", "CP_CF_APP_redial");
        redial.setEnabled(true);

        delete.setText("DEL");
        
        String section = "DialogPIN";
        Font touchPadFont = LookAndFeel.getLFFont(section, "Information Font"); // button symbols & field font
        
        buffer = new StringBuffer();
        
        // field for displaying the entered number
        field = new KLabel(null, null, 2);
        
        field.setBounds(6, 0, 179, 39); // x, y , width, height
        field.setFont(touchPadFont);
        field.setCursorVisible(true);
        // Phone numbers are always shown left to right, whatever the locale.
        field.setRightToLeft(false);
        
        Image mainPanelBackground = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.6-app");
        Color functionLineColor = LookAndFeel.getLFColor("SimpleList", "Function Line Default");
        
        mainPanel = new KPanel(null, "Dialpad Panel");
        mainPanel.setBounds(0, 27, 191, 319); // x, y , width, height
        mainPanel.addFunctionLine(functionLineColor);
        mainPanel.setOpaque(true);
        mainPanel.setBackgroundImage(mainPanelBackground);
        mainPanel.setBackgroundImageDrawStyle(5);
        
        
        mainPanel.add(field);       
        setLocation(1,54);
        setFont(touchPadFont);
        
        Font asteriskFont = LookAndFeel.getLFFont(section, "Asterisk Font"); // * symbol font

        asterisk.setFont(asteriskFont);
        asterisk.setVerticalAlignment(3);
        
        // The control adds itself to mainPanel, so callers must place getPanel() and not the
        // control itself.
        mainPanel.add(this);
    }
    
    /**
     * Returns the main panel containing the number field and the dialpad
     * @return the main panel
     */
    public KPanel getPanel() {
        return mainPanel;
    }
    
    /**
     * List of localized texts for some of the buttons
     * @param labels texts for the SOS and delete buttons
     */
    public void setLocalizedStrings(String[] labels) {
        // labels must hold at least two entries: SOS first, then delete.
        sos.setText(labels[0]);
        delete.setText(labels[1]);
    }
    
    /**
     * Sets the typed number in the digit field of the screen
     *
     * @param number text to be set
     */
    public synchronized void setNumber(String number) {
        // The buffer is rebuilt from the given number, which therefore must not be null.
        buffer.setLength(0);
        buffer.append(number);
        field.setText(number);
        // disable DELETE button if the buffer is empty
        setDeleteEnabled (number.length() > 0);
    }
    
    /**
     * Returns the text that users have typed in the dialpad
     *
     * @return text from the field
     */
    public String getNumber() {
        return field.getText();
    }
    
    /**
     * Handles button pressing and fires the proper event
     *
     * @param action the action
     * @param type the (long/short) type
     */
    protected void buttonPressed(KAction action, int type) {
        Object source = action.getSource();
        
        if (source.equals(asterisk)) {
            // Action types 15, 16, 17, 13 and 18 stand for asterisk, hash, SOS, delete and redial;
            // handleButton relies on the same codes.
            KAction realAction = new KAction(this, 15);
            fireKActionEvent(type, realAction);
        } else if (source.equals(hash)) {
            KAction realAction = new KAction(this, 16);
            fireKActionEvent(type, realAction);
        } else if (source.equals(sos)) {
            KAction realAction = new KAction(this, 17);
            fireKActionEvent(type, realAction);
        } else if (source.equals(delete)) {
            KAction realAction = new KAction(this, 13);
            fireKActionEvent(type, realAction);
        } else if (source.equals(redial)) {
            KAction realAction = new KAction(this, 18);
            fireKActionEvent(type, realAction);
        } else {
            super.buttonPressed(action, type);
        }
    }
    
    /** 
     * Fires KAction event.
     *
     * @param type the (long/short) type
     * @param action the fired action
     */
    public void fireKActionEvent(int type, KAction action) {
        // Only releases (2 is long, 3 is short) change the number; it is updated before the
        // listeners are told.
        if (type == 2 || type == 3) {
            handleButton(action);
        }
        super.fireKActionEvent(type, action);
    }
    
    /**
     * Handles characters typed in the text field
     *
     * @param action the action
     */
    private void handleButton(KAction action) {
        int type = action.getActionType();

        switch (type) {
        case 13:
            // If the buffer is empty this throws, so the delete button is kept disabled whenever
            // the number is empty.
            char lastChar = buffer.charAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
            break;
        case 15:
            buffer.append('*');
            break;
        case 16:
            buffer.append('#');
            break;
        default:
            // digit action types start at 100
            type -= 100;
            if (type >= 0) {
                buffer.append(type);
            }
        }
        setNumber(buffer.toString());
    }
    
    /**
     * Enable/disable redial button depending on number input
     * @param enable <tt>true</tt> for enable, <tt>false</tt> for disable
     */
    public void enableRedial(boolean enable) {
        redial.setEnabled(enable);
    }
    
}
