package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

/**
 * Renderer for memo overview lists.
 */
public class MemoOverviewRenderer extends BaseRenderer implements MouseListener, ListSelectionListener {
    
    /** Width of image. */
    private static final int IMAGE_WIDTH = 218 + 34;
    
    /** Height of image. */
    private static final int IMAGE_HEIGHT = 141;
    
    /** Index of first column. */
    private static final int COLUMN_1 = 0;
    
    /** Index of second column. */
    private static final int COLUMN_2 = 1;
    
    /** Min width of a column. */
    private static final int COLUMN_MIN_WIDTH = IMAGE_WIDTH + 2;
    
    /** First image label. */
    protected KLabel image1;
    
    /** Second image label. */
    protected KLabel image2;
    
    /** Currently bordered image label. */
    private KLabel selected;
    
    /** Selection border. */
    protected ThickColorBorder border;
    
    /** Position of the last mouse press. */
    protected Point currentClick = new Point();
    
    /** Currently selected column index. */
    protected static int selectedColumn = COLUMN_1;
    
    /** Currently selected row index. */
    protected static int selectedRow = 0;
    
    /** The list being rendered. */
    protected KList list;

    /**
     * Renderer for memo overview lists.
     * @param list The list being rendered
     */
    public MemoOverviewRenderer(KList list) {
        // Registers this renderer on the list it draws, so one renderer instance serves one list;
        // both the mouse listener and the selection listener read the click position kept in
        // currentClick.
        super();
        this.list = list;
        
        // Row height is the image height plus 6 pixels: 3 above the image (the y offset in
        // setColumnSize) and 3 below, so 147 for a 141-pixel image.
        list.setCellHeight(IMAGE_HEIGHT + 6);
        ((PComponent) list).addMouseListener(this);
        ((PList) list).getSelectionModel().addListSelectionListener(this);
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.PLabel#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        
        // transparent background to reveal background image of parent list
        this.setBackground(null);
        this.setOpaque(false);
        
        // The border uses the selected background colour on all four sides with thickness 2; the
        // column minimum width of IMAGE_WIDTH + 2 leaves room for it.
        border = new ThickColorBorder(super.selectedBackground,
                super.selectedBackground, super.selectedBackground,
                super.selectedBackground, 2);
        
        // Both image labels are created here rather than in the constructor, so they exist only
        // after updateUI has run; dispose and rendering assume they are not null.
        this.image1 = new KLabel();
        this.image1.setHorizontalAlignment(0);
        this.add(this.image1);
        this.image2 = new KLabel();
        this.image2.setHorizontalAlignment(0);
        this.add(this.image2);
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getWordwrappedColumn()
     */
    public int getWordwrappedColumn() {
        return 0;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#dispose()
     */
    public void dispose() {
        this.image1.dispose();
        this.image2.dispose();
        super.dispose();
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListSelectionListener#getSelectedColumn()
     */
    public int getSelectedColumn(int row) {
        return selectedColumn;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnWidth(int)
     */
    public int getColumnWidth(int column) {
        return COLUMN_MIN_WIDTH;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#getColumnMinWidth(int)
     */
    public int getColumnMinWidth(int column) {
         return COLUMN_MIN_WIDTH;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#setColumnSize(int, int, int)
     */
    public void setColumnSize(int column, int x, int width) {
        switch (column) {
            case COLUMN_1:
                if (this.image1.isRightToLeft()) {
                    // Right-to-left layouts mirror the two slots: column 1 moves to x=261 and
                    // column 2 to x=1, while left-to-right puts them at 6 and 266.
                    this.image1.setBounds(261, 3, IMAGE_WIDTH, IMAGE_HEIGHT);
                } else {
                    this.image1.setBounds(6, 3, IMAGE_WIDTH, IMAGE_HEIGHT);
                }
                break;
            case COLUMN_2:
                if (this.image2.isRightToLeft()) {
                    this.image2.setBounds(1, 3, IMAGE_WIDTH, IMAGE_HEIGHT);
                } else {
                    this.image2.setBounds(266, 3, IMAGE_WIDTH, IMAGE_HEIGHT);
                }
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#resetContents(com.zalnoren.mgui.event.ListDataEvent)
     */
    public void resetContents(ListDataEvent e) {
        selectedRow = 0;
        selectedColumn = COLUMN_1;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListDataListener#isSortable(int)
     */
    public boolean isSortable(int index) {
        return false;
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.list.PListCellRenderer#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
     */
    public PComponent getListCellRendererComponent(PList list, Object cellValue, 
            int index, boolean isSelected, boolean cellHasFocus) {
        // String cells are returned as they are, without touching the image labels.
        if (cellValue instanceof String) {
            return this;
        }
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        
        Object[] data = (Object[]) cellValue;
        
        // A cell value is an Object array with the column 1 image at [0] and the column 2 image at
        // [1]; either may be null for an empty slot.
        this.image1.setBackgroundImage((Image) data[0]);
        this.image1.setBackgroundImageDrawStyle(5);
        this.image2.setBackgroundImage((Image) data[1]);
        this.image2.setBackgroundImageDrawStyle(5);

        // check whether selected entry is currently visible
        int first = list.getFirstVisibleIndex();
        int last = list.getLastVisibleIndex();
        if (selectedRow < first || selectedRow > last) {
            // if entry not visible, move up or down one line if needed
            if (selectedRow > index) {
                selectedRow--;
                if (selectedRow > index)
                    selectedRow--;
            } else if (selectedRow < index) {
                selectedRow++;
                if (selectedRow < index)
                    selectedRow++;
            }
        }

        // set border if current entry equals selection
        if (selectedRow == index) {
            if (selectedColumn == COLUMN_1) {
                // first column
                if (this.selected != null) {
                    this.selected.setBorder(null);
                }
                this.selected = this.image1;
                // An empty slot with no background image never gets a border, even when it is
                // selected.
                this.selected.setBorder(this.selected.getBackgroundImage() != null ? this.border : null);
            } else if (selectedColumn == COLUMN_2) {
                // second column
                if (this.selected != null) {
                    this.selected.setBorder(null);
                }
                this.selected = this.image2;
                this.selected.setBorder(this.selected.getBackgroundImage() != null ? this.border : null);
            }
        } else {
            // A row that is not selected has both borders cleared, because this one component is
            // reused to paint every row.
            this.image1.setBorder(null);
            this.image2.setBorder(null);
        }

        // keep the cell transparent
        this.setOpaque(false);
        
        return this;
    }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.MouseListener#mouseClicked(com.zalnoren.mgui.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) { }
    
    /* (non-Javadoc)
     * @see com.zalnoren.mgui.event.MouseListener#mouseEntered(com.zalnoren.mgui.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) { }
    
    /* (non-Javadoc)
     * @see com.zalnoren.mgui.event.MouseListener#mouseExited(com.zalnoren.mgui.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) { }
    
    /* (non-Javadoc)
     * @see com.zalnoren.mgui.event.MouseListener#mouseReleased(com.zalnoren.mgui.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e) { }
    
    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.MouseListener#mousePressed(com.zalnoren.mgui.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
        // Only the press position is kept; valueChanged uses its x coordinate to decide which
        // column was hit.
        this.currentClick.x = e.getX();
        this.currentClick.y = e.getY();
    }

    /**
     * {@inheritDoc}
     * @see com.zalnoren.mgui.event.ListSelectionListener#valueChanged(com.zalnoren.mgui.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {
        // if moving selection action is under way ...
        if (e.getValueIsAdjusting()) {
            // ... do not react
            return;
        }
        // ignore clicks on an empty image slot
        int clickedRow = e.getFirstIndex() >= 0 ? e.getFirstIndex() : selectedRow;
        Object clickedObj = ((PList) this.list).getModel().elementAt(clickedRow);
        // The column split matches the slot positions set in setColumnSize, mirrored for
        // right-to-left layouts.
        boolean secondColumn = isSecondColumn(this.currentClick.x);
        if (clickedObj instanceof Object[] && ((Object[]) clickedObj)[secondColumn ? 1 : 0] == null)
            return;
        
        // A negative first index is ignored, so the previous row stays selected while the column
        // is still updated from the click.
        int temp = e.getFirstIndex();
        // only accept a valid index
        if (temp >= 0) {
            selectedRow = temp;
        }

        selectedColumn = COLUMN_1;
        if (secondColumn)
            selectedColumn = COLUMN_2;
        
        // Listeners are notified before the repaint, and the repaint then draws the new border.
        this.fireListActionSelectionChanged(this.list, selectedRow, selectedColumn, true);

        // redraw changed image/label if needed
        ((PComponent) this.list).repaint();
    }
    
    /**
     * Tells whether x lies in the second column, mirrored for right-to-left layouts.
     */
    private boolean isSecondColumn(int x) {
        if (this.image1.isRightToLeft())
            return x < 261;
        return x >= 266;
    }
    
    /**
     * Reports whether a click at point p in the given row hit a filled slot. It returns false for
     * String rows and uses the same column split as valueChanged.
     */
    public boolean playTickAtRow(int row, Point p) {
        ListModel listModel = ((PList) this.list).getModel();
        Object dataObj = listModel.elementAt(row);
        if (dataObj instanceof String)
            return false;
        
        Object[] data = (Object[]) dataObj;
        if (isSecondColumn(p.x))
            return data[1] != null;
        else
            return data[0] != null;
    }

}
