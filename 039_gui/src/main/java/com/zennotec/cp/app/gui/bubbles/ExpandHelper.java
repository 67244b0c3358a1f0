/*
 * Switches a component between a normal size and an expanded width. setSizes must be called before
 * expandStarted or shrinkFinished. If the expanded width would pass the parent's right edge, the
 * component is shifted left to end at that edge, and its first x is kept so shrinking can put it
 * back.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.trolltech.qt.core.QSize;

public class ExpandHelper {
    
    private KComponent component;
    
    private QSize normalSize;
    
    private QSize expandedSize;
    
    private double initialX = -1;
    
    ExpandHelper(KComponent component) {
        this.component = component;
    }

    void setSizes(QSize normalSize, QSize expandedSize) {
        this.normalSize = normalSize;
        this.expandedSize = expandedSize;
    }
    
    void expandStarted() {
        expandBounds();
    }

    void shrinkFinished() {
        normalizeBounds();
    }
    
    private void expandBounds() {
        double boundary = component.getParent().getWidth();
        // With a parent width of 800, x of 700 and an expanded width of 200, the sum 900 exceeds
        // 800, so x becomes 600 and initialX records 700, but only the first time.
        if (component.getX() + expandedSize.width() > boundary) {
            if (initialX < 0) {
                initialX = component.getX(); 
            }
            component.setBounds(
                    boundary - expandedSize.width(),
                    component.getY(), 
                    expandedSize.width(), 
                    component.getHeight());
        } else {
            component.setWidth(expandedSize.width());
        }
    }

    private void normalizeBounds() {
        // The remembered x is restored only when it is positive; otherwise the current x is kept.
        // initialX is not reset afterwards.
        component.setBounds(
                initialX > 0 ? initialX : component.getX(), 
                component.getY(), 
                normalSize.width(), 
                normalSize.height());
    }

    double getInitialX() {
        return initialX;
    }

}
