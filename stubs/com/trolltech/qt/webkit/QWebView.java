// Stand-in for Qt Jambi 4 com.trolltech.qt.webkit.QWebView (draws nothing): a widget showing a QWebPage, with its history and zoom.
package com.trolltech.qt.webkit;

import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.gui.QWidget;

public class QWebView extends QWidget {
    public final Signal1<String> titleChanged = new Signal1<String>();
    public final Signal1<QUrl> urlChanged = new Signal1<QUrl>();
    public final Signal1<QUrl> linkClicked = new Signal1<QUrl>();

    private final QWebHistory history = new QWebHistory();
    private QWebPage page;
    private double zoomFactor = 1.0;

    public QWebView(QWidget parent) {
        super(parent);
    }

    public QWebPage page() {
        if (page == null) {
            setPage(new QWebPage(this));
        }
        return page;
    }

    public void setPage(QWebPage page) {
        this.page = page;
        page.view = this;
    }

    public QWebHistory history() {
        return history;
    }

    public void load(QUrl url) {
        history.visit(url);
        page().mainFrame().load(url);
    }

    public QUrl url() {
        return page().mainFrame().url();
    }

    public void stop() {
        page().mainFrame().stop();
    }

    public void reload() {
        page().mainFrame().load(url());
    }

    public void back() {
        if (history.canGoBack()) {
            page().mainFrame().load(history.step(-1));
        }
    }

    public void forward() {
        if (history.canGoForward()) {
            page().mainFrame().load(history.step(1));
        }
    }

    public double zoomFactor() {
        return zoomFactor;
    }

    /**
     * This stub only stores the factor; Qt also rescales the page's content.
     */
    public void setZoomFactor(double factor) {
        zoomFactor = factor;
    }
}
