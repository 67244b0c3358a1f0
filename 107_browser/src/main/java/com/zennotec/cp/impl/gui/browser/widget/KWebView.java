/*
 * Builds a fixed-size browser widget that stacks a web view, custom scrollbars, a close button and
 * a graphics scene. The scene holds a footer control panel with back, forward, bookmarks, scale
 * and refresh/stop buttons, plus a bookmarks flyout. Page-load signals from the web view update
 * the refresh button's progress fill, the shadow, the zoom, the history buttons and the
 * BrowserListener callbacks. A shared stopped flag, set by navigation calls, changes how the next
 * finished load is reported. Bookmarks come from a properties file, and loading a numeric url
 * picks a bookmark and queues a thumbnail capture written as PNG files.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BookmarkInfo;
import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KGraphicsView;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KPushButtonPanel;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QPixmapCache;
import com.trolltech.qt.gui.QSizePolicy;
import com.trolltech.qt.gui.QWidget;
import com.trolltech.qt.webkit.QWebFrame;
import com.trolltech.qt.webkit.QWebHistory;
import com.trolltech.qt.webkit.QWebPage;
import com.trolltech.qt.webkit.QWebSettings;
import com.trolltech.qt.webkit.QWebView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * WebView content and control panel for KBrowser
 *
 * Listeners are notified in response to significant events
 * or on user actions performed within the web page or panel.
 *
 */
public class KWebView extends QWidget
{
    /**
     * Read from the system property when each instance is created and false unless it is set to
     * "true". It chooses between KBrowserScrollHandler and ScrollControl in the constructor, so
     * exactly one of scrollHandler and scrollControl is non-null.
     */
    private boolean ENABLE_SCROLLING = Boolean.getBoolean("bje.cp.browser.scroll");
    
    /**
     * Bookmark whose thumbnails are still to be captured. The triggerSaveTumbnails methods set it,
     * and saveTumbnails clears it after writing the files.
     */
    private BookmarkInfo bookmark = null;
    QPointF last;
    
    QSize viewportSize;
    QWebView webView;
    ScrollBar vScrollBar;
    ScrollBar hScrollBar;
    QTimer scrollbarTimer;
    private QTimer thumbnailTimer;
    BrowserListener listener;
    private boolean closing;

    private KPushButton backButton;
    private KPushButton fwdButton;
    private KPushButton scaleButton;
    private KPushButtonPanel refreshButton;
    /**
     * True from loadStarted until loadFinished. The refresh button uses it to choose between stop
     * and reload.
     */
    private boolean loading;
    /**
     * Set by back, forward, reload, stop, urlChanged and linkClicked, and cleared at the end of
     * each loadFinished, so it affects only the next finished load.
     */
    private boolean stopped = false;
    String userAgent;

    private CloseButton closeButton;

    private QUrl ABOUT_BLANK = new QUrl("about:blank");
    /**
     * Stays false until the first finished load clears the history. This keeps the back button
     * disabled for the first page. closing() resets it so the next session starts with empty
     * history again.
     */
    private boolean isHistoryClearedOnce = false;

    ScrollControl scrollControl;

    /**
     * Cleared when a link is clicked together with hiding the scrollbars.
     */
    boolean scrollControlShow;

