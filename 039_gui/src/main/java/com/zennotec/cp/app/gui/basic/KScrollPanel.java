/*
 * KScrollPanel is a viewport that clips an inner cell panel and scrolls its content by moving that
 * inner panel. The constructor builds the inner panel through an overridable factory and adds it
 * as a direct child. It also creates one KScrollPanelHandler, which is shared by the inner panel
 * and by every KScrollableComponent added later. Most child operations go through to the inner
 * panel. scrollTo and resetEndPosition keep the inner panel's offset between 0 and (viewport size
 * minus content size). The scroll callbacks use isMoving so that doStartScroll and doEndScroll run
 * once per scroll gesture, and they drive the optional scroll bar.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KScrollPanelUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsItemInterface;

import java.util.ArrayList;
import java.util.List;

public class KScrollPanel extends KComponent {
    private KScrollPanelUI uiComp;
    
    private KCellPanel innerPanel;
    private KScrollHandler scrollHandler;
    private boolean verticalScroll;
    final boolean isKineticScroll;
    
    private KListScrollBar scrollBar;
    /**
     * True from the first scrollMove of a gesture until scrollStopped; it keeps doStartScroll and
     * doEndScroll from firing repeatedly.
     */
    private boolean isMoving;
    private final boolean hideRoundedShadowOnScroll;
    /**
     * Last position passed to scrollMove; showScrollBar reuses it to place the bar.
     */
    private double scrollBarPos;
    
    public KScrollPanel() {
        // Default direction -1 is not 2, so this panel scrolls horizontally in scrollTo and
        // resetEndPosition; kinetic scrolling is on.
        this(-1, true);
    }
    
    public KScrollPanel(int direction, boolean isKineticScroll) {
        this(direction, isKineticScroll, false);
    }
    
    public KScrollPanel(int direction, boolean isKineticScroll, boolean hideRoundedShadowOnScroll) {
        super(null);
        // Only direction 2 means vertical; every other value, including the default -1, takes the
        // horizontal branches below.
        this.verticalScroll = direction == 2;
        this.isKineticScroll = isKineticScroll;
        this.hideRoundedShadowOnScroll = hideRoundedShadowOnScroll;

        // The factory is called from the constructor, so an override runs before any field
        // initialisers of a subclass have executed.
        innerPanel = createKScrollInnerPanel(direction);
        // With ItemHasNoContents the inner panel paints nothing itself; only its children are
        // drawn.
        innerPanel.setFlag(QGraphicsItem.GraphicsItemFlag.ItemHasNoContents);
        
        // this is required for the ScrollHandler to move the item
        innerPanel.setFlag(QGraphicsItem.GraphicsItemFlag.ItemIsMovable);
        innerPanel.setZValue(0.0);
        // super.add is used because this class's own add forwards into innerPanel, which would try
        // to add the panel to itself.
        super.add(innerPanel);
        
        // The handler needs both the viewport and the inner panel, so it can only be built once
        // innerPanel exists.
        scrollHandler = new KScrollPanelHandler(direction, this, innerPanel);
        innerPanel.setScrollHandler(scrollHandler);
        
        // Keep the inner panel clipped to the visible area of this panel.
        this.setFlag(QGraphicsItem.GraphicsItemFlag.ItemClipsChildrenToShape);
        this.setZValue(1.0);        
    }
    
    protected KScrollInnerPanel createKScrollInnerPanel(int direction) {
        return new KScrollInnerPanel(direction);
    }
    
    KScrollHandler getScrollHandler() {
        return scrollHandler;
    }
    
    public void setInnerBounds(double x, double y, double width, double height) {
        // Only a panel whose inner direction is not positive accepts free bounds. x and y are
        // ignored, so the inner panel always starts at the origin.
        if (innerPanel.getDirection() > 0) {
            throw new IllegalArgumentException("Can't set inner bounds on vertical or horizontal panel.");
        }
        innerPanel.setBounds(0, 0, width, height);
    }
    
    public boolean isShowScrollBar() {
        return scrollBar != null;
    }
    
    /**
     * Safe to call repeatedly: the bar is created once and removed once. It is a direct child of
     * this panel, not of innerPanel, so it does not move with the content.
     */
    public void setShowScrollBar(boolean showScrollBar) {
        if (showScrollBar) {
            if (scrollBar == null) {
                scrollBar = new KListScrollBar(this);
                super.add(scrollBar);
            }
        } else {
            if (scrollBar != null) {
                super.remove(scrollBar);
                scrollBar = null;
            }
        }
    }
    
    void setHideScrollBar(boolean hide) {
        if (scrollBar != null) {
            // The hide argument is not consulted; an existing bar only has its inner shadow
            // position refreshed.
            scrollBar.updateInnerShadowPos();
        }
    }
    
    public void resize() {
        resize(false);
    }
    
    public void resize(boolean resizeChildren) {
        innerPanel.resize(resizeChildren);
    }
    
    /**
     * set the scroll panel to show this component at top/left
     * depending on scroll panel horizontal or vertical direction
     * 
     * @param childIndex
     */
    public void scrollToChild(int childIndex) {
        scrollToChild(childIndex, getCellInsets());
    }
    
    /**
     * set the scroll panel to show this component at top/left
     * depending on scroll panel horizontal or vertical direction
     * 
     * @param childIndex
     * @param insets
     */
    public void scrollToChild(int childIndex, KInsets insets) {
        KComponent child = getChild(childIndex);
        if (child != null) {
            QPointF loc = child.getLocation();
            // Target is the child's location plus the left and top insets, with 0 for null insets;
            // scrollTo then clamps the value.
            scrollTo(loc.x() + (insets == null ? 0 : insets.left), loc.y() + (insets == null ? 0 : insets.top));
        }
    }
    
    public void scrollTo(QPointF pos) {
        scrollTo(pos.x(), pos.y());
    }
    
    /**
     * The offset is the negated target, clamped to [viewport minus content, 0]. Example, vertical:
     * height 300, content 1000, yPos 900 gives y = -900 and scrollHeight = -700, so y is clamped
     * to -700. If the content is only 200 high, scrollHeight is 100 (zero or more), so y becomes
     * 0.
     */
    public void scrollTo(double xPos, double yPos) {
        if (verticalScroll) {
            double y = - yPos;
            double scrollHeight = this.getHeight() - innerPanel.getHeight();
            if (y > 0 || scrollHeight >= 0) {
                y = 0;
            } else if (y < scrollHeight) {
                y = scrollHeight;
            }
            innerPanel.setPositionY(y);
        } else {
            double x = - xPos;
            double scrollWidth = this.getWidth() - innerPanel.getWidth();
            if (x > 0 || scrollWidth >= 0) {
                x = 0;
            } else if (x < scrollWidth) {
                x = scrollWidth;
            }
            innerPanel.setPositionX(x);
        }
    }
    
    /**
     * Called after removals so that content which shrank leaves no empty gap at the end. It acts
     * only when already scrolled (offset below 0). Example: height 300, content 400, y = -250 is
     * pulled back to -100. With content 200, scrollHeight is 100 and y = -50 becomes 100, then 0.
     */
    void resetEndPosition() {
        if (verticalScroll) {
            double y = innerPanel.getY();
            if (y < 0) {
                double scrollHeight = this.getHeight() - innerPanel.getHeight();
                if (y < scrollHeight) {
                    y = scrollHeight;
                    // Content shorter than the viewport pins the offset at 0 instead of pushing it
                    // down.
                    if (y > 0) {
                        y = 0;
                    }
                }
                innerPanel.setPositionY(y);
            }
        } else {
            double x = innerPanel.getX();
            if (x < 0) {
                double scrollWidth = this.getWidth() - innerPanel.getWidth();
                if (x < scrollWidth) {
                    x = scrollWidth;
                    if (x > 0) {
                        x = 0;
                    }
                }
                innerPanel.setPositionX(x);
            }
        }
    }

    public KComponentUI getComponentUI() {
        // Created lazily and cached, so every call returns the same UI instance.
        if (uiComp == null) {
            uiComp = new KScrollPanelUI();
        }
        return uiComp;
    }
    
    public void add(KScrollableComponent[] components) {
        for (int i = 0; i < components.length; i++) {
            // Each scrollable component gets the shared handler before it is added, so drags on it
            // can start a scroll and its press and release are forwarded to its parent.
            components[i].setScrollHandler(scrollHandler);
        }
        innerPanel.add(components);
    }
    
    public void add(KComponent component) {
        // Non-scrollable components are added without a handler and do not take part in drag
        // scrolling.
        if (component instanceof KScrollableComponent) {
            ((KScrollableComponent)component).setScrollHandler(scrollHandler);
        }
        innerPanel.add(component);
    }
    
    public void add(KComponent component, int index) {
        if (component instanceof KScrollableComponent) {
            ((KScrollableComponent)component).setScrollHandler(scrollHandler);
        }
        innerPanel.add(component, index);
    }
    
    public void remove(KComponent component) {        
        remove(component, false);
    }
    
    public void remove(KComponent component, boolean dispose) {
        // Clearing the handler also turns off mouse propagation in the component (see
        // KScrollableComponent.setScrollHandler).
        if (component instanceof KScrollableComponent) {
            ((KScrollableComponent)component).setScrollHandler(null);
        }
        innerPanel.remove(component, dispose);
        // Re-clamps the offset because removing content may leave the view scrolled past the new
        // end.
        resetEndPosition();
    }
    
    public void remove(int index) {
        innerPanel.remove(index);
        resetEndPosition();
    }
    
    public void removeAll() {
        innerPanel.removeAll();
    }
    
    public void removeAll(boolean dispose) {
        innerPanel.removeAll(dispose);
    }
    
    public List getChildren() {
        // innerPanel is null after release(), so this returns a new empty list there instead of
        // throwing.
        return innerPanel == null ? new ArrayList() : innerPanel.getChildren();
    }
    
    public KComponent getChild(int index) {
        return innerPanel.getChild(index);
    }
    
    public int getChildrenCount() {
        return innerPanel.childItemsCP().size();
    }
    
    List getChildrenList() {
        return innerPanel.childItemsCP();
    }
    
    public KInsets getCellInsets() {
        return innerPanel.getCellInsets();
    }
    
    public void setCellInsets(KInsets cellInsets) {
        innerPanel.setCellInsets(cellInsets);
    }
    
    /**
     * Both cells are removed first, then reinserted with the smaller index first so that the
     * second insert lands at the right slot. Example: indexes 1 and 3 put child2 at 1 and then
     * child1 at 3; indexes 3 and 1 put child1 at 1 and then child2 at 3.
     */
    public void swapCells(int index1, int index2) {
        if (index1 != index2) {
            KComponent child1 = innerPanel.getChild(index1);
            KComponent child2 = innerPanel.getChild(index2);
            innerPanel.remove(child1);
            innerPanel.remove(child2);
            
            if (index1 < index2) {
                innerPanel.add(child2, index1);
                innerPanel.add(child1, index2);
            } else {
                innerPanel.add(child1, index2);
                innerPanel.add(child2, index1);
            }
        }
    }
    
    /**
     * Returns {top, leading, bottom, trailing}, with left and right swapped in RTL, or four zeros
     * when there are no insets. Example: left 4 and right 8 give {top, 4, bottom, 8} in LTR and
     * {top, 8, bottom, 4} in RTL.
     */
    protected int[] getCellInsets(int index) {
        KInsets cellInsets = getCellInsets();
        if (cellInsets != null) {
            if (isRTL()) {
                return new int[] {cellInsets.top, cellInsets.right, cellInsets.bottom, cellInsets.left};
            }
            return new int[] {cellInsets.top, cellInsets.left, cellInsets.bottom, cellInsets.right};
        } else {
            return new int[4];
        }
    }
    
    public void setCellsSize(int[] cellSize) {
        innerPanel.setCellsSize(cellSize);
    }

    public void setCellSize(int cellIndex, double cellSize) {
        innerPanel.setCellSize(cellIndex, cellSize);
    }

    /**
     * Changes only the flag read by scrollTo and resetEndPosition; the handler and inner panel
     * keep the constructor's direction.
     */
    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }
    
    public boolean isVerticalScroll() {
        return verticalScroll;
    }
    
    KCellPanel getScroller() {
        return innerPanel;
    }
    
    public void showScrollBar() {
        if (scrollBar != null) {
            scrollBar.showIt(scrollBarPos);
        }
    }
    
    /*******************************************************************************
     * 
     *      ScrollPanel scrolling override
     * 
     *******************************************************************************/
    protected void scrollPress(double scrollPos) {
        // will be override, default no-op;
    }

    /**
     * Always returns true. Only the first move of a gesture calls doStartScroll; later moves just
     * move the bar.
     */
    protected boolean scrollMove(double scrollPos, boolean kinetic) {
        scrollBarPos = scrollPos;
        if (! isMoving) {
            isMoving = true;
            doStartScroll();
        }
        
        if (scrollBar != null) {
            scrollBar.moveIt(scrollPos);
        }
        return true;
    }

    /**
     * Hiding the bar does not end the gesture; isMoving is cleared only by scrollStopped.
     */
    protected void scrollRelease(double scrollPos) {
        if (scrollBar != null) {
            scrollBar.hideIt();
        }
    }

    protected void scrollKineticStop(double scrollPos) {
        if (scrollBar != null) {
            scrollBar.hideIt();
        }
    }

    protected void scrollStopped() {
        if (isMoving) {
            isMoving = false;
            doEndScroll();
        }
    }
    
    /**
     * When hideRoundedShadowOnScroll is set, the parent's graphics effect is disabled and its
     * rounded clip is suspended while scrolling. doEndScroll undoes both on the parent it finds at
     * that time.
     */
    protected void doStartScroll() {
        if (hideRoundedShadowOnScroll) {
            QGraphicsItemInterface parent = this.parentItemCP();
            if (parent != null) {
                QGraphicsEffect effect = parent.graphicsEffect();
                if (effect != null) {
                    effect.setEnabled(false);
                }
                
                if (parent instanceof KScrollableComponent) {
                    ((KScrollableComponent)parent).setSkipRounding(true);
                }
            }
        }
    }
    
    protected void doEndScroll() {
        if (hideRoundedShadowOnScroll) {
            QGraphicsItemInterface parent = this.parentItemCP();
            if (parent != null) {
                QGraphicsEffect effect = parent.graphicsEffect();
                if (effect != null) {
                    effect.setEnabled(true);
                }
                
                if (parent instanceof KScrollableComponent) {
                    ((KScrollableComponent)parent).setSkipRounding(false);
                }
            }
        }
    }
    
    // -------------------------------------------------------------------------
    // 
    // Free item resources
    // 
    // -------------------------------------------------------------------------
    protected void release() {
        // The handler is detached before the base release. Afterwards every method that
        // dereferences innerPanel would throw, except getChildren.
        innerPanel.setScrollHandler(null);
        super.release();
        scrollBar = null;
        innerPanel = null;
        scrollHandler = null;
    }
}
