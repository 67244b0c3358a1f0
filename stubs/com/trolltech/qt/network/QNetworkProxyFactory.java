// Stand-in for Qt Jambi 4 com.trolltech.qt.network.QNetworkProxyFactory (draws nothing): chooses the proxies of a request.
package com.trolltech.qt.network;

import com.trolltech.qt.QtJambiObject;

import java.util.List;

public abstract class QNetworkProxyFactory extends QtJambiObject {
    public abstract List queryProxy(QNetworkProxyQuery query);
}
