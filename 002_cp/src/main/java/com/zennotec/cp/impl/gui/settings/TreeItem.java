package com.zennotec.cp.impl.gui.settings;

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
 * A tree item showed in the settings tree.
 */
public class TreeItem extends KPanel
{
    /**
     * Padding before the text.
     */
    private final int TEXT_PADDING = 0;
    
    /**
     * Padding between text and icon.
     */
    private final int ICON_PADDING = KUtils.is9Inch() ? 12 : 15;
    
    /**
     * The size of the icon.
     */
    private final int ICON_SIZE = KUtils.is9Inch() ? 20 : 26;
    
    /**
     * The icon shown for non-leaves.
     */
    private KMultipartImage ARROW_ICON = 
            KSkinManager.getImage("08",
                    "012");
    
    /**
     * The RTL icon shown for non-leaves.
     */
    private KMultipartImage ARROW_ICON_RTL = 
            KSkinManager.getImage("08",
                    "034");
    
    /**
     * The KLabel that shows the icon on non-leaves.
     */
    private KLabel icon;
    
    /**
     * Creates a new tree item.
     * @param name the name to show
     * @param width the width
     * @param hasChildren indicate whether the item has a child (need to
     *          show the image)
     */
    public TreeItem(final String name, final int width, boolean hasChildren)
    {
        // Call super
        super(name, true);
        
        // Set panel width
        setWidth(width);
        
        // Create the label
        KLabel label = new KLabel(name);
        label.setPosition(TEXT_PADDING, 0);
        // The label width leaves room for the icon and its padding whether or not an icon is
        // added. For example, 300 - (0 + 26 + 15) = 259.
        label.setWidth(width - (TEXT_PADDING + ICON_SIZE + ICON_PADDING));
        
        // Add label to the panel
        add(label);
        
        // If item is not leaf, add the arrow image
        if (hasChildren)
        {
            // Create icon
            icon = new KLabel();
            // The arrow image is chosen once, from the text direction at creation time.
            icon.setIcon(icon.isRTL() ? ARROW_ICON_RTL : ARROW_ICON);
            icon.setWidth(ICON_SIZE);
            
            // Position the icon
            updateIconPosition();
            
            // Add icon to panel
            add(icon);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void release()
    {
        // The images are dropped for release. The icon label itself is still a child of the panel.
        ARROW_ICON = null;
        ARROW_ICON_RTL = null;
        icon = null;
        super.release();
    }
    
    /**
     * Update the icon position to fit the width.
     */
    private void updateIconPosition()
    {
        // Make sure we have an icon
        if (icon == null)
        {
            return;
        }
        
        // Calculate position of icon and set it
        final double iconX = getWidth() - ICON_SIZE;
        // The icon is right-aligned: its left edge is the item width minus ICON_SIZE. For example,
        // 300 - 26 = 274.
        icon.setPosition(iconX, 0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidth(final double width)
    {
        // Set width
        super.setWidth(width);
        
        // Re-position icon
        updateIconPosition();
        
        // Update order for RTL
        KUtils.updateOrderForRTL(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeight(final double height)
    {
        // Every child is stretched to the row's height, so the label and icon fill the row
        // vertically.
        super.setHeight(height);
        
        // Update height of components
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext())
        {
            ((KComponent) iterator.next()).setHeight(height);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setForeground(final QColor foreground)
    {
        // Colors and fonts are pushed to the children so the label and icon follow the row's
        // state.
        super.setForeground(foreground);
        
        // Update foreground
        Iterator i = getChildren().iterator();
        while (i.hasNext())
        {
            ((KComponent) i.next()).setForeground(foreground);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setPressedForeground(final QColor pressedForeground)
    {
        super.setPressedForeground(pressedForeground);
        
        // Update foreground
        Iterator i = getChildren().iterator();
        while (i.hasNext())
        {
            ((KComponent) i.next()).setPressedForeground(pressedForeground);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont(final QFont font)
    {
        super.setFont(font);
        
        // Set font
        Iterator i = getChildren().iterator();
        while (i.hasNext())
        {
            ((KComponent) i.next()).setFont(font);
        }
    }
}
