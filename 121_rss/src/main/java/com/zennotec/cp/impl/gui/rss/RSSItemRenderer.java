/*
 * Builds and refreshes the cells of the item list, where each RSSItem row is followed by an
 * RSSSummaryItem row for the same item. getCellComponent creates a title button with a read or
 * unread icon and a date label for item rows, and a word-wrapped summary label spanning both
 * columns for summary rows. updateCellComponent sets new text on those same components. Creating a
 * summary cell marks its item read through the RSSReader.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.sys.utils.DateUtils;

public class RSSItemRenderer extends KListRenderer {
        
    /**
     * Icon frame 0 is used for read items and frame 1 for unread ones.
     */
    public final KMultipartImage LIST_ICON = KSkinManager.getImage("08", "004");

    private RSSReader application;

    public RSSItemRenderer(RSSReader application) {
        this.application = application;
    }
    
    public boolean hasShadowEffect() {
        return true;
    }
    
    public boolean hasRoundedEdges() {
        return false;
    }

    public boolean hasSize3() {
        return false;
    }
    
    public int getInsetBetweenColumns() {
        return COLUMN_INSETS.left;
    }

    /**
     * Returns null for column 1 of a summary row, which getSpanColumns covers with the summary
     * label.
     */
    public KScrollableComponent getCellComponent(KList list, Object element, int column) {
        KScrollableComponent component = null;
        
        if (element instanceof RSSItem) {
            RSSItem item = (RSSItem)element;

            if (column == 0) {
                KPushButton button = new KPushButton(item.getTitle(), LIST_ICON.getFrame(item.isRead() ? 0:1));
                button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
                button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
                // Passes mouse events on to the list.
                button.setPropagateMouseEvents(true);
                component = button;
            } else if (column == 1) {
                KLabel label = new KLabel(DateUtils.getDateTimeString(item.getTime()).toString());
                label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
                label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
                component = label;
            }
        } else
            if (column == 0) {
                RSSItem item = ((RSSSummaryItem)element).item;
                // An item is marked read as soon as its summary cell is created, not only when it
                // is opened. updateCellComponent does not mark it again.
                this.application.setRead(item);
                
                // Limited to two wrapped lines so every summary row keeps the same height.
                KLabel label = new KLabel(item.getSummary());
                label.setWordwrap(true);
                label.setWordwrapLines(2);
                label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
                label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
                component = label;
            }
        
        return component;
    }

    /**
     * The casts require the component that getCellComponent built for the same kind of row and
     * column.
     */
    public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component) {
        if (element instanceof RSSItem) {
            RSSItem item = (RSSItem) element;
            
            if (column == 0) {
                KPushButton button = (KPushButton) component;
                button.setText(item.getTitle());
                button.setIcon(this.LIST_ICON.getFrame(item.isRead() ? 0:1));
                component = button;
            } else if (column == 1) {
                KLabel label = (KLabel) component;
                label.setText(DateUtils.getDateTimeString(item.getTime()).toString());
            }
        } else
            if (column == 0) {
                KLabel label = (KLabel) component;
                label.setText(((RSSSummaryItem)element).item.getSummary());
            }
    }
    
    /**
     * Determines if the component representing the element should span the number of columns returned.<br>
     * This allows an element to span a number of columns instead of being constrained by the column size.
     * 
     * @param element the element
     * @param row the row index
     * @param column the column index
     * 
     * @return the number of columns that this element should span beginning from the column indicated by the column parameter
     */
    public int getSpanColumns(Object element, int row, int column) {
        // A summary row spans both the title and time columns from column 0; item rows keep one
        // column per cell.
        return (element instanceof RSSSummaryItem) ? 2 : 1;
    }
}