    /**
     * Constructor of KWebView
     */
    public KWebView(boolean is9inch)
    {
        this(is9inch, null,null);
    }
    public KWebView(boolean is9inch, BrowserListener listener,String bookmarksPath)
    {
        // The widget takes the whole scene size from KWebViewMetrics, while the web view later
        // gets only the smaller viewport size.
        int ww=(int)KWebViewMetrics.getSceneSize().width();
        int hh=(int)KWebViewMetrics.getSceneSize().height();
        
        setFixedSize(ww,hh);
        move(0,0);
        
        setStyleSheet("background:transparent;");
        
        setAttribute(Qt.WidgetAttribute.WA_TranslucentBackground);
        
        // Runs before bookmarksPanel exists, so it is called with preload false and only fills the
        // bookmarks array that the BookmarksPanel below receives.
        loadBookmarks(bookmarksPath,false);
        
        this.listener=listener;
        viewportSize = new QSize(KWebViewMetrics.getViewPortWidth(),KWebViewMetrics.getViewPortHeight());
        
        createWebView();

        closeButton = new CloseButton(this);
        closeButton.setIcon(KSkinManager.getImage("06", "102").getFrame(1));
        closeButton.released.connect(this, "closeClicked()");
        closeButton.setFocusPolicy(Qt.FocusPolicy.NoFocus);

        shadow = new Shadow(this);
        vScrollBar = new ScrollBar(this, true, viewportSize.height());
        
        vScrollBar.setFocusPolicy(Qt.FocusPolicy.NoFocus);
        QRect bounds=KWebViewMetrics.getVScrollbarBounds();
        
        vScrollBar.setGeometry(bounds);

        hScrollBar = new ScrollBar(this, false, viewportSize.width());
        bounds=KWebViewMetrics.getHScrollbarBounds();

        hScrollBar.setGeometry(bounds);
        hScrollBar.setFocusPolicy(Qt.FocusPolicy.NoFocus);

        // Runs before scrollbarTimer and scrollControl are created, so hideScrollbars has to check
        // those fields for null.
        hideScrollbars();

        scrollbarTimer = new QTimer();
        scrollbarTimer.timeout.connect(this, "hideScrollbars()");
        // A repeating timer whose timeout hides the scrollbars and scroll control. It uses 1 s
        // with kinetic scrolling, and otherwise the bubbles timeout property, which defaults to
        // 5000 ms.
        scrollbarTimer.setInterval(
                ENABLE_SCROLLING ? 1000: Integer.getInteger("bje.cp.bubbles.active.timeout", 5000));

        scrollbarTimer.setSingleShot(false);

        // Repeats every 5 s while a thumbnail is pending so that a capture happens during long
        // loads. saveTumbnails stops it on its first successful pass.
        thumbnailTimer = new QTimer();
        thumbnailTimer.timeout.connect(this, "saveTumbnails()");
        thumbnailTimer.setInterval(5000);
        thumbnailTimer.setSingleShot(false);

        if(ENABLE_SCROLLING)
        {
            scrollHandler=new KBrowserScrollHandler(this);
        }
        graphicsView = new QGraphicsView(this);
        graphicsView.setObjectName("BJE3.0 Splashscreen");
        graphicsView.setFocusPolicy(Qt.FocusPolicy.NoFocus);
        graphicsView.lower(); // stays below the browser until the bookmarks are shown
        // The scene covers the full widget area so that the footer controls and the bookmarks
        // flyout can be drawn over the web view when graphicsView is raised.
        scene = new MouseReportingScene(this,
                new QRectF(0,0,KWebViewMetrics.getSceneSize().width(), KWebViewMetrics.getSceneSize().height()),
                listener);


        graphicsView.setScene(scene);
        graphicsView.setVerticalScrollBarPolicy(Qt.ScrollBarPolicy.ScrollBarAlwaysOff);
        graphicsView.setHorizontalScrollBarPolicy(Qt.ScrollBarPolicy.ScrollBarAlwaysOff);
        graphicsView.setFrameShape(QFrame.Shape.NoFrame);
        KGraphicsView.initView(graphicsView);

        graphicsView.setStyleSheet("background: transparent");
        scene.setBackgroundBrush(new QBrush(QColor.transparent));
        
        controls = new KControlPanel("browser-buttons-panel", false);
        
        // Places the footer directly below the viewport, across the full screen width and with the
        // metrics' footer height.
        controls.setBounds(0, KWebViewMetrics.getViewPortHeight(), KUtils.getScreenSize().width(), KWebViewMetrics.getFooterHeight());

        controls.setFunctionLineHeight(1);
        controls.setFunctionLineColor(KSkinManager.getColor("PushButton", "Function Line Default"));
        scene.getContentPane().add(controls);

        if(!ENABLE_SCROLLING)
        {
            scrollControl=new ScrollControl(this,listener);
            scrollControl.setFocusPolicy(Qt.FocusPolicy.NoFocus);
            scrollControl.hide();
        }
        // Each button takes the next slot index from getControlButtonBounds, giving slots 0 to 4
        // in the order back, forward, bookmarks, scale, refresh.
        int i=0;
        backButton = new KPushButton("", false, true, KPushButton.LONG_PRESS_TIMEOUT);
        // Disabled until a finished load or showWebView reports that the history allows going
        // back.
        backButton.setEnabled(false);
        backButton.setRounded(KWebViewMetrics.getArcRadius());
        backButton.setBounds(KWebViewMetrics.getControlButtonBounds(i++));

        backButton.setIcon(KSkinManager.getImage("06", "100"));

        backButton.addKActionListener(new KActionListener()
        {
            @Override
            public void risingEdge(KAction action)
            {
                // Do nothing
            }

            @Override
            public void releasedShort(KAction action)
            {
                if (listener != null) listener.mouseRelease(true);
                back();
            }

            @Override
            public void releasedLong(KAction action)
            {
                // A long release acts like a short one. The same pattern is used for every footer
                // button.
                releasedShort(action);
            }

            @Override
            public void longPress(KAction action)
            {
                // Do nothing
            }
        });
        controls.add(backButton);

        fwdButton = new KPushButton("", false, true, KPushButton.LONG_PRESS_TIMEOUT);
        fwdButton.setEnabled(false);
        fwdButton.setRounded(KWebViewMetrics.getArcRadius());
        fwdButton.setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        

        fwdButton.setIcon(KSkinManager.getImage("06", "101"));

        fwdButton.addKActionListener(new KActionListener()
        {
            @Override
            public void risingEdge(KAction action)
            {
                // Do nothing
            }

            @Override
            public void releasedShort(KAction action)
            {
                if (listener != null) listener.mouseRelease(true);
                forward();
            }

            @Override
            public void releasedLong(KAction action)
            {
                releasedShort(action);
            }

            @Override
            public void longPress(KAction action)
            {
                // Do nothing
            }
        });
        controls.add(fwdButton);

        bookmarksButton = new KPushButton("", false, true, KPushButton.LONG_PRESS_TIMEOUT);
        bookmarksButton.setRounded(KWebViewMetrics.getArcRadius());
        bookmarksButton.setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        

        bookmarksButton.setIcon(KSkinManager.getImage("06", "050").getFrame(1));

        bookmarksButton.addKActionListener(new KActionListener()
        {
            @Override
            public void risingEdge(KAction action)
            {
                // Do nothing
            }

            @Override
            public void releasedShort(KAction action)
            {
                if (listener != null) listener.mouseRelease(true);
                showBookmarks();
                
                repaint();
            }

            @Override
            public void releasedLong(KAction action)
            {
                releasedShort(action);
            }

            @Override
            public void longPress(KAction action)
            {
                // Do nothing
            }
        });
        controls.add(bookmarksButton);

        scaleButton = new KPushButton("", false, true, KPushButton.LONG_PRESS_TIMEOUT);
        scaleButton.setRounded(KWebViewMetrics.getArcRadius());
        scaleButton.setBounds(KWebViewMetrics.getControlButtonBounds(i++));
            

        scaleButton.setIcon(KSkinManager.getImage("06","054"));
        
        scaleButton.setData(0,"100"); // "100" while fitted, "fit" while at 100%

        scaleButton.addKActionListener(new KActionListener()
        {
            @Override
            public void risingEdge(KAction action)
            {
                // Do nothing
            }

            @Override
            public void releasedShort(KAction action)
            {
                if (listener != null) listener.mouseRelease(true);

                // When the data is "100", pressing switches to a zoom factor of 1.0 with autofit
                // off. Otherwise it switches back to fit-to-width with autofit on. loadFinished
                // reapplies the chosen mode on each page.
                if("100".equals(scaleButton.data(0)))
                {
                    scaleButton.setIcon(KSkinManager.getImage("06","053"));
                    setAutofit(false);
                    zoom(1.0);
                    scaleButton.setData(0, "fit");
                }
                else
                {
                    scaleButton.setIcon(KSkinManager.getImage("06", "054"));
                    setAutofit(true);
                    // -1.0 is the value that zoom0 treats as fit-to-width, not a real zoom factor.
                    zoom(-1.0);
                    scaleButton.setData(0, "100");
                }
            }

            @Override
            public void releasedLong(KAction action)
            {
                releasedShort(action);
            }

            @Override
            public void longPress(KAction action)
            {
                // Do nothing
            }
        });
        controls.add(scaleButton);

        refreshButton = new ControlProgressButton(this);

        refreshButton.setRounded(KWebViewMetrics.getArcRadius());
        refreshButton.setFunctionLineHeight(0);
        refreshButton.setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        

        refreshButton.setRounded(3);

        // Small initial fill width, which loadProgress and loadFinished overwrite once a load
        // runs.
        refreshButton.setProgress(5);
        refreshButton.setPushButtonIcon(0, KSkinManager.getImage("06", "117"));
        refreshButton.setProgressFill(KSkinManager.getColor("ControlFrame", "Progress Color"));
        refreshButton.addKActionListener(new KActionListener()
        {
            @Override
            public void risingEdge(KAction action)
            {
                // Do nothing
            }

            @Override
            public void releasedShort(KAction action)
            {
                if (listener != null) listener.mouseRelease(true);
                // The same button acts as stop during a load and as reload otherwise. Both paths
                // set stopped, so the interrupted or repeated load is reported as finished
                // successfully.
                if(loading)
                    stop();
                else
                    reload();
            }

            @Override
            public void releasedLong(KAction action)
            {
                releasedShort(action);
            }

            @Override
            public void longPress(KAction action)
            {
                // Do nothing
            }
        });
        controls.add(refreshButton);

        // Receives the bookmarks array as it is at this point, which is null when no bookmarks
        // path was given.
        bookmarksPanel = new BookmarksPanel(this,bookmarks);
        bookmarksFlyout = new BookmarksFlyout(this, bookmarksPanel);
        
    }
    /**
     * Shows the web view and refreshes the history navigation buttons.
     */
    public void showWebView()
    {
        closing = false;

        QWebHistory history = webView.history();
        // Clears the history on each show until the first load has finished, so stale entries from
        // a previous session cannot enable the back button.
        if(!isHistoryClearedOnce) history.clear();

        backButton.setEnabled(history.canGoBack());
        fwdButton.setEnabled(history.canGoForward());

        hideScrollbars();
        
        super.show();
    }

