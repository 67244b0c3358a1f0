/*
 * Shows a message label and two buttons, snooze and OK, which are built once in init and given
 * their texts in setInfo. Button events are mapped to action codes, 6 for snooze and 7 for OK, and
 * forwarded to the application listener through BaseDialog. A short or long release also hides the
 * dialog. Right-to-left swaps the two button positions.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

/**
 * Predefined dialog - alarm clock dialog.
 */
class AlarmClock extends BaseDialog implements KActionListener {
    private static final int BUTTON_X1 = 28; 
    private static final int BUTTON_X2 = 227;
    
    private static final int TIME_HEIGHT = 60;
    private static final int TIME_Y = 56;
    private static final int TIME_X = 0;
    private static final int TIME_WIDTH= 446;
    
    private KLabel label;
    private KPushButton snoozeButton, okButton;
    
    /**
     * Constructs a new instance of this class.
     */
    protected AlarmClock() {
        super("Alarm Clock");
    }
    
    /**
     * Runs from the BaseDialog constructor, after mainPanel exists. The fields it sets have no
     * initializers, so they are not reset once the constructor returns.
     */
    protected void init() {
        Font textFont = LookAndFeel.getLFFont("DialogAlarmClock", "Information Font");
        Color textColor = LookAndFeel.getLFColor("DialogAlarmClock", "Text Color");
        
        Image icon = ImageManager.getImage("14_dialogues-CP-MC_DIA", "CP-MC_DIA_alarm-clock");
        
        super.init("DialogAlarmClock", icon);
        
        label = new KLabel(null);
        label.setFont(textFont);
        label.setForeground(textColor);
        
        // Moves the label down by the font descent, e.g. a descent of 3 gives y = 59.
        int y = TIME_Y + textFont.getDescent();
        label.setBounds(TIME_X, y, TIME_WIDTH, TIME_HEIGHT);
        
        snoozeButton = new DialogPushButton((byte) 1);
        snoozeButton.setLocation(BUTTON_X1, BUTTON_Y);
        snoozeButton.addKActionListener(this);
        
        okButton = new DialogPushButton((byte) 1);
        okButton.setLocation(BUTTON_X2, BUTTON_Y);
        okButton.addKActionListener(this);
        
        mainPanel.add(label);
        mainPanel.add(snoozeButton);
        mainPanel.add(okButton);
        // Adds the finished panel to the content pane and sets the dialog bounds last.
        super.init();
    }
    
    /**
     * super.setInfo calls setRightToLeft, which needs the label and buttons created in init.
     */
    public void setInfo(DialogInfo info) {
        super.setInfo(info);
        
        label.setText(info.getMessage());
        snoozeButton.setText(info.getButtonText());
        okButton.setText(info.getRightButtonText());
    }
    
    public void setRightToLeft(boolean r) {
        super.setRightToLeft(r);
        // Mirrors the buttons, so snooze moves to x 227 and OK to x 28.
        if(r) {
            snoozeButton.setX(BUTTON_X2);
            okButton.setX(BUTTON_X1);
        } // end of if ()
        label.setRightToLeft(r);
    }

    public void risingEdge(KAction evt) {
        Object o = evt.getSource();
        // Compares by identity, so events from any other source forward nothing.
        if(o == okButton) {
            super.risingEdge(7);
            
        } else if(o == snoozeButton) {
            super.risingEdge(6);
            
        } // end of if ()
    }

    public void longPress(KAction evt) {
        Object o = evt.getSource();
        if(o == okButton) {
            super.longPress(7);
            
        } else if(o == snoozeButton) {
            super.longPress(6);
            
        } // end of if ()
    }

    public void releasedLong(KAction evt) {
        Object o = evt.getSource();
        if(o == okButton) {
            super.releasedLong(7);
            
        } else if(o == snoozeButton) {
            super.releasedLong(6);
            
        } // end of if ()
        // Any long release hides the dialog through the dialog manager, so setDialogManager must
        // have run first.
        hideDialog();
    }

    public void releasedShort(KAction evt) {
        Object o = evt.getSource();
        if(o == okButton) {
            super.releasedShort(7);
            
        } else if(o == snoozeButton) {
            super.releasedShort(6);
            
        } // end of if ()
        hideDialog();
    }
}
