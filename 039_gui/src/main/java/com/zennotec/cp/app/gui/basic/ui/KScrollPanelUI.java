/*
 * Holds scroll bar styling for scroll panels as public final fields, with sizes chosen in the
 * constructor by KUtils.is9Inch(). The colour and shadow brushes come from the "SelectionList"
 * skin entries, and the shadow gradients are sized from the chosen shadow height. installDefaults
 * only sets the panel's font.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QBrush;

public class KScrollPanelUI extends KComponentUI {

    public final QBrush SCROLL_BAR_COLOR = new QBrush(KSkinManager.getColor("SelectionList", "Foreground"));

    public final QBrush SCROLL_BAR_SCROLLABILITY_SHADOW_TOP;
    public final QBrush SCROLL_BAR_SCROLLABILITY_SHADOW_BOTTOM;

    public final int SCROLL_BAR_WIDTH_BOUNDS;
    public final int SCROLL_BAR_WIDTH_EXPANDED;
    public final int SCROLL_BAR_WIDTH;
    public final int SCROLL_BAR_VERTICAL_INSET;
    public final int SCROLL_BAR_HORIZONTAL_INSET;
    public final int SCROLL_BAR_ARC_RADE;
    public final int SCROLL_BAR_MIN_HEIGHT;
    public final int SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT;

    /**
     * All sizes are final and set once here; the 9-inch branch uses smaller values.
     */
    public KScrollPanelUI() {
        if (KUtils.is9Inch()) {
            SCROLL_BAR_WIDTH = 2;
            SCROLL_BAR_WIDTH_EXPANDED = 3;
            SCROLL_BAR_ARC_RADE = 1;
            SCROLL_BAR_MIN_HEIGHT = 25;
            SCROLL_BAR_VERTICAL_INSET = 20;
            SCROLL_BAR_HORIZONTAL_INSET = 5;
            SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT = 6;
        }
        else {
            SCROLL_BAR_WIDTH = 3;
            SCROLL_BAR_WIDTH_EXPANDED = 4;
            SCROLL_BAR_ARC_RADE = 1;
            SCROLL_BAR_MIN_HEIGHT = 36;
            SCROLL_BAR_VERTICAL_INSET = 26;
            SCROLL_BAR_HORIZONTAL_INSET = 6;
            SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT = 8;
        }
        // The full scroll bar column is the bar plus horizontal insets on both sides: 5 * 2 + 2 =
        // 12 on 9-inch, 6 * 2 + 3 = 15 otherwise.
        SCROLL_BAR_WIDTH_BOUNDS = SCROLL_BAR_HORIZONTAL_INSET * 2 + SCROLL_BAR_WIDTH;
        // Each shadow gradient runs vertically from y 0 to the shadow height, 6 or 8 pixels, and
        // must be built after that height is chosen.
        SCROLL_BAR_SCROLLABILITY_SHADOW_TOP = new QBrush(KSkinManager.getLinearGradient("SelectionList", "Shadow Top", 
                0, 0, 0, SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT));
        SCROLL_BAR_SCROLLABILITY_SHADOW_BOTTOM = new QBrush(KSkinManager.getLinearGradient("SelectionList", "Shadow Bottom", 
                0, 0, 0, SCROLL_BAR_SCROLLABILITY_SHADOW_HEIGHT));
    }

    public void installDefaults(KComponent c) {
        c.setFont(KSkinManager.getFont("Defaults", "Font"));
    }

}