    public void updateSelectedBookmark(String url)
    {
        bookmarksFlyout.updateSelectedBookmark(url);
    }

    public void createWebView()
    {
        // The second argument passes this widget to the kinetic-scroll view so it can call back
        // into it for scrolling.
        webView = new KineticScrollWebView(this, this);
        webView.setFocusPolicy(Qt.FocusPolicy.NoFocus);
        webView.setStyleSheet("background: white");
        webView.resize(viewportSize);

        
        webView.setPage(new UserAgentPage(this, webView));
        // With all links delegated, clicks do not navigate by themselves. They raise linkClicked,
        // which sets stopped and loads the url itself.
        webView.page().setLinkDelegationPolicy(QWebPage.LinkDelegationPolicy.DelegateAllLinks);
        webView.page().setViewportSize(viewportSize);
        // The frame's own scrollbars are switched off because the custom ScrollBar widgets take
        // their place.
        webView.page().mainFrame().setScrollBarPolicy(Qt.Orientation.Horizontal,Qt.ScrollBarPolicy.ScrollBarAlwaysOff);
        webView.page().mainFrame().setScrollBarPolicy(Qt.Orientation.Vertical, Qt.ScrollBarPolicy.ScrollBarAlwaysOff);

        webView.page().loadStarted.connect(this, "loadStarted()");
        webView.page().loadFinished.connect(this, "loadFinished(boolean)");
        webView.page().loadProgress.connect(this, "loadProgress(int)");
        webView.titleChanged.connect(this, "titleChanged(String)");
        webView.urlChanged.connect(this, "urlChanged(QUrl)");
        webView.linkClicked.connect(this, "linkClicked(QUrl)");
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent=userAgent;
    }

