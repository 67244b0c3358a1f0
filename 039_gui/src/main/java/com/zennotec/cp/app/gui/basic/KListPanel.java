package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.trolltech.qt.gui.QGraphicsItem;

import java.util.Collections;
import java.util.List;

/**
 * The <ccode>KListPanel</code> is a {@link KScrollInnerPanel inner panel} that is in charge of resizing each {@link KListRow row}
 * in a {@link KList}. This panel can be configured using the methods defined in
 * {@link KListRenderer}.
 * <p>
 * The resize process is a really complex process that it's not described in this documentation. This is because in order to support all of the different
 * configurations defined by <ccode>KListRenderer</code> a lot of "conditions" must be
 * taken into account.
 * 
 */
public class KListPanel extends KScrollInnerPanel {

    /**
     * The header columns.
     */
    private KListColumn[] columns;

    /**
     * The panel to put the header columns.
     */
    private KCellPanel columnsPanel;

    /**
     * The second header column panel.
     */
    private KCellPanel secondHeaderPanel;

    /**
     * The {@link KList}.
     */
    private KList list;

    /**
     * If the word wrapping must be applied to an specific column.
     */
    private int wordwrappedColumn;

    /**
     * Constructor.
     */
    public KListPanel() {
	// The argument 2 is passed to the inner panel constructor; its meaning is defined there.
	super(2);

	setFixedPanelSize(true);
    }

    /**
     * Initializes the panel with the header columns and the {@link KList}.
     */
    void init(KListColumn[] columns, KList KList) {
	this.columns = columns;
	// columns must not be empty, and the first column's parent is taken as the header cell panel.
	this.columnsPanel = (KCellPanel) columns[0].parentItemCP();
	this.list = KList;
	this.secondHeaderPanel = list.secondHeaderPanel;
	KListRenderer tableRenderer = list.getListRenderer();
	wordwrappedColumn = tableRenderer.getWordwrappedColumn();
    }

    /**
     * Returns the sum of left and right inset between colums.
     * 
     * @param column
     *                The calculated column.
     * @return Twice the renderer's inset between columns for the column.
     */
    private int getColumnInsets(int column) {
	return (list.getListRenderer().getInsetBetweenColumns(column)) * 2;
    }

    /**
     * Updates the component visibility.
     */
    @Override
    public void setVisible(boolean visible) {
	// A resize happens only when the panel changes from hidden to visible; calling it again with
	// the same value does nothing.
	if (isVisible() != visible) {
	    super.setVisible(visible);
	    if (visible) {
		resize();
	    }
	}
    }

    /**
     * Updates the component.
     */
    @Override
    public void add(KComponent[] items) {
	super.add(items);
	// The forced resize also runs while the panel is hidden, so added rows are sized right away.
	resize(true, true);
    }

    /**
     * Updates the component.
     */
    @Override
    public void add(KComponent item, int index) {
	super.add(item, index);
	resize(true, true);
    }

    /**
     * Updates the component.
     */
    @Override
    public void remove(KComponent item) {
	super.remove(item);
	resize();
    }

    /**
     * Illegal method call.
     */
    @Override
    public void setCellInsets(KInsets cellInsets) {
	// Cell sizes and insets are managed only by resize(), so setting them from outside is
	// rejected.
	throw new IllegalAccessError("Illegal method call.");
    }

    /**
     * Illegal method call.
     */
    @Override
    public void setCellsSize(int[] sizes) {
	throw new IllegalAccessError("Illegal method call.");
    }

    /**
     * Illegal method call.
     */
    @Override
    public void setCellSize(int cellIndex, double size) {
	throw new IllegalAccessError("Illegal method call.");
    }

    /**
     * Resizes all the {@link KListRow rows}.
     */
    public void resize() {
	resize(true);
    }

    /**
     * Resizes all the {@link KListRow rows}.
     */
    public void resize(boolean resizeChildren) {
	resize(resizeChildren, -1, false);
    }

    /**
     * Resizes all the {@link KListRow rows}.
     * 
     * @param resizeChildren
     *                Indicates if the resize process should be applied to each
     *                row elements.
     * @param forceResize
     *                Indicates if the panels should be resized even if it's not
     *                visible.
     */
    public void resize(boolean resizeChildren, boolean forceResize) {
	resize(resizeChildren, -1, forceResize);
    }

