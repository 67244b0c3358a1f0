/*
 * Builds a tabular list on a Qt Jambi graphics scene: a header panel of column items, an optional
 * second header, an optional panel of header buttons, and a scroll panel that holds one KListRow
 * per element. The KListRenderer supplies cell components, column spans, insets and header
 * options, and createKListRow turns each element into a row of cells. Sorting never reorders the
 * scroll panel's children; it moves rows vertically and gives each a sort index. So methods built
 * on getSortedRows work in display order, while getElementIndex, getListRow and getSelectedIndex
 * use child order. setBounds lays out every part from the current header heights and must run
 * again whenever those heights or the second header's visibility change.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KListColumnUI;
import com.zennotec.cp.app.gui.basic.ui.KListRowUI;
import com.zennotec.cp.app.gui.basic.ui.KListUI;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * When the list is right-to-left, columns are stored in reverse, and every method that maps
 * between storage order and the renderer's logical column order has to apply the same reversal.
 */
public class KList extends KPanel {

	// ui components
	KListUI uiComp;

	/**
	 * Header row holding the column items; its z-value of 5 keeps it drawn above the scrolled
	 * rows.
	 */
	final KCellPanel columnsPanel;
	final private KListScrollPanel scrollPanel;
	// columns
	final private KListColumn[] columns;
	/**
	 * Stays -1 until setType is called; the list only stores it and returns it.
	 */
	private int type = -1;
	/**
	 * Height of the tallest column while the header is visible, otherwise 0; setBounds shifts the
	 * scroll area down by this amount.
	 */
	private double columnsHeight;
	/**
	 * Column the rows are currently sorted by; null means no sort has been applied.
	 */
	private KListColumn selectedColumn;
	// row selection
	private KListRow selectedRow;
	/**
	 * While false, selectRow ignores every selection request, including mouse clicks.
	 */
	private boolean selectable;
	// column and row renders
	private KListRenderer renderer;
	private int wordwrappedColumn;
	private int insetBetweenRows;
	private KInsets insets;
	private boolean isTransparentRows;
	// KListActionListeners
	private ArrayList listeners;
	/**
	 * Set by sortRows to the sorted position of the first row it places: 0 for ascending, the last
	 * index for descending.
	 */
	private int firstChildIndex;
	// second header components
	KListSecondHeader secondHeaderPanel;

	private KPushButton[] headerButtons;
	private KCellPanel headerButtonsPanel;
	// scroll to
	private KListScrollListener scrollListener;
	
	/**
	 * Builds a list whose rows cannot be selected.
	 */
	public KList(KListColumn[] columns, KListRenderer renderer) {
		this(columns, renderer, false);
	}

	public KList(KListColumn[] columns, KListRenderer renderer, boolean selectable) {
		super("KList", false);
		// The list needs at least one column and a renderer; every later layout and row-building
		// step reads both.
		if (columns == null || columns.length == 0) {
			throw new IllegalArgumentException("Empty Header.");
		}
		if (renderer == null) {
			throw new IllegalArgumentException("List Renderer is required.");
		}

		// The renderer takes its column insets from the caller's first column, read before any
		// right-to-left reversal.
		renderer.columnInsets = columns[0].getInsets();

		if (renderer.hasRoundedEdges()) {
			setRounded(KUtils.getArcRade());
		}

		if (renderer.hasShadowEffect()) {
			setShadow(KUtils.getShadowEffect());
		}

		final boolean isRTL = isRTL();

		// Mirrors the column order for right-to-left layouts, so [A, B, C] is stored and shown as
		// [C, B, A].
		if (isRTL) {
			// reverse list columns
			KListColumn[] tmpctab = columns;
			columns = new KListColumn[tmpctab.length];
			for (int c = columns.length - 1; c >= 0; c--) {
				columns[columns.length - 1 - c] = tmpctab[c];
			}
		}
		this.columns = columns;
		uiComp.setColumns(columns);
		this.renderer = renderer;
		this.wordwrappedColumn = renderer.getWordwrappedColumn();
		this.insetBetweenRows = renderer.getInsetBetweenRows();
		this.insets = renderer.getListInsets();
		// Selection starts as a placeholder row with index 0 and no element, not null, so
		// getSelectedElement returns null until a real row is selected.
		selectedRow = new KListRow(this, 0, null);

		this.selectable = selectable;
		boolean isVisibleHeader = renderer.isVisibleHeader();

		columnsPanel = new KCellPanel(1, false);
		if (isVisibleHeader) {
			double height;
			// The header is as tall as its tallest column; heights 24, 30 and 28 give a header
			// height of 30.
			for(int c = 0; c < columns.length; c++){
				height = columns[c].getHeight();
				if (height > columnsHeight) {
					columnsHeight = height;
				}
			}
			columnsPanel.boundingRect.setHeight(columnsHeight);
		} else {
			// A hidden header takes up no vertical space, so the rows start at the top of the
			// list.
			columnsHeight = 0;
		}
		columnsPanel.setZValue(5);
		add(columnsPanel);

		for (int c = 0; c < columns.length; c++) {
			columns[c].setList(this);
			// wordwrapped column must be resizable
			if (renderer.getWordwrappedColumn() == c) {
				columns[c].setResizable(true);
			}
			columnsPanel.add(columns[c]);
		}
		if (!isVisibleHeader) {
			columnsPanel.setVisible(false);
		}
		
		// if exist second header components
		KScrollableComponent[] secondHeaderComps = renderer.getSecondHeaderComponents(this);
		if (secondHeaderComps != null && secondHeaderComps.length != 0) {
			// Each second header component sits over one list column, so there cannot be more
			// components than columns.
			if (secondHeaderComps.length > columns.length) {
				throw new IllegalArgumentException("Second header columns cannot be more than list columns!");
			}
			for (int i = 0; i < secondHeaderComps.length; i++) {
				// A component of height 1 or less has never been sized and gets the default second
				// header height.
				if (secondHeaderComps[i].getHeight() <= 1) {
					secondHeaderComps[i].setHeight(KListRenderer.SECOND_HEADER_HEIGHT);
				}
			}
			secondHeaderPanel = new KListSecondHeader(this, secondHeaderComps, renderer.getSecondHeaderWidths(this));
			add(secondHeaderPanel);
		}

		scrollPanel = new KListScrollPanel(columns, renderer, this);
		scrollPanel.setShowScrollBar(true);
		// ItemHasNoContents tells Qt that the scroll panel paints nothing itself and only its
		// children are drawn.
		scrollPanel.setFlag(QGraphicsItem.GraphicsItemFlag.ItemHasNoContents);
		add(scrollPanel);
	}