    public void showBookmarks()
    {
        // Raising the graphics view lets the flyout draw above the web view. hideBookmarks lowers
        // it again so the page receives input.
        graphicsView.raise();
        bookmarksFlyout.openAnimated(this);
    }

    public void hideBookmarks()
    {
        bookmarksFlyout.closeAnimated();
        graphicsView.lower();
    }

    public void setBrowserListener(BrowserListener listener)
    {
        this.listener=listener;
    }

    public void setProxy(String host, int port, String exclusions)
    {
        KWebViewProxyFactory factory = new KWebViewProxyFactory(host, port, exclusions);
        // Every request made by this page's network manager goes through the factory built from
        // the host, port and exclusion list.
        webView.page().networkAccessManager().setProxyFactory(factory);
    }

    public void load(String url)
    {
        if(webView==null)
            return;
        if(url==null)
            return;
        
        closing = false;
        
        // A non-numeric url other than "about:blank" sets the index to -1. "about:blank" keeps the
        // default 1, so when at least one bookmark exists it is replaced by bookmark 1's url.
        int bookmarkIndex = 1; // Load bookmark 1 by default
        
        // a numeric url selects a bookmark
        try
        {
            bookmarkIndex=Integer.parseInt(url);            
        }
        catch(Exception e)
        {
            if(!url.equals("about:blank"))
                bookmarkIndex=-1;
        }
        
        if (bookmarkIndex > 0 && bookmarks!=null && bookmarks.length>= bookmarkIndex)
        {
            triggerSaveTumbnails(bookmarkIndex);

            url = bookmarks[bookmarkIndex-1].getUrl();
            IconManager.getIconLocation(KSkinManager.getUserImageFolderPath(),url, bookmarkIndex, true);
            KWebViewMain.sendEvent("bookmark " + bookmarkIndex);
        }
        
        if (!url.equals("about:blank") && !url.startsWith("http://") && !url.startsWith("https://"))
        {
            url = "http://" + url;
        }
        
        updateSelectedBookmark(url);

        
        // stop any pending load before starting the new one
        webView.stop();

        System.err.println("%% webview.load( '" + url + "' )...");
        
        webView.load(new QUrl(url));

    }

