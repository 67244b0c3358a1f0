// Stand-in for Qt Jambi 4 com.trolltech.qt.webkit.QWebHistory (draws nothing): the pages a view went through.
package com.trolltech.qt.webkit;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QUrl;

import java.util.ArrayList;
import java.util.List;

public class QWebHistory extends QtJambiObject {
    private final List<QUrl> items = new ArrayList<QUrl>();
    private int current = -1;

    public void clear() {
        if (current >= 0) {
            QUrl url = items.get(current);
            items.clear();
            items.add(url);
            current = 0;
        }
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        return current < items.size() - 1;
    }

    void visit(QUrl url) {
        while (items.size() > current + 1) {
            items.remove(items.size() - 1);
        }
        items.add(url);
        current = items.size() - 1;
    }

    QUrl step(int delta) {
        current += delta;
        return items.get(current);
    }
}
