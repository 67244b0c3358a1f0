package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.event.ComponentEvent;
import com.zalnoren.mgui.event.ComponentListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

import java.util.EventObject;

/**
 *
 * a ui impl for debugging KScrollPane
 */
public class KScrollPaneUIImpl extends ComponentUIImpl {

    /**
     * Read once when the class loads, so the system property has to be set before the first scroll
     * pane UI is created; changing it later has no effect.
     */
    private static final boolean DEBUG_SCROLLPANE = Boolean.getBoolean("bje.cp.debug.scrollbar");
    
    /**
     * The listeners are static and shared, so one instance serves every scroll pane and holds no
     * per-component state.
     */
    private static HierarchyListener hlistener = new HierarchyListener() {

        /**
         * Invoked when the parent hierarchy of the component has changed.
         *
         * @param e - the object describing the parent hierarchy change.
         */
        public void hierarchyChanged(HierarchyEvent e) {
            System.out.println("progressbar parent hierarchy changed: " + e);
        }
    };
    
    private static HierarchyBoundsListener hblistener = new HierarchyBoundsListener() {
        /**
         * Invoked when any ancestor in the hierarchy has been moved
         * or resized.
         *
         * @param e - the object describing the ancestor bounds change.
         */
        public void hierarchyBoundsChanged (HierarchyEvent e) {
            System.out.println("progressbar ancestor hierarchy bounds changed: " + e);
        }
    };
    
    /**
     * The listener that will observe the scroll pane visibility and bounds changes.
     */
    private static ComponentListener cListener = new ComponentListener() {
        /**
         * Invoked when the component has been made invisible.
         */
        public void componentHidden(ComponentEvent e) {
            System.out.println("scrollpane hidden: " + e);
        }
        
        /**
         * Invoked when the component has been made visible.
         */
        public void componentShown(ComponentEvent e) {
            System.out.println("scrollpane shown: " + e);
        }
        
        /**
         * Invoked when the component's position changes.
         */
        public void componentMoved(ComponentEvent e) {
            // The source is cast without a check, which assumes this listener is only ever added
            // to PComponent instances.
            PComponent c = (PComponent)e.getSource();
            String bounds = getTextBounds(c);
            System.out.println("scrollpane " + c + " moved: " + bounds + " " + e);
        }
        
        /**
         * Invoked when the component's size changes.
         */
        public void componentResized(ComponentEvent e) {
            PComponent c = (PComponent)e.getSource();
            String bounds = getTextBounds(c);
            System.out.println("scrollpane " + c + " resized: " + bounds + " " + e);
        }
    };

    /**
     * The scroll pane property change listener
     */
    private static PropertyChangeListener propertyListener = new PropertyChangeListener() {
        
        public void propertyChange(PropertyChangeEvent e) {
            System.out.println("scrollpane " + e.getSource() + " property changed: "+ e.getPropertyName() +
                    ", from: " + e.getOldValue() + ", to: " + e.getNewValue());
        }
    };

    
    /**
     *
     * Returns the bounds text with the leading Rectangle class name cut off.
     */
    private static String getTextBounds(PComponent comp) {
        Rectangle bounds = comp.getBounds();
        if (bounds == null) {
            return "null";
        } else {
            String txt = bounds.toString();
            // Only the length of the qualified class name is used: the rectangle's text is assumed
            // to begin with exactly that prefix, and a shorter text would make the substring
            // throw.
            int idx2 = "com.zalnoren.mgui.gfx.Rectangle".length();
            
            return txt.substring(idx2);
        }
    }
    
    /**
     * The debug listeners are attached to any component passed in, even one that is not a
     * PScrollPane, and in that case no UI is returned.
     */
    public static ComponentUI createUI(PComponent c) {
        if (DEBUG_SCROLLPANE) {
            c.addHierarchyListener(hlistener);
            c.addHierarchyBoundsListener(hblistener);
            c.addComponentListener(cListener);
            // With debugging on, this also changes how the component fits its content, so the
            // layout is not the same as with debugging off.
            c.setComponentFitsHeight(true);
            c.setComponentFitsWidth(true);
            c.addPropertyChangeListener(propertyListener);
        }
        
        return c instanceof PScrollPane ? new KScrollPaneUIImpl() : null;
    }
}
