package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.data.KInsets;

/**
 * This is the base class that should be used in order to define how the
 * {@link KList table} should be painted and also the components that the rows
 * should contain.
 * <p>
 * The renderer is the component in charge of:
 * <ul>
 * <li><b>Configure how the table should look.</b></li>
 * </ul>
 * <p>
 * To configure how the table must look, using this class methods, it's possible
 * to configure:
 * <ul>
 * <li><b>List rows look:</b> For example if the alternate color must be
 * shown, the styles to apply, etc.</li>
 * <li><b>Number of colums:</b> The number of visible columns, the number of
 * columns to show on the second header, the name of the each column.</li>
 * </ul>
 * <p>
 * To configure the elements that each column should have and also the text that
 * each element shows, it's necessary to implement the
 * {@link #getCellComponent(KList, Object, int) getCellComponent(KList, Object, int)}
 * method, which returns a {@link KScrollableComponent}.
 * 
 */
public abstract class KListRenderer {

    /**
     * The row height.
     */
    @SuppressWarnings("unused")
    public int ROW_HEIGHT = -1;

    /**
     * The table's column insets.
     */
    public final KInsets COLUMN_INSETS = (KUtils.is9Inch() ?
    		new KInsets(0, 12, 0, 12) : new KInsets(0, 15, 0, 15));

    /**
     * The table's second header height.
     */
    public static final double SECOND_HEADER_HEIGHT = GUIConstants.getApplicationButtonSize().height();

    /**
     * The table's column insets.
     */
    protected KInsets columnInsets;

    /**
     * Returns the cell component for a column.
     *
     * @param t
     *            The calling {@link KList}.
     * @param row
     *            The row object to display.
     * @param columnId
     *            The column id.
     * @return The Component representing row or row value at index.
     */
    public abstract KScrollableComponent getCellComponent(KList t,
    		Object row, int columnId);

    /**
     * Returns the content components for the second header.
     *
     * @param t
     *            The calling {@link KList}.
     * @return The second header components.
     */
    public KScrollableComponent[] getSecondHeaderComponents(KList t) {
	return null;
    }

    /**
     * Returns an array containing the sizes of the second header widths.
     *
     * @param t
     *            The calling {@link KList}.
     * @return The second header widths.
     */
    public int[] getSecondHeaderWidths(KList t) {
	return null;
    }

    /**
     * Returns the span for the second header component at a specific column.
     *
     * @param column
     *            The column index.
     * @return The amount of columns to span.
     */
    public int getSecondHeaderSpan(int column) {
	return 1;
    }

    /**
     * Updates all the component's states (cell, text and border, ...).
     *
     * @param t
     *            The calling {@link KList}.
     * @param row
     *            The row object to display.
     * @param columnId
     *            The column id.
     * @param component
     *            The component to update.
     */
    public void updateCellComponent(KList t, Object row, int columnId,
	    KScrollableComponent component) {
    }

    /**
     * Returns the amount of columns to span.
     * <p>
     * This method helps to create the easily components that uses the column
     * space where the component it's located and the next ones. For instance
     * having a text component at the begining of a row that uses all the space
     * available.
     *
     * @param tableRow
     *            The row element being parsed.
     * @param row
     *            The row index.
     * @param col
     *            The column index.
     * @return The amount of columns to span.
     */
    public int getSpanColumns(Object tableRow, int row, int col) {
	return 1;
    }

    /**
     * Indicates whether the rendered component have a shadow effect applied.
     * <p>
     * By default the shadow effect is enabled.
     *
     * @return <ccode>true</code> if the table's cell component should show the
     *         shadow effect, otherwise <ccode>false</code>.
     **/
    public boolean hasShadowEffect() {
	return true;
    }

    /**
     * Indicates whether the rendered component should have rounded edges.
     * <p>
     * By default the rounded edges are enabled.
     *
     * @return <ccode>true</code> if the table's cell component should have
     *         rounded edges, otherwise <ccode>false</code>.
     **/
    public boolean hasRoundedEdges() {
	return true;
    }

    /**
     * Indicates whether the rendered component must use a huge font size.
     *
     * @return <ccode>true</code> if the table's cell has a huge font,
     *         otherwise <ccode>false</code>.
     **/
    public boolean hasSize3() {
	return false;
    }

    /**
     * Returns the visibility state for the header.
     *
     * @return <ccode>true</code> if the header is visible, otherwise
     *         <ccode>false</code>.
     */
    public boolean isVisibleHeader() {
	return true;
    }

    /**
     * Returns the columns id for the column that must be shown on several lines
     * (depending of the text contained).
     *
     * @return The column identifier.
     */
    public int getWordwrappedColumn() {
	return -1;
    }

    /**
     * Returns the space between vertical columns.
     * <p>
     * Note that if the insets between the specific columns are needed, the
     * {@link #getInsetBetweenColumns(int)} must be overridden.
     *
     * @return The space between columns.
     */
    public int getInsetBetweenColumns() {
	return 0;
    }

    /**
     * Returns the space between vertical columns for a specific column.
     *
     * @param column
     *            The column to get its inset.
     * @return The space between columns.
     */
    public int getInsetBetweenColumns(int column) {
	return getInsetBetweenColumns();
    }

    /**
     * Space between rows.
     *
     * @return The space between rows.
     */
    public int getInsetBetweenRows() {
	return 0;
    }

    /**
     * Returns the list insets.
     *
     * @return The list insets, <ccode>null</code> by default.
     */
    public KInsets getListInsets() {
	return null;
    }

    /**
     * Method called when the scroll has moved.
     */
    protected void scrollMove() {
	// Do nothing by default.
    }

    /**
     * Returns the row height.
     *
     * @return The row height (pixels)
     */
    public int getRowHeight() {
        // The height is computed once and then stored in ROW_HEIGHT; a subclass may set ROW_HEIGHT
        // before this call to skip the defaults.
        if (ROW_HEIGHT == -1) {
            if (KUtils.is9Inch()) {
                // size3 rows are taller: 46 or 36 pixels on 9-inch screens, 70 or 46 pixels
                // elsewhere.
                ROW_HEIGHT = (hasSize3()) ? 46 : 36;
            } else {
                ROW_HEIGHT = (hasSize3()) ? 70 : 46;
            }
        }

        return ROW_HEIGHT;
    }
}
