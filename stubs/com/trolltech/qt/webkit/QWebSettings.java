// Stand-in for Qt Jambi 4 com.trolltech.qt.webkit.QWebSettings (draws nothing): the icon database holds no icons, caches are none.
package com.trolltech.qt.webkit;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.gui.QIcon;

public class QWebSettings extends QtJambiObject {
    public static void setIconDatabasePath(String path) {
    }

    public static QIcon iconForUrl(QUrl url) {
        // Always empty; Qt gives the stored icon.
        return new QIcon("");
    }

    public static void clearMemoryCaches() {
    }

    public static void clearIconDatabase() {
    }
}
