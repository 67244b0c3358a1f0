/*
 * Panel holding selectable items, of which at most one is selected at a time. Each added item is
 * also kept in swapControlItems, subscribed with this panel as its action listener, and given a
 * back reference so it can ask whether it is the selected one. A press on an item makes it the
 * selection unless isTransitioning is set. switchSelection repaints the old and new selection so
 * their looks update. Background, shadow and corner radius come from the skin, with smaller values
 * on 9-inch screens.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QGraphicsDropShadowEffect;

import java.util.LinkedList;
import java.util.List;

public class KSwapControl extends KCellPanel implements KActionListener
{
    private final boolean           is9Inch            = KUtils.is9Inch();
    private final double            SHADOW_XOFFSET     = is9Inch ? 2 : 3;
    private final double            SHADOW_YOFFSET     = is9Inch ? 2 : 3;
    private final double            SHADOW_BLUR        = is9Inch ? 2 : 3;
    private final double            ARC_RADE           = is9Inch ? 2 : 6;
    private List                    swapControlItems;
    /**
     * Package visible so items can compare themselves with it in isSelectedItem; stays null until
     * an item is added at index 0.
     */
    KSwapControlItem                selectedItem;
    /**
     * While true, presses on items leave the selection unchanged.
     */
    private boolean                 isTransitioning;

    public KSwapControl()
    {
        super( 2, false );

        int height = (int) ( GUIConstants.getApplicationPageSize().height() - 
                GUIConstants.getPageTitleSize().height() );
        // Boolean.getBoolean reads a system property. When it is "true", the background is a
        // linear gradient over the page height minus the title; otherwise it is a gradient image
        // 191 wide of that height.
        if ( Boolean.getBoolean( "bje.cp.bg.gradient" ) )
        {
            setBackground( KSkinManager.getLinearGradient( 
                    "SwapControl", "Background", 
                    0, 0, 0, height ) );
        }
        else
        {
            setBackground( KSkinManager.getGradientImage( 
                    "SwapControl", "Background", 
                    191, height ) );
        }

        swapControlItems = new LinkedList();

        QGraphicsDropShadowEffect shadow = KUtils.getShadowEffect( 
                KSkinManager.getColor( 
                        "Flyout", "Shadow" ),
                SHADOW_XOFFSET, SHADOW_YOFFSET, SHADOW_BLUR );
        setShadow( shadow );

        setRounded( ARC_RADE );
    }

    protected void release()
    {
        if ( swapControlItems != null )
        {
            swapControlItems.clear();
            swapControlItems = null;
        }
        selectedItem = null;
        super.release();
    }

    /**
     * Appends at the end of the list; the first item added this way lands at index 0 and becomes
     * selected.
     */
    public void add( KComponent item )
    {
        add( item, swapControlItems.size() );
    }

    public void add ( KComponent item, int index )
    {
        // The item must be a KSwapControlItem; the list index mirrors the child index given to the
        // base add.
        super.add( item, index );

        swapControlItems.add( index, item );
        ( ( KSwapControlItem ) item ).addKActionListener( this );
        ( ( KSwapControlItem ) item ).setSwapControl( this );
        // Any item inserted at the front becomes selected, replacing an earlier selection.
        if ( index == 0 )
        {
            switchSelection( ( KSwapControlItem ) item );
        }
    }

    public boolean isTransitioning()
    {
        return this.isTransitioning;
    }

    public void setTransitioning( boolean isTransitioning )
    {
        this.isTransitioning = isTransitioning;
    }

    public KSwapControlItem getSelected()
    {
        return selectedItem;
    }

    public void setSelected( int index )
    {
        // Rejects indexes outside the current item list.
        if ( index < 0 || index >= swapControlItems.size() )
        {
            throw new IllegalArgumentException();
        }

        switchSelection( (KSwapControlItem) swapControlItems.get( index ) );
    }
    
    private void switchSelection( KSwapControlItem newSelection )
    {
        // Repaints both items so the old one loses and the new one gains its selected look; the
        // previous one is null only on the first selection.
        KSwapControlItem prevSelected = selectedItem;
        selectedItem = newSelection;
        if ( prevSelected != null )
        {
            prevSelected.repaint();
        }
        
        selectedItem.repaint();
    }

    public void longPress( KAction action )
    {
    }

    public void releasedLong( KAction action )
    {
    }

    public void releasedShort( KAction action )
    {
    }

    /**
     * Only presses change the selection; the action's source is the pressed item.
     */
    public void risingEdge( KAction action )
    {
        if ( this.isTransitioning )
        {
            return;
        }

        switchSelection( (KSwapControlItem) action.getSource() );
    }
}
