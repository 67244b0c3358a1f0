/*
 * Renders four-column list rows of caller, date, time and status into four side-by-side labels of
 * one cell. updateUI creates the labels and has to run before every other method that uses them.
 * For each checked row, checkColumnsWidth raises a tracked width per column to the widest text
 * seen. getColumnWidth returns these widths, getColumnMinWidth returns the fixed floors 180, 110,
 * 75 and 90, and setColumnSize puts each label at the x and width handed in. resetContents clears
 * the widths, and dispose releases all four labels before the base renderer.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.list.PList;

/**
 * Phone history list renderer. 
 */
public class PhoneHistoryRenderer extends BaseRenderer {
    
    /** The caller name column. */
    private static final int COLUMN_CALLER = 0;
    
    /** The date column. */
    private static final int COLUMN_DATE = 1;
    
    /** The time column. */
    private static final int COLUMN_TIME = 2;
    
    /** The status column. */
    private static final int COLUMN_STATUS = 3;
    
    /** Minimum caller column width. */
    private static final int COLUMN_CALLER_MIN_WIDTH = 180;
    
    /** Minimum date column width. */
    private static final int COLUMN_DATE_MIN_WIDTH = 110;
    
    /** Minimum time column width. */
    private static final int COLUMN_TIME_MIN_WIDTH = 75;
    
    /** Minimum status column width. */
    private static final int COLUMN_STATUS_MIN_WIDTH = 90;
    
    /** Caller label. */
    private KLabel caller;
    
    /** Date label. */
    private KLabel date;
    
    /** Time label. */
    private KLabel time;
    
    /** Status label. */
    private KLabel status;
    
    /** Current caller column width. */
    private int callerWidth;
    
    /** Current date column width. */
    private int dateWidth;
    
    /** Current time column width. */
    private int timeWidth;
    
    /** Current status column width. */
    private int statusWidth;
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.PLabel#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        
        // Caller and status wrap while date and time stay on one line; all four share alignment 2
        // and the base font, and createLabel sets no foreground colour.
        this.caller = createLabel();
        ((PLabel) this.caller).setWordwrap(true);
        this.add(this.caller);
        this.date = createLabel();
        this.add(this.date);
        this.time = createLabel();
        this.add(this.time);
        this.status = createLabel();
        ((PLabel) this.status).setWordwrap(true);
        this.add(this.status);
    }
    
    /**
     * Create a new list label.
     * @return a new list label
     */
    private KLabel createLabel() {
        KLabel label = new KLabel(null);
        label.setHorizontalAlignment(2);
        label.setFont(super.font);
        return label;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#dispose()
     */
    public void dispose() {
        // All four labels are disposed before the base renderer, in the same order they were added
        // in updateUI.
        this.caller.dispose();
        this.date.dispose();
        this.time.dispose();
        this.status.dispose();
        super.dispose();
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#resetContents(com.zalnoren.mgui.event.ListDataEvent)
     */
    public void resetContents(ListDataEvent e) {
        // Zeroed widths let the next contents size their columns from scratch rather than inherit
        // an earlier widest entry.
        this.callerWidth = 0;
        this.dateWidth = 0;
        this.timeWidth = 0;
        this.statusWidth = 0;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#checkColumnsWidth(java.lang.Object[])
     */
    protected void checkColumnsWidth(Object[] row) {
        // The caller entry is read through toString, so it may be any non-null object, while date,
        // time and status must be Strings. Widths only grow: a time width at 60 that meets texts
        // measuring 72 and then 55 ends at 72.
        this.callerWidth = Math.max(this.callerWidth, super.font.getStringWidth(row[0].toString()));
        this.dateWidth = Math.max(this.dateWidth, super.font.getStringWidth((String) row[1]));
        this.timeWidth = Math.max(this.timeWidth, super.font.getStringWidth((String) row[2]));
        this.statusWidth = Math.max(this.statusWidth, super.font.getStringWidth((String) row[3]));
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        // Unknown column indices give width 0 here, as they do in getColumnMinWidth.
        switch (column) {
            case COLUMN_CALLER:
                return this.callerWidth;
            case COLUMN_DATE:
                return this.dateWidth;
            case COLUMN_TIME:
                return this.timeWidth;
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
            case COLUMN_CALLER:
                return COLUMN_CALLER_MIN_WIDTH;
            case COLUMN_DATE:
                return COLUMN_DATE_MIN_WIDTH;
            case COLUMN_TIME:
                return COLUMN_TIME_MIN_WIDTH;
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
        // Each label sits at y 0 with height 49; indices outside 0 to 3 are ignored.
        switch (column) {
            case COLUMN_CALLER:
                this.caller.setBounds(x, 0, width, 49);
                break;
            case COLUMN_DATE:
                this.date.setBounds(x, 0, width, 49);
                break;
            case COLUMN_TIME:
                this.time.setBounds(x, 0, width, 49);
                break;
            case COLUMN_STATUS:
                this.status.setBounds(x, 0, width, 49);
                break;
            default:
        }
    }
    
    /**
     * {@inheritDoc}
     * @see com.zennotec.cp.app.gui.basic.list.BaseRenderer#isSortable(int)
     */
    public boolean isSortable(int index) {
        // Every column, including unknown indices, reports sortable.
        return true;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, 
            int index, boolean isSelected, boolean cellHasFocus) {
        // String cells skip the base call and leave all four labels with their previous text.
        if (cellValue instanceof String)
            return this;
        
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        
        Object[] data = (Object[]) cellValue;
        
        // Caller text uses toString, the same way checkColumnsWidth measures it, so the measured
        // width and the shown text agree.
        this.caller.setText(data[0].toString());
        this.date.setText((String) data[1]);
        this.time.setText((String) data[2]);
        this.status.setText((String) data[3]);

        return this;
    }

}
