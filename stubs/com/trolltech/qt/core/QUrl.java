// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QUrl (draws nothing): a URL kept as its text.
package com.trolltech.qt.core;

import com.trolltech.qt.QtJambiObject;

public class QUrl extends QtJambiObject {
    private final String url;

    public QUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public String host() {
        try {
            String host = new java.net.URI(url).getHost();
            return host == null ? "" : host;
        } catch (java.net.URISyntaxException e) {
            return "";
        }
    }

    /**
     * Equality compares the raw text, while Qt compares the parsed URL, so two spellings Qt treats
     * as the same URL (such as a differently cased scheme) are unequal in this stub.
     */
    public boolean equals(Object o) {
        return o instanceof QUrl && ((QUrl) o).url.equals(url);
    }

    public int hashCode() {
        return url.hashCode();
    }

    public String toString() {
        return url;
    }
}
