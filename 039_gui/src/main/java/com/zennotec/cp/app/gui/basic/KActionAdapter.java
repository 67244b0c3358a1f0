package com.zennotec.cp.app.gui.basic;

/**
 * KActionAdapter
 * <p>
 * An adapter that provides empty implementation for KActionListener interface.
 *
 * @see KActionListener
 */
public class KActionAdapter implements KActionListener {

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void risingEdge(KAction event) {
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void longPress(KAction event) {
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void releasedLong(KAction event) {
    }

    /**
     * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void releasedShort(KAction event) {
    }

}