    /**
     * Resizes all the {@link KListRow rows}.
     * 
     * @param resizeChildren
     *                Indicates if the resize process should be applied to each
     *                row elements.
     * @param shownColumnIndex
     *                An optional column index indicating a column that must not
     *                be ajusted.
     * @param forceResize
     *                Indicates if the panels should be resized even if it's not
     *                visible.
     */
    @SuppressWarnings("unchecked")
    protected void resize(boolean resizeChildren, int shownColumnIndex,
	    boolean forceResize) {
	// Hidden panels are skipped unless forceResize is set; setVisible(true) resizes them later.
	if ((!isVisible()) && (!forceResize)) {
	    return;
	}

	// Get the list.
	List l = childItemsCP();

	// Convert to array.
	KListRow[] rows = new KListRow[l.size()];
	l.toArray(rows);

	int panelWidth = (int) (getWidth());

	// Process the columns size.
	int total = 0;
	int fixedWidth = 0;
	int totalDefaultWidth = 0;
	int[] widthsTmp = new int[columns.length];

	// The max real widths.
	int[] maxRealWidths = new int[columns.length];

	// Get the width of all columns in the row.
	int[] rowSpans = new int[rows.length];

	// spans counts down the columns still covered by a span, so a covered column is skipped
	// instead of hiding a cell that belongs to it.
	int[] spans = new int[rows.length];

	// Indicates if the list must be repainted after changing the
	// visibility of the cells.
	boolean repaintList = false;

	// Each visible column's width is the widest of its header width and, when no column is pinned,
	// the widths of the row cells in that column; hidden columns get width 0 here and stay 0 in
	// the later passes.
	for (int tableColumnIndex = 0; tableColumnIndex < columns.length; tableColumnIndex++) {
	    // If the column is shown in the header.
	    if (columns[tableColumnIndex].isVisibleInHeader()) {
		// Get the cell width.
		int maxCellWidth = (int) (columns[tableColumnIndex].getWidth());

		// If there is no rows then the max row width is the column
		// width.
		if (rows.length == 0) {
		    maxRealWidths[tableColumnIndex] = maxCellWidth;
		}

		for (int i = 0; i < rows.length; i++) {
		    // A span greater than 1 makes the row skip that many minus one insets when cell sizes
		    // are written at the end.
		    int columnsSpan = rows[i].getColumnsSpan()[tableColumnIndex];
		    if (spans[i] > 0) {
			spans[i]--;
		    }
		    if (columnsSpan > 1) {
			rowSpans[i] = columnsSpan - 1;
			spans[i] = columnsSpan - 1;
		    }

		    KCellPanel panel = rows[i];
		    if (tableColumnIndex < panel.getChildrenCount()) {
			KComponent c = (KComponent) rows[i].childItemsCP().get(
				tableColumnIndex);
			if (!c.isVisible()) {
			    c.setVisible(true);
			    repaintList = true;
			}

			// Rows that contain a spanning cell are left out of the width measurements, because
			// their cells do not line up one to one with the columns.
			if (!rows[i].hasColumnsSpan) {
			    // If the column to be recalculated.
			    if (shownColumnIndex == -1) {
				// Apply the preferred width.
				int preferredWidth = (int) (c.getWidth());
				if (preferredWidth > maxCellWidth) {
				    maxCellWidth = preferredWidth;
				}
			    }

			    int realElementwidth = rows[i].realElementsWidths[tableColumnIndex];
			    if (realElementwidth > maxRealWidths[tableColumnIndex]) {
				maxRealWidths[tableColumnIndex] = realElementwidth;
			    }
			}
		    }
		}

		if (!columns[tableColumnIndex].isResizable()) {
		    fixedWidth += columns[tableColumnIndex].getDefaultWidth();
		}

		total += maxCellWidth;
		widthsTmp[tableColumnIndex] = maxCellWidth;
		totalDefaultWidth += columns[tableColumnIndex].getDefaultWidth();
	    }
	    // Hide the column elements if there is any.
	    else {
		for (int i = 0; i < rows.length; i++) {
		    if (spans[i] > 0) {
			spans[i]--;
		    }
		    // Recover the span for the row.
		    else {
			int columnsSpan = rows[i].getColumnsSpan()[tableColumnIndex];
			if (columnsSpan > 1) {
			    rowSpans[i] = columnsSpan - 1;
			    spans[i] += rowSpans[i];
			}
			// Recover the elements.
			else {
			    // The child index is moved back by the row's span because a spanning cell stands
			    // in for several columns in the row's child list.
			    KComponent c = (KComponent) rows[i].childItemsCP()
				    .get(tableColumnIndex - rowSpans[i]);
			    if (c.isVisible()) {
				repaintList = true;
				c.setVisible(false);
			    }
			}
		    }
		}
	    }
	}

	// Calc the real width removing the fixed the width from the panel.
	int realWidth = panelWidth - fixedWidth;
	// Indicates that the columns must be resized instead using the sum of
	// the columns default values to calc the percentage.
	boolean resizeColumns = true;

	// resizeColumns is always true, so the branch that splits width by the default widths never
	// runs.
	if (resizeColumns) {
	    // Remove the fixed width from the total width.
	    int totalWithoutFixed = total - fixedWidth;
	    // Calc the width to remove.
	    int widthToRemove = total - panelWidth;

	    // Indicates what is the width that the fields must be shrinked
	    // (using the columns data).
	    int widthShrinked = 0;

	    // Indicates the column index to shrink to avoid leaving empty
	    // space.
	    int biggestColDiffColumn = (wordwrappedColumn >= 0 && columns[wordwrappedColumn]
		    .isVisibleInHeader()) ? wordwrappedColumn : -1;

	    // Only shrink if the a column width is bigger than the default
	    // calculated.
	    if ((biggestColDiffColumn >= 0) && (widthToRemove > 0)) {
		// The elements width.
		int elementsWidth = columns[wordwrappedColumn].getMinWidth()
			+ getColumnInsets(biggestColDiffColumn);

		// Get the diference.
		int diff = widthsTmp[wordwrappedColumn] - elementsWidth;

		// The column is never shrunk below its minimum width plus its insets. For example, width
		// 300, minimum plus insets 180 and 50 pixels to remove gives 250 and widthShrinked 50.
		if (diff > 0) {
		    widthShrinked = diff;

		    // If the dif is bigger than the remove width apply that
		    // width.
		    if (widthToRemove < diff) {
			widthShrinked = widthToRemove;
			elementsWidth = widthsTmp[wordwrappedColumn]
				- widthToRemove;
		    }

		    widthsTmp[wordwrappedColumn] = elementsWidth;

		    totalWithoutFixed -= widthShrinked;
		}
	    }

	    int newTotal = 0;
	    int lastNonHiddenIndex = 0;

	    // Resize the columns.
	    for (int i = 0; i < columns.length; i++) {
		if (widthsTmp[i] > 0) {
		    if ((columns[i].isResizable()) && (totalWithoutFixed > 0)) {
			// Recalc the index for the latest cell.
			if (!isRTL()) {
			    lastNonHiddenIndex = i;
			}

			int newSize;
			// If there is a column to not reduce apply the factor
			// to that column.
			if ((shownColumnIndex != -1) && (shownColumnIndex != i)) {

			    KListColumn u = columns[shownColumnIndex];
			    int w = (int) u.getWidth();
			    newSize = (int) Math
				    .round((((double) widthsTmp[i])
					    / (totalWithoutFixed - w) * (realWidth - w)));
			} else {
			    newSize = (int) Math.round((((double) widthsTmp[i])
				    / totalWithoutFixed * realWidth));
			}

			if (biggestColDiffColumn != i) {
			    // Check if the column must be increased.
			    if ((maxRealWidths[i] > newSize)
					&& (widthShrinked > 0)) {
				// incr works out to maxRealWidths[i] - newSize, because the division and the
				// multiplication by widthShrinked cancel each other.
				double incr = ((double) (maxRealWidths[i] - newSize))
					/ (double) widthShrinked
					* widthShrinked;
				newSize = (int) Math.round(((double) widthsTmp[i]
					+ incr) / totalWithoutFixed * realWidth);
			    }

			    widthsTmp[i] = newSize;
			}
			// If the word warp is applied to that column,
			// calculate the new width only if the word warped text
			// is not changed.
			else {
			    // If the new width is bigger than the integer
			    // real widths, set the new width.
			    if ((widthShrinked <= 0)) {
				if (newSize >= columns[i].getMinWidth()
					+ getColumnInsets(i)) {
				    widthsTmp[i] = newSize;
				}
			    }
			}

			newTotal += widthsTmp[i];
		    } else {
			// Fixed columns, or any column when totalWithoutFixed is 0 or less, keep their default
			// width.
			widthsTmp[i] = columns[i].getDefaultWidth();
		    }
		}
	    }

	    // Check the pixel difference.
	    if (newTotal < realWidth) {
		widthsTmp[lastNonHiddenIndex] += realWidth - newTotal;
	    } else if (newTotal > realWidth) {
		widthsTmp[lastNonHiddenIndex] -= newTotal - realWidth;
	    }
	} else {
	    int resizeWidth = totalDefaultWidth - fixedWidth;

	    for (int i = 0; i < columns.length; i++) {
		if (widthsTmp[i] > 0) {
		    if ((columns[i].isResizable()) && (resizeWidth > 0)) {
			widthsTmp[i] = (int) Math
				.round((((double) columns[i].getDefaultWidth())
					/ resizeWidth * realWidth));
		    } else {
			widthsTmp[i] = columns[i].getDefaultWidth();
		    }
		}
	    }
	}

	// Set the cell width in the column header.
	columnsPanel.setCellsSize(widthsTmp);

	if (secondHeaderPanel != null) {
	    secondHeaderPanel.setCellsSize(widthsTmp);
	}

	// Set the cell with for the rows.
	int[] insets = new int[widthsTmp.length];

	for (int j = 0; j < rows.length; j++) {
	    // Resize the columns of the row.
	    int insetsColumnsIndex = 0;

	    // The amount of columns to ignore the next inset.
	    int rowSpan = 0;

	    // insetsColumnsIndex counts cells, not columns: a spanning cell takes the summed widths of
	    // all the columns it covers, and the columns after it are skipped.
	    for (int i = 0; i < columns.length; i++) {
		// Recover from th row span.
		if (rowSpan > 0) {
		    rowSpan--;
		} else {
		    insets[insetsColumnsIndex] = widthsTmp[i];

		    int insetsColumns = getColumnInsets(insetsColumnsIndex);
		    if (insetsColumns > 0) {
			// The insets are taken off only if the width stays positive; otherwise the full width
			// is kept.
			if (insets[insetsColumnsIndex] > insetsColumns) {
			    insets[insetsColumnsIndex] -= insetsColumns;
			}
		    }

		    // Recover the column span.
		    int columnsSpan = rows[j].getColumnsSpan()[insetsColumnsIndex];
		    if (columnsSpan > 1) {
			rowSpan += (columnsSpan - 1);

			// The spaned width.
			int totalWidth = insets[insetsColumnsIndex];

			for (int k = 1; k < columnsSpan; k++) {
			    totalWidth += widthsTmp[i + k];
			}

			insets[insetsColumnsIndex] = totalWidth;
		    }

		    insetsColumnsIndex++;
		}
	    }

	    rows[j].setCellsSize(insets);
	    rows[j].repaint();

	}

	if (repaintList) {
	    list.repaint();
	}
    }

