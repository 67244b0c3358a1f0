/*
 * Lays out a list view inside a viewport next to one vertical scroll bar and keeps the two in step
 * in both directions. The pane listens to the viewport and to the scroll bar's model. Moving the
 * bar writes its value into the viewport's y position. Viewport changes go through syncView, which
 * pushes extent, maximum and a clamped value back into the bar. doLayout splits the pane width
 * between the bar and the viewport, putting the bar on the left for right-to-left and on the right
 * otherwise. Temporary geometry objects are handed to Recycler.recycle once used.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KScrollBar;
import com.zalnoren.mgui.BoundaryModel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Scrollable;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.EventObject;

public class KSelectionListScrollPane extends PPanel implements ChangeListener {

    public static final String PROPERTY_EDGE = "edge";

    /**
     * Set only as the constructor's last step before its own updateUI call, so any updateUI that
     * arrives while the children are still being built returns early.
     */
    private boolean created;
    protected PViewport viewport;
    protected PComponent view;
    protected PScrollBar verticalScrollBar;

    public KSelectionListScrollPane(KList view, boolean rightToLeft) {
        setFlag(8, true);
        // The bar must exist before setScrollBar runs, because setScrollBar adds and subscribes to
        // whatever this field holds.
        verticalScrollBar = new KScrollBar(rightToLeft);
        // With no layout manager, the child positions come only from doLayout below.
        setLayout(null);
        this.view = view;
        // The viewport is added and subscribed before it receives the view, so the view is already
        // inside a registered viewport when setScrollBar adds the bar.
        this.setViewport(new PViewport());
        viewport.setView(view);
        setScrollBar();
        setRightToLeft(rightToLeft);
        created = true;
        updateUI();
    }

    /**
     * @see PComponent#getUIKey()
     */
    public String getUIKey() {
        return uiKey == null ? (uiKey = "ScrollPaneUI") : uiKey;
    }

    public PScrollBar getScrollBar() {
        return verticalScrollBar;
    }

    public PViewport getViewport() {
        return viewport;
    }

    protected void setViewport(PViewport viewport) {
        this.viewport = viewport;
        // addImpl is called on super directly, and the "VIEWPORT" string is passed as the child's
        // constraint.
        super.addImpl(viewport, "VIEWPORT", -1);
        // This subscription is what routes viewport changes into stateChanged; dispose removes it.
        viewport.addChangeListener(this);
    }

    protected void setScrollBar() {
        super.addImpl(verticalScrollBar, "VERTICAL_SB", -1);
        verticalScrollBar.getModel().addChangeListener(this);
    }

    public boolean isOpaque() {
        PComponent view = this.view;
        PViewport viewport = this.viewport;
        // The pane reports opaque only if the view covers the whole viewport in both dimensions; a
        // smaller view would leave uncovered area. After updateUI has run setOpaque(false), the
        // first operand stays false until opacity is switched back on.
        return super.isOpaque() && viewport != null && view != null && view.isOpaque() && view.getWidth() >= this.viewport.getWidth() && view.getHeight() >= this.viewport.getHeight();
    }

    public void updateUI() {
        if (!created) {
            return;
        }
        setFocusBorderPainted(false);
        super.updateUI();
        // Runs after super.updateUI, so whatever the look-and-feel installs, the pane ends up
        // non-opaque.
        setOpaque(false);
    }

    public void doLayout() {
        setFlag(9, true);

        Dimension spSize = getSize();
        Rectangle viewRect =
                Rectangle.getRectangle(0, 0, spSize.width, spSize.height);
        Insets insets = getInsets();
        Dimension paneRealSize = Dimension.getDimension(spSize.width, spSize.height);

        Scrollable scrollable = null;
        Rectangle vsbRect =
                Rectangle.getRectangle(0, 0, 0, 0);

        //View Size
        Dimension preferredViewSize;
        if (viewport != null) {
            PComponent view = viewport.getView();
            if (view != null && view instanceof Scrollable) {
                scrollable = (Scrollable) view;
            }
            preferredViewSize = viewport.getPreferredSize();
        } else {
            preferredViewSize = Dimension.getDimension(0, 0);
        }

        Dimension preferredViewSize2;
        if (scrollable != null) {
            preferredViewSize2 = ((PComponent) scrollable).getPreferredSize();
        } else {
            preferredViewSize2 = Dimension.getDimension(preferredViewSize.width, preferredViewSize.height);
        }

        //Vertical Scrollbar
        if (verticalScrollBar != null) {
            Dimension dim = verticalScrollBar.getPreferredSize();
            int vsbWidth =  dim.width;
            Dimension.recycle(dim);

            // Example: a 400x319 pane with a 20-pixel bar. Left-to-right gives a bar at x 380,
            // width 20, and a view of width 380. Right-to-left gives a bar at x 0 and a view at x
            // 23, width 377, because of the 3-pixel gap. Both cases then get view y 2 and height
            // 317.
            viewRect.width -= vsbWidth;

            int y = insets.top;
            // The bar spans the pane's full height, not the height minus the insets.
            int h = paneRealSize.height;
            if (isRightToLeft()) {
                vsbRect.setBounds(viewRect.x, y, vsbWidth, h);
                // Only the right-to-left case reserves the INSETS_BEFORE_SCROLLBAR gap between bar
                // and view.
                viewRect.x += (vsbWidth+ListConstants.INSETS_BEFORE_SCROLLBAR);
                viewRect.width -= ListConstants.INSETS_BEFORE_SCROLLBAR;
            } else {
                vsbRect.setBounds(viewRect.x + viewRect.width, y, vsbWidth, h);
            }

            // The 2-pixel top offset is applied only when a scroll bar exists, whichever side it
            // is on.
            viewRect.y += 2;
            viewRect.height -= 2;
        }

        //Bound Components
        if (verticalScrollBar != null) {
            verticalScrollBar.setBounds(vsbRect);
        }
        if (viewport != null) {
            viewport.setBounds(viewRect);
        }

        setFlag(9, false);
        Recycler.recycle(spSize);
        Recycler.recycle(paneRealSize);
        Recycler.recycle(preferredViewSize);
        Recycler.recycle(preferredViewSize2);
        Recycler.recycle(insets);
        Recycler.recycle(viewRect);
        Recycler.recycle(vsbRect);
    }

    /**
     * @see PComponent#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        Dimension preferredSize = this.preferredSize;
        // An explicitly set preferred size is returned as a new Dimension, not the stored object,
        // so callers can recycle the result.
        return preferredSize == null ? getScrollPaneSize(false) :
        Dimension.getDimension(preferredSize.width, preferredSize.height);
    }

    /**
     * @see PComponent#getMinimumSize()
     */
    public Dimension getMinimumSize() {
        Dimension minimumSize = this.minimumSize;
        return minimumSize == null ? getScrollPaneSize(true) :
        Dimension.getDimension(minimumSize.width, minimumSize.height);
    }

    /**
     * Returns a scrollpane size.
     * <p/>
     * Computes the height of the scrollpane by setting the height of the
     * scrollpane to be equal to the height of the viewport plus the insets.
     * The width of the scrollpane is computed in the same way by setting the
     * width equal to the width of the viewport plus the insets.
     * <p/>
     * If there is a vertical scrollbar, the height is at least the height
     * of the scrollbar.
     *
     * @param isminimum <CODE>true</CODE> is a minimum size is returned;
     *                  <CODE>false</CODE> if a preferred size is returned
     * @return a scrollpane size
     */
    public Dimension getScrollPaneSize(boolean isminimum) {
        PViewport viewport = getViewport();
        PScrollBar verticalSBar = getScrollBar();
        Insets insets = getInsets();

        // The scroll bar's width is never added; the bar only sets a floor on the height. Example:
        // insets of 2 on every side, a 300x200 viewport and a 250-high bar give 304x250.
        int width = insets.left + insets.right;
        int height = insets.top + insets.bottom;
        Dimension viewportSize = null;
        if (viewport != null) {
            viewportSize = isminimum ? viewport.getMinimumSize() : viewport.getPreferredSize();
            width += viewportSize.width;
            height += viewportSize.height;
        }
        if (verticalSBar != null) {
            Dimension size = isminimum ? verticalSBar.getMinimumSize() : verticalSBar.getPreferredSize();
            height = Math.max(size.height, height);
            Recycler.recycle(size);
        }
        Recycler.recycle(insets);
        if (viewportSize != null) {
            Recycler.recycle(viewportSize);
        }
        return Dimension.getDimension(width, height);
    }

    /**
     * Synchronizes the viewport and the scrollbar params.
     */
    protected void syncView() {
        PViewport viewport = getViewport();
        Dimension extentSize;
        Dimension viewSize;
        Point viewPosition;
        int value, extent, minimum, maximum;

        if (viewport != null) {
            extentSize = viewport.getExtentSize();
            viewSize = viewport.getViewSize();
            viewPosition = viewport.getViewPosition();

            PScrollBar vsb = getScrollBar();
            if (vsb != null) {
                extent = extentSize.height;
                maximum = viewSize.height;

                // The value is clamped into 0..maximum-extent. Example: view height 500, extent
                // 300 and position y 260 give min(260, 200) = 200. A view shorter than the extent
                // makes the upper bound negative, so the value becomes 0.
                value = Math.max(0, Math.min(viewPosition.y, maximum - extent));
                minimum = 0;
                // Extent and maximum are pixel heights, so the bar's value is a pixel offset;
                // stateChanged relies on that when it copies the value straight into the view y.
                vsb.setValues(value, extent, minimum, maximum);
            }
            Recycler.recycle(viewPosition);
            Recycler.recycle(extentSize);
            Dimension.recycle(viewSize);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        Object src = e.getSource();
        // Of the two sources registered in this class, the bar's model is the one handled here.
        // Its value is used directly as the new view y.
        if (src instanceof BoundaryModel) {
            BoundaryModel model = (BoundaryModel)src;
            Point p = viewport.getViewPosition();
            p.y = model.getValue();
            viewport.setViewPosition(p);
            Recycler.recycle(p);
        } else {
            PComponent view = this.view;
            PComponent vview = viewport.getView();
            // Nothing is synced unless the viewport still shows the view passed to the
            // constructor.
            if (vview == view) {
                // For event ids above 1, the viewport is asked to resync itself before the bar
                // reads its extent, size and position.
                if (e.getID() > 1) {
                    viewport.syncView();
                }
                syncView();
            }
        }
    }

    public void dispose() {
        if (!isDisposed()) {
            // Both listeners are removed before the fields are cleared and before super.dispose
            // runs. The isDisposed guard makes a second dispose call do nothing.
            if (verticalScrollBar != null && !verticalScrollBar.isDisposed() &&
                    verticalScrollBar.getModel() != null) {
                verticalScrollBar.getModel().removeChangeListener(this);
            }

            verticalScrollBar = null;

            if (viewport != null && !viewport.isDisposed()) {
                viewport.removeChangeListener(this);
            }

            viewport = null;
            super.dispose();
        }
    }
}