	/**
	 * Returns four values with the renderer's between-columns inset for this row in slots 1 and 3
	 * and zero in slots 0 and 2.
	 */
	protected int[] getColumnInsets(int rowIndex) {
		int inset = renderer.getInsetBetweenColumns(rowIndex);
		return new int[] { 0, inset, 0, inset };
	}

	public void setBounds(double x, double y, double width, double height) {
		super.setBounds(x, y, width, height);

		if (renderer.isVisibleHeader()) {
			columnsPanel.setBounds(0, 0, width, columnsHeight);
		} else {
			// A hidden header is kept as a one-pixel strip just above the list's top edge.
			columnsPanel.setBounds(0, -1, width, 1);
		}

		if (headerButtonsPanel != null) {
			// Header buttons are pinned to the left edge in right-to-left layouts and to the right
			// edge otherwise.
			headerButtonsPanel.setLocation(isRTL() ? 0 : width - headerButtonsPanel.getWidth(), 0);
		}

		double secondHeaderHeight = 0;
		if (secondHeaderPanel != null && secondHeaderPanel.isVisible()) {
			// The second header is one row tall, measured for the renderer's size setting.
			secondHeaderHeight = KListRowUI.getRowHeight(getRenderer().hasSize3());
			secondHeaderPanel.setBounds(0, columnsHeight, width, secondHeaderHeight);
			secondHeaderPanel.setCustomWidths();
		}
		
		double insetTop = 0;
		double insetLeft = 0;
		double insetBottom = 0;
		double insetRight = 0;
		
		if (insets != null) {
			insetTop = insets.top;
			insetLeft = insets.left;
			insetBottom = insets.bottom;
			insetRight = insets.right;
		}
		
		// Worked example: width 400, height 300, header 30, second header 24 and insets of 5 on
		// each side place the scroll panel at (5, 59) with size 390 x 236.
		scrollPanel.setBounds( insetLeft, columnsHeight + secondHeaderHeight + insetTop,
						 	   width - insetRight - insetLeft,
						 	   height - columnsHeight - secondHeaderHeight - insetBottom - insetTop);
		
		scrollPanel.updateBounds(false);
	}

