/*
 * Renders three-column list rows of title, second text entry and status into side-by-side labels
 * of one cell. updateUI builds the labels and has to run first, because the other methods use them
 * without null checks. checkColumnsWidth grows one tracked width per column to its widest text.
 * getColumnWidth hands those widths to the caller, getColumnMinWidth hands fixed floors of 200, 80
 * and 200, and setColumnSize places each label where it is told. resetContents zeroes the widths
 * before new data is measured.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.list.PList;

/**
 * Miele settings overview list renderer.
 */
public class MieleSettingsOverviewRenderer extends BaseRenderer {
    
    /** The title column. */
    private static final int COLUMN_TITLE = 0;
    
    /** The UID column. */
    private static final int COLUMN_UID = 1;
    
    /** The status column. */
    private static final int COLUMN_STATUS = 2;
    
    /** Minimum title column width. */
    private static final int COLUMN_TITLE_MIN_WIDTH = 200;
    
    /** Minimum UID column width. */
    private static final int COLUMN_UID_MIN_WIDTH = 80;
    
    /** Minimum status column width. */
    private static final int COLUMN_STATUS_MIN_WIDTH = 200;
    
    /** Title label. */
    private KLabel title;
    
    /** UID label. */
    private KLabel uid;
    
    /** Status label. */
    private KLabel status;
    
    /** Current title column width. */
    private int titleWidth;
    
    /** Current UID column width. */
    private int uidWidth;
    
    /** Current status column width. */
    private int statusWidth;
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.PLabel#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        
        // Title and status wrap across lines while the middle label stays on one line; the title
        // gets alignment 2 and the other two get alignment 0.
        this.title = createLabel(2);
        this.uid = createLabel(0);
        this.status = createLabel(0);
        ((PLabel) this.title).setWordwrap(true);
        ((PLabel) this.status).setWordwrap(true);
        
        this.add(this.title);
        this.add(this.uid);
        this.add(this.status);
    }

    /**
     * Create a new list label.
     * @param horizontalAligment the horizontal alignment of the label
     * @return a new list label
     */
    private KLabel createLabel(int horizontalAligment) {
        // Font and foreground are read from the base renderer at call time, so labels made by a
        // later updateUI pick up changed values.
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
        // All three widths restart at zero so that widths from previous contents do not carry
        // over.
        this.titleWidth = 0;
        this.uidWidth = 0;
        this.statusWidth = 0;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#checkColumnsWidth(java.lang.Object[])
     */
    protected void checkColumnsWidth(Object[] row) {
        // Each width is a running maximum over every checked row: a status width at 0 that sees
        // texts measuring 150 and then 90 ends at 150. Each of the first three entries must be a
        // String.
        this.titleWidth = Math.max(this.titleWidth, super.font.getStringWidth((String) row[0]));
        this.uidWidth = Math.max(this.uidWidth, super.font.getStringWidth((String) row[1]));
        this.statusWidth = Math.max(this.statusWidth,
                super.font.getStringWidth((String) row[2]));
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        // Column indices outside 0 to 2 report width 0 here and in getColumnMinWidth.
        switch (column) {
            case COLUMN_TITLE:
                return this.titleWidth;
            case COLUMN_UID:
                return this.uidWidth;
            case COLUMN_STATUS:
                return this.statusWidth;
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
            case COLUMN_STATUS:
                return COLUMN_STATUS_MIN_WIDTH;
            default:
                return 0;
        }
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#setColumnSize(int, int, int)
     */
    public void setColumnSize(int column, int x, int width) {
        // Columns outside 0 to 2 are ignored; each label keeps height 49 at y 0 and takes its x
        // and width from the caller.
        switch (column) {
            case COLUMN_TITLE:
                this.title.setBounds(x, 0, width, 49);
                break;
            case COLUMN_UID:
                this.uid.setBounds(x, 0, width, 49);
                break;
            case COLUMN_STATUS:
                this.status.setBounds(x, 0, width, 49);
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
        // String cells are returned untouched, with no base call and no text change.
        if (cellValue instanceof String)
            return this;
        
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        
        Object[] data = (Object[]) cellValue;
        
        // Row entries 0, 1 and 2 go to the title, middle label and status in that fixed order,
        // matching the order in which checkColumnsWidth measures them.
        this.title.setText((String) data[0]);
        this.uid.setText((String) data[1]);
        this.status.setText((String) data[2]);

        return this;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#isSortable(int)
     */
    public boolean isSortable(int column) {
        // Every column index, even one out of range, reports sortable.
        return true;
    }

}
