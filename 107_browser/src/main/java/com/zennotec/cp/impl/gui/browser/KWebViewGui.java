package com.zennotec.cp.impl.gui.browser;

import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.app.guimodel.FullscreenApplicationGUI;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

import java.util.Dictionary;

/**
 * Web view ApplicationGUI. This class manages a single native browser window.
 * 
 */
public class KWebViewGui implements FullscreenApplicationGUI, BrowserListener, ApplicationWindowListener {
    /** Application context */
    protected ApplicationContext ctx;

    /** Resource keys of the warnings posted by this view */
    public static final String RESOURCE_ERROR_LAUNCH = "WebBrowser.Error.Launch";

    public static final String RESOURCE_ERROR_PAGE = "WebBrowser.Error.Page";
    public static final String RESOURCE_NO_NETWORK = "WebBrowser.Error.NoNet";

    /** Web browser panel */
    protected KWebViewPanel webViewPanel;

    /** Native window ID of the browser window */
    protected long winId;

    /** Indicates that this view is active */
    protected boolean active = false;

    protected QWidget window; // current browser's Qt wrapper for the window

    protected Integer bookmarkIndex;
    protected String url;

    boolean isActivating = false;
    protected QTimer loadingTimer;

    /** Constructor */
    public KWebViewGui(ApplicationContext ctx) {
        this.ctx = ctx;

        webViewPanel = new KWebViewPanel(this);

        loadingTimer = new QTimer();
        loadingTimer.timeout.connect(this, "loadingTimeout()");
        // The timeout can be overridden through the system property in milliseconds, for example
        // 30000 for 30 s. The default is 60000, which is 60 s.
        loadingTimer.setInterval(Integer.getInteger("bje.cp.browser.loadingTimeout",
                                                    60000));
        // Single shot, so one slow load raises at most one warning. It is restarted on each
        // loadingStarted.
        loadingTimer.setSingleShot(true);
    }

    protected void loadingTimeout() {
        Activator.systemNotifications.postWarning("CP-SYS-PREFS",
                                                  KWebViewGui.RESOURCE_ERROR_PAGE);
    }

    public StateNode getState() {
        return null;
    }

    /**
     * Returns the type of this ApplicationGUI object ("CP-BROWSER", in this case)
     * 
     * @return "CP-BROWSER"
     */
    public String getType() {
        return "CP-BROWSER";
    }

    /**
     * Returns ID of the associated application instance (always -1 for this class)
     * 
     * @return always -1
     */
    public int getInstanceId() {
        return -1;
    }

    /**
     * Returns the associated UI object
     * 
     * @return KWebViewPanel
     */
    public KComponent getUI() {
        return webViewPanel;
    }

    /**
     * Returns children (there are none for this class)
     * 
     * @return null always
     */
    public ApplicationGUI[] getChildren() {
        return null;
    }

    /**
     * Called when the view becomes inactive. Stops the loading timer and destroys the panel
     */
    public void deactivate() {
        // The guard makes a repeated deactivate do nothing. The timer and panel are released only
        // once.
        if (!active)
            return;

        active = false;

        if (loadingTimer != null) {
            if (loadingTimer.isActive()) {
                loadingTimer.stop();
            }

            // After deactivate the timer is null. loadingStarted and loadingFinished check for
            // that.
            loadingTimer = null;
        }

        if (webViewPanel != null) {
            webViewPanel.destroy();
            webViewPanel = null;
        }
    }

    public void accessLevelChanged(int newLevel) {
    }

    /**
     * Show the view
     * 
     * @param props
     */
    public void showApplicationGUI(Dictionary props) {
        if (props != null && props.get("BOOKMARK_INDEX") != null) {
            bookmarkIndex = (Integer) props.get("BOOKMARK_INDEX");

            // A null URL together with the index has the browser open the bookmark.
            Activator.browserControl.goToURL((String) null, bookmarkIndex);
        }
    }

