package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.event.WindowEvent;
import com.zalnoren.mgui.event.WindowListener;
import com.zalnoren.mgui.gfx.Rectangle;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 *  A variant of the Page Link button that opens a web link.
 *
 */
public class CFWebLinkButton extends CFPageLinkButton implements WindowListener, EventHandler {
    
    /**
     * Bounds of the back button in the non-fullscreen browser panel, fixed in screen pixels.
     */
    private static final int BUTTON_WIDTH = 191;
    private static final int BUTTON_HEIGHT = 49;
    private static final int BUTTON_LAST_X = 597;
    private static final int BUTTON_LAST_Y = 297;
    
    /**
     * Built once and shared by every instance; the back button is always placed at these bounds.
     */
    private static final Rectangle NORMAL_SCREEN_BUTTON_BOUNDS = 
            Rectangle.getRectangle(BUTTON_LAST_X, BUTTON_LAST_Y,
                                   BUTTON_WIDTH, BUTTON_HEIGHT);
    /**
     * Event signaling that the browser dialog should be hidden.
     */
    private static final Object HIDE_BROWSER_EVENT = new Object();
    
    /**
     * Event signaling that the browser bookmarks have been created.
     */
    private static final Object BOOKMARKS_APPLICATION_APPEARED = new Object();
    
    /**
     * Event signaling that the browser bookmarks have changed.
     */
    private static final Object BOOKMAKRS_APPLICATION_CONFIG_CHANGED = new Object();
    
    /**
     * Maps an event key object to the ServiceRegistration made under it, so at most one
     * registration exists per key.
     */
    private HashMap eventListeners;
    
    /**
     * Bookmark index.
     */
    private byte bookmarkIndex;
    
    /**
     *  Web link dialog.
     */
    KDialog browserDialog;
    
    private ApplicationWrapper webApplication;
    private KPushButton1 component;
    private String link;
    private boolean isFullscreen;
    private boolean initted;
    
    private  KPushButton backButton;
    
    /**
     * Event topics signaling that the browser dialog should be hidden
     */
    private String[] hideBrowserTopics = new String[] {
        "com/zennotec/shell/inactivity", "com/zennotec/browser/hide"};
    
    /**
     * Only the first topic is compared in handleEvent, so extra entries here would register but be
     * treated as hide events.
     */
    private String[] webAppConfigChangeTopic = new String[] {
        "com/zennotec/config/CP-BOOKMARKS"};
        
    private String[] webAppAppearedTopic = new String[] {
        "com/zennotec/app/CP-BOOKMARKS"};
    
    /**
     * Kept separately from the superclass so service lookups and registrations use this bundle's
     * context.
     */
    private final BundleContext bc;
    private boolean invokeFromDP;
    
    /**
     * Keep a list of panels obscuring the browser dialogs.
     */
    List obscuringPanels;
    
    /**
     * Constructor.
     *
     * @param appType identifier under which the shell keeps this application
     * @param appId concrete id or negative (<i>APPLICATION_ID_DEFAULT</i>)
     */
    public CFWebLinkButton(String appType, int appId, BundleContext bc) {
        super(appType, appId, bc);
        this.bc = bc;
        eventListeners = new HashMap(4);
        obscuringPanels = new LinkedList();
    }
    
