package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KListRowUI;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.List;

/**
 * An instance of <ccode>KListRow</code> is created for each row in a
 * {@link KList}. The cell contents are provided by the list's
 * {@link KListRenderer}.
 *
 */
public class KListRow extends KCellPanel implements Clickable {

	/**
	 * The used {@link KList}.
	 */
	private KList list;

	/**
	 * The row element.
	 */
	protected Object rowElement;

	private KComponentUI uiComp;

	/**
	 * Indicates the sort index.
	 */
	private int sortIndex = -1;

	/**
	 * Indicates if the row has been sorted.
	 */
	boolean alreadySorted;

	/**
	 * Indicates if the mouse press events must be propagated.
	 */
	private boolean propagatePressEvents;

	/**
	 * The real widths of the row elements, by column.
	 */
	final int[] realElementsWidths;

	/**
	 * The amount of columns spanned by each cell.
	 */
	int[] columnsSpan;

	/**
	 * Indicates if any cell of the row spans several columns.
	 */
	boolean hasColumnsSpan;

	/**
	 * Constructor.
	 *
	 * @param KList
	 *            The used {@link KList}.
	 * @param childIndex
	 *            The row index.
	 * @param element
	 *            The row element.
	 */
	@SuppressWarnings("unchecked")
	protected KListRow(KList KList, int childIndex, Object element) {
		// Create the row.
		super(1, false);

		list = KList;
		rowElement = element;
		setChildIndex(childIndex);

		// There is one measured width per list column; the panel indexes this array by column, so
		// its length must match the column count.
		realElementsWidths = new int[list.getColumnsCount()];

		super.init();
	}

	/**
	 * This override is empty so outside calls do nothing; the constructor calls super.init() once
	 * itself.
	 */
	public void init() {
		// Does nothing:
	}

	@Override
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			// A press counts only when no scroll is in progress; a press during a scroll just
			// stops the scroll, and the matching release then neither selects the row nor fires
			// events.
			boolean scrolling = getScrollHandler() == null || !getScrollHandler().isScrolling();

			propagatePressEvents = scrolling;

			if (scrolling) {
				QGraphicsItemInterface newParent = parentItemCP();
				if (newParent != null) {
					newParent.mousePressEvent(event);
				}
			} else {
				if (getScrollHandler() != null) {
					getScrollHandler().stopMove();
				}
			}

			// Exceptions are caught because they would otherwise leave through the Qt event
			// callback; they are only logged.
			KUtils.refQObject(event);
		} catch (Throwable e) {
			Logger.error("Exception in mousePressEvent: "+this, e);
			if (KUtils.isDebugOn()) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			QGraphicsItemInterface newParent = parentItemCP();
			// The row is selected and listeners are notified only if the press was propagated, so
			// a release after a scroll is ignored.
			if (propagatePressEvents && newParent != null) {

				list.selectRow(this, null);

				// Notify event listeners:
				list.fireKListActionListener(getSortIndex(), event);

				// Propagates the event:
				newParent.mouseReleaseEvent(event);
			}

			KUtils.refQObject(event);
		} catch (Throwable e) {
			Logger.error("Exception in mouseReleaseEvent: "+this, e);
			if (KUtils.isDebugOn()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the selected style in the table row.
	 *
	 * @param selected
	 *            The selected state.
	 */
	void setSelectedStyle(boolean selected) {
		@SuppressWarnings("unchecked")
		List<KScrollableComponent> children = getChildren();

		QColor color;

		// The list's colours come first; the row's own colours are used only when the list returns
		// null.
		if (selected) {
			color = list.getPressedForeground();
			if (color == null) {
				color = getPressedForeground();
			}
		} else {
			color = list.getForeground();
			if (color == null) {
				color = getForeground();
			}
		}

		for (int i = 0; i < children.size(); i++) {
			KScrollableComponent c = children.get(i);
			c.setPressedForeground(color);
			c.setForeground(color);
			c.setHighlighted(selected);
		}

		repaint();
	}

	protected int[] getCellInsets(int index) {
		return list.getColumnInsets(index);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		@SuppressWarnings("unchecked")
		List<KComponent> children = getChildren();

		// Propagates the state to the children.
		for (int i = 0; i < children.size(); i++) {
			KComponent c = children.get(i);
			c.setEnabled(enabled);
		}
	}
	/**
	 * Returns the used {@link KList}.
	 *
	 * @return The {@link KList} objec.
	 */
	public KList getList() {
		return list;
	}

	/**
	 * Returns the row object.
	 *
	 * @return The row object.
	 */
	public Object getRowElement() {
		return rowElement;
	}

	@Override
	public KComponentUI getComponentUI() {
		if (uiComp == null) {
			uiComp = new KListRowUI(list.isSize3(), list.getColumns());
		}
		return uiComp;
	}

	public int[] getColumnsSpan() {
		return columnsSpan;
	}

	/**
	 * Returns the component representation.
	 *
	 * @return The component representation.
	 */
	@Override
	public String toString() {
		return "KListRow [class="+ getClass().getName() +", "+rowElement+"]";
	}

	/**
	 * Sets the sort index.
	 *
	 * @param index
	 *            The sort index.
	 */
	void setSortIndex(int index) {
		sortIndex = index;
	}

	/**
	 * Returns the sort index.
	 *
	 * @return The sort index.
	 */
	public int getSortIndex() {
		// -1 means not sorted, so the current child index is used instead.
		return ((sortIndex == -1) ? getChildIndex() : sortIndex);
	}

	@Override
	protected void release() {
		// list is cleared before the parent release, so list-backed methods such as playTickAt
		// must not be called after release.
		list = null;
		super.release();
	}

    @Override
    public boolean playTickAt(int x, int y) {
        return ! this.equals(list.getSelectedRow());
    }

}