	/**
	 * Passing null or an empty array hides the existing button panel and restores the last
	 * column's default insets.
	 */
	public void setHeaderButtons(KPushButton[] headerButtons) {
		this.headerButtons = headerButtons;
		if (headerButtons != null && headerButtons.length != 0) {
			if (headerButtonsPanel == null) {
				// The button panel is created on first use with z-value 15, so it draws above the
				// header panel at 5.
				headerButtonsPanel = new KCellPanel(1, false);
				headerButtonsPanel.setZValue(15);
				headerButtonsPanel.setCellInsets(new KInsets(0, 2, 0, 0));
				headerButtonsPanel.setSeparatorsVisible(true);
				headerButtonsPanel.setBackgroundBrush(columns[0].getBackgroundBrush());
				add(headerButtonsPanel);
			} else if (!headerButtonsPanel.isVisible()) {
				headerButtonsPanel.setVisible(true);
			}

			// Clears the old buttons first, so each call replaces the set instead of adding to it.
			headerButtonsPanel.removeAll();

			boolean isRTL = isRTL();
			double buttonWidth = columns[0].getHeaderButtonWidth();

			for (int p = 0; p < headerButtons.length; p++) {
				// Buttons are added in reverse order for right-to-left layouts, so they mirror the
				// column order.
				int buttIdx = isRTL ? headerButtons.length - 1 - p : p;

				// Buttons take the current header height, so setColumnsHeight has to be called
				// before this method for a new height to apply.
				headerButtons[buttIdx].setSize(buttonWidth, columnsHeight);

				headerButtons[buttIdx].setBackgroundBrush(columns[0].getBackgroundBrush());
				headerButtons[buttIdx].setDisabledBackgroundBrush(columns[0].getBackgroundBrush());

				headerButtonsPanel.add(headerButtons[buttIdx]);
			}
			// The column next to the buttons, the first in storage order under right-to-left and
			// the last otherwise, gets the panel width as its inner inset on that side, so its
			// header content stops short of the buttons.
			KListColumn btnColumn = isRTL ? columns[0] : columns[columns.length - 1];
			KInsets lastInsets = btnColumn.getInsets();
			if (lastInsets == null) {
				if (isRTL) {
					lastInsets = new KInsets(0, (int) headerButtonsPanel.getWidth(), 0, 0);
				} else {
					lastInsets = new KInsets(0, 0, 0, (int) headerButtonsPanel.getWidth());
				}

			} else {
				if (isRTL) {
					lastInsets = new KInsets(lastInsets.top, (int) headerButtonsPanel.getWidth(),
							lastInsets.bottom, lastInsets.right);
				} else {
					lastInsets = new KInsets(lastInsets.top, lastInsets.left, lastInsets.bottom,
							(int) headerButtonsPanel.getWidth());
				}
			}
			btnColumn.setInsets(lastInsets);
			btnColumn.setHasHeaderButtons(true);

			double listWidth = getWidth();
			// The panel is positioned only after the list has a real width; before that, setBounds
			// positions it.
			if (listWidth > 1) {
				headerButtonsPanel.setLocation(isRTL ? 0 : listWidth - headerButtonsPanel.getWidth(), 0);
			}
		} else if (this.headerButtonsPanel != null) {

			headerButtonsPanel.removeAll();
			headerButtonsPanel.setVisible(false);

			// Resets the last stored column to the default insets kept by the first column's UI
			// and clears its button flag.
			KListColumnUI uiColumn = (KListColumnUI) columns[0].getComponentUI();
			columns[columns.length - 1].setInsets(uiColumn.COLUMN_INSETS);
			columns[columns.length - 1].setHasHeaderButtons(false);
		}
	}

	public KPushButton[] getHeaderButtons() {
		return headerButtons;
	}

	public KCellPanel getHeaderButtonsPanel() {
		return headerButtonsPanel;
	}

	public void setSecondHeaderVisible(boolean visible) {
		// Returns early when there is no second header or its visibility would not change.
		if (secondHeaderPanel != null && secondHeaderPanel.isVisible() != visible) {
			secondHeaderPanel.setVisible(visible);
		} else {
			return;
		}

		// if is needed second row then resize list bounds
		QRectF listBounds = this.getBounds();
		// Runs the layout again so the scroll area gives up or regains the second header's height;
		// this is skipped while the list is still unsized.
		if (listBounds.width() > 1 && listBounds.height() > 1) {
			setBounds(listBounds.x(), listBounds.y(), listBounds.width(), listBounds.height());
		}

		scrollPanel.setHideScrollBar(true);
		
		repaint();
		KUtils.refQObject(listBounds);
	}
	
	public boolean isSecondHeaderVisible() {
		return secondHeaderPanel != null && secondHeaderPanel.isVisible();
	}

	/**
	 * Returns the top of the rows in list coordinates, one pixel above the combined header height;
	 * a 30-pixel header plus a 24-pixel second header gives 53.
	 */
	public double getScrollAreaY() {
		double headerHeight = 0;
		if (isVisibleHeader()) {
			headerHeight += columnsHeight;
		}
		if (secondHeaderPanel != null && secondHeaderPanel.isVisible()) {
			headerHeight += secondHeaderPanel.getHeight();
		}
		return headerHeight - 1;
	}
	
	/**
	 * Turns off the parent's graphics effect, this list's shadow and rounded clipping for the
	 * duration of a scroll; doEndScroll turns them back on, so the two have to be called in pairs.
	 */
	protected void doStartScroll() {
		QGraphicsItemInterface parent = parentItemCP();
		QGraphicsEffect effect;
		if ((effect = parent.graphicsEffect()) != null) {
			effect.setEnabled(false);
		}
		if (renderer.hasShadowEffect() && (effect = graphicsEffect()) != null) {
			effect.setEnabled(false);
		}
		if (parent instanceof KScrollableComponent) {
			((KScrollableComponent)parent).setSkipRounding(true);
		}
		setSkipRounding(true);
		if (scrollListener != null) {
			scrollListener.startScroll();
		}
	}

