/*
 * Renders two-column list rows, a wrapping title and a second text entry, into labels that sit
 * side by side in one cell. updateUI creates both labels and must run before any other method,
 * since every later method uses them without a null check. As rows are checked, checkColumnsWidth
 * widens the tracked text widths to the widest entry seen. getColumnWidth reports those widths,
 * getColumnMinWidth reports fixed floors, and setColumnSize places each label at the x and width
 * it is given. resetContents zeroes the tracked widths so the next set of rows is measured afresh.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.list.PList;

/**
 * Miele settings link list renderer.
 */
public class MieleSettingsLinkRenderer extends BaseRenderer {
    
    /** The title column. */
    private static final int COLUMN_TITLE = 0;
    
    /** The UID column. */
    private static final int COLUMN_UID = 1;
    
    /** Minimum title column width. */
    private static final int COLUMN_TITLE_MIN_WIDTH = 300;
    
    /** Minimum UID column width. */
    private static final int COLUMN_UID_MIN_WIDTH = 150;
    
    /** Title label. */
    private KLabel title;
    
    /** UID label. */
    private KLabel uid;
    
    /** Current title column width. */
    private int titleWidth;
    
    /** Current UID column width. */
    private int uidWidth;
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.PLabel#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        
        // The title takes alignment 2 and wraps, while the second label takes alignment 0 and does
        // not wrap; both take the renderer's font and foreground as they stand at this call.
        this.title = createLabel(2);
        this.uid = createLabel(0);
        ((PLabel) this.title).setWordwrap(true);
        
        this.add(this.title);
        this.add(this.uid);
    }

    /**
     * Create a new list label.
     * @param horizontalAligment the horizontal alignment of the label
     * @return a new list label
     */
    private KLabel createLabel(int horizontalAligment) {
        KLabel label = new KLabel();
        label.setFont(super.font);
        label.setForeground(super.foreground);
        label.setHorizontalAlignment(horizontalAligment);
        return label;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#resetContents(com.zalnoren.mgui.event.ListDataEvent)
     */
    public void resetContents(ListDataEvent e) {
        // Zeroing lets the widths shrink again for new contents; without it, a long title from
        // earlier data would keep its column wide.
        this.titleWidth = 0;
        this.uidWidth = 0;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#checkColumnsWidth(java.lang.Object[])
     */
    protected void checkColumnsWidth(Object[] row) {
        // Each call can only raise a width, never lower it: with titleWidth at 120, a title
        // measuring 95 leaves 120 and one measuring 140 sets 140. Both entries must be Strings, or
        // the casts throw ClassCastException.
        this.titleWidth = Math.max(this.titleWidth, super.font.getStringWidth((String) row[0]));
        this.uidWidth = Math.max(this.uidWidth, super.font.getStringWidth((String) row[1]));
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        switch (column) {
            case COLUMN_TITLE:
                return this.titleWidth;
            case COLUMN_UID:
                return this.uidWidth;
            default:
                return 0;
        }
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnMinWidth(int)
     */
    public int getColumnMinWidth(int column) {
        switch (column) {
            case COLUMN_TITLE:
                return COLUMN_TITLE_MIN_WIDTH;
            case COLUMN_UID:
                return COLUMN_UID_MIN_WIDTH;
            default:
                return 0;
        }
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#setColumnSize(int, int, int)
     */
    public void setColumnSize(int column, int x, int width) {
        switch (column) {
            case COLUMN_TITLE:
                // Every label is given height 49 starting at y 0, whatever row it later shows.
                this.title.setBounds(x, 0, width, 49);
                break;
            case COLUMN_UID:
                this.uid.setBounds(x, 0, width, 49);
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
        // String cells return the renderer without calling the base method or setting label text,
        // so the labels keep what the previous row set.
        if (cellValue instanceof String)
            return this;
        
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        
        Object[] data = (Object[]) cellValue;
        
        this.title.setText((String) data[0]);
        this.uid.setText((String) data[1]);

        return this;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#isSortable(int)
     */
    public boolean isSortable(int column) {
        return true;
    }

}
