/*
 * Renders list rows as a single wrapping label whose text is the first entry of the row array.
 * updateUI creates the label and must run before setColumnSize, dispose or rendering, which all
 * use it. No widths are tracked: both width queries return 0, so the label's size comes entirely
 * from the x and width passed to setColumnSize.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.list.PList;

/**
 * One column list renderer. 
 */
public class OneColumnListRenderer extends BaseRenderer {
    
    /** Only column. */
    private static final int COLUMN_ENTRY = 0;

    /** Entry. */
    private KLabel entry;
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.PLabel#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        
        this.entry = createLabel();
        this.add(this.entry);
    }
    
    /**
     * Create a new entry label.
     * @return a new entry label
     */
    private KLabel createLabel() {
        // The label is built with a null argument and set to wrap, so long entries break over
        // lines within the 49-high bounds set later.
        KLabel label = new KLabel(null);
        label.setHorizontalAlignment(2);
        label.setFont(super.font);
        label.setWordwrap(true);
        return label;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#dispose()
     */
    public void dispose() {
        // The entry label is released before the base renderer's own dispose.
        this.entry.dispose();
        super.dispose();
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        return 0;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnMinWidth(int)
     */
    public int getColumnMinWidth(int column) {
        return 0;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#setColumnSize(int, int, int)
     */
    public void setColumnSize(int column, int x, int width) {
        // Calls for any column other than 0 are ignored.
        if (column == COLUMN_ENTRY)
            this.entry.setBounds(x, 0, width, 49);
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#isSortable(int)
     */
    public boolean isSortable(int index) {
        // Only column 0 reports sortable; any other index gives false.
        return index == COLUMN_ENTRY;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, 
            int index, boolean isSelected, boolean cellHasFocus) {
        if (cellValue instanceof String) {
            return this;
        }
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        
        Object[] data = (Object[]) cellValue;
        
        // Only the first entry is shown, and it must be a String; later entries of the row array
        // are ignored.
        this.entry.setText((String) data[0]);

        return this;
    }

}
