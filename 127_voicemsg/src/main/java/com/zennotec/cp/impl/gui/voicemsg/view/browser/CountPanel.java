/*
 * Shows an addressant's message count as text, with an optional arrow icon placed at the panel's
 * right edge. The icon exists only when the constructor is told there are children, so every icon
 * access checks for null. setWidth sizes the label, re-places the icon and then lets KUtils
 * reorder the children for RTL. The height, color and font setters push the same value down to
 * every child.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;

import java.util.Iterator;

/**
 * The panel to contain number of messages for the {@link AddressantNode}.
 * Has an icon that is visible only if the Application has messages inside.
 */
public class CountPanel extends KPanel
{
    private final int TEXT_PADDING = 0;
    /**
     * Padding and icon size are smaller on 9-inch screens: 12 and 20 instead of 15 and 26.
     */
    private final int ICON_PADDING = KUtils.is9Inch() ? 12 : 15;
    private final int ICON_SIZE = KUtils.is9Inch() ? 20 : 26;

    /**
     * Normal and mirrored arrow images are fetched from the skin manager for each instance.
     */
    private KMultipartImage ARROW_ICON = KSkinManager.getImage("08", "012");
    private KMultipartImage ARROW_ICON_RTL = KSkinManager.getImage("08", "034");

    private KLabel icon;
    private KLabel label;

    public CountPanel(int count, boolean hasChildren)
    {
        super("CountPanel", true);

        label = new KLabel(Integer.toString(count));
        label.setPosition(TEXT_PADDING, 0);
        add(label);

        if (hasChildren)
        {
            icon = new KLabel();
            // A right-to-left layout uses the mirrored arrow image.
            icon.setIcon(icon.isRTL() ? ARROW_ICON_RTL : ARROW_ICON);
            icon.setWidth(ICON_SIZE);
            // The icon is placed against the panel's width at construction time, and setWidth
            // repeats this once a width is assigned.
            updateIconPosition();
            add(icon);
        }
    }

    @Override
    protected void release()
    {
        // Drops the image and child references before the parent release runs.
        ARROW_ICON = null;
        ARROW_ICON_RTL = null;
        icon = null;
        label = null;

        super.release();
    }

    private void updateIconPosition()
    {
        // The icon is null when the panel was built without children.
        if (icon == null)
        {
            return;
        }
        // Right-aligns the icon; for example, a width of 200 with ICON_SIZE 26 gives x = 174.
        double iconX = getWidth() - ICON_SIZE;
        icon.setPosition(iconX, 0);
    }

    public void setHighlighted(boolean isHighlighted)
    {
        label.setHighlighted(isHighlighted);
        if (icon != null)
        {
            icon.setHighlighted(isHighlighted);
        }
        super.setHighlighted(isHighlighted);
    }

    public void setWidth(double width)
    {
        super.setWidth(width);
        // Space for the icon and padding is reserved even when there is no icon; for example, 200
        // − (0 + 26 + 15) = 159.
        label.setWidth(getWidth() - (TEXT_PADDING + ICON_SIZE + ICON_PADDING));
        updateIconPosition();
        // Runs after sizing and positioning so that the RTL reordering sees the final layout.
        KUtils.updateOrderForRTL(this);
    }

    public void setHeight(double height)
    {
        super.setHeight(height);
        // Every child is stretched to the full panel height.
        for (Iterator iterator = getChildren().iterator(); iterator.hasNext();)
        {
            KComponent component = (KComponent)iterator.next();
            component.setHeight(height);
        }
    }

    public void setForeground(QColor foreground)
    {
        super.setForeground(foreground);
        for (Iterator iterator = getChildren().iterator(); iterator.hasNext();)
        {
            KComponent component = (KComponent)iterator.next();
            component.setForeground(foreground);
        }
    }

    public void setPressedForeground(QColor pressedForeground)
    {
        super.setPressedForeground(pressedForeground);
        for (Iterator iterator = getChildren().iterator(); iterator.hasNext();)
        {
            KComponent component = (KComponent)iterator.next();
            component.setPressedForeground(pressedForeground);
        }
    }

    public void setFont(QFont font)
    {
        super.setFont(font);
        for (Iterator iterator = getChildren().iterator(); iterator.hasNext();)
        {
            KComponent component = (KComponent)iterator.next();
            component.setFont(font);
        }
    }
}
