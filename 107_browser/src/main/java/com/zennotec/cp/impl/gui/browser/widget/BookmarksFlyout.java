/*
 * Hosts a BookmarksPanel in an animated dialog that spans the screen width and sits against the
 * bottom of the screen. Opening refreshes the panel on the Qt thread before the animation starts.
 * Hiding takes the panel's selected bookmark, if there is one, and then asks the web view to save
 * thumbnails, load that bookmark by its index and hide the bookmarks. The open flag tracks the
 * state between these two calls.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BookmarkInfo;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.KAnimatedDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

public class BookmarksFlyout extends KAnimatedDialog {

    BookmarksPanel bookmarks;
    KWebView webView;
    private boolean open;

    
    public BookmarksFlyout(KWebView webView, BookmarksPanel bookmarks) {
        super("BookmarksDialog", bookmarks);
        this.webView = webView;
        this.bookmarks = bookmarks;
        setSize(KUtils.getScreenSize().width(), bookmarks.getSize().height());
        add(bookmarks);
    }


    public void updateSelectedBookmark(String url) {
        bookmarks.updateSelectedIndex(url);
    }


    @Override
    public void openAnimated(QWidget viewPort) {
        // invokeAndWait blocks until the panel has rebuilt and repainted, so the animation starts
        // with current content.
        QCoreApplication.invokeAndWait(new QTRunnable() {
            @Override
            public void safeRun() {
                bookmarks.repaintBookmarks();
                bookmarks.repaint();
            }
        });
        super.openAnimated(viewPort);
        open = true;
    }


    @Override
    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
        if (!shouldRepaint())
            return;
        super.paint(painter, option, widget);
    }


    @Override
    protected void performHideAnimation() {
        open = false;
        // getSelectedBookmark clears the selection as it returns it, so it is read once here,
        // outside the deferred task; null means the dialog closed without a choice, e.g. through
        // the close button.
        final BookmarkInfo info = bookmarks.getSelectedBookmark();
        // Deferred to the Qt event loop, so these calls run after this method returns.
        QCoreApplication.invokeLater(new QTRunnable() {

            public void safeRun() {
                if (info != null) {
                    webView.triggerSaveTumbnails(info);
                    // The bookmark is loaded by its index written as a decimal string, not by its
                    // URL.
                    webView.load(Integer.toString(info.getIndex()));
                }
                webView.hideBookmarks();
            }
        });
    }


    public QPointF getDialogPosition() {
        // Places the dialog so its bottom edge meets the bottom of the screen, e.g. screen height
        // 480 and panel height 200 give y = 280.
        double yPos = KUtils.getScreenSize().height() - bookmarks.getSize().height();
        return new QPointF(0.0, yPos);
    }


    public boolean isOpen() {
        return open;
    }


    public QColor getFogColor() {
        return KSkinManager.getColor("Defaults", "Fog");
    }
}
