package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.LayoutManager;

/**
 * This panel listens for TICK events
 *
 */
public class ClickPanel extends KPanel implements Clickable{
    
    /**
     * A click listener object
     */
    private Clickable clickListener;
    
    /**
     * Creates a new instance of ClickPanel
     * @param layout
     *        the layout manager of the panel
     * @param name
     *        the name of the panel
     * @param listener
     *        the click listener object
     */
    public ClickPanel(LayoutManager layout, String name, Clickable listener) {
        super(layout, name);
        clickListener = listener;
    }
    
    /**
     * @see PComponent#dispose()
     */
    public void dispose(){
        clickListener = null;
        super.dispose();
    }

    /**
     * @see Clickable#playTickAt(int,int)
     */
    public boolean playTickAt(int x, int y) {
        // Delegates to the listener given at construction; after dispose, or with a null listener,
        // this throws NullPointerException.
        return clickListener.playTickAt(x, y);
    }

}
