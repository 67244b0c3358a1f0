/*
 * Coordinates the web browser and bookmark screens through one lazily created instance. It owns a
 * main panel whose child 0 is a title and whose child 1 is the current view (the favourites list
 * or the in-panel browser view), plus two fullscreen overlays placed on the desktop's modal layer.
 * The browser and bookmarks applications each call their init method, which builds the shared
 * panel if needed, and setBrowserWrapper must supply the static browser before any page opens.
 * openPage activates the browser, sizes it and picks a view, while browser callbacks for loading,
 * title, history and scrolling are passed on to the views. The back, error and exit-fullscreen
 * paths deactivate the browser, restore pin-on-top and the screen saver, and return to favourites;
 * a one-shot timer shows an error dialog when a load does not finish in time, and deactivate tears
 * everything down.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.app.browser.impl.bookmark.BookmarkManager;
import com.zennotec.cp.app.browser.impl.bookmark.task.BookmarkIconSubtask;
import com.zennotec.cp.app.browser.impl.panels.BasicWebView;
import com.zennotec.cp.app.browser.impl.panels.BrowserFullScreenWithControlsView;
import com.zennotec.cp.app.browser.impl.panels.BrowserFullscreenNoControlsView;
import com.zennotec.cp.app.browser.impl.panels.BrowserView;
import com.zennotec.cp.app.browser.impl.panels.FavouritesView;
import com.zennotec.cp.app.browser.impl.task.NetworkSubtask;
import com.zennotec.cp.app.browser.impl.task.Observer;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.browser.BrowserWrapper;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.PLayeredPane;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Date;

/**
 * Manages different views.
 */
public class ViewManager implements Constants {
	
	/**
	 * Localization key for the title shown with the favourites list, re-applied each time the view
	 * returns to the bookmarks.
	 */
	private static final String RESOURCE_TITLE = "TITLE";
	
    /**
     * Single instance, created only by getManager.
     */
    private static ViewManager manager;
    /**
     * Static browser wrapper, also handed to guiListener; every method that calls it assumes
     * setBrowserWrapper has run.
     */
    private static BrowserWrapper browser;
    
    /**
     * Child 0 is the title and child 1, when present, is the visible view; switchPanel, reloadPage
     * and the scrollbar callbacks all rely on index 1.
     */
    private KPanel mainPanel;
    private KPageTitle title;
    
    private FavouritesView favouritesView;
    private BrowserView browserView;
    private BrowserFullScreenWithControlsView browserFullscreenControls;
    private BrowserFullscreenNoControlsView browserFullscreenNoControls;
    /**
     * Views that carry loading, back/forward and autofit controls; the callbacks loop over this
     * array, which exists only after initBrowserView.
     */
    private BasicWebView[] browserViewsWithControls = null;
    
    /**
     * True while a fullscreen overlay is shown; isFullscreenNoControls tells which of the two it
     * is.
     */
    private boolean isFullscreen = false;
    private boolean isFullscreenNoControls = false;
    /**
     * Set when the component is requested for RSS: a timeout then skips browser.stop, errors
     * trigger a full deactivate, and screen saver repositioning is skipped.
     */
    private boolean isFromRSS = false;
    
    private GUIEventListener guiListener;
    
    private Localizator webLocalizator;
    private Localizator bookmarkLocalizator;
    
    private BookmarkItem[] bookmarks;
    private BookmarkItem currentBookmark;
    
    private WarningDialogInfo warningInfo;
    private String dialogTitle, okButtonText, dialogMessage;
    
    /**
     * Static flag that makes deactivate run once; initMainPanel clears it when it builds a new
     * panel.
     */
    static boolean isDisposed = false;
    
    private BookmarksApplication bookmarkApp;
    private BrowserApplication browserApp;
    
    /**
     * One-shot load timeout, recreated with each new main panel and nulled by deactivate.
     */
    private Timer maxLoadingTimer;
    
