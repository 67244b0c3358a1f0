package com.zennotec.cp.app.gui.settings;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;

/**
 * KListFrame is a panel class that represents a frame with a list that can contain
 * entries.
 *
 */
public class KListFrame extends KPanel {

    protected KSelectionList list = null;
    /**
     * The row set by setSelectedEntry; isModified compares the highlighted row against it,
     * starting at -1.
     */
    protected int index = -1;
    
    /**
     * Creates a new instance of KListFrame with a selection list.
     * 
     * @see KSelectionList
     */
    public KListFrame() {
        super(null, "List frame");
        this.setSize(191, 319);
        list = new KSelectionList(100);
        list.setHeaders(new Object[] { "Entries" });
        list.setLocation(0, 0);
        this.add(list);
    }

    /**
     * Sets the listener for the KListFrame.
     * 
     * @param listener The {@link KListActionListener KListActionListener}
     *                 that should be set.
     */
    public void setKListActionListener(KListActionListener listener) {
        list.setKListActionListener(listener);
    }
    
    /**
     * Removes all entries in the list.
     */
    public void removeAllEntries() {
        list.removeAllData();
    }
    
    /**
     * Sets the entries in the list.
     * 
     * @param entries A String array.
     */
    public void setListEntries(String[] entries) {
        // Rows are appended, so existing entries stay unless removeAllEntries is called first.
        for (int i=0; i<entries.length; i++) {
            list.addRow(new Object[] { entries[i] });
        }
    }
    
    /**
     * Adds an entry to the list.
     * 
     * @param entry The entry that should be added to the list.
     */
    public void addListEntry(String entry) {
        list.addRow(new Object[] { entry });
    }
    
    /**
     * Sets the selected row for the list.
     * 
     * @param index The index that should be set as the selected row.
     */
    public void setSelectedEntry(int index) {
        this.index = index;
        list.setHighlightedRow(index);
    }
    
    /**
     * Returns the selected row index.
     * 
     * @return The selected entry index.
     */
    public int getSelectedEntry() {
        return list.getHighlightedRow();
    }

    /**
     * Returns the selected entry of the list.
     * 
     * @return The selected row entry.
     */
    public String getSelectedString() {
        // Reads column 0 of the highlighted row; a null cell yields the string "null".
        return String.valueOf(list.getRow(list.getHighlightedRow())[0]);
    }
    
    /**
     * Sets the headline for the KListFrame.
     * 
     * @param headline The headline String.
     */
    public void setHeadline(String headline) {
        list.setHeaders(new Object[] {headline});
    }
    
    /**
     * Returns the current modification status of the KListFrame.
     * 
     * @return <code>true</code> if its content has been changed, 
     *         otherwise <code>false</code>.
     */
    public boolean isModified() {
        return (list.getHighlightedRow() != index);
    }
    
    /**
     * Checks if the selection list matches the KListFrames list.
     * 
     * @param eventSource The KSelection list to be checked.
     * @return <code>true</code> if both lists are matching, 
     *         otherwise <code>false</code>.
     */
    public boolean compareList(KSelectionList eventSource) {
        // Identity check, so only this frame's own list instance matches.
        return (list == eventSource);
    }

    /**
     * Sorts the lists first column in ascending order.
     */
    public void sort() {
        // Sorting reorders rows, so a highlighted index may then refer to a different entry.
        list.sort(0, true);
    }
    
}
