// Stand-in for Qt Jambi 4 com.trolltech.qt.network.QNetworkAccessManager (draws nothing): opens a page's connections through its proxy factory.
package com.trolltech.qt.network;

import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QUrl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class QNetworkAccessManager extends QObject {
    private QNetworkProxyFactory proxyFactory;

    public QNetworkAccessManager(QObject parent) {
        super(parent);
    }

    public void setProxyFactory(QNetworkProxyFactory factory) {
        proxyFactory = factory;
    }

    /**
     * A connection to the URL, through the first proxy the factory names for it.
     */
    public URLConnection open(QUrl url) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        if (proxyFactory != null) {
            List proxies = proxyFactory.queryProxy(new QNetworkProxyQuery(url));
            QNetworkProxy first = proxies.isEmpty() ? null : (QNetworkProxy) proxies.get(0);
            if (first != null && first.type() != QNetworkProxy.ProxyType.NoProxy) {
                // Every proxy type but NoProxy, Socks5Proxy included, is used as an HTTP proxy
                // here.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(first.hostName(), first.port()));
            }
        }
        return new URL(url.toString()).openConnection(proxy);
    }
}
