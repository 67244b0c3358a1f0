package com.zennotec.cp.app.gui.basic;

/**
 * Callbacks that a KList sends when its highlighted item or its selection changes.
 */
public interface KListActionListener {
    
    /**
     * The highlighted item has been changed
     *
     * @param list
     * @param itemIndex
     * @param item
     */
    public void highlightChanged(KList list, int itemIndex, Object item);
    
    /**
     * The selection has been changed
     *
     * @param list
     * @param fromIndex
     * @param toIndex
     * @param item
     * @param selected
     */
    public void selectionChanged(KList list, int fromIndex, int toIndex, Object item, boolean selected);
    
}
