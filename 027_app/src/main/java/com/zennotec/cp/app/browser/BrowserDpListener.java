package com.zennotec.cp.app.browser;

/**
 * Receives bookmark-open requests raised from the browser view.
 */
public interface BrowserDpListener
{
    /**
     * Notifies that an bookmark should be opened
     * 
     * @param bookmarkIndex
     */
    void openBookmark(int bookmarkIndex);
}
