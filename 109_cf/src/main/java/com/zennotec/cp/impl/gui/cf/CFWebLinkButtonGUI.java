/*
 * Link button whose caption and optional icon come from a bookmark of the browser application.
 * initConfigProperties picks the bookmark and size, reads the title and registers an OSGi
 * EventHandler. It listens for the browser's creation if the browser is absent, and for its config
 * changes otherwise. After the creation event, handleEvent switches the same registration to the
 * config topic. Each bookmark change or window opening refreshes the text and icon on the Qt
 * thread, and deactivate unregisters the handler.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KLinkButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class CFWebLinkButtonGUI extends CFPageLinkButtonGUI implements EventHandler, ApplicationWindowListener {

    /**
     * internal: CP browser id
     */
    private static final String CP_BOOKMARKS = "CP-BROWSER";

    /**
     * internal: bookmark change topics
     */
    private static final String[] TOPIC_WEB_APP_CONFIG_CHANGE = new String[] { "com/zennotec/config/" + CP_BOOKMARKS };
    /**
     * Subscribed only while no browser exists; the config-change topic replaces it once the
     * browser is created.
     */
    private static final String[] TOPIC_WEB_APP_CREATED = new String[] { "com/zennotec/app/" + CP_BOOKMARKS };

    /*
     * configuration
     */
    private byte bookmarkIndex;

    /*
     * runtime objects
     */
    private int rows;
    /**
     * The configured text is kept, because buttonText is overwritten by each title lookup and this
     * remains the fallback.
     */
    private String buttonTextStatic;
    /**
     * if type is bookmark w/icon, this is the icon
     */
    String bookmarkImagePath;
    /**
     * Kept so later topic switches change this registration in place instead of registering again.
     */
    private ServiceRegistration eventHandlerReg;
    private Dictionary eventHandlerProps;

    /**
     * Constructor CFWebLinkButtonGUI
     */
    public CFWebLinkButtonGUI(ApplicationContext ctx, CFApplicationGUIFactory wrapper) {
        super(ctx, wrapper);
    }

    public void initConfigProperties() {
        super.initConfigProperties();
        // determine icon and size
        byte type = getByte("WEBLINK_TYPE", 1, 2, (byte) 1);
        bookmarkIndex = getByte("LINK", 1, 20, (byte) 1);
        if (type == 2) {
            // w/icon (rows = frame-size + 1)
            rows = 1 + frameSize;
            bookmarkImagePath = new StringBuffer()
                    .append("bookmark").append(bookmarkIndex)
                    .append("_").append(rows).append(".png")
                    .toString();
        } else {
            // small button (1)
            rows = 1;
            bookmarkImagePath = null;
        }
        // the button itself uses the small frame size; rows determine the control size
        frameSize = 1;

        // get config property
        ApplicationService browser = getApplication(CP_BOOKMARKS, -1);
        // Captured before the title replaces buttonText.
        buttonTextStatic = super.buttonText;
        super.buttonText = getBookmarkTitle(browser, bookmarkIndex, buttonTextStatic);

        // register service on config properties for my bookmark or on browser install
        registerEventHandler(browser == null ? TOPIC_WEB_APP_CREATED : TOPIC_WEB_APP_CONFIG_CHANGE);
    }

    /**
     * Creates the link button, sized to the bookmark rows and with the bookmark icon if configured.
     */
    protected KControlFrame createKControlFrame() {
        KLinkButton b = (KLinkButton) super.createKControlFrame();
        // rows is 1 in the small variant, so only the icon variant is resized.
        if (rows > 1) {
            b.setSize(GUIConstants.getControlFrameSize(rows, frameSize));
        }
        if (bookmarkImagePath != null) {
            b.setButtonImage(KSkinManager.loadUserImage(bookmarkImagePath));
        }
        return b;
    }

    /**
     * Deactivate/dispose
     */
    public void deactivate() {
        super.deactivate();
         // remove listeners
         if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
         }
    }

    // private methods
    private static String getBookmarkTitle(ApplicationService browser, int bmIndex, String defaultText) {
        // A fallback such as "<Bookmark3>" when no text is configured.
        String bKey = "<Bookmark" + bmIndex + ">";
        if (defaultText == null) {
            defaultText = bKey;
        }
        if (browser == null) {
            return defaultText;
        }
        Object[] vars = new Object[] { new Integer(bmIndex) };
        // The short name is tried first, with an empty language and a null default. Only if that
        // is null is the full name read under "Default", with defaultText as fallback.
        String title = browser.getLocalizer().getLocalizedConfigProperty(
                "BOOKMARK" + bmIndex + ".SHORTNAME", "", vars, null);
        if (title == null) {
            String name = "BOOKMARK" + bmIndex + ".NAME";
            String defaultLang = "Default";
            title = browser.getLocalizer().getLocalizedConfigProperty(name, defaultLang, vars, defaultText);
        }
        return title;
    }

    private void registerEventHandler(String[] topics) {
        // add bookmark listener (even if I don't have bookmark#)
        if (eventHandlerReg != null) {
            eventHandlerProps.put(EventConstants.EVENT_TOPIC, topics);
            eventHandlerReg.setProperties(eventHandlerProps);
        } else {
            eventHandlerProps = new Hashtable(2, 1);
            eventHandlerProps.put(EventConstants.EVENT_TOPIC, topics);
            // Registered under the EventHandler interface name with this object as handler.
            eventHandlerReg = factory.bc.registerService(
                    EventHandler.class.getName(),
                    this, eventHandlerProps);
        }
    }

    // EventHandler methods
    public void handleEvent(Event event) {
        if (Logger.isDebugOn()) {
            Logger.debug(this, "handle event: " + event);
        }
        // The created event also needs an id of EVENT_APPLICATION_CREATED. The handler then moves
        // to the config topic so later edits arrive, and refreshes at once.
        if (TOPIC_WEB_APP_CREATED[0].equals(event.getTopic()) &&
                ApplicationManager.EVENT_APPLICATION_CREATED.equals(event.getProperty("id"))) {
            // browser app has been created
            registerEventHandler(TOPIC_WEB_APP_CONFIG_CHANGE);
            handleBookmarkChange();
        } else if (TOPIC_WEB_APP_CONFIG_CHANGE[0].equals(event.getTopic())) {
            if (Logger.isDebugOn()) {
                Logger.debug(this, "bookmarks property change at path: " + event.getProperty("config"));
            }
            handleBookmarkChange();
        }
    }

    // refresh button text and icon from the browser bookmarks
    private void handleBookmarkChange() {
        // Looked up again each time; if the browser is missing, nothing changes.
        ApplicationService browser = getApplication(CP_BOOKMARKS, -1);
        if (browser != null) {
            super.buttonText = getBookmarkTitle(browser, bookmarkIndex, buttonTextStatic);
            if (linkControl != null) {
                QCoreApplication.invokeLater(new QTRunnable() {
                    public void safeRun() {
                        // Checked again because the runnable runs later on the Qt thread. It reads
                        // buttonText at that point, so the newest title is shown.
                        if (linkControl != null) {
                            linkControl.setButtonText(buttonText);
                            if (bookmarkImagePath != null) {
                                linkControl.setButtonImage(
                                        KSkinManager.loadUserImage(bookmarkImagePath));
                            }
                        }
                    }
                });
            }
        }
    }

    // ApplicationWindowListener methods
    public void windowOpened() {
        // Refreshes when the window opens so that a changed title or icon is shown.
        handleBookmarkChange();
    }

    public void windowClosing() {
    }

    public void windowActivated() {
    }

    public void windowDeactivated() {
    }

}