    public void resize(int x,int y,int w,int h)
    {
        setGeometry(x,y,w,h);
        // Keeps the page viewport in step with the new widget geometry so the layout uses the new
        // width and height.
        webView.page().setViewportSize(new QSize(w,h));
    }

    protected void closeClicked()
    {
        // Setting closing first makes loadStarted, loadProgress and titleChanged ignore the
        // signals raised while the browser shuts down.
        closing = true;
        if (listener != null) listener.mouseRelease(true);
        
        listener.close();
    }

    protected void loadStarted()
    {
        // Ignored while closing, so the blank page loaded on close neither sets loading nor starts
        // the thumbnail timer.
        if(closing) return;

        loading = true;
        if(bookmark != null && bookmark.getSaveThumbs())
        {
              // Repeated captures while the page loads let a thumbnail exist even if the load
              // never finishes. Only bookmarks that ask for thumbnails start the timer.
              thumbnailTimer.start();
        }

        shadow.hide();
        refreshButton.setPushButtonIcon(0, KSkinManager.getImage("06", "117"));

        listener.loadingStarted();
    }

    protected void loadFinished(boolean ok)
    {
        // Unlike the other load handlers, this one does not check closing, so it also runs for
        // loads that finish during shutdown.
        loading = false;

        showShadow();
        // Captures the final page for any bookmark still pending. If the timer already captured
        // it, the bookmark is null and nothing happens.
        saveTumbnails();

        // Reapplies the scale mode to each new page: fit-to-width when autofit is on, otherwise a
        // factor of 1.
        zoom(autofit?-1:1);

        refreshButton.setPushButtonIcon(0, KSkinManager.getImage("06", "116"));
        refreshButton.setProgress(0);

        if(!isHistoryClearedOnce)
        {
            webView.history().clear();
            isHistoryClearedOnce = true;
        }

        backButton.setEnabled(webView.history().canGoBack());
        fwdButton.setEnabled(webView.history().canGoForward());

        // The stopped flag is set by back, forward, reload, stop, link clicks and url changes.
        // While it is set, the selected bookmark is left unchanged and the finished load is
        // reported as a success, as the browser wrapper reports an interrupted load.
        // The loadFinished signal passes true when the page loaded successfully.
        if(ok == true && stopped == false)
            updateSelectedBookmark(getUrl());

        listener.loadingFinished(ok || stopped);

        stopped = false; //reset the state
    }

    public boolean isLoading()
    {
        return loading;
    }

    protected void loadProgress(int progress)
    {
        if(closing) return;

        listener.loadingStatus(progress);
        // The fill width scales linearly with the button width. For a 120 px button at 50 % it is
        // 120 * 50 / 100 = 60 px, and the multiplication happens before the integer division.
        refreshButton.setProgress((int)refreshButton.getWidth() * progress / 100);

        showShadow();
    }

    protected void titleChanged(String title)
    {
        if(closing) return;

        if (bookmark != null && title != null && title.length() > 0)
        {
            listener.pageTitleChanged(bookmark.getIndex(),title);
        }
    }

    protected void urlChanged(QUrl url)
    {
        stopped = true;  //the client can call reload() which will cause urlChanged
    }

    protected void linkClicked(QUrl url)
    {
        stopped = true;
        scrollControlShow = false;
        hideScrollbars();
        webView.load(url);
        if (listener != null) listener.mouseRelease(true);
    }

    private void updateScrollbars()
    {
        QSize size = webView.page().mainFrame().contentsSize();
        QPoint pos = webView.page().mainFrame().scrollPosition();
        // The sizes are read now, but the scrollbar widgets are updated later on the Qt event loop
        // through the runnable.
        QCoreApplication.invokeLater(new ScrollbarsUpdateRunnable(this, size, pos));
    }

    final void showScrollbars()
    {
        updateScrollbars();

        // Stops the hide countdown while the bars are shown. A bar appears only when the content
        // exceeds the widget size in that direction.
        scrollbarTimer.stop();

        QSize contentSize=webView.page().mainFrame().contentsSize();

        if (contentSize.height() > height())
        {
            vScrollBar.show();
        }

        if (contentSize.width() > width())
        {
            hScrollBar.show();
        }
    }

