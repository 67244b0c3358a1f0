/*
 * Forwards browser callbacks to KWebViewMain as short text events, the event name followed by
 * space-separated arguments, e.g. loadingStatus(42) sends "load-progress 42". The error, focus and
 * window-id callbacks do nothing, and the configuration and property getters return null.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.trolltech.qt.core.QCoreApplication;

class BrowserListenerImpl implements BrowserListener {

    public void loadingStatus(int percent) {
        KWebViewMain.sendEvent("load-progress " + percent);
    }

    public void browserError(String error) {
    }

    public void loadingStarted() {
        KWebViewMain.sendEvent("load-started");
    }

    public void loadingFinished(boolean status) {
        KWebViewMain.sendEvent("load-finished " + status);
    }

    /**
     * The title comes last in the event and may itself contain spaces.
     */
    public void pageTitleChanged(int bookmarkIndex, String newTitle) {
        KWebViewMain.sendEvent("title-changed " + bookmarkIndex + " " + newTitle);
    }

    public CPConfigurable getApplicationConfiguration() {
        return null;
    }

    public Object getBrowsingProperty(String name) {
        return null;
    }

    /**
     * In standalone mode the Qt application is told to exit, and the "close" event is still sent.
     */
    public void close() {
        if (KWebViewMain.standalone)
            QCoreApplication.exit();
        KWebViewMain.sendEvent("close");
    }

    public void setWindowId(long wid) {
    }

    public void focusOut() {
    }

    public void focusIn() {
    }

    public void mousePress() {
        KWebViewMain.sendEvent("mousepress");
    }

    public void mouseMove() {
        KWebViewMain.sendEvent("mousemove");
    }

    public void mouseRelease(boolean insideBrowser) {
        KWebViewMain.sendEvent("mouserelease " + insideBrowser);
    }

    public void move(int x, int y) {
        // A move with a negative x is dropped without sending an event.
        if (x < 0)
            return;
        KWebViewMain.sendEvent("move " + x + " " + y);
    }

}
