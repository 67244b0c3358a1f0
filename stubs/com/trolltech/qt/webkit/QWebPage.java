// Stand-in for Qt Jambi 4 com.trolltech.qt.webkit.QWebPage (draws nothing): a page with its main frame, load signals and user agent.
package com.trolltech.qt.webkit;

import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.network.QNetworkAccessManager;

public class QWebPage extends QObject {
    public enum LinkDelegationPolicy {
        DontDelegateLinks, DelegateExternalLinks, DelegateAllLinks
    }

    public final Signal0 loadStarted = new Signal0();
    public final Signal1<Integer> loadProgress = new Signal1<Integer>();
    public final Signal1<Boolean> loadFinished = new Signal1<Boolean>();

    private final QWebFrame mainFrame = new QWebFrame(this);
    private final QNetworkAccessManager networkAccessManager = new QNetworkAccessManager(this);
    private LinkDelegationPolicy linkDelegationPolicy = LinkDelegationPolicy.DontDelegateLinks;
    private QSize viewportSize = new QSize(800, 480);
    QWebView view;

    public QWebPage(QObject parent) {
        super(parent);
    }

    public QWebFrame mainFrame() {
        return mainFrame;
    }

    public QNetworkAccessManager networkAccessManager() {
        return networkAccessManager;
    }

    public void setLinkDelegationPolicy(LinkDelegationPolicy policy) {
        linkDelegationPolicy = policy;
    }

    public LinkDelegationPolicy linkDelegationPolicy() {
        return linkDelegationPolicy;
    }

    public QSize viewportSize() {
        return new QSize(viewportSize.width(), viewportSize.height());
    }

    public void setViewportSize(QSize size) {
        viewportSize = new QSize(size.width(), size.height());
    }

    /**
     * This stub gives a fixed string, unlike Qt, which builds it from the platform, the language
     * and the application's name and version.
     */
    protected String userAgentForUrl(QUrl url) {
        return "Mozilla/5.0 (X11; Linux) AppleWebKit/533.3 (KHTML, like Gecko) Qt/4.7 Safari/533.3";
    }

    String userAgent(QUrl url) {
        return userAgentForUrl(url);
    }
}