    protected void hideScrollbars()
    {
        if(vScrollBar != null) vScrollBar.hide();
        if(hScrollBar != null) hScrollBar.hide();
        if(scrollControl != null)
        {
            scrollControl.hide(); 
        }
        if(scrollbarTimer != null) scrollbarTimer.stop();
    }

    final boolean hasVisibleScrollbar()
    {
        QSize contentSize = webView.page().mainFrame().contentsSize();
            
        // Compares against the fixed viewport size rather than the widget size, so content larger
        // in either direction counts.
        return contentSize.height() > viewportSize.height() || contentSize.width() > viewportSize.width();
    }
    
    private Shadow shadow;

    private void showShadow()
    {
        // Shown only for pages taller than the viewport. It is hidden again in loadStarted and
        // closing, not here.
        if(webView.page().mainFrame().contentsSize().height() > webView.page().viewportSize().height())
            shadow.show();
    }

    BookmarksPanel bookmarksPanel;
    private BookmarksFlyout bookmarksFlyout;
    private QGraphicsView graphicsView;

    /**
     * {@inheritDoc}
     */
    @Override
    public QSize sizeHint()
    {
        // Sets a fixed size policy on every call and reports the viewport size, not the larger
        // scene size.
        setSizePolicy(new QSizePolicy(QSizePolicy.Policy.Fixed, QSizePolicy.Policy.Fixed));
        return viewportSize;
    }

    /**
     * Resets the view when the browser is closed: hides the bookmarks and
     * scrollbars, loads a blank page and clears history and caches.
     */
    public void closing()
    {
        System.err.println("%% closing() : Mem [total:"      + Runtime.getRuntime().totalMemory()
                                     + ", free:"    + Runtime.getRuntime().freeMemory() + "]");

        hideBookmarks();
        hideScrollbars();
        backButton.setEnabled(false);
        fwdButton.setEnabled(false);
        refreshButton.setProgress(0);
        
        shadow.hide();

        System.err.println("%% closing() : webview.setUrl( 'about:blank' )...");

        // Loading the blank page releases the old page's content before the history and caches are
        // cleared.
        webView.page().mainFrame().setUrl(ABOUT_BLANK);

        webView.history().clear();
        
        QPixmapCache.clear();
        QWebSettings.clearMemoryCaches();
        QWebSettings.clearIconDatabase();

        // Lets the next load or showWebView clear the history again, so the blank page does not
        // become a back entry.
        isHistoryClearedOnce = false;
        
        System.gc();
        System.gc();
        
        System.err.println("%% after closing() Mem [total:"      + Runtime.getRuntime().totalMemory()
                                     + ", free:"    + Runtime.getRuntime().freeMemory() + "]");
    }
    
    public void back()
    {
        // Set before navigating so that loadFinished leaves the selected bookmark unchanged and
        // reports the load as finished.
        stopped = true;
        webView.back();
    }
    
    public void forward()
    {
        stopped = true;
        webView.forward();
    }

    public synchronized void triggerSaveTumbnails(int bookmarkIndex)
    {
        // bookmarkIndex is 1-based and must lie between 1 and bookmarks.length. load checks this
        // before calling.
        bookmark = bookmarks[bookmarkIndex - 1];
    }

    public synchronized void triggerSaveTumbnails(BookmarkInfo bookmark)
    {
        this.bookmark = bookmark;
    }

