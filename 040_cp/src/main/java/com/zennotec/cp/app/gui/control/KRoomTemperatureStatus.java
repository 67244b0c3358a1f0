package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.ClickLabel;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * Status Bar Element - Room Temperature Status
 */
public class KRoomTemperatureStatus extends KPushButton {
    
    /**
     * temperature label
     */
    protected KLabel tempLabel = null;

    
    /**
     * panel with 3 labels (A, B and C)
     */
    protected KPanel iconsPanel = null;        
    /**
     * label A in panel with 3 labels
     */
    protected KLabel iconA = null;
    /**
     * label B in panel with 3 labels
     */    
    protected KLabel iconB = null;
    /**
     * label C in panel with 3 labels
     */
    protected KLabel iconC = null;        
    
    /**
     * List of all KActionListeners registered to receive KAction events
     * from this KRoomTemperatureStatus at long press, rising edge and
     * released short event.
     */
    protected Vector kActionListeners;


    /**
     * Constructor
     */
    public KRoomTemperatureStatus() {
        // Absolute layout: the temperature text occupies the lower 22 pixels and the three icons
        // the upper 22 of the 82 x 44 element.
        setFlag(8, true);
        setLayout(null);
        setMinimumSize(new Dimension(82, 44));
        setPressedBackground(LookAndFeel.getLFColor("StatusBar", "Highlight Background"));
        
        Color foreground = LookAndFeel.getLFColor("StatusBar", "Text Color");
        
        kActionListeners = new Vector();
        
        // The labels are ClickLabels redirected to this button further down, so touches on them
        // act as presses of the whole element.
        tempLabel = new ClickLabel();
        tempLabel.setForeground(foreground);
        tempLabel.setBounds(10, 22, 62, 22);
        tempLabel.setHorizontalAlignment(0);
        tempLabel.setOpaque(false);
        super.add(tempLabel);
        
        iconsPanel = new KPanel(null, "Icons Panel");
        iconsPanel.setBounds(9, 0, 64, 22);
        
        iconA = new ClickLabel();
        iconA.setForeground(foreground);
        iconA.setIconSize(20,20);
        // The icons sit in 22-pixel steps (0, 22, 44), giving 20-pixel icons with 2-pixel gaps
        // inside the 64-wide panel.
        iconA.setBounds(0, 0, 20, 20);
        iconsPanel.add(iconA);
        
        iconB = new ClickLabel();
        iconB.setForeground(foreground);
        iconB.setIconSize(20,20);
        iconB.setBounds(22, 0, 20, 20);
        iconsPanel.add(iconB);
        
        iconC = new ClickLabel();
        iconC.setForeground(foreground);
        iconC.setIconSize(20, 20);
        iconC.setBounds(44, 0, 20, 20);
        iconsPanel.add(iconC);
        super.add(iconsPanel);
        
        tempLabel.setRedirectInput(this);
        iconA.setRedirectInput(this);
        iconB.setRedirectInput(this);
        iconC.setRedirectInput(this);
        iconsPanel.setRedirectInput(this);
    }
    
    
    
    /**
     * set the visibility of the temperature text
     * @param visible visible
     */
    public void setTemperatureVisible(boolean visible) {
        tempLabel.setVisible(visible);
    }
    
    /**
     * setter for temperature value
     * @param tempValue display temperature value
     */
    public void setTemperature(String tempValue) {
        tempLabel.setText(tempValue);
    }

    /**
     * setter for icon a
     * @param icon icon
     */
    public void setIconA(Image icon) {
        // Each slot shows either an icon or text; setting one clears the other.
        iconA.setText(null);
        iconA.setIcon(icon);
    }

    /**
     * setter for icon b
     * @param icon icon
     */
    public void setIconB(Image icon) {
        iconB.setText(null);
        iconB.setIcon(icon);
    }

    /**
     * setter for icon c
     * @param icon icon
     */
    public void setIconC(Image icon) {
        iconC.setText(null);
        iconC.setIcon(icon);
    }

    /**
     * setter for text a
     * @param text text
     */
    public void setTextA(String text) {
        iconA.setIcon(null);
        iconA.setText(text);
    }

    /**
     * setter for text b
     * @param text text
     */
    public void setTextB(String text) {
        iconB.setIcon(null);
        iconB.setText(text);
    }

    /**
     * setter for text c
     * @param text text
     */
    public void setTextC(String text) {
        iconC.setIcon(null);
        iconC.setText(text);
    }

    /**
     * Overwritten to delete references.
     */
    public void dispose() {
    	super.dispose();
        // The listener list is set to null, which also stops a running notification loop.
        if (kActionListeners != null) {
            kActionListeners.removeAllElements();
            kActionListeners = null;
        }
        tempLabel.setRedirectInput(null);
        iconA.setRedirectInput(null);
        iconB.setRedirectInput(null);
        iconC.setRedirectInput(null);
        iconsPanel.setRedirectInput(null);

        tempLabel = null;
        iconsPanel = null;
        iconA = null;
        iconB = null;
        iconC = null;
    }

    
    /**
     * Fires the <code>KActionEvent</code> on press and release
     * after invoking super.
     */
    public void fireMouseEvent(MouseEvent e) {
        // Events arriving after dispose are dropped because the child labels are already null.
        if (disposed) {
            return;
        }
        try {
            // 501: mouse pressed
            if (e.getID() == 501) {
            	// An open menu is closed before the button handles the press.
            	KMenu.deactivateCurrent();
            }

            super.fireMouseEvent(e);

            // 501 is a press, forwarded as a rising edge; 502 is a release, forwarded as a short
            // release. Long presses are never fired here.
            switch(e.getID()) {
            case 501:
                // close a menu if it's open

                KMenu.deactivateCurrent();
                fireKActionEvent(0);
                break;
            case 502:
                fireKActionEvent(3);
                break;
            }
        } catch (Throwable t) {}
    }

    
    
    /**
     * Adds a KActionListener.
     * @param l
     *            the new KActionListener
     */
    public void addActionListener(KActionListener l) {
        // Duplicates are ignored so a listener is notified only once per event.
        if (!kActionListeners.contains(l)) {
            kActionListeners.addElement(l);
        }
    }
    /**
     * Removes a KActionListener.
     * @param l
     *            the KActionListener to be removed
     */
    public void removeActionListener(KActionListener l) {
        kActionListeners.remove(l);
    }

    /** Notify listeners. */
    public void fireKActionEvent(int kType) {
        if (kActionListeners.size() == 0) {
            return;
        }
        KAction newEvent = new KAction(this, 5);
        for (int i = 0; i < kActionListeners.size(); i++) {
            try {
                KActionListener listener = (KActionListener) kActionListeners.elementAt(i);
                if (kType == 0) {
                    listener.risingEdge(newEvent);
                } else if (kType == 1) {
                    listener.longPress(newEvent);
                } else if (kType == 2) {
                    listener.releasedLong(newEvent);
                } else if (kType == 3) {
                    listener.releasedShort(newEvent);
                }
                if (kActionListeners == null) {
                    break; // this frame has been disposed
                }
            } catch (Throwable t) {}
        }
    }    
}
