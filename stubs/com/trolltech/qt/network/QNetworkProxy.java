// Stand-in for Qt Jambi 4 com.trolltech.qt.network.QNetworkProxy (draws nothing): a proxy's type, host and port.
package com.trolltech.qt.network;

import com.trolltech.qt.QtJambiObject;

public class QNetworkProxy extends QtJambiObject {
    public enum ProxyType {
        DefaultProxy, Socks5Proxy, NoProxy, HttpProxy, HttpCachingProxy, FtpCachingProxy
    }

    private final ProxyType type;
    private final String hostName;
    private final int port;

    public QNetworkProxy(ProxyType type) {
        this(type, "", 0);
    }

    public QNetworkProxy(ProxyType type, String hostName, int port) {
        this.type = type;
        this.hostName = hostName;
        this.port = port;
    }

    public ProxyType type() {
        return type;
    }

    public String hostName() {
        return hostName;
    }

    public int port() {
        return port;
    }
}