    /**
     * Implements KApplication's <i>createUIInstance()</i> abstract method.
     * Executes <i>super.createUIInstance()</i> and sets the link type.
     */
    public PComponent createUIInstance() {
        // The superclass must build the button first; the state icon and text are applied to that
        // instance.
        component = (KPushButton1)super.createUIInstance();  
        
        component.setStateIcon(ImageManager.getImage("15_state-display-CP-MC_SD2", "CP-MC_SD2_web"));
        
        // Reads LINK clamped to 1..20 with default 1; it selects the BOOKMARK<n> config child,
        // e.g. 3 reads BOOKMARK3.
        bookmarkIndex = ((KApplication)this).getByte("LINK", 1,
                                                    20, (byte)1);
        super.linkType = "CP-WEB";
        super.linkID = -1;
        super.linkDialog = true;
        
        
        // If the bookmarks application is already present its data is read now, otherwise a
        // handler waits for it to be created.
        KApplication application = ((ApplicationManager)super.shell)
                .getApplication("CP-BOOKMARKS", -1);
        if (application == null) {
            // the bookmarks app is not yet in place
            registerEventHandler(webAppAppearedTopic, BOOKMARKS_APPLICATION_APPEARED);
        }
        else {
            getBookmarksInfo(application);
            registerEventHandler(webAppConfigChangeTopic, BOOKMAKRS_APPLICATION_CONFIG_CHANGED);
        }
                        
        // Runs after the button exists, since it reads the inner push button from the component.
        removeLinkButtonState();
        
        return (PComponent)component;
    }
    
