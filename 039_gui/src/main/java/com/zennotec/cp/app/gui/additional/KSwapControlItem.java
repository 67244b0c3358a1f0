/*
 * Menu item drawn as one entry of a KSwapControl, showing its text plus up to two status icons,
 * light and blind, at its right edge. Whether each icon appears depends on displayStates and on
 * whether that state is missing; whether it is on or off picks the pixmap. Every state setter
 * repaints. Presses and releases notify the item's action listeners. After construction, those are
 * only listeners added later, such as the owning control.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

public class KSwapControlItem extends KMenuItem
{
    /**
     * Values for lightState and blindState; a missing state hides its icon.
     */
    public static final int STATE_MISSING         = -1;
    public static final int STATE_OFF             = 0;
    public static final int STATE_ON              = 1;

    private final boolean   is9Inch               = KUtils.is9Inch();

    /**
     * Icon size, margins and item size are picked once per item, for the 9-inch screen or the
     * default one.
     */
    private final QSize     STATE_ICON_SIZE =        is9Inch ? new QSize(10, 10) : new QSize(12, 12);
    private final int       RIGHT_OFFSET    =        is9Inch ? 10 : 15;
    private final int       INNER_GAP       =        is9Inch ? 10 : 8; 
    private final QSizeF    ITEM_SIZE       =        is9Inch ? new QSizeF(191,53) : new QSizeF(244,68);


    private QPixmap         lightOn               = KSkinManager.getImage("16", "001").getFrame(0);
    private QPixmap         lightOff              = KSkinManager.getImage("16", "001").getFrame(2);

    private QPixmap         blindOn               = KSkinManager.getImage("16", "002").getFrame(0);
    private QPixmap         blindOff              = KSkinManager.getImage("16", "002").getFrame(2);
    private int             lightState;
    private int             blindState;

    private KSwapControl    swapControl;
    /**
     * Picks which icons are drawn: 0x03 light only, 0x02 blind only, 0x04 both; any other value,
     * including the default 0, shows neither.
     */
    private int             displayStates;     

    public KSwapControlItem( String text )
    {
        super( text );

        setFitToTextSize( false );
        // Drops any listeners the base constructor left in actionListeners, so only listeners
        // added afterwards are notified.
        if ( actionListeners != null )
        {
            actionListeners.clear();
        }

        setForeground(  KSkinManager.getColor( 
                "SwapControl", "Foreground" ) );
        setPressedForeground( KSkinManager.getColor( 
                "SwapControl", "Selected Foreground" ) );

        setSize(ITEM_SIZE);
    }

    /**
     * The item's own listener callbacks are left empty; the owning control does the reacting.
     */
    public void risingEdge( KAction action )
    {
    }

    public void releasedShort( KAction action )
    {
    }

    public void releasedLong( KAction action )
    {
    }

    public void longPress( KAction action )
    {
    }

    /**
     * Notifies each non-null listener in list order with one shared action that carries the mouse
     * event.
     */
    protected void fireRisingEdgeListeners( final int id, 
            QGraphicsSceneMouseEvent event )
    {
        if ( actionListeners != null )
        {
            final KAction action = new KAction( this, id, event );
            for ( int i = 0; i < actionListeners.size(); i++ )
            {
                final KActionListener listener = (KActionListener) actionListeners
                        .get( i );
                if ( listener != null )
                {
                    listener.risingEdge( action );
                }
            }

            KUtils.refQObject(event);
        }
    }

    /**
     * Same pattern as the rising edge, with an action that carries no mouse event.
     */
    protected void fireReleasedShortListeners( final int id )
    {
        if ( actionListeners != null )
        {
            final KAction action = new KAction( this, id );
            for ( int i = 0; i < actionListeners.size(); i++ )
            {
                final KActionListener listener = (KActionListener) actionListeners
                        .get( i );
                if ( listener != null )
                {
                    listener.releasedShort( action );
                }
            }
        }
    }

    protected void fireReleasedLongListeners( final int id )
    {
        if ( actionListeners != null )
        {
            final KAction action = new KAction( this, id );
            for ( int i = 0; i < actionListeners.size(); i++ )
            {
                final KActionListener listener = (KActionListener) actionListeners
                        .get( i );
                if ( listener != null )
                {
                    listener.releasedLong( action );
                }
            }
        }
    }

    protected boolean skipAccessLevel()
    {
        return false;
    }

    /**
     * Set by KSwapControl.add; isSelectedItem reads through it, so it needs this call to have run.
     */
    void setSwapControl( KSwapControl control )
    {
        this.swapControl = control;
    }
    
    public void setDisplayStates( int states )
    {
        this.displayStates = states;
        this.repaint();
    }

    public void setLightState( int lightState )
    {
        this.lightState = lightState;
        this.repaint();
    }

    public void setBlindState( int blindState )
    {
        this.blindState = blindState;
        this.repaint();
    }
    
    /**
     * Packs the states into two bits: light on is 2 and blind on is 1, so both on gives 3; off and
     * missing both count as 0.
     */
    public byte getState()
    {
        byte state = 0;
        state |= ( lightState == STATE_ON ) ? 1 : 0; 
        state <<= 1;
        state |= ( blindState == STATE_ON ) ? 1 : 0;
        return state;
    }

    public boolean isSelectedItem()
    {
        return this == swapControl.selectedItem;
    }

    public int getHorizontalAlignment()
    {
        return KComponent.ALIGNMENT_LEFT;
    }

    public boolean isRTL()
    {
        return KUtils.isUserRightToLeft();
    }

    public void paint( QPainter painter, QStyleOptionGraphicsItem option, 
            QWidget widget )
    {
        try
        {
            super.paint( painter, option, widget );

            // The light icon sits at the right edge. For a 244 by 68 item with a 12-pixel icon and
            // offset 15, x = 244 - 12 - 15 = 217 and y = (68 - 12) / 2 = 28.
            if ( lightState != STATE_MISSING 
                    && ( displayStates == 0x03 || displayStates == 0x04 ) )
            {
                int x = (int) ( getWidth() - STATE_ICON_SIZE.width() 
                        - RIGHT_OFFSET );
                int y = (int) ( ( getHeight() - STATE_ICON_SIZE.height() )
                        / 2.0 );

                painter.drawPixmap( x, y, 
                        lightState == STATE_ON ? lightOn : lightOff );
            }
            // The blind icon sits one icon width plus INNER_GAP left of the light slot, 244 - 24 -
            // 15 - 8 = 197 in the same example, even when no light icon is drawn.
            if ( blindState != STATE_MISSING 
                    && ( displayStates == 0x02 || displayStates == 0x04 ) )
            {
                int x = (int) ( getWidth() - 2 * STATE_ICON_SIZE.width() 
                        - RIGHT_OFFSET - INNER_GAP );
                int y = (int) ( ( getHeight() - STATE_ICON_SIZE.height() ) 
                        / 2.0 );
                painter.drawPixmap( x, y, 
                        blindState == STATE_ON ? blindOn : blindOff );
            }
        }
        catch ( Throwable e )
        {
            // Paint errors are logged, with a stack trace in debug mode, instead of propagating
            // out of paint.
            Logger.error( "Exception in paint method: " + this, e );
            if ( KUtils.isDebugOn() )
            {
                e.printStackTrace();
            }
        }
    }

    protected void release()
    {
        // Clears the back reference to the control before the base release.
        swapControl = null;
        super.release();
    }
}
