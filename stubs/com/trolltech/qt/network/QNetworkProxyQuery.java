// Stand-in for Qt Jambi 4 com.trolltech.qt.network.QNetworkProxyQuery (draws nothing): the URL a proxy is asked for.
package com.trolltech.qt.network;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QUrl;

public class QNetworkProxyQuery extends QtJambiObject {
    private final QUrl url;

    public QNetworkProxyQuery(QUrl url) {
        this.url = url;
    }

    public String peerHostName() {
        return url.host();
    }
}