	/**
	 * Reverses doStartScroll step by step and then tells the scroll listener that the scroll has
	 * ended.
	 */
	protected void doEndScroll() {
		QGraphicsItemInterface parent = parentItemCP();
		QGraphicsEffect effect;
		if ((effect = parent.graphicsEffect()) != null) {
			effect.setEnabled(true);
		}
		if (renderer.hasShadowEffect() && (effect = graphicsEffect()) != null) {
			effect.setEnabled(true);
		}
		if (parent instanceof KScrollableComponent) {
			((KScrollableComponent)parent).setSkipRounding(false);
		}
		setSkipRounding(false);
		if (scrollListener != null) {
			scrollListener.endScroll();
		}
	}

	public KListScrollListener getScrollListener() {
		return scrollListener;
	}

	public void setScrollListener(KListScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	boolean isSize3() {
		return renderer.hasSize3();
	}

	public void scrollToChild(int childIndex) {
		scrollPanel.scrollToChild(childIndex);
	}

	public void scrollToChild(int childIndex, KInsets offset) {
		scrollPanel.scrollToChild(childIndex, offset);
	}

	public void scrollTo(QPointF target) {
		scrollPanel.scrollTo(target);
	}

	public void scrollTo(double targetX, double targetY) {
		scrollPanel.scrollTo(targetX, targetY);
	}

	public void resize() {
		this.resize(false);
	}

	/**
	 * With forceValidate the scroll panel is forced to recompute its size; otherwise it uses its
	 * normal resize path.
	 */
	public void resize(boolean forceValidate) {
		if (forceValidate) {
			scrollPanel.forceResize();
		} else {
			scrollPanel.resize();
		}
	}

	public void setHeight(double height) {
		super.setHeight(height);
		// uiComp may still be null when this runs before the UI has been created, so the
		// background reload is guarded.
		if (uiComp != null) {
			uiComp.reloadBg();
		}
	}

	public void setVisible(boolean visible) {
		// Acts only on a real change, and re-validates the scroll panel's bounds when the list
		// becomes visible.
		if (isVisible() != visible) {
			super.setVisible(visible);
			if (visible) {
				scrollPanel.updateBounds(true);
			}
		}
	}

	public boolean isVisibleHeader() {
		return renderer.isVisibleHeader();
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getColumnsCount() {
		return columns.length;
	}

	KListColumn[] getColumns() {
		return columns;
	}

	/**
	 * Converts a logical column index to the storage index; with four right-to-left columns, index
	 * 0 returns columns[3].
	 */
	public KListColumn getColumn(int columnIndex) {
		return columns[(isRTL() ? columns.length - 1 - columnIndex : columnIndex)];
	}

	public KListColumn getSortedColumn() {
		return selectedColumn;
	}

	public void setSortedColumn(int columnIndex, int sortDirection) {
		// Indexes the column array directly in storage order, which is reversed under
		// right-to-left.
		setSortedColumn(columns[columnIndex], sortDirection);
	}

	public void setSortedColumn(KListColumn column, int sortDirection) {
		setSortedColumn(column, sortDirection, false);
	}

	/**
	 * @param toggleSortDir toggle sort direction only if the same column is clicked twice
	 */
	void setSortedColumn(KListColumn column, int sortDirection, boolean toggleSortDir) {
		// Clicking the sorted column again only flips its direction; any other column takes over
		// the sort, and the previous column's indicator is reset and repainted.
		if (column != null && column.equals(selectedColumn) && toggleSortDir) {
			column.toggleSort();
		} else {
			KListColumn oldSelectedColumn = selectedColumn;
			selectedColumn = column;
			if (oldSelectedColumn != null) {
				oldSelectedColumn.resetSort();
				oldSelectedColumn.repaint();
			}
			if (column != null) {
				column.setSortDirection(sortDirection);
				column.repaint();
			}
		}
		// Rows are re-sorted whenever a column is given, with a positive direction meaning
		// ascending; a null column clears the sort but leaves the rows where they are.
		if (column != null) {
			sortRows(column.getSortDirection() > 0);
		}
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public Object getSelectedElement() {
		return selectedRow == null ? null : selectedRow.rowElement;
	}

	public int getSelectedIndex() {
		// This is the row's child index in the scroll panel, not its position in sorted order.
		return selectedRow == null ? -1 : selectedRow.getChildIndex();
	}

	public KListRow getSelectedRow() {
		return selectedRow;
	}

	public void setSelectedRow(int rowIndex) {
		setSelectedRow((KListRow) scrollPanel.getChild(rowIndex));
	}

	/**
	 * Finds the first row in display order whose element equals the argument and returns its child
	 * index, or -1 if there is none; the index is returned even when selection is disabled.
	 */
	public int setSelectedRow(Object element) {
		KListRow[] rows = getSortedRows();
		for (int r = 0; r < rows.length; r++) {
			if (rows[r].rowElement.equals(element)) {
				setSelectedRow(rows[r]);
				return rows[r].getChildIndex();
			}
		}
		return -1;
	}
	
	public void setSelectedRow(KListRow row) {
		selectRow(row, null);
	}

	void selectRow(KListRow row, QGraphicsSceneMouseEvent mouseEvent) {
		// Returns without effect when selection is disabled or the row is already selected; a null
		// row clears the selection.
		if (isSelectable() == false || (row != null && row.equals(selectedRow))) {
			return;
		}
		KListRow oldSelectedRow = selectedRow;
		selectedRow = row;

		if (oldSelectedRow != null) {
			oldSelectedRow.setSelectedStyle(false);
		}

		if (row != null) {
			row.setSelectedStyle(true);
			// Only mouse-driven selection notifies listeners, and it passes the row's sort index
			// rather than its child index.
			if (mouseEvent != null) {
				fireKListActionListener(row.getSortIndex(), mouseEvent);
			}
			KUtils.refQObject(mouseEvent);
		}
	}

	public void swapRows(int rowIndex1, int rowIndex2) {
		scrollPanel.swapCells(rowIndex1, rowIndex2);
	}

	public double getColumnsHeight() {
		return columnsHeight;
	}

	public void setColumnsHeight(double columnsHeight) {
		// The new height is pushed to every column but the layout is not redone; the scroll area
		// moves only on the next setBounds.
		if (columnsHeight == this.columnsHeight) {
			return;
		}

		this.columnsHeight = columnsHeight;
		for (int c = 0; c < columns.length; c++) {
			columns[c].setHeight(columnsHeight);
		}

		repaint();
	}

	public KListRenderer getListRenderer() {
		return renderer;
	}

	// -------------- sorting --------------------------

	private void sortRows(boolean ascendOrder) {
		if (selectedColumn == null || selectedColumn.getSorter() == null) {
			return;
		}

		// v counts rows while the children are copied, so both arrays line up by child position.
		int v = 0;

		List children = scrollPanel.getChildrenList();

		Object[] tmpcelm = new Object[children.size()];
		KListRow[] tmpcomp = new KListRow[tmpcelm.length];
		for (Iterator it = children.iterator(); it.hasNext(); v++) {
			tmpcomp[v] = (KListRow) it.next();
			tmpcelm[v] = tmpcomp[v].rowElement;
			tmpcomp[v].alreadySorted = false;
		}

		Arrays.sort(tmpcelm, selectedColumn.getSorter());

		// Rows are stacked by adding up their heights; for rows b (20), c (30) and a (20),
		// ascending order puts a at 0, b at 20 and c at 40.
		double currY = 0;
		if (ascendOrder) {
			firstChildIndex = -1;
			for (int e = 0; e < tmpcelm.length; e++) {
				for (int c = 0; c < tmpcomp.length; c++) {
					if (tmpcomp[c].alreadySorted == false && tmpcelm[e].equals(tmpcomp[c].rowElement) == true) {
						if (firstChildIndex == -1) {
							firstChildIndex = e;
						}
						tmpcomp[c].setSortIndex(e);
						tmpcomp[c].alreadySorted = true;

						tmpcomp[c].setY(currY);
						currY += tmpcomp[c].boundingRect().height();
						break;
					}
				}
			}
		} else {
			firstChildIndex = -1;
			int length = tmpcelm.length;
			int length_p1 = length - 1;
			// Descending order walks the sorted array from the end, so the element at sorted
			// position e gets sort index length - 1 - e.
			for (int e = length_p1; e >= 0; e--) {
				for (int c = 0; c < tmpcomp.length; c++) {
					if (tmpcomp[c].alreadySorted == false && tmpcelm[e].equals(tmpcomp[c].rowElement) == true) {
						if (firstChildIndex == -1) {
							firstChildIndex = e;
						}
						tmpcomp[c].setSortIndex(length_p1 - e);
						tmpcomp[c].alreadySorted = true;

						tmpcomp[c].setY(currY);
						currY += tmpcomp[c].boundingRect().height();
						break;
					}
				}
			}
		}
		for (int c = 0; c < tmpcomp.length; c++) {
			tmpcomp[c].repaint();
		}
	}

	/**
	 * Puts each row at its sort index; this relies on the sort indices of all rows forming exactly
	 * 0 to n - 1.
	 */
	public KListRow[] getSortedRows() {
		List children = scrollPanel.getChildrenList();

		KListRow[] sortedRows = new KListRow[children.size()];
		for (Iterator it = children.iterator(); it.hasNext();) {
			KListRow row = (KListRow) it.next();
			sortedRows[row.getSortIndex()] = row;
		}

		return sortedRows;
	}

	public Object[] getElements() {
		KListRow[] rows = getSortedRows();
		Object[] tmpcelm = new Object[rows.length];

		for (int r = 0; r < rows.length; r++) {
			tmpcelm[r] = rows[r].rowElement;
		}
		return tmpcelm;
	}

	public List getElementsList() {
		KListRow[] rows = getSortedRows();
		List elements = new ArrayList(rows.length);
		for (int r = 0; r < rows.length; r++) {
			elements.add(rows[r].rowElement);
		}
		return elements;
	}

	public int getElementsCount() {
		// Returns the number of child rows in the scroll panel, which is also the number of
		// elements.
		return scrollPanel.getChildrenCount();
	}

	public Object getElement(int rowIndex) {
		// rowIndex is a position in display order, not a child index.
		return getSortedRows()[rowIndex].rowElement;
	}

	/**
	 * Scans in child order and returns the child index of the first equal element, or -1 if there
	 * is none.
	 */
	public int getElementIndex(Object element) {
		List children = scrollPanel.getChildrenList();
		for (Iterator it = children.iterator(); it.hasNext();) {
			KListRow row = (KListRow) it.next();
			if (row.rowElement.equals(element)) {
				return row.getChildIndex();
			}
		}
		return -1;
	}

	/**
	 * Replaces every row: existing rows are removed and disposed before the new ones are built.
	 */
	public void setElements(Object[] row) {
		removeAllElements();
		addElements(row);
	}

	public void addElements(Object[] elements) {
		// null or an empty array adds nothing; otherwise each row is built with its array position
		// as its index, and all rows are added in one call.
		if (elements == null || elements.length == 0) {
			return;
		}

		KListRow[] temporaryList = new KListRow[elements.length];

		for (int e = 0; e < elements.length; e++) {
			temporaryList[e] = createKListRow(elements[e], e);
		}

		scrollPanel.add(temporaryList);
	}

	public void addElement(Object element) {
		// Appends at the end, using the current row count as both the row index and the child
		// position.
		int index = getElementsCount();
		scrollPanel.add(createKListRow(element, index), index);
	}

	public void addElement(Object element, int rowIndex) {
		scrollPanel.add(createKListRow(element, rowIndex), rowIndex);
	}

	public void updateElement(Object old) {
		updateElement(old, old);
	}

	/**
	 * Only the first row holding an element equal to old is updated; its cells are refreshed
	 * through the renderer without rebuilding the row.
	 */
	public void updateElement(Object old, Object newElement) {
		List children = scrollPanel.getChildrenList();
		for (Iterator it = children.iterator(); it.hasNext();) {
			KListRow row = (KListRow) it.next();
			if (row.rowElement.equals(old)) {
				row.rowElement = newElement;

				repaintRow(row);

				break;
			}
		}
	}

	public void repaintElements() {
		this.repaintElements(true);
	}

	/**
	 * With all false, this repaints the run of rows lying fully inside the scroll panel, plus the
	 * row just after it and the row just before it; if rows 2 to 5 are fully visible, rows 1 to 6
	 * are repainted.
	 */
	public void repaintElements(boolean all) {
		// repaint all rows in view area
		KListRow[] children = getSortedRows();
		QRectF visibleArea =  scrollPanel.sceneBoundingRect();
		KListRow firtsVisibleRow = null;
		boolean rowCompIsInVisibleArea = false;
		for (int r = 0; r < children.length; r++) {
			KListRow row = children[r];
			if (all || visibleArea.contains(row.sceneBoundingRect())) {
				rowCompIsInVisibleArea = true;
				repaintRow(row);
			} else if (rowCompIsInVisibleArea) {
				repaintRow(row);
				if (firtsVisibleRow != null) {
					repaintRow(firtsVisibleRow);
				}
				break;
			} else {
				// Remembers the last row above the visible run, so the partly visible top row is
				// repainted as well.
				firtsVisibleRow = row;
			}
		}
	}

	/**
	 * Maps each cell child back to the renderer's column index, reversed for right-to-left
	 * layouts.
	 */
	private void repaintRow(KListRow row) {
		int comps = row.getChildrenCount();

		boolean isRTL = isRTL();

		for (int cc = 0; cc < comps; cc++) {
			renderer.updateCellComponent(this, row.rowElement, isRTL ? comps - 1 - cc : cc,
					(KScrollableComponent) row.getChild(cc));
		}
	}

	private KListRow createKListRow(Object element, int rowIndex) {
		// Rows cannot be built without a renderer, and release sets it to null.
		if (renderer == null) {
			throw new RuntimeException("List Renderer must be set before elements.");
		}

		// cell components
		KScrollableComponent[] components = new KScrollableComponent[columns.length];

		// column span
		int[] ccolspan = new int[columns.length];
		int colindex = 0, spans = 0;
		KScrollableComponent comp;

		boolean isRTL = isRTL();
		KListRow row = new KListRow(this, rowIndex, element);

		// create components of the list row
		for (int c = 0; c < columns.length; c++) {
			// Columns covered by a previous span get no component, so the renderer's column index
			// counts cells rather than columns.
			if (spans > 0) {
				spans--;
			} else {
				// get a cell component from renderer
				comp = renderer.getCellComponent(this, element, colindex);

				// A null component from the renderer becomes an empty label, so every cell slot
				// holds an item.
				if (comp == null) {
					comp = new KLabel();
				} else {
					// set some parameters for various components.
					if (comp instanceof KCheckBox) { // checkbox...
						KCheckBox checkBox = (KCheckBox) comp;
						checkBox.setHighlightInList(true);
						checkBox.setWidth(1);
						// The checkbox keeps its column index, which fireKListActionListener
						// reports in selectionChanged.
						checkBox.columnIndex = colindex;
					} else if (comp instanceof KPushButton) { // pushbutton...
						KPushButton compButton = (KPushButton) comp;
						// if not (provider's) transparent button
						if (!compButton.isTransparent()) {
							compButton.setBackgroundBrush(null);
							compButton.setDisabledBackgroundBrush(null);
						}
					}
				}

				// Each cell gets the scroll panel's scroll handler, passes mouse events on, and
				// takes its font, colours and height from the row.
				comp.setAcceptedMouseButtons(Qt.MouseButton.LeftButton, Qt.MouseButton.RightButton);
				comp.setScrollHandler(scrollPanel.getScrollHandler());
				comp.setPropagateMouseEvents(true);
				comp.setFont(row.getFont());
				
				comp.setForeground(row.getForeground());
				comp.setPressedForeground(row.getPressedForeground());
				
				comp.setHeight(row.getHeight());

				comp.setListRow(row);

				components[colindex] = comp;
				// A span above 1 skips that many minus one of the following columns; a span below
				// 1 is treated as 1. With four columns and a span of 2 on cell 1, the cells are
				// A(1), B(2), C(1) and the last slot stays empty.
				int columnSpan = renderer.getSpanColumns(element, rowIndex, colindex);
				if (columnSpan > 1) {
					spans += columnSpan - 1;
					row.hasColumnsSpan = true;
				} else if (columnSpan < 1) {
					columnSpan = 1;
				}
				ccolspan[colindex] = columnSpan;
				colindex++;
			}
		}

		// Sized by column count, so slots beyond the last cell stay 0.
		row.columnsSpan = new int[columns.length];

		colindex = 0;
		for (int c = 0; c < components.length; c++) {
			// Under right-to-left the cells are added in reverse order, so the empty slots left by
			// spans are skipped from the other end.
			int cIdx = isRTL ? components.length - 1 - c : c;

			// skip slots left empty by spanned columns
			if (components[cIdx] != null) {
				row.add(components[cIdx], colindex);
				// Records each cell's width as it was when the row was built.
				row.realElementsWidths[colindex] = (int) components[cIdx].getWidth();
				row.columnsSpan[colindex] = ccolspan[cIdx];
				colindex++;
			}
		}

		return row;
	}

	public boolean removeElement(Object element) {
		return removeElement(element, true);
	}

	/**
	 * Removes the first row in display order whose element is equal, clears the selection if it
	 * was that row, and repaints the remaining rows; returns false when nothing matches.
	 */
	public boolean removeElement(Object element, boolean dispose) {
		KListRow tmpRow = null;

		KListRow[] rows = getSortedRows();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].rowElement.equals(element)) {
				tmpRow = rows[i];
				break;
			}
		}
		if (tmpRow != null) {
			scrollPanel.remove(tmpRow, dispose);
			if (tmpRow.equals(selectedRow)) {
				selectedRow = null;
			}

			for (int i = 0; i < rows.length; i++) {
				if (!rows[i].isDisposed()) {
					rows[i].repaint();
				}
			}

			repaint();
			return true;
		}

		return false;
	}

