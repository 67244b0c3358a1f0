package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;

import java.util.Vector;

/**
 * This class represents only digits view and what it handles is 
 * only typing digits and nothing else - without any visual feedback as input 
 * field or indicators etc.
 *
 * EventListener is needed to handle different actions
 *
 */
public class KDigitsControl extends KPanel
    implements KActionListener, KSections, KFonts {
    
    /**
     * The size of the push button which corresponds to the keypad digit
     */
    protected static final Dimension BUTTON_SIZE = Dimension.getDimension(63, 49);

    /**
     * The push buttons of the keypad digits
     */
    protected KPushButton[] digits;
        
    /**
     * Horizontal gap between buttons
     */
    protected byte horizontalGap = 1;

    /**
     * Vertical gap between buttons
     */
    protected byte verticalGap = 5;
    
    /**
     * Registered action listeners
     */
    protected Vector listeners; 
    
    /**
     * Constructor
     */    
    public KDigitsControl() {
        super(null, "Digit Control");
        setSize(191, 211); // whole panel
        listeners = new Vector();
        
        setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.4-dia"));
        setBackgroundImageDrawStyle(5);

        digits = new KPushButton[10];
        for(byte i = 0; i < 9; i++) {
            // 1, 2, 3, ...
            digits[i] = new KPushButton(String.valueOf((i + 1) % 10), true, false);
            // Three columns: for example i = 4 gives x = 1 * 64 = 64 and y = 1 * 54 = 54, the
            // middle button.
            digits[i].setBounds(
                (i % 3) * (BUTTON_SIZE.width + horizontalGap), 
                (i / 3) * (BUTTON_SIZE.height + verticalGap), 
                BUTTON_SIZE.width, BUTTON_SIZE.height
            );
            digits[i].addKActionListener(this);
            add(digits[i]);
        }
        
        // 0 digit - the tenth one is zero (0)!!!
        digits[9] = new KPushButton("0", true, false);
        // Zero sits in the middle column of a fourth row, at x 64 and y 162.
        digits[9].setBounds(
            1 * (BUTTON_SIZE.width + horizontalGap), 
            3 * (BUTTON_SIZE.height + verticalGap), 
            BUTTON_SIZE.width, BUTTON_SIZE.height
        );
        digits[9].addKActionListener(this);
        add(digits[9]);
    }
    
    public void dispose() {
        super.dispose();
        listeners.removeAllElements();
        listeners = null;
        
        for (int i=0; i<digits.length; i++) {
            digits[i] = null;
        }
        digits = null;
    }
    
    /**
     * Sets the keypad font
     */
    public void setFont(Font font) {
        for (int i = 0; i < digits.length; i++) {
            digits[i].setFont(font);
        }
    }
    
    public void setButtonsEnabled(boolean enabled) {      
        for(byte i = 0; i < digits.length; i++) {
            digits[i].setEnabled(enabled);
        }
    }
       
    /**
     * Adds new action listener which would be notified when action occurs.
     * 
     * @param listener a KActionListener which should be added
     */
    public void addKActionListener(KActionListener listener) {
        // A listener that is already registered is not added again, so it is never called twice
        // for one action.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes action listener. It will not be notified about actions any more.
     * 
     * @param listener the previously added listener which should be removed
     */
    public void removeKActionListener(KActionListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * This method takes KAction and translates it to proper KAction
     * type which is provided from method parameter
     *
     * @param type type of KAction (short/long_press)
     * @param action KAction to be fired.
     */
    public void fireKActionEvent(int type, KAction action) {
        // listeners is null after dispose, so events that arrive later are dropped.
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            KActionListener listener = (KActionListener)listeners.elementAt(i);
            // Only types 2 (long release) and 3 (short release) reach the listeners; any other
            // type is ignored.
            if (type == 2) {
                listener.releasedLong(action);
            } else if (type == 3) {
                listener.releasedShort(action);
            }
        }
    }
    
    public void risingEdge(KAction action) {
    }
    
    public void longPress(KAction action) {
    }
    
    public void releasedLong(KAction action) {
        buttonPressed(action, 2);
    }
    
    public void releasedShort(KAction action) {
        buttonPressed(action, 3);
    }
    
    protected void buttonPressed(KAction action, int type) {
        KPushButton push = (KPushButton) action.getSource();
        // digit action types start at 100
        KAction realAction = new KAction(this, 100 
            + Integer.parseInt(push.getText()));
        fireKActionEvent(type, realAction);
    }
}