    /**
     * Makes openPage use the no-controls fullscreen overlay; every path that leaves the browser
     * clears it.
     */
    private boolean dedicatedMode;
    private boolean activatePinOnTop;
    private boolean activateScreenSaver;
    
    private ViewManager() {
    }
    
    /**
     * The GUIEventListener is created here, once, with this instance.
     */
    public static ViewManager getManager() {
        if (manager == null) {
            manager = new ViewManager();
            manager.guiListener = new GUIEventListener(manager);
        }
        return manager;
    }
    
    private void initMainPanel() {
        // A live panel is reused, so both init methods can run in either order and the second one
        // only adds its own view.
        if (mainPanel != null && !mainPanel.isDisposed()) return;

        isDisposed = false;
        
        mainPanel = new KPanel(null, "Web Browser");
        mainPanel.setBounds(0, 0, 788, 346);
        title = new KPageTitle("", Insets.getInsets(2, 0, 9, 4));
        mainPanel.add(title);
        
        // The 60000 ms delay applies until loadingStarted sets it from configuration. On expiry it
        // stops the load (except in RSS mode) and shows the page error dialog.
        maxLoadingTimer = new Timer(60000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (!isFromRSS) {
					try {
						browser.stop();
					} catch (Exception e) {
						Logger.error("Error deactivating...", e);
					}
				}
				showErrorDialog("Error.Page");
			}
        });
        // Non-repeating, so one timed-out load gives one dialog.
        maxLoadingTimer.setRepeats(false);
    }
    
    public void initBrowserView(BrowserApplication anApp) {
        if (Logger.isDebugOn()) Logger.debug("init browser view");
        
        browserApp = anApp;
        webLocalizator = new Localizator(anApp);
        
        // Dialog texts are cached here, but showErrorDialog copies them only when it first builds
        // its dialog info.
        dialogTitle = webLocalizator.getLocalizationText("Error.Dialog.Title");
        okButtonText = webLocalizator.getLocalizationText("Button.OK");
        dialogMessage = webLocalizator.getLocalizationText("Error.Page");
        
        initMainPanel();
        // These views are built but not added; switchPanel and showFullScreenView place them when
        // a page opens.
        browserView = new BrowserView(guiListener, webLocalizator);
        browserFullscreenControls = new BrowserFullScreenWithControlsView(guiListener, webLocalizator);
        browserFullscreenNoControls = new BrowserFullscreenNoControlsView(guiListener, webLocalizator);
        
        browserViewsWithControls = new BasicWebView[] { browserView, browserFullscreenControls };
        
        activatePinOnTop = anApp.getBoolean("ACTIVATE_PIN_ON_TOP", true);
        activateScreenSaver = anApp.getBoolean("ACTIVATE_SCREEN_SAVER", false);
        
        isFromRSS = false;
    }
    
    public void initBookmarksView(BookmarksApplication anApp) {
        if (Logger.isDebugOn()) Logger.debug("init bookmarks view");
        
        bookmarkApp = anApp;
        
        bookmarkLocalizator = new Localizator(anApp);
        
        initMainPanel();
        
        favouritesView = new FavouritesView(guiListener, bookmarkLocalizator);
        // Added straight after the title, so it is child 1 until switchPanel replaces it.
        mainPanel.add(favouritesView);
        
        initTitle(bookmarkLocalizator.getLocalizationText(RESOURCE_TITLE));
        
        bookmarks = readBookmarks(anApp);
        // With no config or no bookmarks the favourites view is left unpopulated.
        if (bookmarks != null && bookmarks.length > 0) favouritesView.setFavourites(bookmarks);
    }
    
    /**
     * bookmarkIndex is 1-based here: 1 opens bookmarks[0]. dedicatedMode is set first so that
     * openPage chooses the no-controls overlay at 800x480.
     */
    public void showDedicatedKioskMode(int bookmarkIndex) {
    	if (Logger.isDebugOn()) Logger.debug("show dedicated kiosk mode");
    	dedicatedMode = true;
    	if (bookmarks != null && bookmarks.length > bookmarkIndex - 1) {
			openPage(bookmarks[bookmarkIndex - 1], false);
			isFullscreen = true;
			isFullscreenNoControls = true;
		}
    }
    
    /**
     * Null when no bookmarks application has been initialized.
     */
    public Object getBookmarksProperty(String propertyName) {
    	return (bookmarkApp != null ? bookmarkApp.getObject(propertyName, null) : null);
    }
    
    private void initTitle(String newTitle) {
        title.setText(newTitle);
    }
    
    /**
     * Counts consecutive BOOKMARK1..BOOKMARK20 children and stops at the first gap: with
     * BOOKMARK1, BOOKMARK2 and BOOKMARK4 only two bookmarks are built. Returns null when the app
     * has no config.
     */
    private BookmarkItem[] readBookmarks(BookmarksApplication anApp) {
        ConfigNode rootConfig = anApp.getConfig();
        if (rootConfig == null) return null;

        if (Logger.isDebugOn()) Logger.debug("read bookmarks from config: " + rootConfig);

        // find out how many bookmarks to create
        int bookmarkCount = 0;
        for (int i = 1; i <= 20; i++) {
            ConfigNode node = rootConfig.getChild("BOOKMARK" + i);
            if (node == null) {
                break;
            } else {
                bookmarkCount++;
            }
        }
        BookmarkItem[] bookmarks = new BookmarkItem[bookmarkCount];
        
        // Runs when an icon subtask finishes; on success it moves the work to the GUI thread with
        // invokeLater, and only a BookmarkIconSubtask result updates an icon.
        Observer bookmarkIconObserver = new Observer() {
            public void taskFinished(final NetworkSubtask finished, final boolean success) {
                if (Logger.isDebugOn()) Logger.debug("task finished in view manager");
                if (success && favouritesView != null) {
                    PGUIUtilities.invokeLater(new Runnable() {
                        public void run() {
                            BookmarkItem bookmark = null;
                            if (finished instanceof BookmarkIconSubtask) {
                                bookmark = ((BookmarkIconSubtask) finished).getBookmark();
                            }
                            if (Logger.isDebugOn()) Logger.debug("update icon in favourites view for bookmark: " + bookmark);
                            if (bookmark != null) favouritesView.updateElementIcon(bookmark);
                        }
                    });
                }
            }
        };

        // The manager's previous bookmarks are cleared before this set is created.
        BookmarkManager.getManager().clearBookmarks();
        for (int i = 0; i < bookmarks.length; i++) {
            // Numbers passed are 1-based, matching the BOOKMARKn keys counted above.
            bookmarks[i] = BookmarkManager.getManager().createBookmark(anApp, (i + 1), bookmarkIconObserver);
            if (Logger.isDebugOn()) Logger.debug(bookmarks[i]+"");
        }
        
        return bookmarks;
    }
    
    
    public void deactivate() {
        if (Logger.isDebugOn()) Logger.debug("deactivate");
        
        // A second call does nothing until initMainPanel builds a new panel.
        if (isDisposed) return;
        
        isDisposed = true;
        dedicatedMode = false;
        
        // Errors are logged so that the rest of the teardown still runs.
        try {
            browser.deactivate();
        } catch (Exception e) {
            Logger.error("Error deactivating...", e);
        }
        
        // Requires initBrowserView to have set browserApp.
        browserApp.returnPinOnTopToNormal();
        
        if (bookmarkApp != null) bookmarkApp.setScreenSaverSuppressed(false);

        if (maxLoadingTimer != null) {
        	maxLoadingTimer.stop();
        	maxLoadingTimer = null;
        }
        bookmarks = null;
        
        bookmarkLocalizator = null;
        webLocalizator = null;
        
        // The overlays live on the desktop's layered pane, not in mainPanel, so they are removed
        // here before disposeGUI.
        hideFullscreenView();
        
        disposeGUI();
    }
    
    /**
     * Each disposed field is nulled, so later null checks skip it and initMainPanel builds a fresh
     * panel.
     */
    private void disposeGUI() {
        if (Logger.isDebugOn()) Logger.debug("dispose gui");
        
        if (favouritesView != null) {
        	favouritesView.dispose();
        	favouritesView = null;
        }
        if (browserView != null) {
        	browserView.dispose();
        	browserView = null;
        }
        if (browserFullscreenControls != null) {
        	browserFullscreenControls.dispose();
        	browserFullscreenControls = null;
        }
        
        if (browserFullscreenNoControls != null) {
        	browserFullscreenNoControls.dispose();
        	browserFullscreenNoControls = null;
        }

        if (title != null) {
        	title.dispose();
        	title = null;
        }
        
        if (mainPanel != null) {
        	mainPanel.dispose();
        	mainPanel = null;
        }
    }
    
    /**
     * RSS entry point: shows the browser view in the panel. If the panel or view is missing or
     * disposed, mainPanel is returned unchanged, which may be null.
     */
    public PComponent getRSSBrowserComponent() {
    	isFromRSS = true;
    	if (mainPanel == null || mainPanel.isDisposed() || browserView == null || browserView.isDisposed()) {
        	return mainPanel;        		
    	}
        switchPanel(browserView);
        
        return mainPanel;
    }
    
    /**
     * Bookmarks entry point: shows the favourites and restores their title, with the same fallback
     * as getRSSBrowserComponent.
     */
    public PComponent getWebBrowserComponent() {
    	isFromRSS = false;
    	if (mainPanel == null || mainPanel.isDisposed() || favouritesView == null || favouritesView.isDisposed()) {
        	return mainPanel;        		
    	}
        switchPanel(favouritesView);
        initTitle(bookmarkLocalizator.getLocalizationText(RESOURCE_TITLE));
        
        return mainPanel;
    }

    public void showBrowser() {
        browser.showBrowserWindow();
    }
    
    public void hideBrowser() {
        browser.hideBrowserWindow();
    }
    
    public byte[] getSnapshot() {
        return browser.getSnapshot();
    }
    
    /**
     * Both control views are updated, including the hidden one, so switching between them shows
     * the same state.
     */
    public void loadingStatus(int percentage) {
        if (Logger.isDebugOn()) Logger.debug("loading status: " + percentage + "%");

        for (int i = 0; i < browserViewsWithControls.length; i++) {
        	browserViewsWithControls[i].loadingStatus(percentage);
        }
    }
    
    /**
     * removeLastTitle drops the previous page's title; if that leaves blank text, the text read
     * before removal is put back, then the new page title is appended.
     */
    public void pageTitleChanged(String newTitle) {
        if (Logger.isDebugOn()) Logger.debug("page title changed: " + newTitle);
        // getText comes from PLabel, so the title is cast to it.
        String lastTitle = ((PLabel) title).getText();
        title.removeLastTitle();
        if (((PLabel) title).getText().trim().length() == 0) {
        	initTitle(lastTitle);
        }
        title.appendTitle(newTitle);
    }
    
    public void backwardEnabled(boolean enabled) {
        if (Logger.isDebugOn()) Logger.debug("backward enabled: " + enabled);
        
        for (int i = 0; i < browserViewsWithControls.length; i++) {
        	browserViewsWithControls[i].backwardEnabled(enabled);
        }
    }
    
    public void forwardEnabled(boolean enabled) {
        if (Logger.isDebugOn()) Logger.debug("forward enabled: " + enabled);
        
        for (int i = 0; i < browserViewsWithControls.length; i++) {
        	browserViewsWithControls[i].forwardEnabled(enabled);
        }
    }

    /**
     * In fullscreen with controls the scrollbar is on the overlay; otherwise it is set only when
     * child 1 of mainPanel is a BasicWebView.
     */
    public void pageSizeChanged(int pageSize) {
        if (Logger.isDebugOn()) Logger.debug("page size changed: " + pageSize);
        
        if (isFullscreen && !isFullscreenNoControls) {
        	((BasicWebView) browserFullscreenControls).setScrollbarMax(pageSize);
        } else {
	        PComponent view = mainPanel.getComponent(1);
	        if (view instanceof BasicWebView) ((BasicWebView) view).setScrollbarMax(pageSize); 
        }
    }
    
    /**
     * Routes the position the same way as pageSizeChanged routes the size.
     */
    public void pagePositionChanged(int newPosition) {
        if (Logger.isDebugOn()) Logger.debug("page position changed: " + newPosition);

        if (isFullscreen && !isFullscreenNoControls) {
        	((BasicWebView) browserFullscreenControls).setScrollbarCurrentValue(newPosition);
        } else {
	        PComponent view = mainPanel.getComponent(1);
	        if (view instanceof BasicWebView) ((BasicWebView) view).setScrollbarCurrentValue(newPosition); 
        }
    }
    
    /**
     * Toggles between the two overlays: no controls goes to controls at 749x431, and controls goes
     * to no controls at 800x480. Outside fullscreen it does nothing.
     */
    public void handleDoubleClick() {
    	if (Logger.isDebugOn()) Logger.debug("double click");

        if (isFullscreen && isFullscreenNoControls) {
            showFullScreenView(browserFullscreenControls);
            browser.resize(0, 0, 749, 431);
        } else if (isFullscreen) {
            showFullScreenView(browserFullscreenNoControls);
            browser.resize(0, 0, 800, 480);
        }
    }
    
    /**
     * Stops the load timer. In RSS mode everything is torn down; otherwise the browser is released
     * and the favourites are shown again. The error dialog follows in both cases.
     */
    public void browserError(String error) {
        if (Logger.isDebugOn()) Logger.debug("error message: " + error);
        
        if (maxLoadingTimer != null) maxLoadingTimer.stop();
        if (isFromRSS) {
        	deactivate();
        } else {
            try {
                browser.deactivate();
            } catch (Exception e) {
                Logger.error("Error deactivating...", e);
            }
            dedicatedMode = false;
            browserApp.returnPinOnTopToNormal();
            if (bookmarkApp != null) bookmarkApp.setScreenSaverSuppressed(false);
            
            switchPanel(favouritesView);
            initTitle(bookmarkLocalizator.getLocalizationText(RESOURCE_TITLE));
        }
        
        showErrorDialog("Error.Page");
    }
    
    /**
     * Must run before any page is opened, since all browser calls go through this static field.
     */
    public void setBrowserWrapper(BrowserWrapper anWrapper) {
        browser = anWrapper;
        guiListener.setBrowserWrapper(browser);
    }
    
    /**
     * Any running countdown is restarted. The delay is the EXTRA_LONG_RESET_TIMER setting of the
     * bookmarks app, in seconds, with 30, 120 and 60 passed as further arguments; a value of 45
     * gives 45000 ms.
     */
    public void loadingStarted() {
    	if (maxLoadingTimer != null &&  maxLoadingTimer.isRunning()) maxLoadingTimer.stop();
    	int delay = ((KApplication) bookmarkApp).getInt("EXTRA_LONG_RESET_TIMER", 30, 120, 60) * 1000;
    	maxLoadingTimer.setDelay(delay);
    	maxLoadingTimer.setInitialDelay(delay);
    	maxLoadingTimer.start();
    }

    /**
     * A finished load cancels the timeout; only a failed one shows the dialog.
     */
    public void loadingFinished(boolean success) {
    	if (maxLoadingTimer != null) maxLoadingTimer.stop();
        if (!success) showErrorDialog("Error.Page");
    }
    
    /**
     * The title is set before opening, and the bookmark is built from the URL and fullscreen flag
     * alone.
     */
    public void showPage(String url, boolean fullscreen, String newTitle) {
        initTitle(newTitle);
        BookmarkItem bookmark = BookmarkManager.getManager().createBookmark(url, fullscreen);
        openPage(bookmark, false);
    }
    
    /**
     * Reloads the URL of the last opened bookmark, so a page must have been opened first.
     */
    public void openHomePage() {
        try {
             browser.goToURL(currentBookmark.getURL());
        } catch (Exception e) {
            Logger.error("Error while opening home...", e);
        }
    }
    
    /**
     * The screen saver is suppressed unless ACTIVATE_SCREEN_SAVER was true.
     */
    public void configAppState() {
    	browserApp.initSettings(bookmarkApp);
    	bookmarkApp.setScreenSaverSuppressed(!activateScreenSaver);
    }
    
    /**
     * Boolean.getBoolean is true only when the system property cp.preview equals "true", ignoring
     * case.
     */
    public boolean isPreviewMode() {
    	return Boolean.getBoolean("cp.preview");
    }
    
    /**
     * In preview mode or for a numeric host it shows the error dialog and changes nothing.
     * Otherwise it records the bookmark, applies pin-on-top and activates the browser before
     * navigating. Then dedicated mode uses the no-controls overlay at 800x480, a fullscreen
     * bookmark uses the controls overlay at 749x431, and any other bookmark uses the in-panel view
     * at (0,27) sized 538x319.
     */
    public void openPage(BookmarkItem bookmark, boolean fromDedicatedPush) {
    	if (Logger.isDebugOn()) Logger.debug("open bookmark: " + bookmark);
    	
    	if (isPreviewMode()) {
    		showErrorDialog("Error.Page");
    		return;
    	}
    	
        if (!isURLOk(bookmark.getURL())) {
            showErrorDialog("Error.Page");
            return;
        }
    	
        currentBookmark = bookmark;
        
        browserApp.setPinOnTop(activatePinOnTop);
        
        try {
            browser.activate();
            browser.goToURL(bookmark.getURL());
            
            if (dedicatedMode) {
                browser.resize(0, 0, 800, 480);
                showFullScreenView(browserFullscreenNoControls);
            } else if (bookmark.isFullscreen()) {
                browser.resize(0, 0, 749, 431);
                showFullScreenView(browserFullscreenControls);
            } else {
                browser.resize(0, 27, 538, 319);
                switchPanel(browserView);
            }
            
            // -1 lets the browser fit the page to the window
            browser.setZoomLevel(bookmark.isAutofit() ? -1 : 100);
            // Keeps the autofit controls matching the zoom just applied.
            for (int i = 0; i < browserViewsWithControls.length; i++) {
            	browserViewsWithControls[i].setAutofit(bookmark.isAutofit());
            }
        } catch (Exception e) {
            Logger.error("Error opening page...", e);
        }

        // Runs even when the browser calls above threw. A config bookmark opened via openPage(int)
        // skips the request; otherwise the request carries the 0-based index, e.g. BOOKMARK3 sends
        // 2.
        if (bookmark.isCreatedFromConfig()) {
            if (!fromDedicatedPush) ((KApplication) bookmarkApp).sendRequest(bookmark.getBookmarkIndex() - 1, Boolean.TRUE);
            bookmark.updateIcon();
        }
    }
    
    private boolean isURLOk(String url) {
        String tmpUrl = url;
        if (tmpUrl.startsWith("http://")) {
            tmpUrl = tmpUrl.substring("http://".length());
        } else if (tmpUrl.startsWith("https://")) {
            tmpUrl = tmpUrl.substring("https://".length());
        }
        
        int index = tmpUrl.indexOf('/');
        if (index != -1) tmpUrl = tmpUrl.substring(0, tmpUrl.indexOf('/'));
            
        // a purely numeric host is rejected
        try {
            Integer.parseInt(tmpUrl);
        } catch (NumberFormatException nfe) {
            return true;
        }
        return false;
    }
    
    /**
     * Same return to favourites as the non-RSS branch of browserError, without the dialog.
     */
    public void backPressed() {
    	if (maxLoadingTimer != null) maxLoadingTimer.stop();
        try {
            browser.deactivate();
        } catch (Exception e) {
            Logger.error("Error deactivating...", e);
        }
        dedicatedMode = false;
        
        browserApp.returnPinOnTopToNormal();
        
        if (bookmarkApp != null) bookmarkApp.setScreenSaverSuppressed(false);
        
        switchPanel(favouritesView);
        
        initTitle(bookmarkLocalizator.getLocalizationText(RESOURCE_TITLE));
    }
    
    /**
     * Flips autofit relative to the current bookmark, stores it on the bookmark and updates the
     * views, the zoom and the favourites entry; currentBookmark must be set.
     */
    public void switchAutofitState() {
        boolean isAutofit = !currentBookmark.isAutofit();
        if (Logger.isDebugOn()) Logger.debug("autofit: " + isAutofit);
        for (int i = 0; i < browserViewsWithControls.length; i++) {
        	browserViewsWithControls[i].setAutofit(isAutofit);
        }
        currentBookmark.setAutofit(isAutofit);
        browser.setZoomLevel(isAutofit ? -1 : 100);
        
        if (favouritesView != null) favouritesView.updateElementAutofit(currentBookmark);
    }
    
    /**
     * For a bookmark that opens in fullscreen, leaving fullscreen closes the page and returns to
     * favourites. Otherwise, for example after switchToFullscreen, it goes back to the in-panel
     * view at 538x319.
     */
    public void switchFromFullscreen() {
    	if (Logger.isDebugOn()) Logger.debug("switch from full to normal screen");
        
    	if (currentBookmark != null && currentBookmark.isFullscreen()) {
	        try {
	            browser.deactivate();
	        } catch (Exception e) {
	            Logger.error("Error deactivating...", e);
	        }
	        dedicatedMode = false;
	        
	        browserApp.returnPinOnTopToNormal();
	        
	        if (bookmarkApp != null) bookmarkApp.setScreenSaverSuppressed(false);
	        
	        hideFullscreenView();
	        
	        // Favourites are shown only if their view is still alive.
	        if (favouritesView != null && !favouritesView.isDisposed()) {
		        switchPanel(favouritesView);
		        initTitle(bookmarkLocalizator.getLocalizationText(RESOURCE_TITLE));
	        }
    	} else {
    		switchPanel(browserView);
            browser.resize(0, 27, 538, 319);
    	}
    }
    
    /**
     * Shows the controls overlay and sizes the browser to 749x431 to match it.
     */
    public void switchToFullscreen() {
    	if (Logger.isDebugOn()) Logger.debug("switch from normal to fullscreen");

        showFullScreenView(browserFullscreenControls);
        browser.resize(0, 0, 749, 431);
    }
    
    /**
     * The overlay is moved to the origin even when no desktop exists, but nothing else changes in
     * that case. It is added to the modal layer only if it is absent, and the other overlay is
     * removed, so only one is shown at a time.
     */
    private void showFullScreenView(KPanel detailPanel) {
    	PComponent elem = (PComponent) detailPanel;
        elem.setLocation(0, 0);
        Desktop desktop = (Desktop) Env.getShared().getCurrentDesktop();
        if (desktop == null) return;
        
        // Identity check: only the no-controls instance sets the flag.
        isFullscreenNoControls = (detailPanel == browserFullscreenNoControls);
        
        PLayeredPane layeredPane = ((AbstractWindow) desktop).getRootPane().getLayeredPane();
        if (layeredPane.getComponentIndex(elem) == -1) layeredPane.add(elem, PComponent.MODAL_LAYER);
        
    	if (isFullscreenNoControls) {
    		layeredPane.remove(browserFullscreenControls);
    	} else {
    		layeredPane.remove(browserFullscreenNoControls);
    	}
        
        isFullscreen = true;
        browserApp.addScreenSaverListener();
    }
    
    /**
     * Removes both overlays and clears root pane flag 15. Without a desktop it returns early and
     * isFullscreen stays true.
     */
    private void hideFullscreenView() {
        Desktop desktop = (Desktop) Env.getShared().getCurrentDesktop();
        if (desktop == null) return;
        
        if (browserFullscreenControls != null) {
        	((AbstractWindow) desktop).getRootPane().getLayeredPane().remove(browserFullscreenControls);
        }
        if (browserFullscreenNoControls != null) {
        	((AbstractWindow) desktop).getRootPane().getLayeredPane().remove(browserFullscreenNoControls);
        }
        
        ((AbstractWindow) desktop).getRootPane().setFlag(15, false);
        
        isFullscreen = false;
    }

    /**
     * While the screen saver is active, both overlays move up by 200 and they return to (0,0)
     * afterwards; this is skipped outside fullscreen and in RSS mode.
     */
    public void screenSaverActivated(boolean activated) {
        if (!isFullscreen || isFromRSS) return;
        if (activated) {
        	((PComponent) browserFullscreenControls).setLocation(0, -200);
        	((PComponent) browserFullscreenNoControls).setLocation(0, -200);
        } else {
        	((PComponent) browserFullscreenControls).setLocation(0, 0);
        	((PComponent) browserFullscreenNoControls).setLocation(0, 0);
        }
    }
    
    /**
     * Leaves fullscreen first, then puts the panel into slot 1 under a lock on mainPanel.
     * Exceptions are swallowed, so a failed switch leaves the old view; mainPanel must not be
     * null.
     */
    private void switchPanel(KPanel panel) {
    	if (isFullscreen) hideFullscreenView();
    	
    	synchronized (mainPanel) {
	    	try {
		        // Index 1 because index 0 is always the title.
		        if (mainPanel.getComponentCount() > 1) mainPanel.remove(1);
		        if (mainPanel.getComponentIndex(panel) == -1) mainPanel.add(panel, 1);
	    	} catch (Exception e) {
	    		// ignore
	    	}
    	}
   }
    
    /**
     * The dialog info is built once, so the sub type and texts of the first call are kept and only
     * the date is refreshed each time.
     */
    private void showErrorDialog(String appSubType) {
        if (Logger.isDebugOn()) Logger.debug("show error dialog");
        
        if (warningInfo == null) {
            warningInfo = new WarningDialogInfo(2, "CP-WEB");
            warningInfo.setTitle(dialogTitle);
            warningInfo.setButtonText(okButtonText);
            warningInfo.setAppSubType(appSubType);
            warningInfo.setMessage(dialogMessage);
        }
        Date now = new Date(System.currentTimeMillis());
        warningInfo.setDate(DateUtils.localizeDate(now, true, 3));
        
        DialogManager.getInstance().showDialog(warningInfo);
    }

    /**
     * 0-based, unlike showDedicatedKioskMode, and passes true so that no request is sent. An index
     * at or past the end is ignored.
     */
    public void openPage(int bookmarkIndex) {
        if (bookmarks != null && bookmarks.length > bookmarkIndex) {
        	openPage(bookmarks[bookmarkIndex], true);
        }
    }
    
    /**
     * Reloads only when child 1 is a view other than the favourites list.
     */
    public void reloadPage() {
        if (mainPanel != null && !mainPanel.isDisposed() && mainPanel.getComponentCount() >= 2) {
            PComponent currentView = mainPanel.getComponent(1);
            if (currentView != null && currentView != favouritesView) browser.reload();
        }
    }

}