	/**
	 * rowIndex is a position in display order, and only the rows below the removed one are
	 * repainted.
	 */
	public Object removeElement(int rowIndex) {
		KListRow[] rows = getSortedRows();
		KListRow tmpRow = rows[rowIndex];
		if (tmpRow != null) {
			scrollPanel.remove(tmpRow, true);
			if (tmpRow.equals(selectedRow)) {
				selectedRow = null;
			}

			for (int i = rowIndex + 1; i < rows.length; i++) {
				rows[i].repaint();
			}

			repaint();

			return tmpRow.rowElement;
		}

		return null;
	}

	public void removeAllElements() {
		// The true argument disposes every row, and the selection is then cleared.
		scrollPanel.removeAll(true);
		selectedRow = null;

		repaint();
	}

	/**
	 * Searches in child order and returns null when no row holds an equal element.
	 */
	public KListRow getListRow(Object element) {
		List children = scrollPanel.getChildrenList();
		for (Iterator it = children.iterator(); it.hasNext();) {
			KListRow row = (KListRow) it.next();
			if (row.rowElement.equals(element)) {
				return row;
			}
		}

		return null;
	}

	public void addKListActionListener(KListActionListener l) {
		// The listener list is created on first use, and adding a listener that is already present
		// has no effect.
		if (listeners == null) {
			listeners = new ArrayList();
		}
		if (listeners.contains(l) == false) {
			listeners.add(l);
		}
	}

