/*
 * Shows a 191x50 panel with a left and a right push button and passes their presses on to its own
 * listeners. The control listens to both buttons itself. Each short or long release of either
 * button is re-sent as a releasedShort action whose source is this panel and whose type is 6 for
 * the left button or 7 for the right. Listeners are kept in a Vector with no duplicates. dispose
 * releases the buttons and the list, so addKActionListener must not be called afterwards, because
 * the Vector is then null.
 */
package com.zennotec.cp.app.des.controls;

import com.zennotec.cp.app.des.Constants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;

import java.util.Vector;

public class TwoButtonControl extends KPanel implements KActionListener, KImages, KSections, KColors, Constants {

    // Navigation buttons
    protected KPushButton right;
    protected KPushButton left;
    
    private Vector listeners;
    
    // Create a new two-button control
    public TwoButtonControl() {
        // Call superclass
        super(null, "Two button control");
        
        // Set panel size
        this.setSize(191, 50);
        
        // Add the function line of the panel
        Color funcLine = LookAndFeel.getLFColor("PushButton", "Function Line Light");
        this.addFunctionLine(funcLine);
        this.setFunctionLineHeight(1);
        
        // Set panel background images
        this.setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app"));
        this.setBackgroundImageDrawStyle(5);
        
        // Create left button
        left = new KPushButton();
        // Both buttons start at y=1 and are 49 high, so they fill the 50-pixel panel below its
        // first row. The left button covers x 0–62 and the right one (set further down) covers x
        // 128–190, which leaves 65 pixels uncovered in the middle.
        left.setBounds(0, 1, 63, 49);
        left.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_left");
        // The control registers itself with each button so that raw button events can be turned
        // into the 6/7 actions in releasedLong and releasedShort.
        left.addKActionListener(this);
        this.add(left);
        
        // Create right button
        right = new KPushButton();
        right.setBounds(128, 1, 63, 49);
        right.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_right");
        right.addKActionListener(this);
        this.add(right);
        
        listeners = new Vector();
    }
    
    public void setLeftIcon(String group, String leftIcon) {
    	left.setIcons(group, leftIcon);
    }
    
    public void setRightIcon(String group, String rightIcon) {
    	right.setIcons(group, rightIcon);
    }

    
    // Change the 'enabled' state of the right button
    public void setRightEnabled(boolean enable) {
        right.setEnabled(enable);
    }
    
    // Change the 'enabled' state of the left button
    public void setLeftEnabled(boolean enable) {
        left.setEnabled(enable);
    }
    
    // Change the 'enabled' state of both buttons
    public void setEnabled(boolean enable) {
        // Overrides the panel's setEnabled without calling super, so only the two buttons change
        // state.
        setLeftEnabled(enable);
        setRightEnabled(enable);
    }
    
    /**
     * Each field is disposed only if it is non-null and is then set to null. A field that is
     * already released is skipped before the panel itself is disposed.
     */
    public void dispose() {
        if (right != null) {
            right.dispose();
            right = null;
        }
        if (left != null) {
            left.dispose();
            left = null;
        }
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        
        super.dispose();
    }

    // ------------------------------------------------------
    //  Event listeners
    // ------------------------------------------------------

    public void addKActionListener(KActionListener listener) {
        // contains uses equals, so adding the same listener twice keeps a single entry and it is
        // notified only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeKActionListener(KActionListener listener) {
        // Removing a listener that was never added changes nothing.
        listeners.remove(listener);
    }

    private void fireKActionEvent(KAction action) {
        // The null check covers events that arrive after dispose has cleared the listener list.
        if (listeners == null || listeners.size() == 0) {
            return;
        }
        
        for (int i=0; i<listeners.size(); i++) {
            KActionListener listener = (KActionListener) listeners.elementAt(i);
            
            // Every forwarded event is delivered as releasedShort, even when the original button
            // release was long.
            listener.releasedShort(action);
        }
    }
    
    // ------------------------------------------------------
    //  KActionListener implementation
    // ------------------------------------------------------
    
    public void risingEdge(KAction kAction) {
        // Not handled here
    }
    
    public void longPress(KAction kAction) {
        // Not handled here
    }
    
    /**
     * A long release is mapped exactly like a short one. Any source that is not equal to the right
     * button is reported as left (type 6).
     */
    public void releasedLong(KAction kAction) {
        KAction realAction = null;

        // 7 = right button, 6 = left button
        if (kAction.getSource().equals(right)) {
            realAction = new KAction(this, 7);
        } else {
            realAction = new KAction(this, 6);
        }
        this.fireKActionEvent(realAction);
    }
    
    /**
     * For example, a short press on the right button produces KAction(this, 7), and listeners see
     * this control as the source.
     */
    public void releasedShort(KAction kAction) {
        KAction realAction = null;

        // 7 = right button, 6 = left button
        if (kAction.getSource().equals(right)) {
            realAction = new KAction(this, 7);
        } else {
            realAction = new KAction(this, 6);
        }
        this.fireKActionEvent(realAction);
    }
    
}
