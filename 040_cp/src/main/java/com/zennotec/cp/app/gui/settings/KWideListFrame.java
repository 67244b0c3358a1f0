package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;

public class KWideListFrame extends KPanel {

    /** <B>The KSelectionList.</B> */
    protected KSelectionList list;

    /** The selected index. */
    protected int index = -1;

    /**
     * Creates a new KWideListFrame object with an empty list.
     */
    public KWideListFrame() {
        // The list starts with four fixed column headers; setHeadlines replaces them.
        super(null, "Wide List frame");
        setSize(589, 319);

        list = new KSelectionList(53);
        list.setHeaders(new Object[] { "Name", "Status", "Overflows", "Active" });
        list.setLocation(0, 0);
        add(list);
    }

    /**
     * Set the listener for the list-event.
     */
    public void setKListActionListener(KListActionListener listener) {
        list.setKListActionListener(listener);
    }
    
    /**
     * Removes all list entries.
     */
    public void removeAllEntries() {
        list.removeAllData();
    }

    /**
     * Sets the list with all entries.
     * 
     * @param entries Entries of the list
     */
    public void setListEntries(Object[] entries) {
        // Rows are appended without clearing first, so call removeAllEntries before refilling;
        // each element must be an Object[] or the cast throws ClassCastException.
        for (int i = 0; i < entries.length; i++) {
            list.addRow((Object[]) entries[i]);
        }
    }

    /**
     * Adds a new entry to the list
     * 
     * @param row
     */
    public void addListEntry(Object[] row) {
        list.addRow(row);
    }

    /**
     * Set the selected entry.
     * 
     * @param select the index of the entry
     */
    public void setSelectedEntry(int select) {
        index = select;
        list.setHighlightedRow(select);
    }

    /**
     * Returns the highlighted row or -1 if there is no highlighted row.
     * 
     * @return the highlighted row
     */
    public int getHighlightedRow() {
        return list.getHighlightedRow();
    }

    /**
     * Gets the row with the specified index.
     * 
     * @param index the index
     * 
     * @return the row with the specified index
     */
    public Object[] getRow(int index) {
        // Out-of-range indexes give null instead of going to the list.
        if ((index < 0) || (index >= list.size())) {
            return null;
        }
        return list.getRow(index);
    }

    /**
     * Set the column headers for the table
     * 
     * @param headers
     */
    public void setHeadlines(String[] headers) {
        list.setHeaders(headers);
    }

    /**
     * Always returns true.
     */
    public boolean isModified() {
        // The stored index is not used here; callers always treat this frame as changed.
        return true;
    }

    /**
     * Compares the specified KSelectList.
     * 
     * @param eventSource the given KSelectList
     * 
     * @return <B>true</B>, if successful
     */
    public boolean compareList(KSelectionList eventSource) {
        if (list == eventSource) {
            return true;
        }
        return false;
    }
    
    /**
     * Sorts the list by its first column.
     */
    public void sort() {
    	list.sort(0, true);
    }

}