	public void removeKListActionListener(KListActionListener l) {
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	/**
	 * Drops listeners, selection, sort column and renderer before the parent releases; methods
	 * that need the renderer cannot be used afterwards.
	 */
	protected void release() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		selectedRow = null;
		selectedColumn = null;
		renderer = null;
		super.release();
	}

	/**
	 * A click inside a checkbox's box reports selectionChanged with the checkbox's column and
	 * state; any other click reports highlightChanged. rowIndex is the row's sort index.
	 */
	void fireKListActionListener(int rowIndex, QGraphicsSceneMouseEvent mouseEvent) {
		if (listeners != null) {
			QPointF scenePos = mouseEvent.scenePos();
			double sX = scenePos.x(), sY = scenePos.y();
			QGraphicsScene scene = (QGraphicsScene) KUtils.getScene();
			// Finds the topmost scene item under the mouse to tell whether the click landed on a
			// checkbox cell.
			QGraphicsItemInterface rowItem = scene.itemAt(sX, sY);
			KListRow listRow = getSortedRows()[rowIndex];
			KCheckBox checkbox = null;
			if (rowItem instanceof KCheckBox) {
				checkbox = (KCheckBox) rowItem;
			}
			QPointF ePos = mouseEvent.pos();
			double ePosX = ePos.x(), ePosY = ePos.y();

			for (int l = 0; l < listeners.size(); l++) {
				KListActionListener listAction = (KListActionListener) listeners.get(l);
				if (checkbox != null && checkbox.getCheckboxBounds().contains(ePosX, ePosY)) {
					listAction.selectionChanged(this, rowIndex, checkbox.columnIndex, listRow.rowElement,
							checkbox.isChecked());
				} else {
					listAction.highlightChanged(this, rowIndex, listRow.rowElement);
				}
				// Stops notifying if a listener disposed the list during its callback.
				if (isDisposed()) {
					break;
				}
			}
			KUtils.refQObject(mouseEvent);
		}
	}

