/*
 * A 191 by 99 panel of six push buttons that listens to its own buttons and passes each press on
 * to its own listeners. Zoom out and zoom in sit at the top corners, up and down in the middle
 * column, and left and right at the bottom corners. Each button event becomes a new KAction whose
 * source is this panel and whose type identifies the button: 0 zoom out, 1 zoom in, 11 up, 12
 * down, 6 left, 7 right. The new action goes out through the same callback kind that was received.
 * A separator line is painted either along the top edge or between the two rows.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;

import java.util.Vector;

/**
 * to listen on this component
 * query the action type to find out what button is pressed
 * 
 */
public class KCameraNavigation extends KPanel implements KActionListener,
        KSections, KImages, KColors {

    protected KPushButton zoomOut;

    protected KPushButton zoomIn;

    protected KPushButton moveUp;

    protected KPushButton moveDown;

    protected KPushButton moveLeft;

    protected KPushButton moveRight;

    protected Color separator;

    /**
     * Listeners of this panel, kept without duplicates. dispose sets this to null, after which
     * fireKActionEvent does nothing.
     */
    protected Vector listeners = new Vector();

    /**
     * Chooses the separator row: y 49 between the button rows when true, y 0 along the top edge
     * otherwise.
     */
    protected boolean drawSeparatorMiddle = false;

    public KCameraNavigation() {
        this(false);
    }

    public KCameraNavigation(boolean drawSeparatorMiddle) {
        setSize(191, 99);

        initDefaults();
        initButtons();
        
        // Assigned after the buttons are built, since only paint reads it.
        this.drawSeparatorMiddle = drawSeparatorMiddle;
    }

    private void initDefaults() {
        separator = LookAndFeel.getLFColor("CameraNavigation",
                "Separator Line");
    }

    /**
     * Grid of three 63 px columns at x 0, 64 and 128 and two 49 px rows at y 0 and 50. Example:
     * 128 + 63 = 191 and 50 + 49 = 99, the panel size.
     */
    private void initButtons() {
        zoomOut = new KPushButton();
        zoomOut
                .setIcons(
                        "09_control-frames-CP_CF_HCF",
                        "CP_CF_HCF_minus");
        zoomOut.setBounds(0, 0, 63, 49);
        zoomOut.addKActionListener(this);
        add(zoomOut);

        zoomIn = new KPushButton();
        zoomIn.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_plus");
        zoomIn.setBounds(128, 0, 63, 49);
        zoomIn.addKActionListener(this);
        add(zoomIn);
        // When the system property bje.cp.rtl.user is "true", zoom out and zoom in swap x
        // positions (zoom out at 128, zoom in at 0). Only this pair moves; left and right keep
        // their places.
        if (Boolean.getBoolean("bje.cp.rtl.user")) {
            int x = zoomOut.getX();
            zoomOut.setX(zoomIn.getX());
            zoomIn.setX(x);
        }

        moveUp = new KPushButton();
        moveUp
                .setIcons(
                        "09_control-frames-CP_CF_HCF",
                        "CP_CF_HCF_up");
        moveUp.setBounds(64, 0, 63, 49);
        moveUp.addKActionListener(this);
        add(moveUp);

        moveDown = new KPushButton();
        moveDown.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_down");
        moveDown.setBounds(64, 50, 63, 49);
        moveDown.addKActionListener(this);
        add(moveDown);

        moveLeft = new KPushButton();
        moveLeft.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_left");
        moveLeft.setBounds(0, 50, 63, 49);
        moveLeft.addKActionListener(this);
        add(moveLeft);

        moveRight = new KPushButton();
        moveRight.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_right");
        moveRight.setBounds(128, 50, 63, 49);
        moveRight.addKActionListener(this);
        add(moveRight);
    }

    public void setEnabled(boolean enabled) {
        // Passes the state to the six buttons only when it actually changes.
        if (this.enabled != enabled) {
            this.enabled = enabled;

            zoomOut.setEnabled(enabled);
            zoomIn.setEnabled(enabled);

            moveUp.setEnabled(enabled);
            moveDown.setEnabled(enabled);
            moveLeft.setEnabled(enabled);
            moveRight.setEnabled(enabled);
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        // separators
        g.setColor(separator);
        if (drawSeparatorMiddle) {
            g.drawLine(6, 49, 185, 49);
        } else {
            g.drawLine(6, 0, 185, 0);
        }
    }

    public void dispose() {
        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
        separator = null;
        zoomOut.dispose();
        zoomOut = null;
        zoomIn.dispose();
        zoomIn = null;
        moveUp.dispose();
        moveUp = null;
        moveDown.dispose();
        moveDown = null;
        moveLeft.dispose();
        moveLeft = null;
        moveRight.dispose();
        moveRight = null;
    }

    /* Listeners, when the buttons are pressed */

    public void addKActionListener(KActionListener l) {
        // contains uses equals, so a listener added twice still receives each event once.
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removeKActionListener(KActionListener l) {
        listeners.remove(l);
    }

    private void fireKActionEvent(KAction action, int kType) {
        // Reads the field once and works on a clone, so listeners added or removed during a
        // callback take effect from the next event. A disposed panel (null Vector) or an empty
        // list returns early.
        Vector listeners = this.listeners;
        if (listeners == null) {
            return;
        }
        listeners = (Vector) listeners.clone();
        if (listeners.size() == 0) {
            return;
        }
        int actionType = -1;

        PComponent source = action.getSource();

        if (source == null) {
            return;
        }
        // Events from any other source leave actionType at -1 and are dropped below.
        if (source.equals(zoomOut)) {
            actionType = 0;
        } else if (source.equals(zoomIn)) {
            actionType = 1;
        } else if (source.equals(moveDown)) {
            actionType = 12;
        } else if (source.equals(moveUp)) {
            actionType = 11;
        } else if (source.equals(moveLeft)) {
            actionType = 6;
        } else if (source.equals(moveRight)) {
            actionType = 7;
        }
        if (actionType == -1) {
            return;
        }
        // Listeners see this panel as the source, not the button, so they can tell the buttons
        // apart only by the action type.
        KAction newEvent = new KAction(this, actionType);

        for (int i = 0; i < listeners.size(); i++) {
            // An exception from one listener is logged, and the remaining listeners still get the
            // event.
            try {
                KActionListener listener = (KActionListener) listeners
                        .elementAt(i);
                // kType 0 to 3 select risingEdge, longPress, releasedLong and releasedShort,
                // matching the four callbacks below.
                if (kType == 0) {
                    listener.risingEdge(newEvent);
                } else if (kType == 1) {
                    listener.longPress(newEvent);
                } else if (kType == 2) {
                    listener.releasedLong(newEvent);
                } else if (kType == 3) {
                    listener.releasedShort(newEvent);
                }
            } catch (Throwable t) {
                LoggerEx.error("Exception", t);
            }
        }
    }

    public void longPress(KAction action) {
        fireKActionEvent(action, 1);
    }

    public void releasedLong(KAction action) {
        fireKActionEvent(action, 2);
    }

    public void releasedShort(KAction action) {
        fireKActionEvent(action, 3);
    }

    public void risingEdge(KAction action) {
        fireKActionEvent(action, 0);
    }
}
