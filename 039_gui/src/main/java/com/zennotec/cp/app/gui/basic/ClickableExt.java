package com.zennotec.cp.app.gui.basic;

/**
 * ClickableExt
 * <p>
 * Same as Clickable except ClickableExt must be used for KListRow.
 * KListRow cannot handle and cancel for mouse pressed, so ClickableExt
 * must be used only by KListRows.
 */
public interface ClickableExt extends Clickable {

    /**
     * Checks the point at which a list row was clicked.
     *
     * @param clickerX x of coordinate
     * @param clickerY y of coordinate
     * @return the result of the check for the given coordinate.
     */
    public boolean stopCleaningLock(int clickerX, int clickerY);

}
