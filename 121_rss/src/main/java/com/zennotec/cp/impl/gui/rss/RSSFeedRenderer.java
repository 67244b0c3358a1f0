/*
 * Renders each RSS feed as a list row of three cells: a button with the feed title and an icon
 * showing whether unread items exist, a label with the unread count, and a check box for the
 * feed's top flag with an arrow icon at the trailing side (right, or left in RTL lists).
 * getCellComponent builds a cell's component once, and updateCellComponent later refreshes only
 * the text, icon or checked state on the component built for that column.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.rss.RSSFeed;

public class RSSFeedRenderer extends KListRenderer {


    private KMultipartImage ARROW_ICON = KSkinManager.getImage("08", "012");

    private KMultipartImage ARROW_ICON_RTL = KSkinManager.getImage("08", "034");

    public RSSFeedRenderer(ApplicationLocalizer localizer) {
        this.localizer = localizer;
        int rowHeight = KUtils.is9Inch() ? ROW_HEIGHT_9 : ROW_HEIGHT_12;
        // Centers the arrow vertically in a row whose height depends on the screen mode; integer
        // division truncates, so a 46 px row and a 21 px icon would give 12.
        arrowIconY = (rowHeight - ARROW_ICON.getHeight()) / 2;
    }

    /**
     * Columns other than 0, 1 and 2 get a null component.
     */
    @Override
    public KScrollableComponent getCellComponent(KList list, Object element,
            int column) {
        RSSFeed feed = (RSSFeed)element;
        KScrollableComponent component = null;
        if (column == 0) {
            KPushButton button = null;
            button = new KPushButton(RSSFullPanel.getFeedTitle(feed, localizer),
                    LIST_ICON.getFrame(feed.getUnreadItemsCount() > 0 ? 1 : 0));
            button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
            button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
            component = button;
        } else if (column == 1) {
            KLabel label = null;
            label = new KLabel(String.valueOf(feed.getUnreadItemsCount()));
            label.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
            label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
            component = label;
        } else if (column == 2) {
            KCheckBox checkbox = null;
            checkbox = new KCheckBox();
            // the check box spans the column width minus the insets on both sides
            int width = (int) list.getColumn(column).getWidth() - getInsetBetweenColumns() - getInsetBetweenColumns();
            checkbox.setWidth(width);
            checkbox.setChecked(feed.isTop());
            checkbox.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
            checkbox.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

            if (list.isRTL()) {
                // if in RTL mode, draw icon on left side
                checkbox.setAdditionalIcon(ARROW_ICON_RTL);
                checkbox.setAdditionalIconPos(new KPoint(0, arrowIconY));
            } else {
                // draw icon on right side
                checkbox.setAdditionalIcon(ARROW_ICON);
                // Places the icon so its right edge meets the check box's right edge, which is the
                // column width less both insets.
                checkbox.setAdditionalIconPos(new KPoint((int) checkbox.getWidth() - ARROW_ICON.getWidth(), arrowIconY));
            }
            component = checkbox;
        }
        return component;
    }

    /**
     * The component must be the one getCellComponent made for this column, since it is cast to
     * that column's type; any other column is left unchanged.
     */
    @Override
    public void updateCellComponent(KList list, Object element, int column,
            KScrollableComponent component) {
        RSSFeed feed = (RSSFeed)element;
        if (column == 0) {
            KPushButton button = (KPushButton)component;
            button.setText(RSSFullPanel.getFeedTitle(feed, localizer));
            button.setIcon(LIST_ICON.getFrame(feed.getUnreadItemsCount() > 0 ? 1 : 0));
        } else if (column == 1) {
            KLabel label = (KLabel)component;
            label.setText(String.valueOf(feed.getUnreadItemsCount()));
        } else if (column == 2) {
            KCheckBox checkbox = (KCheckBox)component;
            checkbox.setChecked(feed.isTop());
        }
    }

    @Override
    public boolean hasShadowEffect() {
        return true;
    }

    @Override
    public boolean hasRoundedEdges() {
        return false;
    }

    @Override
    public boolean hasSize3() {
        return false;
    }

    @Override
    public int getInsetBetweenColumns() {
        // The same inset is applied on both sides when sizing the check box cell.
        return super.COLUMN_INSETS.left;
    }

    private static final int ROW_HEIGHT_9 = 36;

    private static final int ROW_HEIGHT_12 = 46;

    public final KMultipartImage LIST_ICON = KSkinManager.getImage("08", "004");

    /** Reference to application localizer. **/
    private ApplicationLocalizer localizer;

    /**
     * Computed once from ARROW_ICON's height, and both arrow icons use this offset.
     */
    private int arrowIconY;

}
