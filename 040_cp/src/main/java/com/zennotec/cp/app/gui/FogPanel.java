package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.basic.Clickable;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Creates a fog efect on the display
 *
 */
public class FogPanel extends PComponent implements Clickable
{
    //Counter of shows of this component
    int showCounter;        

    private boolean isClickable;

    private static Env env;

    static
    {        
        try
        {
            // If the shared environment cannot be obtained, env stays null and the first
            // constructor or paint call throws NullPointerException.
            env = Env.getShared();
        }
        catch (Throwable t){}
    }

    private static final int RASTER;

    private static final boolean SHOW_FOG;

    static
    {
        // Spacing in pixels between hatch lines; zero or a negative value keeps the paint loops
        // from ever ending.
        RASTER = Integer.getInteger("bje.cp.gui.fog.raster", 2).intValue();
        SHOW_FOG = Boolean.valueOf(
                          System.getProperty("bje.cp.gui.fog", "true")).booleanValue();
    }

    /**
     * Default constructor
     */
    public FogPanel()
    {
        setOpaque(false);
        // Throws NullPointerException if env could not be obtained in the static initializer.
        Rectangle rect = env.getDesktopBounds();
        setOpaque(false);
        setBounds(0, 0, rect.width, rect.height);

        // fog layer is not clickable
        isClickable = false;
    }

    /**
     * Creates a fog panel covering the given area.
     * 
     * @param bounds the area covered by the fog
     */
    public FogPanel(Rectangle bounds)
    {
        setOpaque(false);
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height);

        // fog layer is not clickable
        isClickable = false;
    }

    /**
     * Draw raster
     * <br>
     * Override from <code>PComponent</code>
     * 
     * @param g the Graphics for drawing
     */
    public void paint(Graphics g)
    {
        // The hatch is sized from the desktop bounds, not from this component's bounds, which also
        // holds for the constructor that takes a rectangle.
        Rectangle rect = env.getDesktopBounds();
        int i = 0;
        //Draw raster
        g.setColor(Color.black);
        // Lines of slope +1 start left of the origin by one height, so their lower ends still
        // reach the left edge; with RASTER 2 on a 480x272 desktop, i runs from -272 up to 478.
        for (i = -rect.height; i < rect.width; i += RASTER)
        {
            g.drawLine(i, 0, i + rect.height, rect.height);
        }
        // The mirrored pass with slope -1 starts one height past the right edge, so the
        // cross-hatch covers the whole desktop.
        for (i = rect.height + rect.width; i >= 0; i -= RASTER)
        {
            g.drawLine(i, 0, i - rect.height, rect.height);
        }
    }

    /**
     * Shows/hides the fog efect
     * 
     * @param show <code>true</code> show the efect and <code>false</code> - hide it
     */
    public void showEfect(boolean show)
    {        
        // With the fog turned off by property, showCounter is never changed, so show and hide
        // calls stay balanced.
        if (SHOW_FOG == false)
        {
            return;
        }

        Desktop desk = env.getCurrentDesktop();
        if (desk != null)
        {
            if (show)
            {
                //Show the fog puting it on the PALET layer
                // so it to be on the top of the component
                if (showCounter == 0)
                {
                    ((AbstractWindow) desk).getRootPane().getLayeredPane().add(this,
                            PComponent.PALETTE_LAYER, 0);
                }
                showCounter++;
            }
            else
            {
                // Show and hide calls must come in pairs: the panel is added at the first show and
                // removed only when the count drops back to zero, and an extra hide drives the
                // counter below zero so the next remove never happens.
                showCounter--;
                //Remove the fog
                if (showCounter == 0)
                {
                    ((AbstractWindow) desk).getRootPane().getLayeredPane().remove(this);
                    ((AbstractWindow) desk).getRootPane().getLayeredPane().paintImmediately();
                    ((PComponent) desk).repaint();
                }                
            }
        }
    }

    public void dispose()
    {        
        super.dispose();
    }

    public void setClickable(boolean isClickable)
    {
        this.isClickable = isClickable;
    }

    public boolean playTickAt(int left, int top)
    {
        // The fog is not clickable until setClickable(true) is called.
        return isClickable;
    }

}
