package com.zennotec.cp.app.gui.basic;

/**
 * A <code>KPropertyChangeListener</code> object is used to handle property
 * change events fired by components.
 * 
 */
public interface KPropertyChangeListener {

    /**
     * Handle the specified property change event.
     * 
     * @param event
     *            The property change event that has been triggered by a
     *            component
     */
    public void propertyChange( KPropertyChangeEvent event );
}
