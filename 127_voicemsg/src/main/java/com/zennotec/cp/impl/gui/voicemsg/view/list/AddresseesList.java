/*
 * Shows a two-column, sortable list of addressees, with a name label and a checkbox in each row
 * built by AddresseesListRenderer, and reports which addressees are checked. One row may be an
 * "all" row. Its checkbox is registered through addAllCheckBoxListener and checks or clears every
 * row, and updateAllCheckbox syncs it back from the other rows. Every query walks getSortedRows
 * and takes the checkbox child of each row's cell panel, so the checkbox components decide the
 * results.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.list;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRow;

import java.util.Comparator;
import java.util.Vector;

public class AddresseesList extends KList {

    /**
     * Checkbox of the all row. It is null until addAllCheckBoxListener runs and again after
     * release, so updateAllCheckbox needs it set first.
     */
    private KCheckBox allCheckbox;

    public AddresseesList(ApplicationLocalizer localizer, final KChangeListener checkedChangedListener) {
        super(getColumns(localizer), new AddresseesListRenderer(checkedChangedListener));
        // Each column gets a sorter from getColumnSorter bound to its own index.
        getColumn(AddresseesListRenderer.NAME_COLUMN).setSorter(getColumnSorter(AddresseesListRenderer.NAME_COLUMN));
        getColumn(AddresseesListRenderer.ASSIGN_COLUMN).setSorter(getColumnSorter(AddresseesListRenderer.ASSIGN_COLUMN));
        setSelectable(true);
    }

    protected void release() {
        allCheckbox = null;
        super.release();
    }

    /**
     * The renderer calls this when it builds the all-row checkbox. A short or long release then
     * pushes that checkbox's current state to every row through setAllChecked.
     */
    protected void addAllCheckBoxListener(final KCheckBox checkBox) {
        allCheckbox = checkBox;
        checkBox.addKActionListener(new KActionAdapter() {

            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            public void releasedShort(KAction action) {
                setAllChecked(checkBox.isChecked());
            }
        });
    }

    /**
     * Sets the checkbox in every row, including the all row's own. It works on the checkbox
     * components only and leaves each row's data object untouched.
     */
    final void setAllChecked(boolean checked) {
        KListRow[] rows = this.getSortedRows();
        for (int i = 0; i < rows.length; i++) {
            KCellPanel cellPanel = (KCellPanel) rows[i];
            KCheckBox checkBox = (KCheckBox) cellPanel.getChild(this.getAssignColumn());
            checkBox.setChecked(checked);
        }
    }

    /**
     * Returns true at the first checked row other than the all row. An empty list, or one where
     * only the all row is checked, gives false.
     */
    public boolean hasChecked() {
        KListRow[] rows = this.getSortedRows();
        for (int i = 0; i < rows.length; i++) {
            KCellPanel cellPanel = (KCellPanel) rows[i];
            KCheckBox checkBox = (KCheckBox) cellPanel.getChild(this.getAssignColumn());
            if ((checkBox != allCheckbox) && checkBox.isChecked()) {
                return true;
            }
        }
        return false;
    }

    public void updateAllCheckbox() {
        allCheckbox.setChecked(areAllChecked());
    }

    /**
     * The reverse test: returns false at the first unchecked ordinary row and true otherwise,
     * which includes an empty list.
     */
    private boolean areAllChecked() {

        KListRow[] rows = this.getSortedRows();
        for (int i = 0; i < rows.length; i++) {
            KCellPanel cellPanel = (KCellPanel) rows[i];
            KCheckBox checkBox = (KCheckBox) cellPanel.getChild(this.getAssignColumn());
            if ((checkBox != allCheckbox) && !checkBox.isChecked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects the index of each checked non-all row, in sorted order, in two passes: first the
     * row data into a Vector, then their index values into an int array. Example: rows all (index
     * 0, checked), A (index 3, checked) and B (index 5, unchecked) give [3].
     */
    public int[] getSelectedAddresants() {
        Vector v = new Vector();
        KListRow[] rows = this.getSortedRows();
        for (int i = 0; i < rows.length; i++) {
            KListRow row = rows[i];
            AddresseesListData data = (AddresseesListData) row.getRowElement();
            if (!data.isAll) {
                KCellPanel cellPanel = (KCellPanel) row;
                KCheckBox checkBox = (KCheckBox) cellPanel.getChild(this.getAssignColumn());
                if (checkBox.isChecked()) {
                    v.add(row.getRowElement());
                }
            }
        }
        int[] addresants = new int[v.size()];
        for (int i = 0; i < addresants.length; i++) {
            AddresseesListData data = (AddresseesListData) v.get(i);
            addresants[i] = data.index;
        }
        return addresants;
    }

    private static KListColumn[] getColumns(ApplicationLocalizer localizer) {

        KListColumn[] columns = new KListColumn[] {
        	new KListColumn(localizer.getLocalizedProperty("HEADER.ADDRESANT")),
        	new KListColumn(localizer.getLocalizedProperty("HEADER.ASSIGN"))
        };

        // The width budget spans every cell column up to the last one.
        final int NUM_COLUMNS = GUIConstants.getLastCellColumn() + 1;
        final double TOTAL_WIDTH = GUIConstants.getCellWidth(NUM_COLUMNS);

        // the assign column takes 15% of the width, the name column the rest
        final double ASSIGN_SIZE =  TOTAL_WIDTH * 0.15;
        // Example: a total width of 400 gives 60 for the assign column and 340 for the name
        // column.
        final double NAME_SIZE =    TOTAL_WIDTH - ASSIGN_SIZE;

        columns[AddresseesListRenderer.NAME_COLUMN].setWidth(NAME_SIZE);
        columns[AddresseesListRenderer.ASSIGN_COLUMN].setWidth(ASSIGN_SIZE);

        return columns;
    }

    /**
     * Name order puts a row with isAll set ahead of the other row and otherwise compares names.
     * Assign order uses data isSelected, so an unselected row (0) sorts before a selected one (1),
     * e.g. 0 - 1 = -1. Any other column index throws.
     */
    private Comparator getColumnSorter(final int column) {
        return new Comparator() {

            public int compare(Object object1, Object object2) {
                AddresseesListData data1 = (AddresseesListData) object1;
                AddresseesListData data2 = (AddresseesListData) object2;
                if (column == AddresseesListRenderer.NAME_COLUMN) {
                    if (data1.isAll) {
                        return -1;
                    } else if (data2.isAll) {
                        return 1;
                    } else {
                        return data1.name.compareTo(data2.name);
                    }
                } else if (column == AddresseesListRenderer.ASSIGN_COLUMN) {
                    int int1 = booleanToInt(data1.isSelected());
                    int int2 = booleanToInt(data2.isSelected());
                    return int1 - int2;
                } else {
                    throw new IllegalArgumentException("Unexpected column index: " + column);
                }
            }
        };
    }

    private static int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Gives the child position of the checkbox in a row's cell panel: ASSIGN_COLUMN normally and
     * NAME_COLUMN when the list is right-to-left. Every checkbox lookup above goes through here.
     */
    private int getAssignColumn() {
        return this.isRTL() ? AddresseesListRenderer.NAME_COLUMN : AddresseesListRenderer.ASSIGN_COLUMN;
    }
}