    /**
     * Synchronized with both trigger methods so the pending bookmark cannot change during a
     * capture.
     */
    private synchronized void saveTumbnails()
    {
        if(bookmark == null) return; // nothing pending or already saved

        if(thumbnailTimer.isActive())
            thumbnailTimer.stop();
        
        QSize viewportSize = webView.page().viewportSize();
        
        QSize contentsSize = webView.page().mainFrame().contentsSize();
        
        QSizeF tumbSize = GUIConstants.getControlFrameSize(4, 1);
        
        // Keeps the page width and chooses the height from the aspect ratios. With a 200x100 frame
        // (ratio 2) and 1000x3000 content (ratio 0.33), the else branch makes a 1000x500 pixmap,
        // which captures only the top of the page. Content wider than the frame ratio keeps its
        // full height.
        double tumbRatio = tumbSize.width() / tumbSize.height();
        double contentRatio = ((double) contentsSize.width() / (double) contentsSize.height());
        
        QPixmap pixmap = null;
        if (contentRatio > tumbRatio)
        {
            pixmap = new QPixmap(contentsSize.width(), (int)(contentsSize.width() / contentRatio));
        }
        else
        {
            pixmap = new QPixmap(contentsSize.width(), (int)(contentsSize.width() / tumbRatio));
        }

        // Zero-sized content gives a null pixmap, so the method returns while the bookmark is
        // still pending and the timer is already stopped. The next loadFinished tries again.
        if (pixmap.isNull()) return;
        
        QPainter painter = new QPainter(pixmap);
        
        // Temporarily widens the viewport to the full content size so the render covers the whole
        // page, then restores it for display.
        webView.page().setViewportSize(contentsSize);
        webView.page().mainFrame().render(painter);
        painter.end();
        webView.page().setViewportSize(viewportSize);

        // Each of sizes 2, 3 and 4 is written only if the bookmark asks for it.
        if(bookmark.getSaveThumbSize((byte) 2))
            saveTumb(pixmap, 2, bookmark.getIndex());
        if(bookmark.getSaveThumbSize((byte) 3))
            saveTumb(pixmap, 3, bookmark.getIndex());
        if(bookmark.getSaveThumbSize((byte) 4))
            saveTumb(pixmap, 4, bookmark.getIndex());

        pixmap.dispose();
        painter.dispose();

        bookmark = null;
    }

    private void saveTumb(QPixmap pixmap, int size, int bookmarkIndex)
    {
        QSizeF tempSize = GUIConstants.getControlFrameSize(4, 1);
        // Scales the capture to the size-4 frame, stretching it if the aspect ratios differ.
        // Smaller sizes are then cut from its top-left corner instead of being scaled again.
        QPixmap tempTumb = pixmap.scaled((int)tempSize.width(), (int)tempSize.height());

        // Files are named bookmark<index>_<size>.png, for example bookmark3_2.png for bookmark 3
        // at size 2, and a new capture overwrites the old file.
        String filename = KSkinManager.getUserImageFolderPath() + "/bookmark" + bookmarkIndex + "_" + size + ".png";

        if( size == 4)
        {
            tempTumb.save(filename);
            tempTumb.dispose();
            return;
        }
        
        QSizeF tumbSize = GUIConstants.getControlFrameSize(size, 1);
        QPixmap tumb = tempTumb.copy(0, 0, (int)tumbSize.width(), (int)tumbSize.height());

        tumb.save(filename);
        tumb.dispose();
    }

    public void zoom(double zoomFactor)
    {
        // Widget and page calls must run on the Qt main thread, so calls from other threads are
        // posted to the event loop as a ZoomRunnable and run later.
        if(KUtils.isQTMainThread())
            zoom0(zoomFactor);
        else
        {
            QCoreApplication.invokeLater(new ZoomRunnable(this, zoomFactor));
        }
    }

    final void zoom0(double zoomFactor)
    {
        boolean fit = (zoomFactor == -1.0);

         if (fit)
        {
            scaleButton.setIcon(KSkinManager.getImage("06", "054"));

            // width of the content at zoom factor 1
            double contentWidth = webView.page().mainFrame().contentsSize().width() / webView.zoomFactor();
            if (contentWidth > viewportSize.width())
            {
                double zf = (viewportSize.width()-1)/contentWidth;
                webView.setZoomFactor(zf);
            }

            if(scrollControl != null)
            {
                // At fit-to-width there is nothing to pan horizontally, so both side-scroll
                // buttons are disabled.
                scrollControl.setButtonEnabled(0, false);
                scrollControl.setButtonEnabled(1, false);
            }
        }
        else
        {
            webView.setZoomFactor(zoomFactor);
            scaleButton.setIcon(KSkinManager.getImage("06", "053"));
            if(scrollControl != null)
            {
                QSize contentsSize = webView.page().mainFrame().contentsSize();
                if(contentsSize.width() > viewportSize.width())
                {
                    QPoint pos = webView.page().mainFrame().scrollPosition();
                    // Button 0 is enabled when there is content to the left and button 1 when
                    // there is content to the right. For 1000 px content, a 640 px viewport and x
                    // = 400, button 0 is on and button 1 is off, because 400 + 640 is not below
                    // 1000.
                    scrollControl.setButtonEnabled(0, pos.x() > 0);
                    scrollControl.setButtonEnabled(1, (pos.x() + viewportSize.width() < contentsSize.width()));
                    if(scrollControl.isVisible()) showScrollbars();
                }
                else
                {
                    scrollControl.setButtonEnabled(0, false);
                    scrollControl.setButtonEnabled(1, false);
                }
            }
        }
    }

