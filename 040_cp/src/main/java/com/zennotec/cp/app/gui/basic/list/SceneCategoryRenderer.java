/*
 * Renders each list row as one wrapping label holding the first entry of the row array. updateUI
 * creates the label, which every later method uses, so it must run first.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.list.PList;

/**
 * Scene category list renderer. 
 */
public class SceneCategoryRenderer extends BaseRenderer {
    
    /** Only column. */
    private static final int COLUMN_NAME = 0;

    /** Label. */
    private KLabel nameLabel;
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.PLabel#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        
        this.nameLabel = new KLabel(null, null, 2);
        this.nameLabel.setFont(super.font);
        this.nameLabel.setForeground(super.foreground);
        ((PLabel) this.nameLabel).setWordwrap(true);
        
        this.add(this.nameLabel);
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        // Both width queries return 0, so the label width depends wholly on what setColumnSize is
        // given.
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
        // The column index is not checked: a call for any column moves the one label to that x and
        // width, at height 49.
        this.nameLabel.setBounds(x, 0, width, 49);
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, 
            int index, boolean isSelected, boolean cellHasFocus) {
        // A String cell returns the renderer with the label text unchanged.
        if (cellValue instanceof String) {
            return this;
        }
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        // The first entry must be a String, or the cast throws ClassCastException.
        this.nameLabel.setText((String) ((Object[]) cellValue)[0]);
        
        return this;
    }

}