	/**
	 * Works in storage order and returns {-1, -1} when no column is visible; visibility flags
	 * false, true, true, false give {1, 2}.
	 */
	public int[] getFirstLastVisibleColumn() {
		int last = -1;
		int first = -1;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isVisibleInHeader()) {
				if (first == -1) {
					first = i;
				}
				last = i;
			}
		}
		return new int[] { first, last };
	}

	public KListRenderer getRenderer() {
		return renderer;
	}

	public int getInsetBetweenRows() {
		return insetBetweenRows;
	}

	public int getWordwrappedColumn() {
		return wordwrappedColumn;
	}

	public KInsets getListInsets() {
		return insets;
	}

	public KScrollPanel getScrollPanel() {
		return scrollPanel;
	}

	public int getFirstChildIndex() {
		return firstChildIndex;
	}

	@Override
	public KComponentUI getComponentUI() {
		// The UI object is created on first request and reused after that.
		if (uiComp == null) {
			uiComp = new KListUI();
		}
		return uiComp;
	}
	
	protected void updateTree(QGraphicsItem comp) {
		// Runs once per setting of forUpdate: it switches to an item-coordinate cache sized to the
		// given item's bounds, truncated so that 120.7 x 40.2 becomes 120 x 40, requests an
		// update, and clears the flag.
		if (forUpdate) {
			QRectF itemBR = comp.boundingRect();
			QSize s = new QSize((int)itemBR.width(), (int)itemBR.height());
			this.setCacheMode(QGraphicsItem.CacheMode.ItemCoordinateCache, s);
			this.update(KUtils.DEFAULT_QRECTF);
			if (KTest.DEBUG_PATH) {
				KUtils.refQObject(new StringBuffer()
						.append("updateTree: ").append('+').append(this)
						.append(" ref: updateSize=QSize@").toString(), s);
			} else {
				KUtils.refQObject(s);
			}
			forUpdate = false;
		}
	}
	
	/////////////////// for Transparent Rows! /////
	
	public boolean isTransparentRows() {
		// The list only stores and returns this flag.
		return isTransparentRows;
	}

	public void setTransparentRows(boolean isTransparentRows) {
		this.isTransparentRows = isTransparentRows;
	}
	
}