    public void reload()
    {
        stopped = true;
        
        // Blocks until the ReloadRunnable has run on the Qt thread. stopped is set first so the
        // resulting loadFinished reports success.
        QCoreApplication.invokeAndWait(new ReloadRunnable(this));
    }

    public String getUrl()
    {
        if (webView == null) return "";
        return webView.url().toString();
    }

    public QSize getContentSize()
    {
        return webView.page().mainFrame().contentsSize();
    }

    public QPoint getScrollPosition()
    {
        return webView.page().mainFrame().scrollPosition();
    }

    public void restartScrollControlTimer()
    {
        if (scrollbarTimer.isActive())
        {
            // start() on a running timer restarts its countdown, so activity keeps the bars
            // visible. A stopped timer is left stopped.
            scrollbarTimer.start();
        }
    }
    
    public void scrollTo(int x, int y)
    {
        restartScrollControlTimer();
        
        QWebFrame webFrame = webView.page().mainFrame();

        QPoint scrollPosition = webFrame.scrollPosition();
        // The frame scrolls by a relative delta, so the new position becomes (-x, -y). From y =
        // 300, scrollTo(0, -500) scrolls by 200 and ends at 500.
        int dy=-(scrollPosition.y()+y);
        int dx =-(scrollPosition.x()+x);
        webFrame.scroll(dx,dy);
        // The custom scrollbars are updated after the scroll takes effect, on a later event-loop
        // pass.
        QCoreApplication.invokeLater(new ScrollPositionUpdateRunnable(this, webFrame));
    }


    public void stop()
    {
        stopped = true;
        
        QCoreApplication.invokeAndWait(new StopLoadingRunnable(this));
    }

    public void setAutofit(boolean autofit)
    {
        this.autofit = autofit;
    }

    boolean mousePress;
    boolean initMouseMove;
    boolean mouseMove;
    long lastMoveEvent;

    static class ControlProgressButton extends KPushButtonPanel
    {
        /**
         * Kept for the owning view, though the shown constructor only stores it.
         */
        private final KWebView owner;

        public ControlProgressButton(KWebView owner)
        {
            super(1);
            this.owner = owner;

            // The panel holds one button, and it uses the same long-press time as the other footer
            // buttons.
            buttons[0].setLongPushTime(KPushButton.LONG_PRESS_TIMEOUT);
            buttons[0].setHighlighted(false);
        }
    }
    
    public boolean event(QEvent event)
    {
        // On platforms other than Linux, each Move event reports the widget's new position to the
        // listener. Every event is still passed on to QWidget.
        if(!KUtils.isLinux())
        {
            QEvent.Type type = event.type();
            if (type.equals(QEvent.Type.Move) && listener != null)
            {
                listener.move(geometry().x(), geometry().y());
            }
        }
        return super.event(event);
    }

    private KScene scene;
    private KControlPanel controls;
    private KPushButton bookmarksButton;
    /**
     * Null when no bookmarks path was given, otherwise an array of at most 20 entries in file
     * order.
     */
    BookmarkInfo[] bookmarks;
    KBrowserScrollHandler scrollHandler;
    boolean autofit = true;

    public void loadBookmarks(String path,boolean preloadBookmarksList)
    {
        // Returns without touching bookmarks, so a null or empty path leaves the previous array,
        // which is null on first construction.
        if (path == null || path.length() <= 0) return;

        Properties bookmarksProperties = new Properties();
        try
        {
            // A missing or unreadable file leaves the properties empty, which produces an empty
            // bookmarks array below.
            bookmarksProperties.load(new FileInputStream(path));
        }
        catch(IOException e)
        {

        }

        Vector tmpBookmarks = new Vector();
        if (bookmarksProperties.size() > 0)
        {
            // Entries are read from index 1 up to 20 and stop at the first missing index, so a gap
            // hides any later entries.
            for (int i = 1; i <= 20; i++)
            {
                BookmarkInfo bookmark = BookmarkInfo.fromProperties(bookmarksProperties, i);
                if(bookmark == null)
                    break;

                tmpBookmarks.add(bookmark);
            }

            bookmarks = new BookmarkInfo[tmpBookmarks.size()];
            tmpBookmarks.toArray(bookmarks);

            // Refreshes the visible list on the Qt thread only after the panel exists and has not
            // been disposed, and blocks until the refresh has run.
            if (preloadBookmarksList && bookmarksPanel!=null && !bookmarksPanel.isDisposed())
            {
                QCoreApplication.invokeAndWait(new BookmarksUpdateRunnable(this));
            }
        }
        else
            bookmarks = new BookmarkInfo[0];
    }
}
