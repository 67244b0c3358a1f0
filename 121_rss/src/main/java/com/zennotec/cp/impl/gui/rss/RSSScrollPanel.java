/*
 * Scroll panel for the compact RSS view, with base cell insets picked by screen size and insets
 * adjusted from the compact panel's title and content labels.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.trolltech.qt.gui.QGraphicsItem;

class RSSScrollPanel extends KScrollPanel {

    private static final KInsets SCROLL_INSETS_9 = new KInsets(5, 12, 0, 12);
    private static final KInsets SCROLL_INSETS_12 = new KInsets(8, 15, 0, 15);

    private final KInsets SCROLL_INSETS = KUtils.is9Inch() ? SCROLL_INSETS_9 : SCROLL_INSETS_12;

    private RSSCompactPanel panel;

    public RSSScrollPanel(RSSCompactPanel panel) {
        super(2, true);
        this.panel = panel;
        setCellInsets(SCROLL_INSETS);
        setShowScrollBar(true);
    }

    /**
     * Adjusts the insets returned by the superclass and reads the compact panel's labels, so it
     * relies on panel not having been released.
     */
    protected int[] getCellInsets(int index) {
        int[] result = super.getCellInsets(index);
        if (index == 0) {
            // shrink the bottom inset by half of the top inset
            result[2] -= result[0] / 2;
        } else {
            // bottom inset equals the top inset; when the content does not
            // fit, the top inset becomes the leftover of a partial line
            result[2] = result[0];
            int thisHeight = (int) ((KComponent) this).getHeight();
            int contentY = (int) ((QGraphicsItem) panel.titleLabel).y() +
                    (int) ((KComponent) panel.titleLabel).getHeight() - result[0] / 2;
            int contentH = (int) (((KComponent) panel.contentLabel).getHeight() - 1);
            int visibleHeight = thisHeight - contentY;
            if (visibleHeight < contentH) {
                int lineHeight = (int)
                ((KComponent) panel.contentLabel).getFontMetrics().lineSpacing();
                // Example: a panel 100 high with content starting at 40, content 80 high and line
                // spacing 14 leaves 60 visible, so the top inset is 60 % 14 = 4.
                result[0] = visibleHeight % lineHeight;
            }
        }
        return result;
    }

    @Override
    protected void release() {
        super.release();
        // Drops the compact panel reference after the superclass release.
        panel = null;
    }
}