    /**
     * Loading started
     */
    public void loadingStarted() {
        // The timer is started on the Qt thread through invokeLater, because browser callbacks can
        // arrive on other threads.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (loadingTimer != null) {
                    loadingTimer.start();
                }
            }
        });
    }

    /**
     * Loading finished
     */
    public void loadingFinished(boolean ok) {
        if (!ok) {
            Activator.systemNotifications.postWarning("CP-SYS-PREFS",
                                                      KWebViewGui.RESOURCE_ERROR_PAGE);
        }

        // The stop is posted to the Qt thread and checks for null, since deactivate may already
        // have cleared the timer.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (loadingTimer != null) {
                    loadingTimer.stop();
                }
            }
        });
    }

    /**
     * Loading progress status
     */
    public void loadingStatus(int toPercent) {
    }

    /**
     * Web page title has been changed
     * 
     * @param newTitle new page title
     */
    public void pageTitleChanged(int bookmarkId, String newTitle) {
    }

    /**
     * A browser error
     * 
     * @param errorMessage error message associated with the error
     */
    public void browserError(String errorMessage) {
        // Errors are reported only while the view is active, so errors after deactivate are
        // silent.
        if (active) {
            Activator.systemNotifications.postWarning("CP-SYS-PREFS",
                                                      KWebViewGui.RESOURCE_ERROR_PAGE);
        }
    }

    /**
     * Returns application configuration (none for this class)
     * 
     * @return app configuration
     */
    public CPConfigurable getApplicationConfiguration() {
        return null;
    }

    /**
     * Returns a property related to this browser view (none for this class)
     * 
     * @param key property
     * @return always null
     */
    public Object getBrowsingProperty(String key) {
        return null;
    }

    /**
     * Used when user "closes" (exits) the browser
     */
    public void close() {
        Activator.shell.showWelcomeScreen();
    }

    /**
     * Set window ID
     * 
     * @param winId native ID of the browser window
     */
    public void setWindowId(long winId) {
        this.winId = winId;
    }

    /**
     * React to browser's window receiving focus
     */
    public void focusIn() {
    }

    /**
     * Show browser window if not visible
     */
    protected void showBrowserWindow() {
        showBrowserWindow(-1);
    }

    /**
     * Show browser window (if not visible)
     * 
     * @param wait how much to wait while showing the window
     */
    protected void showBrowserWindow(int wait) {
        if (active && Activator.browserControl != null) {
            Activator.browserControl.showBrowserWindow(wait);
        }

        // On platforms other than Linux, the Qt view is hidden while the native browser window is
        // shown, and shown again on hide. This keeps only one of the two visible.
        if (!KUtils.isLinux()) {
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun() {
                    window.hide();
                }
            });
        }
    }

    protected void hideBrowserWindow(boolean closing) {
        hideBrowserWindow(closing, -1, true);
    }

    protected void hideBrowserWindow(boolean closing, long wait) {
        hideBrowserWindow(closing, wait, true);
    }

    /**
     * Hide browser window (if visible). Includes snapshotting the browser screen (if the browser
     * window is visible)
     * 
     * @param wait how much to wait while hiding the window
     * @param screenshot whether or not snapshot the browser screen on this window
     */
    protected synchronized void hideBrowserWindow(final boolean closing,
                                                  final long wait,
                                                  final boolean screenshot) {
        // Only a visible browser window can be captured, which gives the panel a still image to
        // show while hidden. This line reads browserControl without a null check, unlike the lines
        // below.
        if (screenshot && Activator.browserControl.isVisible()) {
            makeScreenshot();
        }

        if (!KUtils.isLinux()) {
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun() {
                    if (window != null) {
                        // The view is moved back to the position recorded by windowOpened or move
                        // before it is shown.
                        window.setGeometry(posX,
                                           posY,
                                           window.width(),
                                           window.height());
                        window.show();
                    }
                }
            });
        }

        if (Activator.browserControl != null) {
            Activator.browserControl.hideBrowserWindow(closing, wait);
        }
    }

    private void makeScreenshot() {
        // invokeAndWait makes sure the snapshot is taken before the native window is hidden.
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                if (Activator.browserControl.isVisible()) {
                    // winId stays 0 until setWindowId is called, and window stays null until
                    // windowOpened. In either case there is nothing to capture.
                    if (winId <= 0 || window == null) {
                        return;
                    }

                    final QRect g = window.geometry();
                    // A value of -1 means move has not been called and windowOpened has not
                    // recorded a position yet, so the current geometry is used.
                    int x = posX == -1 ? g.x() : posX;
                    int y = posY == -1 ? g.y() : posY;

                    // The capture is taken from the desktop window at the view's rectangle, so it
                    // includes whatever is drawn over that area.
                    final QPixmap winShot = QPixmap.grabWindow(QApplication.desktop().winId(),
                                                               x,
                                                               y,
                                                               g.width(),
                                                               g.height());

                    if (!winShot.isNull()) {
                        webViewPanel.setScreenshot(winShot);
                    }
                }
            }
        });

    }

    /**
     * Hide the browser window when the application window is no longer active
     */
    public void focusOut() {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (!window.isActiveWindow()) {
                    // 100l is a long wait passed on to the browser control.
                    hideBrowserWindow(false, 100l);
                }
            }
        });
    }

    /**
     * Perform initialization when browser window is open
     */
    public void windowOpened() {
        active = true;
        // isActivating stops windowActivated and windowDeactivated from showing or hiding the
        // window while the job below is still setting it up.
        isActivating = true;

        Dictionary props = ctx.getActivationProperties();

        if (props != null) {
            bookmarkIndex = (Integer) props.get("BOOKMARK_INDEX");
            url = (String) props.get("URL");
        }

        ctx.jobWaitDialog(new InterruptableJob() {
            public void run() {
                // A bookmark index takes precedence over a "URL" property when both are supplied.
                if (bookmarkIndex != null) {
                    Activator.browserControl.activate(KWebViewGui.this,
                                                      bookmarkIndex.intValue(),
                                                      KUtils.is9Inch() ? "9" : "12",
                                                      KUtils.isUserRightToLeft());
                } else {
                    Activator.browserControl.activate(KWebViewGui.this,
                                                      url,
                                                      KUtils.is9Inch() ? "9" : "12",
                                                      KUtils.isUserRightToLeft());
                }

                // The geometry is read on the Qt thread and passed to the browser so that the
                // native window covers the view.
                QCoreApplication.invokeAndWait(new QTRunnable() {
                    public void safeRun() {
                        window = KUtils.getView();
                        final QRect geom = window.geometry();
                        posX = geom.x();
                        posY = geom.y();
                        Activator.browserControl.resize(geom.x(),
                                                        geom.y(),
                                                        geom.width(),
                                                        geom.height());
                    }
                });

                showBrowserWindow(10000);

                // On Linux, wait for the browser window to become visible, then hide it again
                // if the application window is not active
                if (!ctx.isApplicationWindowActive() && KUtils.isLinux()) {
                    // This polls up to 10 times at 200 ms, which is at most about 2 s, for the
                    // window to become visible. Interrupts are ignored.
                    for (int i = 0; i < 10 && !Activator.browserControl.isVisible(); i++) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (!ctx.isApplicationWindowActive()) {
                        hideBrowserWindow(false);
                    }
                }
                // This is cleared only when run finishes. If activate throws, it stays true, and
                // window activation events are then ignored.
                isActivating = false;
            }

            public void interrupt() {
            }
        }, 0, "ShowBrowserWindowJob", "Showing browser window");
    }

    /**
     * Perform clean-up when browser window is about to close
     */
    public void windowClosing() {
        // The listener is detached first so callbacks stop before the window is hidden and closed.
        Activator.browserControl.setBrowserListener(null);

        hideBrowserWindow(true, 10000l);
    }

    /**
     * Activate window
     */
    public void windowActivated() {
        if (!isActivating) {
            showBrowserWindow();
        }
    }

    /**
     * Deactivate browser window
     */
    public void windowDeactivated() {
        if (!isActivating) {
            hideBrowserWindow(false);
        }
    }

    public void mousePress() {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                Activator.scene.mousePress(-1, -1);
            }
        });
    }

    public void mouseMove() {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                Activator.scene.mouseMove(-1, -1, -1, -1, 0);
            }
        });
    }

    public void mouseRelease(final boolean tick) {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (tick) {
                    Activator.scene.mouseRelease(-1, -1);
                } else {
                    // -2 versus -1 tells the scene whether the release was a tick. The meaning of
                    // these values is up to KScene.
                    Activator.scene.mouseRelease(-2, -2);
                }
            }
        });
    }

    public void destroy() {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                webViewPanel.destroy();
            }
        });
    }

    int posX = -1;
    int posY = -1;

    /**
     * This sets the position used by hideBrowserWindow and makeScreenshot in place of the view's
     * own geometry.
     */
    public void move(int x, int y) {
        posX = x;
        posY = y;
    }
}