    /**
     * Clears isLinkButton on the inner push button by reflection; accessibility flags are restored
     * afterwards, and any failure is only printed, leaving the button unchanged.
     */
    private void removeLinkButtonState() {
        try {
            Field f = (pushButton1Class == null ? 
                (pushButton1Class = loadClass("com.zennotec.cp.app.gui.control.KPushButton1")) :
                    pushButton1Class).getDeclaredField("push");
            boolean acc = f.isAccessible();
            f.setAccessible(true);
            
            Field f1 = (kPushButtonClass == null ? 
                (kPushButtonClass = loadClass("com.zennotec.cp.app.gui.basic.KPushButton")) :
                    kPushButtonClass).getDeclaredField("isLinkButton");
            boolean acc1 = f1.isAccessible();
            f1.setAccessible(true);
        
        
            KPushButton push = (KPushButton)f.get(component);
            // The inner button may not exist yet; then nothing is changed.
            if (push != null) {
                f1.setBoolean(push, false);
            }
            f.setAccessible(acc);
            f1.setAccessible(acc1);
            
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Prefers BOOKMARK<n>.SHORTNAME, then BOOKMARK<n>.NAME, then "<Bookmark<n>>"; e.g. index 2
     * with no names gives "<Bookmark2>".
     */
    private String getBookmarkTitle(KApplication app, int index) {    
        String defTitle = "<Bookmark" + index + ">";
        String catName = "Default";
        String key = "BOOKMARK" + index + ".SHORTNAME";
        Object[] key_values = {new Integer(index)};
        String title = app.getLocalizedConfigProperty(key, catName,
                                      key_values, null);            
        // if short name is not defined - get the full name
        if (title == null) {
            key = "BOOKMARK" + index + ".NAME";
            title = app.getLocalizedConfigProperty(key, catName,
                                      key_values, defTitle);
        }
        
        return title;
    }
    
    /**
     * Implements ApplicationFactory's <i>initApp()</i> method.
     * Initializes the web application wrapper and the link dialog.
     */
    public void initApp() {
        // Guards repeated invocations; deactivate resets the flag so the dialog is rebuilt on the
        // next invoke.
        if (initted) {
            return;
        }
                        
        // Expects the CP-WEB application to exist; a null result fails at init below.
        webApplication = (ApplicationWrapper)((ApplicationManager)super.shell)
                .getApplication("CP-WEB", -1);
        
        KPanel browserPanel = new KPanel(null, "Web link - Browser Panel");
        
        // init must precede initRealApp, and both must run before getUI returns the browser GUI.
        webApplication.init();
        webApplication.initRealApp();
                        
        PComponent webGUI = webApplication.getUI();
                                
        backButton = new KPushButton("", false, true);
        // Short and long release both close the web link; press events are ignored.
        backButton.addKActionListener(new KActionListener() {
            public void risingEdge(KAction action) {                
            }
            
            public void longPress(KAction action) {                
            }
            
            public void releasedShort(KAction action) {
                deactivate();
            }
            
            public void releasedLong(KAction action) {
                deactivate();
            }
        });
        
        // In fullscreen mode neither the back button nor the browser GUI is added to the panel,
        // and closing is driven by obscure notifications instead.
        if (!isFullscreen) {
            // an invisible label inside the browser GUI; disposing it closes the web link
            KLabel label = new KLabel(){
                public void dispose() {
                    super.dispose();
                    CFWebLinkButton.this.deactivate();
                }
            };
            // Placed off-screen and hidden so it never shows; it exists only so its disposal
            // signals the end of the browser GUI.
            label.setBounds(-100, -100, 1, 1);
            label.setVisible(false);
            webGUI.add(label);
                        
            backButton.setText(((KApplication)webApplication).
                               getLocalizedProperty("Button.Back"));
            backButton.setBounds(NORMAL_SCREEN_BUTTON_BOUNDS);
            browserPanel.add(backButton);
            
            browserPanel.add(webGUI);
        }
                
        browserPanel.setBounds(0, 0, 788, 346);
        
        browserDialog = new KDialog("RSS - Browser Dialog", false) {
            public void obscured(PComponent c, Rectangle obscuredRect) {
                if (Logger.isDebugOn()) {
                    Logger.debug(CFWebLinkButton.this, "browser dialog was obscured by: " + c + "(visible: " + c.isVisible() + ", opaque: " + c.isOpaque() + "). rect: " + obscuredRect);
                }
                // track the browser components covering the dialog; once none of them
                // is left, close the web link
                if (c.getClass().getName().startsWith("com.zennotec.cp.app.browser")) {
                    if (obscuredRect != null) {
                        obscuringPanels.add(c);
                    }
                    else {
                        obscuringPanels.remove(c);
                    }
                    
                    if (obscuringPanels.isEmpty()) {
                        // Unregisters before deactivating so no further obscure callbacks arrive
                        // during teardown.
                        RepaintManager.getShared().removeNotifyObscured(CFWebLinkButton.this.browserDialog);
                        CFWebLinkButton.this.deactivate();
                    }                    
                }                
            }
        }; 
        
        browserDialog.setFogPanelBounds(6, 0, 788, 346); 
        browserDialog.setBounds(6, 0, 788, 346);
                        
        browserDialog.getContentPane().setLayout(null);
        browserDialog.getContentPane().add(browserPanel);
        
        browserDialog.addWindowListener(this);
        
        if (isFullscreen) {
            // Obscure tracking is only needed in fullscreen, where there is no back button.
            RepaintManager.getShared().addNotifyObscured(browserDialog);
        }
        
        initted = true;
    }
    
    /**
     * @see com.zennotec.cp.app.gui.cf.CFPageLinkButton#deactivate()
     */
    public synchronized void deactivate() {
        // State 4 is skipped so an application already in that state is not deactivated again; the
        // reference is dropped either way only inside this branch.
        if (webApplication != null && ((KApplication)webApplication).state != 4) {
            try {
                webApplication.deactivate();
            }
            catch (Exception e) {
                Logger.error(this, "", e);
            }
            webApplication = null;
        } 
        if (browserDialog != null) {
            // Removed before disposing so the dialog's obscure callback cannot re-enter
            // deactivate.
            RepaintManager.getShared().removeNotifyObscured(browserDialog);
            try {
                browserDialog.setVisible(false);
                browserDialog.dispose();
            }
            catch (Exception e) {
                Logger.error(this, "", e);
            }
            browserDialog = null;
        }
        // allow the screen save to be activated again
        getShell().getCurrentApplication().setScreenSaverSuppressed(false);
        // Only the hide registration is dropped; the bookmark watchers stay so config changes
        // are still tracked after deactivation.
        unregisterEventHandlers(HIDE_BROWSER_EVENT);
        obscuringPanels.clear();
        
        // Cleared so the next invoke rebuilds the web application and dialog.
        initted = false;    
        
        super.deactivate();
    }
    
    /**
     * Drops the bookmark watchers, which outlive deactivate.
     */
    public void dispose() {
        unregisterEventHandlers(BOOKMARKS_APPLICATION_APPEARED);
        unregisterEventHandlers(BOOKMAKRS_APPLICATION_CONFIG_CHANGED);
        super.dispose();
    }
    
    /**
     * Same as {@link #invoke()}, but marks the call as coming from a data point.
     */
    protected void invokeFromDP() {
        // The flag is only set for the duration of invoke.
        invokeFromDP = true;
        invoke();
        invokeFromDP = false;
    }
 
    /**
     * Initializes the browser dialog and shows it on the event dispatch thread.
     */
    protected void invoke() {
        initApp();
                        
        if (!invokeFromDP) {
            
        }
                
        // Re-registering replaces any earlier hide-topic registration under the same key.
        registerEventHandler(hideBrowserTopics, HIDE_BROWSER_EVENT);
        // Screen saver stays suppressed unless the web application config sets
        // ACTIVATE_SCREEN_SAVER; deactivate lifts the suppression.
        boolean screenSaverPossible = ((KApplication)webApplication)
            .getBoolean("ACTIVATE_SCREEN_SAVER", false);
        // prohibit the screen save while the browser is visible
        getShell().getCurrentApplication().setScreenSaverSuppressed(
                !screenSaverPossible);
        
        // The dialog must be shown on the event dispatch thread; from other threads it is queued.
        boolean isEDT = PGUIUtilities.isEventDispatchThread();
        if (isEDT) {
            browserDialog.setVisible(true);    
        }
        else {       
            PGUIUtilities.invokeLater(new Runnable() {
                public void run() {
                    browserDialog.setVisible(true);
                }
            }); 
        }
    }
    
    /**
     * Obtains a reference to the {@link KShell}
     * 
     * @return the shell, or null if the service is not available
     */
    private KShell getShell() {
        // Looks the shell up under the ApplicationManager class name, so the registered service
        // must also be a KShell.
        ServiceReference sr = bc.getServiceReference((applicationManagerClass == null ? 
                (applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager")) :
                     applicationManagerClass).getName());
        if (sr != null) {
            return (KShell)bc.getService(sr);
        }
        return null;
    }
    
    /**
     * Programmaticaly registers as event handler for the specified topics. Upon
     * successful registration saves the reference to the registered service.  
     * Before registration for th specified topics, unregisters any 
     * previously registered services for the specified key
     * 
     * @param eventTopics array containing the topics for which to register
     * @param eventKey the key to use to save a reference to the registered 
     * event handler
     */
    private void registerEventHandler(String[] eventTopics, Object eventKey) {
        // Unregistering first keeps one registration per key even if called again.
        unregisterEventHandlers(eventKey);
        Hashtable ht = new Hashtable();
        ht.put("event.topics", eventTopics);
        // Registers this object as an EventHandler service with the given topics in event.topics.
        ServiceRegistration sr = bc.registerService((eventHandlerClass == null ? 
                (eventHandlerClass = loadClass("org.osgi.service.event.EventHandler")) : 
                    eventHandlerClass).getName(), this, ht);
        eventListeners.put(eventKey, sr);
    }
    
    /**
     * Unregisters an event listener previously registered under the specified
     * event key
     * 
     * @param eventKey the key under which the listener service to unregister
     * was registered
     */
    public void unregisterEventHandlers(Object eventKey) {
        ServiceRegistration sr = 
            (ServiceRegistration)eventListeners.remove(eventKey);
        if (sr != null) {
            sr.unregister();
        }
    }
    
    /**
     * Returns without changes when the bookmarks app, its config or the selected bookmark is
     * missing, leaving link and fullscreen as they were.
     */
    private void getBookmarksInfo(KApplication bookmarks) {
        if (bookmarks == null || 
            ((DefaultCPConfigurable)bookmarks).getConfig() == null) {
            return;
        }
        
        ConfigNode bookmark = ((DefaultCPConfigurable)bookmarks).getConfig()
            .getChild("BOOKMARK" + bookmarkIndex);
            
        if (bookmark == null) {
            return;
        }            
        // find the URL
        link = (String)bookmark.getProperty("URL");
        
        if (Logger.isDebugOn()) {
            Logger.debug(this, "web link: " + link);
        }
        
        // A missing FULLSCREEN property means non-fullscreen.
        Boolean fsnode = (Boolean)bookmark.getProperty("FULLSCREEN");         
        isFullscreen = (fsnode != null) ? fsnode.booleanValue() : false;
        
        // if the text is to be the title of the bookmark
        if (textIcon == 1) {
            // try to get the description of the bookmark
            String title = getBookmarkTitle(bookmarks, bookmarkIndex);
            // A null title keeps the button's current text.
            if (title != null) {
                component.setText(title);
            }
        }
    }
            
    public void handleEvent(Event evt) {
        if (Logger.isDebugOn()) {
            Logger.debug(this, "handle event: " + evt);
        }
        // Any topic other than the two bookmark topics is a hide-browser topic and closes the web
        // link.
        if (webAppAppearedTopic[0].equals(evt.getTopic())) {
            if (ApplicationManager.EVENT_APPLICATION_CREATED.equals(evt.getProperty("id"))) {
                // Once the bookmarks app exists, the creation watcher is swapped for a
                // config-change watcher.
                unregisterEventHandlers(BOOKMARKS_APPLICATION_APPEARED);
                registerEventHandler(webAppConfigChangeTopic, 
                        BOOKMAKRS_APPLICATION_CONFIG_CHANGED);
                KApplication bookmarks = ((ApplicationManager)super.shell)
                        .getApplication("CP-BOOKMARKS", -1);
                getBookmarksInfo(bookmarks);  
            }
        }
        else if (webAppConfigChangeTopic[0].equals(evt.getTopic())) {
            String configPath = (String)evt.getProperty("config");    
            if (Logger.isDebugOn()) {
                Logger.debug(this, "bookmarks property change at path: " + configPath);
            }
            if (configPath != null) {
                // Only changes to this button's own bookmark node trigger a reload.
                if (configPath.equals("CP-BOOKMARKS/BOOKMARK" + bookmarkIndex)) {
                    KApplication bookmarks = ((ApplicationManager)super.shell)
                        .getApplication("CP-BOOKMARKS", -1);
                    getBookmarksInfo(bookmarks);                    
                }
            }
        }
        else {
            deactivate();
        }
    }
    
    /**
     * The browser reads its start page, fullscreen mode and link source from system properties
     * during activate, so they are set just around that call and restored after.
     */
    public void windowOpened(WindowEvent e) {
        String oldhome = System.getProperty("kp.browser.home");
        if (link != null) {
            System.setProperty("kp.browser.home", link);
        }
        System.setProperty("kp.browser.fullscreen", isFullscreen ? "true" : "false");
        System.setProperty("kp.browser.link", "CP-BOOKMARKS");
        webApplication.activate();
        // return the browser home to its initial value
        if (oldhome == null) {
            // A missing earlier value is cleared rather than left as this link.
            System.clearProperty("kp.browser.home");
        }
        else {
            System.setProperty("kp.browser.home", oldhome);
        }
        System.setProperty("kp.browser.fullscreen", "");
        System.setProperty("kp.browser.link", "");    
    }    
    
    public void windowClosing(WindowEvent e) {        
    }
    
    public void windowClosed(WindowEvent e) {        
    }
    
    public void windowMaximized(WindowEvent e) {        
    }
    
    public void windowMinimized(WindowEvent e) {        
    }
    
    public void windowRestored(WindowEvent e) {        
    }
    
    public void windowSelected(WindowEvent e) {
    }
    
    public void windowDeselected(WindowEvent e) {        
    }    
    
    /**
     * A missing class is rethrown as NoClassDefFoundError, an unchecked error.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Lazily filled class caches shared by all instances.
     */
    static Class pushButton1Class;
    static Class kPushButtonClass;
    static Class applicationManagerClass;
    static Class eventHandlerClass;
}
