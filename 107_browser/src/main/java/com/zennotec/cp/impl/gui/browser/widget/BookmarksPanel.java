/*
 * Builds the bookmarks panel: a control line with a close button on top and, beneath it, a
 * one-column list whose cells are BookmarkComponents created from the bookmark array. Choosing a
 * row stores its index and closes the enclosing animated dialog, which then reads the choice once
 * through getSelectedBookmark. updateSelectedIndex marks the row that matches the current page,
 * and updateBookmarks or a change of text direction rebuilds the list. Painting happens only on
 * the Qt main thread with a live viewport; otherwise the panel is flagged for a later update.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BookmarkInfo;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.dialogs.KAnimatedDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.webkit.QWebSettings;

public class BookmarksPanel extends KPanel {

    private KList list;
    private BookmarkInfo[] bookmarks;
    /**
     * Row index of the bookmark chosen in the list, or -1 when no choice is pending;
     * getSelectedBookmark resets it.
     */
    private int selectedBookmark;
    private KWebView webView;


    public BookmarksPanel(final KWebView webView, BookmarkInfo[] bookmarks) {
        super("bookmarks-panel", false);
        this.webView = webView;
        this.bookmarks = bookmarks;
        selectedBookmark = -1;

        // Set before the list is filled, because each BookmarkComponent looks up its favicon in
        // the WebKit icon database when it is created.
        QWebSettings.setIconDatabasePath(KSkinManager.getUserImageFolderPath());
        setZValue(25.0);
        // The panel height is the control line plus the list, and the list is placed at y =
        // control line height below it.
        int height = KWebViewMetrics.getControlLineHeight() + KWebViewMetrics.getListHeight();
        setSize(KUtils.getScreenSize().width(), height);

        KPanel controlLine = new KPanel();
        controlLine.setBounds(0.0, 0.0, KUtils.getScreenSize().width(),
                    KWebViewMetrics.getControlLineHeight());
        controlLine.setBackground(KSkinManager.getLinearGradient("ControlFrame",
                "Background", 0, 0, 0, KWebViewMetrics.getControlLineHeight()));

        KPushButton closeButton = new KPushButton("", true, false,
                KPushButton.LONG_PRESS_TIMEOUT);
        // The close button covers the whole control line, so a press anywhere on that line closes
        // the panel.
        closeButton.setBounds(controlLine.getBounds());
        closeButton.setIcon(KSkinManager.getImage("03", "053").getFrame(1));
        closeButton.addKActionListener(new KActionListener() {

            public void risingEdge(KAction action) {}

            // Reports a release inside the browser to the web view's listener, if one is set, then
            // closes the parent, which must be a KAnimatedDialog such as BookmarksFlyout; a long
            // release behaves the same.
            public void releasedShort(KAction action) {
                if (webView.listener != null)
                    webView.listener.mouseRelease(true);
                ((KAnimatedDialog)getParent()).closeAnimated();
            }

            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            public void longPress(KAction action) {}
        });
        controlLine.add(closeButton);
        add(controlLine);

        KListColumn[] columns = new KListColumn[1];
        columns[0] = new KListColumn("BOOKMARK");
        KListRenderer renderer = new KListRenderer(){

            // A new BookmarkComponent is built for each cell, so clearing and re-adding elements
            // recreates every row with current favicons and text direction.
            public KScrollableComponent getCellComponent(KList list, Object element, int column) {
                return new BookmarkComponent((BookmarkInfo)element);
            }

            public void updateCellComponent(KList list, Object element, int column, 
                    KScrollableComponent component) {
                BookmarkComponent item = (BookmarkComponent)component;
                item.setInnerBounds();
            }

            public boolean isVisibleHeader() {
                return false;
            }
        };

        list = new KList(columns, renderer, true);
        list.setBounds(0.0, KWebViewMetrics.getControlLineHeight(),
                KUtils.getScreenSize().width(), KWebViewMetrics.getListHeight());
        list.addElements(bookmarks);
        list.addKListActionListener(new KListActionListener() {

            public void selectionChanged(KList source, int row, int column, Object element, boolean value) {}

            // Highlighting a row counts as choosing it: the row index is stored and the dialog
            // closes, and the flyout's hide step then loads that bookmark.
            public void highlightChanged(KList source, int row, Object element) {
                if (webView.listener != null)
                    webView.listener.mouseRelease(true);
                selectedBookmark = row;
                ((KAnimatedDialog)getParent()).closeAnimated();
            }
        });
        add(list);
    }


    /**
     * Rebuilds the rows only if the user's right-to-left setting changed; the setting is refreshed
     * after the old value is read, which lets the comparison see the change.
     */
    void repaintBookmarks() {
        boolean prevProp = KUtils.isUserRightToLeft();
        KUtils.updateUserRightToLeft();
        if (prevProp != KUtils.isUserRightToLeft()) {
            list.removeAllElements();
            list.addElements(bookmarks);
        }
    }


    public void updateBookmarks(BookmarkInfo[] bookmarks) {
        this.bookmarks = bookmarks;
        list.removeAllElements();
        list.addElements(bookmarks);
    }


    /**
     * Returns the chosen bookmark at most once: the index is reset to -1, so a second call returns
     * null until a new row is chosen.
     */
    public BookmarkInfo getSelectedBookmark() {
        if (selectedBookmark != -1) {
            BookmarkInfo info = bookmarks[selectedBookmark];
            selectedBookmark = -1;
            return info;
        }
        return null;
    }


    public void updateSelectedIndex(String url) {
        if (url == null)
            url = webView.getUrl();

        int i;
        for (i = 0; i < bookmarks.length; i++) {
            if (url != null && (url.indexOf(bookmarks[i].getUrl()) != -1 ||
                    bookmarks[i].getUrl().indexOf(url) != -1)) {
                list.setSelectedRow(i);
                break;
            }
        }
        if (i == bookmarks.length)
            list.setSelectedRow(-1);
    }


    @Override
    protected void repaintRect(QRectF rect, boolean clearCache) {
        try {
            if (!KUtils.isQTMainThread())
                // cannot paint components
                // from non-qt threads
                return;

            if (isDisposed() || KUtils.getViewport() == null) {
                // Records that an update is due, since nothing can be drawn without a live panel
                // and a viewport.
                forUpdate=true;
                return;
            }
            
            // The rectangle is truncated to whole pixels for the viewport update.
            int xx = (int) rect.x();
            int yy = (int) rect.y();
            int ww = (int) rect.width();
            int hh = (int) rect.height();
            // clearCache also marks this panel's tree for update, so cached content is redrawn and
            // not only the area refreshed.
            if (clearCache) {
                if (KTest.DEBUG_UPDATE) System.out.println("..................................repaint :"+this);
                forUpdate=true;
                updateTree(this);
                KUtils.getViewport().update(xx, yy, ww, hh);
            }
            else {
                if (KTest.DEBUG_UPDATE) System.out.println("..................................position:"+this);
                KUtils.getViewport().update(xx,yy, ww, hh);
            }

        }
        catch (Throwable e) {
            // Errors are logged here and not rethrown, so a failed repaint does not reach the
            // caller.
            Logger.error("Exception in repaintRect!", e);
            if (KUtils.isDebugOn()) e.printStackTrace();
        }

    }


    @Override
    protected boolean shouldRepaint() {
        // Uses the same rule as repaintRect: nothing is painted without a live panel and a
        // viewport, and the pending update is recorded instead.
        boolean result = !isDisposed() && KUtils.getViewport() != null;
        if (!result)
            forUpdate = true;
        return result;
    }
}