    /**
     * This method removes a vertical row from the {@link KList} and applies
     * the sorted column again.
     * 
     * @param item
     *                The removed item.
     * @param dispose
     *                Indicates if the removed item must be disposed.
     */
    @SuppressWarnings("unchecked")
    @Override
    void removeVertical(KComponent item, boolean dispose) {
	List children = getChildren();

	// Sort the list by sort index.
	Collections.sort(children, this);
	removeVertical(item, dispose,
		((KListRow) item).getSortIndex(), children);

	// Apply the sort column.
	KListColumn sortColumn = list.getSortedColumn();
	// Sorting is applied again so the remaining rows keep the order of the current sort column.
	if (sortColumn != null) {
	    list.setSortedColumn(sortColumn, sortColumn.getSortDirection());
	}
    }

    /**
     * Compares the sort index of two rows.
     * 
     * @param o1
     *                The first list row.
     * @param o2
     *                The second list row.
     */
    public int compare(Object o1, Object o2) {
	// Rows are ordered by getSortIndex(), which falls back to the child index when no sort index
	// has been set.
	int i1 = ((KListRow) o1).getSortIndex();
	int i2 = ((KListRow) o2).getSortIndex();
	if (i1 < i2) {
	    return -1;
	}

	if (i1 > i2) {
	    return 1;
	}

	return 0;
    }

    /**
     * Cleans the panel.
     */
    @Override
    protected void release() {
	// References are cleared after the parent release so the panel no longer holds the list.
	super.release();
	columns = null;
	columnsPanel = null;
	secondHeaderPanel = null;
	list = null;
    }
}
