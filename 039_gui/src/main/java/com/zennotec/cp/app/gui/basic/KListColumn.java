/*
 * Header column of a KList that acts as a push button. It stores a width with a lower limit, a
 * resizable flag, a comparator used for sorting and a signed sort direction. A mouse press and
 * release inside the optional additional-icon area fire listener events with code 21 and skip
 * sorting. Outside that area, a column that has a sorter asks its list to sort by it when the
 * mouse is released. Hiding or showing the column makes the owning list panel resize its columns.
 * setList must be called before sorting, before isSelectedColumn and before sort, because those
 * use the list directly.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KListColumnUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

import java.util.Comparator;

public class KListColumn extends KPushButton {
    
    /**
     * Created lazily by getComponentUI; each column gets its own KListColumnUI.
     */
    private KListColumnUI uiComp;
    
    // The default width is the initial width. The current width is set and read
    // with the setWidth()/getWidth() methods.
    private int minWidth = uiComp.COLUMN_MIN_WIDTH;
    /**
     * Never below minWidth at construction, because the constructor raises a smaller value to
     * minWidth.
     */
    private int defaultWidth;
    
    private Comparator sorter;
    /**
     * Positive and negative values give the two sort orders, and 0 comes from resetSort; only the
     * sign matters to toggleSort.
     */
    private int sortDirection;
    
    private KList list;
    
    // TRUE by default
    private boolean resizable;
    
    // This property keeps the visibility state
    private boolean isVisibleInHeader;
    
    // May be null if no additional icon is needed
    private QRect additionalIconBounds;
    
    // TRUE if the additional icon is pressed by mouse
    private boolean isMouseIconPressed;
    
    // TRUE if there are buttons in header (for caching)
    private boolean hasHeaderButtons;
    
    /**
     * Package-private, so KList code in the same package can set it directly.
     */
    int rtlIndex;
    
    private boolean isVisibleSeparator;
    
    public KListColumn(String text) {
        // Text-only and icon-only constructors use a default width of 20 and are resizable.
        this(text, null, 20, true);
    }
    
    public KListColumn(QPixmap icon) {
        this(null, icon, 20, true);
    }
    
    public KListColumn(String text, QPixmap icon) {
        this(text, icon, 20);
    }
    
    public KListColumn(String text, QPixmap icon, boolean resizable) {
        this(text, icon, 20, resizable);
    }
    
    public KListColumn(String text, int defaultWidth) {
        this(text, null, defaultWidth, true);
    }
    
    public KListColumn(QPixmap icon, int defaultWidth) {
        this(null, icon, defaultWidth, true);
    }
    
    public KListColumn(String text, QPixmap icon, int defaultWidth) {
        this(text, icon, defaultWidth, true);
    }
    
    public KListColumn(String text, QPixmap icon, int defaultWidth, boolean resizable) {
        super(text, icon, false);
        // For example, a requested width of 10 is raised to minWidth when minWidth is larger, and
        // setWidth then applies the clamped value.
        this.defaultWidth = defaultWidth < minWidth ? minWidth : defaultWidth;
        this.resizable = resizable;
        this.isVisibleInHeader = true;
        this.isVisibleSeparator = true;
        setWidth(this.defaultWidth);
        setHorizontalAlignment(ALIGNMENT_LEFT);
    }

    public KComponentUI getComponentUI() {
        if (uiComp == null) {
            uiComp = new KListColumnUI();
        }
        return uiComp;
    }
    
    public void setAdditionalIconBounds(QRect additionalIconBounds) {
        this.additionalIconBounds = additionalIconBounds;
    }
    
    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {
            // Clicks inside the additional icon are handled first and return early, so they never
            // reach the sort or press styling below.
            if (additionalIconBounds != null) {
                QPointF eventPoint = event.pos();
                // Coordinates are truncated to int because the icon bounds are an integer QRect.
                int eventX = (int) eventPoint.x();
                int eventY = (int) eventPoint.y();
                if (additionalIconBounds.contains(eventX, eventY)) {
                    isMouseIconPressed = true;
                    fireRisingEdgeListeners(21);
                    QRectF updateRect = new QRectF(additionalIconBounds);
                    // Only the icon area is repainted, to show its pressed state.
                    repaint(updateRect);
                    KUtils.refQObject(updateRect);
                    return;
                }
            }
            // Columns without a sorter do not pass the press to the button, so they get no press
            // styling.
            if (isSortable()) {
                super.mousePressEvent(event);
            }
            KUtils.refQObject(event);
        } catch (final Throwable t) {
            Logger.error("Exception in mousePressEvent: " + this, t);
            if (KUtils.isDebugOn()) {
                t.printStackTrace();
            }
        }
    }
    
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (additionalIconBounds != null) {
                QPointF eventPoint = event.pos();
                int eventX = (int) eventPoint.x();
                int eventY = (int) eventPoint.y();
                if (additionalIconBounds.contains(eventX, eventY)) {
                    isMouseIconPressed = false;
                    // A release inside the icon clears the pressed flag and fires the
                    // short-release event with the same code 21 used on press.
                    fireReleasedShortListeners(21);
                    QRectF updateRect = new QRectF(additionalIconBounds);
                    repaint(updateRect);
                    KUtils.refQObject(updateRect);
                    return;
                }
            }
            if (isSortable()) {
                // Sorting is requested before the superclass release runs, so the list is already
                // sorted when the release styling is applied.
                list.setSortedColumn(this, 1, true);
                super.mouseReleaseEvent(event);
            }
            KUtils.refQObject(event);
        } catch (final Throwable t) {
            Logger.error("Exception in mouseReleaseEvent: " + this, t);
            if (KUtils.isDebugOn()) {
                t.printStackTrace();
            }
        }
    }
    
    public boolean isMouseIconPressed() {
        return isMouseIconPressed;
    }
    
    public void setVisible(boolean visible) {
        // Nothing happens when the visibility does not change, so the list panel is not resized
        // without need.
        if (isVisibleInHeader != visible) {
            isVisibleInHeader = visible;
            super.setVisible(visible);
            if (list != null) {
                int firstChangedChildIndex = -1; // Assume all
                // Optimize for new visible
                if (visible) {
                    // When the column is shown, the resize starts at this column's child index;
                    // when it is hidden, -1 is passed.
                    firstChangedChildIndex = getChildIndex();
                }
                ((KListPanel) list.getScrollPanel().getScroller())
                        .resize(true, firstChangedChildIndex, false);
            }
        }
    }

    public boolean isVisibleInHeader() {
        return isVisibleInHeader;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }
    
    public void setMinWidth(int minWidth) {
        // Only negative values are rejected. Neither defaultWidth nor the current width is
        // adjusted to a new minimum.
        if (minWidth < 0) {
            throw new IllegalArgumentException("Negative width!");
        }
        this.minWidth = minWidth;
    }

    public boolean isResizable() {
        return resizable;
    }
    
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
    
    public Comparator getSorter() {
        return sorter;
    }

    public void setSorter(Comparator sorter) {
        this.sorter = sorter;
    }
    
    public boolean isSortable() {
        return sorter != null;
    }
    
    void setList(KList list) {
        this.list = list;
    }

    public KList getList() {
        return list;
    }

    public boolean isSelectedColumn() {
        // True when this column is the list's sorted column; a null sorted column gives false.
        return this.equals(list.getSortedColumn());
    }
    
    /**
     * Either sets the sorter to ascending or to descending order
     */
    void toggleSort() {
        // 1 becomes -1, and -1 or 0 becomes 1, so a reset column toggles to the positive direction
        // first.
        sortDirection = sortDirection > 0 ? -1 : 1;
    }
    
    void resetSort() {
        sortDirection = 0;
    }
    
    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }
    
    public int getSortDirection() {
        return sortDirection;
    }
    
    public void sort(int sortDirection) {
        // Delegates to the list, which decides how this column and its direction are used.
        list.setSortedColumn(this, sortDirection);
    }
    
    /**
     * {@inheritDoc}
     */
    protected void renderPressStyle() {
        // Press and release both repaint the whole column.
        repaint();
    }
    
    /**
     * {@inheritDoc}
     */
    protected void renderReleaseStyle() {
        repaint();
    }
    
    void setHasHeaderButtons(boolean hasHeaderButtons) {
        this.hasHeaderButtons = hasHeaderButtons;
    }
    
    public boolean hasHeaderButtons() {
        return hasHeaderButtons;
    }
    
    public boolean isVisibleSeparator() {
        return isVisibleSeparator;
    }
    
    public void setVisibleSeparator(boolean isVisibleSeparator) {
        this.isVisibleSeparator = isVisibleSeparator;
    }
    
    public int getHeaderButtonWidth() {
        return uiComp.HEADER_BUTTONS_HEIGHT;
    }
    
    @Override
    protected void release() {
        // The list and sorter references are dropped before the superclass release runs.
        list = null;
        sorter = null;
        super.release();
    }

    @Override
    public String toString() {
        return "KListColumn [class=" + getClass().getName() +
            ", text=" + getText() + "]";
    }
    
}
