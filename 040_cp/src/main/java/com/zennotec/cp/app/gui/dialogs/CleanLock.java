/*
 * Counts down from a start value read from the bje.cp.clean.time system property (default 59) and
 * shows it as mm'ss in a label. setVisible(true) starts a timer, and each tick shows the next
 * value. Once the count goes below zero, or the dialog is no longer visible, a tick forwards
 * action 14 to the application listener. Hiding stops the timer under the shared lock.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

/**
 * Predefined dialog - clean lock dialog.
 */
class CleanLock extends BaseDialog {
    /**
     * Used when bje.cp.clean.time is unset or cannot be parsed.
     */
    private static final int DEFAULT_START_SECONDS = 59;
    
    private static final int TIME_HEIGHT = 60;
    private static final int TIME_Y = 76;
    private static final int TIME_X = 0;
    private static final int TIME_WIDTH= 446;
    
    private KLabel label;
    private Timer timer;
    /**
     * The next value to show. It drops below zero once 00'00 has been shown.
     */
    private int seconds;
    private boolean isDialogVisible = false;
    /**
     * Guards isDialogVisible and timer between the timer callback and showing or hiding.
     */
    private Object lock;
    private StringBuffer text;
    /**
     * Constructs a new instance of this class.
     */
    protected CleanLock() {
        super("Clean Lock");
        timer = null;
        lock = new Object();
        text = new StringBuffer(5);
    }

    protected void init() {
        Font textFont = LookAndFeel.getLFFont("DialogKeylock", "Information Font");
        Color textColor = LookAndFeel.getLFColor("DialogKeylock", "Text Color");
        
        Image icon = ImageManager.getImage("14_dialogues-CP-MC_DIA", "CP-MC_DIA_clean");
        
        super.init("DialogKeylock", icon);
        
        label = new KLabel(null);
        label.setFont(textFont);
        label.setForeground(textColor);

        int y = TIME_Y + textFont.getDescent();        
        label.setBounds(TIME_X, y, TIME_WIDTH, TIME_HEIGHT);
        
        mainPanel.add(label);
        super.init();
    }

    public void setInfo(DialogInfo info) {
        try {
            String value = System.getProperty("bje.cp.clean.time");
            // A value such as abc throws NumberFormatException, which falls back to 59.
            seconds = (value == null) ? DEFAULT_START_SECONDS : Integer.parseInt(value);
        } catch (Throwable t) {
            LoggerEx.errorDialog("[Dialog CleanLock]", t);
            seconds = DEFAULT_START_SECONDS;
        } // end of try-catch
        
        // The post-decrement shows the start value and keeps the next one. A start of 59 shows
        // 00'59 and leaves 58, while a start of zero or below shows 00'00.
        if(seconds > 0) {
            setTime(seconds--);
        } else {
            seconds = 0;
            setTime(seconds);
        } // end of if ()
        super.setInfo(info);
    }

    public void setRightToLeft(boolean r) {
        super.setRightToLeft(r);
        label.setRightToLeft(r);
    }

    public void setVisible(boolean b) {
        if(b) {
            synchronized (lock) {
                isDialogVisible = true;
                // This dialog is the timer's listener, so its ticks arrive in actionPerformed.
                timer = new Timer(1000, 1000, true, this, -1);
                timer.start();
            } // end of synchronized block
        } else {
            stopTimer();
        } // end of if ()
        super.setVisible(b);
    }
    
    private void stopTimer() {
        synchronized (lock) {
            // The flag makes a second stop do nothing, e.g. hideDialog followed by
            // setVisible(false).
            if(isDialogVisible) {
                isDialogVisible = false;
                timer.stop();                
                timer = null;
            } // end of if ()
        } // end of synchronized block
    }
    
    protected void hideDialog() {
        stopTimer();
        super.hideDialog();
    }
    
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == timer) {
            synchronized (lock) {
                if(isDialogVisible) {
                    setTime(seconds--);
                } // end of if ()
            } // end of synchronized block
            // Starting from 0, the first tick shows 00'00, leaves -1 and forwards action 14.
            if(seconds < 0 || !isDialogVisible) {
                risingEdge(14);
            } // end of if ()
        } else {
            super.actionPerformed(e);
        } // end of if ()
    }
    
    // Shows the remaining time as mm'ss, capped at 99'59
    private void setTime(int seconds) {
        // 125 seconds gives 02'05. 6100 seconds gives 101 minutes, which is capped to 99'59.
        int minutes = seconds / 60;
        if(minutes > 99) {
            minutes = 99;
            seconds = 59;
        } // end of if ()
        if(minutes < 10) {
            text.append('0');
        } // end of if ()
        text.append(minutes);
        text.append('\'');

        seconds = seconds % 60;
        if(seconds < 10) {
            text.append('0');
        } // end of if ()
        text.append(seconds);
        
        label.setText(text.toString());
        // Clears the shared buffer so the next call does not append to this text.
        text.setLength(0);
    }
}
