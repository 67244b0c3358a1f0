/*
 * Opens the "CP-WEB" web application inside a dialog to show one RSS item's link, and closes it
 * again. showBrowser runs init to build the dialog, registers this object as an OSGi EventHandler
 * for the hide topics and makes the dialog visible; as the dialog's window listener, windowOpened
 * then activates the web app with system properties pointing at the item's link. hideBrowser
 * deactivates the app, disposes the dialog and resets state so a later showBrowser can build a new
 * one, while dispose makes further shows return at once. The caller's lock guards isDisposed, item
 * and webApplication, and dialogHideLock serializes building, showing and hiding.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.shell.KShell;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.event.WindowEvent;
import com.zalnoren.mgui.event.WindowListener;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class RSSFeedBrowser implements WindowListener, EventHandler {

    private static final String RESOURCE_BROWSER_TITLE = "TITLE";
    private static final String RESOURCE_BUTTON_BACK = "Browser.Button.Back";

    private ApplicationWrapper webApplication;

    KDialog browserDialog;
    private KPushButton backButton;

    private RSSItem item;

    /**
     * Monitor supplied by the caller; guards isDisposed and the field copies taken in
     * windowOpened.
     */
    private Object lock;

    /**
     * Serializes init, showBrowser and hideBrowser so a dialog is never built while another is
     * being torn down.
     */
    private Object dialogHideLock = new Object();
    private boolean isDisposed;
    /**
     * Set only after init has built a complete dialog; showBrowser refuses to run until
     * hideBrowser resets it.
     */
    private boolean alreadyInitted = false;

    private ServiceRegistration eventHandlerReg;

    /**
     * OSGi event topics on which handleEvent asks the view to close the browser.
     */
    private String[] hideBrowserTopics = {
            "com/zennotec/shell/inactivity",
            "com/zennotec/browser/hide"
    };

    private RSSFullScreenView view;

    /**
     * Browser components currently reported as obscuring the fullscreen dialog.
     */
    List obscuringPanels;

    public RSSFeedBrowser(Object lock) {
        this.lock = lock;
        this.isDisposed = false;
        this.obscuringPanels = new LinkedList();
    }

    private void init(RSSFullScreenView view, KShell shell, RSSItem item) {

        if (Logger.isDebugOn()) {
            Logger.debug("init feed browser");
        }

        synchronized (dialogHideLock) {
            this.view = view;
            ApplicationWrapper webApplication = (ApplicationWrapper) ((ApplicationManager) shell).getApplication("CP-WEB", -1);

            // Without the web application or its UI nothing is built, and alreadyInitted stays
            // false.
            if (webApplication == null) {
                return;
            }

            PComponent webGUI = null;
            try {
                webApplication.init();
                webApplication.initRealApp();
                webGUI = webApplication.getUI();
            } catch (Throwable t) {
                Logger.error(t.getMessage(), t);
            }
            if (webGUI == null) {
                return;
            }
            // Stored only once a UI exists, so hideBrowser deactivates only an app whose UI
            // loaded.
            this.webApplication = webApplication;

            // Only hideBrowser clears backButton, so a non-null value means the previous dialog is
            // still up.
            if (backButton != null) {
                if (Logger.isDebugOn()) {
                    Logger.error("We are trying to init the Browser Dialog second time without first hiding it, skip this init", new Throwable());
                }

                return;
            }

            /*
             * Creating the back button of the root panel
             */
            String title = ((KApplication) webApplication).getLocalizedProperty(RESOURCE_BROWSER_TITLE);
            KPageTitle pageTitle = (KPageTitle) new KPageTitle(title);
            int titleHeight = pageTitle.getHeight();
            KPanel browserPanel = new KPanel(null, "RSS - Browser Panel");

            // In fullscreen mode neither the back button nor the web UI goes into this panel; that
            // dialog closes through the obscured callback instead.
            if (!item.getFeed().isFullscreen()) {
                // hidden label that closes the browser when the web UI disposes it
                KLabel label = new KLabel(){
                    public void dispose() {
                        super.dispose();
                        hideBrowser();
                    }
                };
                // Off-screen and invisible so it never shows; it is only there for its dispose
                // call.
                label.setBounds(-100, -100, 1, 1);
                label.setVisible(false);
                webGUI.add(label);
                backButton = view.createButton(RESOURCE_BUTTON_BACK, 597, 270 + titleHeight, true);

                browserPanel.add(backButton);
                browserPanel.add(webGUI);
            }

            browserPanel.setBounds(0, 0, 788, titleHeight + 319);
            browserDialog = new KDialog("RSS - Browser Dialog", false) {
                public void obscured(PComponent comp, Rectangle obRect) {
                    // Only components from the browser package are tracked, and a null rectangle
                    // means the component no longer obscures the dialog. When a removal leaves the
                    // list empty, the dialog stops listening and hides, so closing the last
                    // browser panel closes it.
                    if (comp.getClass().getName().startsWith("com.zennotec.cp.app.browser")) {
                        if (obRect == null) {
                            obscuringPanels.remove(comp);
                        } else if (!obscuringPanels.contains(comp)) {
                            obscuringPanels.add(comp);
                        }
                        if (obscuringPanels.isEmpty()) {
                            RepaintManager.getShared().removeNotifyObscured(browserDialog);
                            hideBrowser();
                        }
                    }
                }
            };
            browserDialog.setFogPanelBounds(6, 0, 788, 346);
            browserDialog.setBounds(6, 0, 788, titleHeight + 319);
            browserDialog.getContentPane().setLayout(null);
            browserDialog.getContentPane().add(browserPanel);
            browserDialog.addWindowListener(this);

            // Only fullscreen dialogs register for obscured notifications; hideBrowser removes the
            // registration in either case.
            if (item.getFeed().isFullscreen()) {
                RepaintManager.getShared().addNotifyObscured(browserDialog);
            }

            if (Logger.isDebugOn()) {
                Logger.debug("created browser dialog: " + browserDialog.hashCode());
            }

            alreadyInitted = true;
        }
    }

    public boolean isBackButton(Object button) {
        synchronized (lock) {
            // Identity comparison, so only the button from the current init matches; after hide or
            // dispose this returns false.
            return (!isDisposed && backButton != null && backButton == button);
        }
    }

    public void showBrowser(RSSFullScreenView view, KShell shell, RSSItem item, BundleContext bc) {

        synchronized (dialogHideLock) {
            // A dialog still open from an earlier call blocks this one until hideBrowser runs.
            if (alreadyInitted) {
                if (Logger.isDebugOn()) Logger.error("!!! SKIP showing second browser dialog, when first was not already closed");
                return;
            }

            synchronized (lock) {
                if (isDisposed) {
                    return;
                }
                // init reads the item from its parameter, so the field is set afterwards.
                init(view, shell, item);
                this.item = item;
            }

            // Registration happens even when init returned without a dialog; only the display
            // below is skipped.
            registerEventHandler(bc);

            // Local copy so the null check and the calls below use the same dialog.
            KDialog browserDialog = this.browserDialog;

            if (browserDialog != null) {
                // The screen saver stays suppressed unless the web app's ACTIVATE_SCREEN_SAVER
                // property is true; hideBrowser lifts the suppression.
                view.setScreenSaverSuppressed(!((KApplication)webApplication).getBoolean("ACTIVATE_SCREEN_SAVER", false));

                browserDialog.setVisible(true);

                if (Logger.isDebugOn()) {
                    Logger.debug("shown browser dialog: " + browserDialog.hashCode());
                }
            }
        }


    }

    public synchronized void hideBrowser() {
        synchronized (dialogHideLock) {
            // The app is deactivated and released only when its state is not 4; with state 4 the
            // field keeps its reference.
            if (webApplication != null && ((KApplication) webApplication).state != 4) {
                webApplication.deactivate();
                webApplication = null;
            }

            if (browserDialog != null) {
                if (Logger.isDebugOn()) {
                    Logger.debug("hiding browser dialog: " + browserDialog.hashCode());
                }
                // Stop obscured notifications, then hide and dispose; clearing backButton lets the
                // next init build a dialog and makes isBackButton return false.
                RepaintManager.getShared().removeNotifyObscured(browserDialog);
                browserDialog.setVisible(false);
                browserDialog.dispose();
                browserDialog = null;
                backButton = null;
            } else if (Logger.isDebugOn()) {
                Logger.debug("hiding browser dialog: NULL");
            }

            if (view != null) {
                view.setScreenSaverSuppressed(false);
            }

            // Reset on every call, whether or not a dialog existed, so showBrowser can run again.
            alreadyInitted = false;
            obscuringPanels.clear();

            // Once disposed, the handler registration and item are left as they are. dispose calls
            // this method before setting the flag, so its own call still unregisters.
            if (isDisposed) {
                return;
            }

            unregisterEventHandlers();
            item = null;

        }
    }

    public void dispose() {
        // Hiding first, while isDisposed is still false, lets hideBrowser unregister the event
        // handler and clear item.
        hideBrowser();
        isDisposed = true;
    }


    // ------------------------------------------------------------
    // Implementation of WindowListener
    // ------------------------------------------------------------


    public void windowOpened(WindowEvent event) {
        ApplicationWrapper webApplication;
        RSSItem item;
        // The fields are copied under the lock and used outside it, so activate() runs without
        // holding the caller's lock.
        synchronized (lock) {
            if (isDisposed) {
                return;
            }
            webApplication = this.webApplication;
            item = this.item;
        }

        if (webApplication != null && item != null) {
            // The properties carry the item's link, the fullscreen flag and "CP-FEED" only while
            // activate() runs. Afterwards the earlier home value is restored or removed, while the
            // other two are set to empty strings rather than removed.
            String oldhome = System.getProperty("kp.browser.home");
            boolean isFullscreen = item.getFeed().isFullscreen();
            System.setProperty("kp.browser.home", item.getLink());
            System.setProperty("kp.browser.fullscreen", isFullscreen ? "true" : "false");
            System.setProperty("kp.browser.link", "CP-FEED");
            webApplication.activate();
            if (oldhome != null) {
                System.setProperty("kp.browser.home", oldhome);
            } else {
                System.clearProperty("kp.browser.home");
            }
            System.setProperty("kp.browser.fullscreen", "");
            System.setProperty("kp.browser.link", "");
        }
    }

    public void windowClosing(WindowEvent event) {
    }

    public void windowClosed(WindowEvent event) {
    }

    public void windowMaximized(WindowEvent event) {
    }

    public void windowMinimized(WindowEvent event) {
    }

    public void windowRestored(WindowEvent event) {
    }

    public void windowSelected(WindowEvent event) {
    }

    public void windowDeselected(WindowEvent event) {
    }

    private void registerEventHandler(BundleContext bc) {
        // Dropping any earlier registration first keeps at most one live registration for this
        // object.
        unregisterEventHandlers();

        Hashtable eventProps = new Hashtable();
        // Passing the topic array registers the handler for every topic in it.
        eventProps.put(EventConstants.EVENT_TOPIC, hideBrowserTopics);

        eventHandlerReg = bc.registerService(
                EventHandler.class.getName(), this, eventProps);
    }

    public void unregisterEventHandlers() {
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
    }

    public void handleEvent(Event event) {
        // An event on any registered topic closes the browser through the view's hideBrowser
        // rather than this object's.
        view.hideBrowser();
    }

}
