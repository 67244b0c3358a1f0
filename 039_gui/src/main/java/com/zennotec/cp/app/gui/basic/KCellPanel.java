/*
 * Lays out child components as a single row or column of cells. Along the main axis each cell
 * takes up the child's size plus the cell insets, and the panel's bounding rectangle grows or
 * shrinks as cells are inserted or removed. Each child's childIndex holds its place in the cell
 * order. Inserting shifts later cells forward and raises their indices; removing shifts them back
 * and lowers them; resize re-stacks every cell after sorting by this class's own compare. Without
 * a direction (-1) cells are still added and removed but never positioned.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KCellPanelUI;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class KCellPanel extends KPanel implements Comparator {
    public static final int HORIZONTAL = 1;

    public static final int VERTICAL = 2;

    /**
     * HORIZONTAL, VERTICAL, or any other value (the no-arg constructor passes -1), which means
     * cells are not laid out; it is fixed for the life of the panel.
     */
    private final int direction;

    private KInsets cellInsets; // margins for cells - top,left,bottom,right

    /**
     * When true, the panel keeps its cross-axis size and new cells are fitted to it. When false,
     * the panel widens (or heightens) to take in a larger cell and stretches the earlier cells to
     * match.
     */
    private boolean fixedPanelSize;

    private boolean isSeparatorsVisible;

    private int[] vSeparators;

    private KCellPanelUI compUI;

    public KCellPanel() {
        this(-1);
    }

    public KCellPanel(int direction) {
        this(direction, true);
    }

    public KCellPanel(int direction, boolean noContent) {
        super("KCellPanel", noContent);
        this.direction = direction;
        fixedPanelSize = false;
    }

    /**
     * Created on first request and reused afterwards.
     */
    public KComponentUI getComponentUI() {
        if (compUI == null) {
            compUI = new KCellPanelUI();
        }
        return compUI;
    }

    void setFixedPanelSize(boolean isFixedPanelSize) {
        fixedPanelSize = isFixedPanelSize;
    }

    public int getChildrenCount() {
        return childItemsCP().size();
    }

    /**
     * Returns a shallow clone of the child Vector, so callers and the layout methods can sort or
     * append to the list without touching the panel's own child list.
     */
    public List getChildren() {
        return (List) ((Vector) childItemsCP()).clone();
    }

    /**
     * Finds the child whose childIndex equals index, not the child at that list position. An index
     * at or past the count throws. A negative or unmatched index gives null, which remove(int)
     * then rejects as a null item.
     */
    public KComponent getChild(int index) {
        List childrenList = childItemsCP();
        if (index >= childrenList.size()) {
            throw new IllegalArgumentException("Index is out of bounds " + index);
        }

        Iterator it = childrenList.iterator();
        while (it.hasNext()) {
            KComponent child = (KComponent) it.next();
            if (child.getChildIndex() == index) {
                return child;
            }
        }
        return null;
    }

    /**
     * Appends the items one after another, then repaints the geometry once rather than once per
     * item. The shared children snapshot is extended by addCell2, so each item is laid out after
     * the ones before it.
     */
    public void add(KComponent[] items) {
        QPointF pos[] = new QPointF[items.length];
        List children = getChildren();

        for (int i = 0; i < items.length; i++) {
            pos[i] = addCell2(items[i], getChildrenCount(), children);
        }
        repaintGeometry();
    }

    public void add(KComponent item) {
        add(item, getChildrenCount());
    }

    /**
     * index must lie in 0..count; inserting at count appends.
     */
    public void add(KComponent item, int index) {
        addCell(item, index);
        repaintGeometry();
    }

    /**
     * Lays the item out against the children as they were before it joins, then tags it with index
     * and adds it, so the layout loop never sees the item itself.
     */
    private void addCell(KComponent item, int index) {
        List children = getChildren();

        if (index < 0 || index > children.size()) {
            throw new IllegalArgumentException("Illegal index.");
        }

        if (direction == VERTICAL) {
            addVertical(children, item, index);
        } else if (direction == HORIZONTAL) {
            addHorizontal(children, item, index);
        } // else nothing - user must move component manually

        // try to preserve index
        item.setChildIndex(index);
        super.add(item);
    }

    /**
     * Bulk-add variant. The item is attached to the panel before layout, but the caller's list
     * still leaves it out during the loop and gains it only afterwards, which keeps that list in
     * step for the next item. Returns the position the layout chose, or the item's old position
     * when no direction is set.
     */
    private QPointF addCell2(KComponent item, int index, List children) {

        if (index < 0 || index > children.size()) {
            throw new IllegalArgumentException("Illegal index.");
        }

        QPointF prevPos = item.pos();

        // try to preserve index
        item.setChildIndex(index);
        super.add(item);

        if (direction == VERTICAL) {
            prevPos = addVertical(children, item, index);
        } else if (direction == HORIZONTAL) {
            prevPos = addHorizontal(children, item, index);
        } // else nothing - user must move component manually

        children.add(item);
        return prevPos;
    }

    /**
     * Inserts a cell into a column. With insets top 2, left 1, bottom 2, right 1 on an empty
     * panel, a 50x20 item sets the width to 52 and the height to 24 and is placed at (1,2). A
     * following 40x10 item at index 1 is narrower, so its bounds take width 50, the height becomes
     * 38 and it is placed at (1, 2+24).
     */
    private QPointF addVertical(List children, KComponent item, int index) {

        QRectF itemBounds = item.boundingRect();
        double panelWidth = boundingRect.width();

        int[] insets = getCellInsets(index);
        int top = insets[0];
        int left = insets[1];
        int bottom = insets[2];
        int right = insets[3];

        // set width if the first cell
        double mItemWidth = (left + itemBounds.width() + right);
        // A width under 2 marks a panel with no cells yet (removeAll leaves 1), so the first cell
        // sets the column width.
        if (panelWidth < 2) {
            boundingRect.setWidth(mItemWidth);
        } else if (mItemWidth != panelWidth) {
            if (!fixedPanelSize && mItemWidth > panelWidth) { // if filled avaliable width
                panelWidth = mItemWidth;
                boundingRect.setWidth(mItemWidth);
            } else {
                itemBounds.setWidth(panelWidth - left - right);
            }
        }

        // increase height and reset position for followed cells
        double prevHeight = boundingRect.height();
        // A height of 1 or less counts as empty, so that placeholder height is not added into the
        // sum.
        if (prevHeight <= 1) {
            prevHeight = 0;
        }
        boundingRect.setHeight(prevHeight + top + itemBounds.height() + bottom);
        double topItemsHeight = 0;

        // Cells before the insertion point add up to the new cell's y offset. Cells at or after it
        // move down by the new cell's extent and have their index raised by one.
        for (int i = 0; i < children.size(); i++) {
            KComponent child = (KComponent) children.get(i);
            int iIndex = child.getChildIndex();
            int[] itemsInsets = getCellInsets(iIndex);

            if (iIndex < index) {
                topItemsHeight += itemsInsets[0] + child.boundingRect().height() + itemsInsets[2];

                if (!fixedPanelSize) {
                    child.setWidth(panelWidth - left - right); // if filled
                    // avaliable width
                }
            } else if (iIndex >= index) {
                child.setPositionY(child.y() + itemsInsets[0] + itemBounds.height()
                    + itemsInsets[2]);
                child.setChildIndex(iIndex + 1);
            }
        }

        // update location
        QPointF pos = new QPointF(left, top + topItemsHeight);
        item.setPosition(pos);
        return pos;
    }

    /**
     * Row counterpart of addVertical, with width and height, x and y, and left/right and
     * top/bottom insets exchanged.
     */
    private QPointF addHorizontal(List children, KComponent item, int index) {

        QRectF itemBounds = item.boundingRect();
        double panelHeight = boundingRect.height();

        int[] insets = getCellInsets(index);
        int top = insets[0];
        int left = insets[1];
        int bottom = insets[2];
        int right = insets[3];

        // set height if the first cell
        double mItemHeight = (top + itemBounds.height() + bottom);
        // A height under 2 means no cells yet, so the first cell sets the row height.
        if (panelHeight < 2) {
            boundingRect.setHeight(mItemHeight);
        } else if (mItemHeight != panelHeight) {
            if (!fixedPanelSize && mItemHeight > panelHeight) { // if filled avaliable height
                panelHeight = mItemHeight;
                boundingRect.setHeight(mItemHeight);
            } else {
                itemBounds.setHeight(panelHeight - top - bottom);
            }
        }

        // increase width and reset position for followed cells
        double prevWidth = boundingRect.width();
        if (prevWidth <= 1) {
            prevWidth = 0;
        }
        boundingRect.setWidth(prevWidth + left + itemBounds.width() + right);
        double topItemsWidth = 0;

        for (int i = 0; i < children.size(); i++) {
            KComponent child = (KComponent) children.get(i);
            int iIndex = child.getChildIndex();
            int[] itemsInsets = getCellInsets(iIndex);

            if (iIndex < index) {
                topItemsWidth += itemsInsets[1] + child.boundingRect().width() + itemsInsets[3];
                if (!fixedPanelSize) {
                    child.setHeight(panelHeight - top - bottom); // if filled
                    // avaliable
                    // height
                }
            } else if (iIndex >= index) {
                child.setPositionX(child.x() + itemsInsets[1] + itemBounds.width()
                    + itemsInsets[3]);
                child.setChildIndex(iIndex + 1);
            }
        }

        // update location
        QPointF pos = new QPointF(left + topItemsWidth, top);
        item.setPosition(pos);
        return pos;
    }

    /**
     * Sorts the snapshot by childIndex first, because the four-argument overload takes list
     * position as the cell index.
     */
    void removeVertical(KComponent item, boolean dispose) {
        List children = getChildren();
        Collections.sort(children, this);
        removeVertical(item, dispose, item.getChildIndex(), children);
    }

    /**
     * Expects children sorted so that position i is cell i, with the removed item still in the
     * list. The panel height drops by the removed cell's extent and is clamped at 0.01 rather than
     * going to zero or below. Later cells move up and are renumbered, and the width is worked out
     * again from the widest child that is not disposed.
     */
    void removeVertical(KComponent item, boolean dispose, int itemIndex, List children) {
        QRectF itemBounds = item.boundingRect();

        super.remove(item, dispose);

        // decrease height and reset position for followed cells
        int[] insets = getCellInsets(itemIndex);

        int top = insets[0];
        int left = insets[1];
        int bottom = insets[2];
        int right = insets[3];

        double height = boundingRect.height() - (top + itemBounds.height() + bottom);
        boundingRect.setHeight(height < 0.01 ? 0.01 : height);

        // set max width and y pos
        double panelMaxWidth = 0;
        for (int i = 0; i < children.size(); i++) {
            KComponent child = (KComponent) children.get(i);
            int iIndex = i;
            if (iIndex > itemIndex) {
                child.setPositionY(child.y() - (top + itemBounds.height() + bottom));
                child.setChildIndex(iIndex - 1);
            }

            // set bounding rect
            if (!child.isDisposed()) {
                if (child.boundingRect().width() > panelMaxWidth) {
                    panelMaxWidth = child.boundingRect().width();
                }
            }
        }

        // A flexible panel always gets the new width; a fixed one takes it only when some child
        // has a nonzero width.
        if (!fixedPanelSize || panelMaxWidth != 0) {
            boundingRect.setWidth(left + panelMaxWidth + right);
        }
    }

    /**
     * Row counterpart of removeVertical, except that the snapshot is not sorted and each child's
     * own childIndex decides whether it shifts left.
     */
    private void removeHorizontal(KComponent item, boolean dispose) {
        int itemIndex = item.getChildIndex();
        List children = getChildren();
        QRectF itemBounds = item.boundingRect();

        super.remove(item, dispose);

        // decrease width and reset position for followed cells
        int[] insets = getCellInsets(itemIndex);
        int top = insets[0];
        int left = insets[1];
        int bottom = insets[2];
        int right = insets[3];

        double width = boundingRect.width() - (left + itemBounds.width() + right);
        boundingRect.setWidth(width < 0.01 ? 0.01 : width);

        // set max height and x pos
        double panelMaxHeight = 0;
        for (int i = 0; i < children.size(); i++) {
            KComponent child = (KComponent) children.get(i);
            int iIndex = child.getChildIndex();

            if (iIndex > itemIndex) {
                child.setPositionX(child.x() - (left + itemBounds.width() + right));
                child.setChildIndex(iIndex - 1);
            }

            // set bounding rect
            if (!child.isDisposed()) {
                if (child.boundingRect().height() > panelMaxHeight) {
                    panelMaxHeight = child.boundingRect().height();
                }
            }
        }

        if (!fixedPanelSize || panelMaxHeight != 0) {
            boundingRect.setHeight(top + panelMaxHeight + bottom);
        }
    }

    public void remove(KComponent item) {
        remove(item, false);
    }

    /**
     * A null item throws, and an item that belongs to another parent is ignored without error.
     * Repainting is skipped while the panel is hidden.
     */
    public void remove(KComponent item, boolean dispose) {
        if (item == null) {
            throw new IllegalArgumentException("Item is null.");
        }

        if (!equals(item.getParent())) {
            return;
        }

        if (direction == VERTICAL) {
            removeVertical(item, dispose);
        } else if (direction == HORIZONTAL) {
            removeHorizontal(item, dispose);
        } else {
            super.remove(item, dispose);
        }

        if (isVisible()) {
            repaintGeometry();
        }
    }

    public void remove(int itemIndex) {
        remove(itemIndex, false);
    }

    public void remove(int itemIndex, boolean dispose) {
        remove(getChild(itemIndex), dispose);
    }

    public void removeAll() {
        removeAll(false);
    }

    /**
     * Keeps the cross-axis size (at least 1) and resets the main axis to 1. The add methods read
     * that as an empty panel, so the next cell starts at the origin.
     */
    public void removeAll(boolean dispose) {
        QSizeF size = getSize().clone();
        super.removeAll(dispose);
        if (direction == HORIZONTAL) {
            double height = size.height();
            setSize(1, height < 1 ? 1 : height);
        } else if (direction == VERTICAL) {
            double width = size.width();
            setSize(width < 1 ? 1 : width, 1);
        }
    }

    public int getDirection() {
        return direction;
    }

    public KInsets getCellInsets() {
        return cellInsets;
    }

    public void setCellInsets(KInsets cellInsets) {
        this.cellInsets = cellInsets;
    }

    /**
     * index is not consulted, so every cell gets the same insets, ordered top, left, bottom,
     * right, with left and right swapped in right-to-left mode. With no insets set, a zero array
     * is returned. A new array is built on each call.
     */
    protected int[] getCellInsets(int index) {
        if (cellInsets != null) {
            if (isRTL()) {
                return new int[] { cellInsets.top, cellInsets.right, cellInsets.bottom,
                    cellInsets.left };
            } else {
                return new int[] { cellInsets.top, cellInsets.left, cellInsets.bottom,
                    cellInsets.right };
            }
        } else {
            return new int[4];
        }
    }

    /**
     * Sets each cell's main-axis size from sizes, indexed in getChildren order, and packs the
     * cells again from zero; sizes needs an entry for each child. A size of 0 or less skips that
     * cell: it is neither resized nor moved and takes no room. With insets left 1, right 1 and
     * sizes {30, 0, 20}, cell 0 goes to x 1 with width 30, cell 1 stays put, cell 2 goes to x 33
     * with width 20, and the panel width becomes 54.
     */
    protected void setCellsSize(int[] sizes) {
        if (direction != KCellPanel.VERTICAL && direction != KCellPanel.HORIZONTAL) {
            throw new IllegalArgumentException("Direction of cells arangement is not set.");
        }
        List children = getChildren();
        if (children.size() == 0) {
            return;
        }

        if (direction == KCellPanel.HORIZONTAL) { // horizontal so set width

            int x = 0;
            for (int i = 0; i < children.size(); i++) {
                KComponent child = (KComponent) children.get(i);
                int size = sizes[i];
                if (size > 0) {
                    int[] insets = getCellInsets(i);

                    int left = insets[1];
                    int right = insets[3];

                    x += left;

                    child.setWidth(size);
                    child.setPositionX(x);

                    x += size + right;
                }
            }
            // If every size was skipped, the panel keeps its current extent.
            if (x > 0) {
                setWidth(x);
            }
        } else { // vertical so set height

            int y = 0;
            for (int i = 0; i < children.size(); i++) {
                KComponent child = (KComponent) children.get(i);
                int size = sizes[i];
                if (size > 0) {

                    int[] insets = getCellInsets(i);
                    int top = insets[0];
                    int bottom = insets[2];

                    y += top;

                    child.setHeight(size);
                    child.setPositionY(y);

                    y += size + bottom;
                }
            }
            if (y > 0) {
                setHeight(y);
            }
        }
    }

    /**
     * Changes one cell's main-axis size and shifts the cells after it, in getChildren order, by
     * the difference; the panel grows or shrinks by the same amount. Growing a cell from 30 to 45
     * moves each later cell by 15 and widens the panel by 15.
     */
    public void setCellSize(int cellIndex, double size) {
        if (direction != KCellPanel.VERTICAL && direction != KCellPanel.HORIZONTAL) {
            throw new IllegalArgumentException("Direction of cells arangement is not set.");
        }
        List children = getChildren();
        if (cellIndex >= children.size()) {
            throw new IllegalArgumentException("Cell index is out of range.");
        }
        double diff;
        if (direction == KCellPanel.HORIZONTAL) { // horizontal so set width
            diff = size - ((KComponent) children.get(cellIndex)).getWidth();
            ((KComponent) children.get(cellIndex)).setWidth(size);
            for (int i = cellIndex + 1; i < children.size(); i++) {
                ((KComponent) children.get(i))
                    .setPositionX(((KComponent) children.get(i)).x() + diff);
            }
            setWidth(getWidth() + diff);
        } else { // vertical so set height
            diff = size - ((KComponent) children.get(cellIndex)).getHeight();
            ((KComponent) children.get(cellIndex)).setHeight(size);
            for (int i = cellIndex + 1; i < children.size(); i++) {
                ((KComponent) children.get(i))
                    .setPositionY(((KComponent) children.get(i)).y() + diff);
            }
            setHeight(getHeight() + diff);
        }
    }

    public void resize() {
        resize(false);
    }

    /**
     * Re-stacks all cells along the main axis in childIndex order and leaves the cross axis
     * unchanged; with no direction nothing happens.
     */
    public void resize(boolean resizeChildren) {
        if (direction == VERTICAL) {
            resizeVertical(resizeChildren);
        } else if (direction == HORIZONTAL) {
            resizeHorizontal(resizeChildren);
        }
    }

    private void resizeVertical(boolean resizeChildren) {

        List children = getChildren();

        // With no children the height is left as it is.
        if (children.size() == 0) {
            return;
        }

        // After sorting, list position serves as the cell index.
        Collections.sort(children, this);

        double y = 0;
        for (int i = 0; i < children.size(); i++) {
            KComponent child = (KComponent) children.get(i);
            int[] childInsets = getCellInsets(i);

            y += childInsets[0];
            child.setPositionY(y);

            // Nested cell panels are resized before their height is read, so this panel adds up
            // their updated extent.
            if (resizeChildren && child instanceof KCellPanel) {
                ((KCellPanel) child).resize();
            }

            y += child.boundingRect().height() + childInsets[2];
        }
        boundingRect.setHeight(y);
    }

    private void resizeHorizontal(boolean resizeChildren) {

        List children = getChildren();

        if (children.size() == 0) {
            return;
        }

        Collections.sort(children, this);

        double x = 0;
        for (int i = 0; i < children.size(); i++) {
            KComponent child = (KComponent) children.get(i);
            int[] childInsets = getCellInsets(i);

            x += childInsets[1];
            child.setPositionX(x);
            if (resizeChildren && child instanceof KCellPanel) {
                ((KCellPanel) child).resize();
            }
            x += child.boundingRect().width() + childInsets[3];
        }
        boundingRect.setWidth(x);
    }

    public boolean isSeparatorsVisible() {
        return isSeparatorsVisible;
    }

    public void setSeparatorsVisible(boolean isSeparatorsVisible) {
        this.isSeparatorsVisible = isSeparatorsVisible;
    }

    public int[] getVSeparators() {
        return vSeparators;
    }

    public void setVSeparators(int[] vSeparators) {
        this.vSeparators = vSeparators;
    }

    // Implements Comparator

    public int compare(Object first, Object second) {
        // Orders components by ascending childIndex; the sorts in removeVertical and resize rely
        // on it.
        int firstIndex = ((KComponent) first).getChildIndex();
        int secondIndex = ((KComponent) second).getChildIndex();
        if (firstIndex < secondIndex) {
            return -1;
        } else if (firstIndex > secondIndex) {
            return 1;
        } else {
            return 0;
        }
    }
}
