// Stand-in for Qt Jambi 4 com.trolltech.qt.webkit.QWebFrame (draws nothing): loads the page's text over HTTP on a worker thread and reports the load on the GUI thread.
package com.trolltech.qt.webkit;

import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QPainter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QWebFrame extends QObject {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final QWebPage page;
    private QUrl url = new QUrl("");
    private String title = "";
    private String text = "";
    private QPoint scrollPosition = new QPoint(0, 0);
    private int loadId;
    private boolean loading;

    QWebFrame(QWebPage page) {
        super(page);
        this.page = page;
    }

    public void setScrollBarPolicy(Qt.Orientation orientation, Qt.ScrollBarPolicy policy) {
    }

    /**
     * This stub returns the viewport size, unlike Qt, which gives the size of the frame's content,
     * so scroll clamps both offsets to 0 (for example 800 - 800 = 0) and never moves.
     */
    public QSize contentsSize() {
        return page.viewportSize();
    }

    public QPoint scrollPosition() {
        return scrollPosition.clone();
    }

    public void scroll(int dx, int dy) {
        QSize max = contentsSize();
        QSize view = page.viewportSize();
        int x = Math.max(0, Math.min(scrollPosition.x() + dx, max.width() - view.width()));
        int y = Math.max(0, Math.min(scrollPosition.y() + dy, max.height() - view.height()));
        scrollPosition = new QPoint(x, y);
    }

    public void render(QPainter painter) {
    }

    public void setUrl(QUrl url) {
        load(url);
    }

    public QUrl url() {
        return url;
    }

    public String title() {
        return title;
    }

    /**
     * This stub returns the text as it was downloaded, unlike Qt, which gives the frame's current
     * content serialised as HTML.
     */
    public String toHtml() {
        return text;
    }

    /**
     * Stops a running load, which then finishes as failed.
     */
    synchronized void stop() {
        if (loading) {
            loading = false;
            loadId++;
            page.loadFinished.emit(Boolean.FALSE);
        }
    }

    /**
     * Starts loading the URL: loadStarted now, the text read on a worker thread, then on the GUI
     * thread the new URL, progress 100, the title and loadFinished.
     */
    synchronized void load(final QUrl target) {
        stop();
        final int id = ++loadId;
        loading = true;
        page.loadStarted.emit();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                String body = "";
                boolean ok = true;
                if (!target.toString().equals("about:blank")) {
                    try {
                        URLConnection connection = page.networkAccessManager().open(target);
                        connection.setRequestProperty("User-Agent", page.userAgent(target));
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                            bytes.write(buf, 0, n);
                        }
                        in.close();
                        body = bytes.toString("UTF-8");
                    } catch (Exception e) {
                        ok = false;
                    }
                }
                finish(id, target, body, ok);
            }
        }, "QWebFrame.load");
        reader.setDaemon(true);
        reader.start();
    }

    private void finish(final int id, final QUrl target, final String body, final boolean ok) {
        QCoreApplication.invokeLater(new Runnable() {
            public void run() {
                synchronized (QWebFrame.this) {
                    if (id != loadId) {
                        return;
                    }
                    loading = false;
                }
                boolean changed = !target.equals(url);
                url = target;
                text = body;
                scrollPosition = new QPoint(0, 0);
                Matcher m = TITLE.matcher(body);
                title = m.find() ? m.group(1).trim() : "";
                if (changed && page.view != null) {
                    page.view.urlChanged.emit(target);
                }
                // Only the final 100 is sent here; Qt also reports progress while the page loads.
                page.loadProgress.emit(Integer.valueOf(100));
                if (page.view != null) {
                    page.view.titleChanged.emit(title);
                }
                page.loadFinished.emit(Boolean.valueOf(ok));
            }
        });
    }
}
