package com.zennotec.cp.impl.app.web.cf;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.impl.app.web.cf.jsp.Cframes;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class for the bundle.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, EventHandler {

    /**
     * Matches any of the four services this bundle tracks.
     */
    public final static String FILTER = "(|(objectClass="
            + ApplicationManager.class.getName() + ")"
            + "(objectClass=" + CPWebAccess.class.getName() + ")"
            + "(objectClass=" + ResourceProvider.class.getName() + ")"
            + "(objectClass=" + HttpService.class.getName() + ")"
            + ")";

    public static final String JSP_ALIAS = "/web/cframes/screen";

    private String SLASH = "/";
    
    public static String CP_SYS_PREFS = "CP-SYS-PREFS";
    private static String SYSTEM_LANGUAGE_PROPERTY_KEY = "SYSTEM_LANGUAGE";
    
    public final static byte DEFAULT_SYSTEM_LANGUAGE_INDEX = 5;
    public final static String DEFAULT_SYSTEM_LANGUAGE = "en";
    /**
     * Reference to the system application manager service
     */
    public static ApplicationManager appManager = null;

    private ServiceRegistration configHandlerReg = null;

    /**
     * Store the reource provider OSGi service.
     */
    public static ResourceProvider resProviderService = null;
    /**
     * Reference to the system webaccess service
     */
    static CPWebAccess webAccess = null;
    /**
     * The bundle context for this bundle.
     */
    public static BundleContext bc = null;
    /**
     * The ServiceTracker.
     */
    private ServiceTracker tracker = null;
    /**
     * The service registration for the UpdateHandler.
     */
    private ServiceRegistration updateHandlerReg = null;
    /**
     * The UpdateHandler.
     */
    private UpdateHandler updateHandler = null;
    /**
     * Reference to the httpService
     */
    private HttpService httpService;
    /**
     * Stores whether the handlers are unregistered.
     */
    private boolean handlersUnregistered = true;
    /**
     * The CFManager.
     */
    private CFManager cfManager = null;
    /**
     * The logger.
     */
    private Logger logger = null;
    /**
     * Numerical and colon separated levels.
     */
    protected static String[][] userLevels;

    /**
     * Current selected system locale
     */
    private static Locale currentSystemLocale;

    /**
     * Start this bundle, register this as ServiceTrackerCustomizer.
     * @param bc The BundleContext.
     * @throws Exception If an error occurs.
     */
    public void start(final BundleContext bc) throws Exception {
        // The static field is shared by the static helpers such as getCPConfigurable; it is valid
        // only between start and stop.
        this.bc = bc;
        logger = new Logger(bc);
        try {
            // The tracker is opened only after the logger exists, because addingService can run
            // synchronously inside open() and log through it.
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        } catch (InvalidSyntaxException ise) {
        }
        registerConfigHandler();
    }

    /**
     * Called when this bundle is stopped so the Framework can perform the bundle-specific activities necessary to stop the bundle. In general, this method should undo the work that the BundleActivator.start method started. There should be no active threads that were started by this bundle when this bundle returns.
     * @param bc The BundleContext.
     * @throws Exception If an error occurs.
     */
    public void stop(final BundleContext bc) throws Exception {
        // Cleared so that getUserLevels reads the PIN configuration again after a restart.
        userLevels = null;
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        unregisterConfigHandler();
        logger.close();
        logger = null;
    }

    /**
     * A service is being added to the ServiceTracker.
     * @param ref Reference to the service being added to the ServiceTracker.
     * @return This service or specific handler for this service.
     */
    public Object addingService(final ServiceReference ref) {
        // Every tracked service is fetched here. A service matching none of the types returns
        // null, and the tracker then drops that reference.
        Object service = bc.getService(ref);

        if (service instanceof ApplicationManager) {
            appManager = (ApplicationManager) service;
            // The CFManager is built only once all three of ApplicationManager, CPWebAccess and
            // ResourceProvider are present; see handleAdding.
            handleAdding();
            return service;
        }
        if (service instanceof CPWebAccess) {
            webAccess = (CPWebAccess) service;
            handleAdding();
            return service;
        }
        if (service instanceof ResourceProvider) {
            resProviderService = (ResourceProvider) service;
            handleAdding();
            return service;
        }
        if (service instanceof HttpService) {
            httpService = (HttpService) service;
            // The HttpService needs nothing else, so the JSP servlet is registered as soon as it
            // arrives.
            registerJSP();
            return service;
        }

        return null;
    }

    /**
     * A service has been modified in the ServiceTracker.
     * @param ref Reference to the service that has been modified in the ServiceTracker.
     * @param serice This service.
     */
    public void modifiedService(final ServiceReference ref, final Object serice) {
    }

    /**
     * A service has been removed from the ServiceTracker.
     * @param ref Reference to the service that has been removed from the ServiceTracker.
     * @param service This service.
     */
    public void removedService(final ServiceReference ref, final Object service) {
        if (service instanceof ApplicationManager) {
            // handleRemoving runs before the field is nulled, so CFManager.release can still reach
            // the departing service while it unregisters applications.
            handleRemoving();
            appManager = null;
        } else if (service instanceof CPWebAccess) {
            handleRemoving();
            webAccess = null;
        } else if (service instanceof ResourceProvider) {
            handleRemoving();
            resProviderService = null;
        } else if (service instanceof HttpService) {
            unregisterJSP();
            httpService = null;
        }
    }

    private void registerUpdateHandler() {
        updateHandler = new UpdateHandler(cfManager);
        // Two topics are subscribed, but the debug line logs only the first one.
        String[] topic = new String[] {"com/zennotec/shell/inited", "com/zennotec/config/CP-PIN"};
        Hashtable props = new Hashtable(2);
        props.put("event.topics", topic);
        if(Logger.isDebugOn()) {
            Logger.debug("Register UPDATE handler with topic("+topic[0]+")");
        }
        // Registered under the EventHandler interface name, so the event admin delivers matching
        // topics to UpdateHandler.
        updateHandlerReg = bc.registerService(EventHandler.class.getName(), updateHandler, props);
    }

    private void unregisterUpdateHandler() {
        if (updateHandlerReg != null) {
            updateHandlerReg.unregister();
        }
        if (updateHandler != null) {
            updateHandler = null;
        }
    }

    private void registerJSP() {
        try {
            // The servlet uses a custom HTTP context. A registration failure is only printed, so
            // the tracker keeps the HttpService either way.
            httpService.registerServlet(
                    JSP_ALIAS,
                    new Cframes(), null, new BJEHttpContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterJSP() {
        httpService.unregister(JSP_ALIAS);
    }

    private void handleAdding() {
        // Called on each of the three service arrivals. It acts only when the last missing one
        // arrives, which also resets handlersUnregistered so the next removal tears things down
        // again.
        if(appManager != null && webAccess != null && resProviderService != null) {
            cfManager = new CFManager();
            registerUpdateHandler();
            handlersUnregistered = false;
        }
    }

    private void handleRemoving() {
        // The flag makes removal idempotent. After the first of the three services leaves, later
        // removals do nothing until handleAdding runs again.
        if(!handlersUnregistered) {
            unregisterUpdateHandler();
            cfManager.release();                                    
            cfManager = null;
            handlersUnregistered = true;
        }
    }

    /**
     * Method to get CPConfigurable service of defined type and instance id
     *
     * @param appType The type of application
     * @param instanceId The instance id of application
     * @return The CPConfigurable service of defined type and instance id
     */
    public static CPConfigurable getCPConfigurable(String appType, int instanceId) {
        // The ApplicationManager is tried first. If it is missing or has no such instance, the
        // service registry is searched by appType alone, and instanceId is ignored.
        if (appManager != null) {
            CPConfigurable app = appManager.getApplication(appType, instanceId);
            if (app != null) {
                return app;
            }
        }
        try {
            // This builds, for example, "(&(appType=CP-PIN))". appType is inserted without
            // escaping.
            String filter = new StringBuffer()
                    .append("(&(appType=")
                    .append(appType)
                    .append(")")
                    .append(")")
                    .toString();
            ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
            if (refs != null && refs.length > 0) {
                // With several matches, only the first reference is used.
                return (CPConfigurable) bc.getService(refs[0]);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the array of available user levels.
     *
     * @return the array of available user levels.
     */
    public static String[][] getUserLevels() {
        // The result is computed on first use and cached until stop. Configuration changes are not
        // seen until the cache is cleared.
        if (userLevels == null) {
            userLevels = readUserLevels();
        }
        return userLevels;
    }

    /**
     * Reads the available user levels from the PIN configuration.
     * @return the array of available user levels. As first array the level
     *         values are returned as Strings. As second array the level
     *         labels are provided.
     */
    public static String[][] readUserLevels() {
        // Without a PIN configuration this returns two empty arrays, never null.
        final String[][] userLevels = new String[2][];
        userLevels[0] = new String[0];
        userLevels[1] = new String[0];

        //get PIN config
        CPConfigurable config = getCPConfigurable("CP-PIN", -1);
        ConfigNode accessPinConfiguration = config != null ? config.getConfig() : null;
        if (config != null && accessPinConfiguration != null) {
            final Vector levels = new Vector(10);
            final Vector labels = new Vector(10);

            // Level 0 is always listed, even when no LEVEL0 node exists; in that case it gets the
            // fallback label.
            levels.addElement("0");
            ConfigNode child = accessPinConfiguration.getChild(new StringBuffer().append("LEVEL")
                .append("0").toString());
            String label = getUserLevelLabel(child, 0);
            labels.addElement(label);

            // Levels 1 to 8 are listed only when their nodes exist. So with LEVEL0, LEVEL2 and
            // LEVEL5 present, the values are {"0","2","5"}.
            for (int i = 1; i < 9; i++) {
                child = accessPinConfiguration.getChild("LEVEL"
                        + i);
                if (child != null) {
                    // substring(5) removes the "LEVEL" prefix from the node name, for example
                    // "LEVEL3" becomes "3".
                    levels.addElement(child.getName().substring(5));
                    label = getUserLevelLabel(child, i);
                    labels.addElement(label);
                }
            }

            userLevels[0] = new String[levels.size()];
            levels.toArray(userLevels[0]);

            userLevels[1] = new String[labels.size()];
            labels.toArray(userLevels[1]);
        }
        return userLevels;
    }

    /**
     * Returns the label of config node.
     *
     * @param child The config node.
     * @param index The index of label.
     * @return the label of config node.
     */
    protected static String getUserLevelLabel(final ConfigNode child, final int index) {
        String value = null;
        if (child != null) {
            // Falls back to the key "$user_level_option<index>" when the node or its $NAME
            // property is missing.
            value = (String) child.getProperty("$NAME");
        }
        if (value == null) {
            value = new StringBuffer().append("$user_level_option")
                .append(index).toString();
        }
        return value;
    }

    /**
     * Recomputes the system locale from the SYSTEM_LANGUAGE index. If the index is missing, for
     * example, the key becomes "SYSTEM_LANGUAGE_5".
     */
    public void handleEvent(Event event) {
        String systemLanaguageKey = new StringBuffer().append("SYSTEM_LANGUAGE_").append(readSystemLanguageIndex()).toString();
        try {
            String systemLanguageLocale = resProviderService.getString(new String[]{CP_SYS_PREFS}, systemLanaguageKey, new Locale(DEFAULT_SYSTEM_LANGUAGE, ""));
            // The resource provider returns the key itself when it has no entry for it, so
            // equality means the entry was not found.
            if(!systemLanaguageKey.equals(systemLanguageLocale)) {
                currentSystemLocale = new Locale(systemLanguageLocale, "");
            } else {
                if (Logger.isDebugOn()) {
                    Logger.debug("Can not find locale property '"+systemLanaguageKey+"' Use default.");
                }
                currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");
            }
        } catch (Exception e) {
            Logger.error("Can not find locale property '"+systemLanaguageKey+"' Use default.", e);
            currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");
        }

    }

    private void registerConfigHandler() {
        // This builds the topic "com/zennotec/config/CP-SYS-PREFS".
        String[] topic = new String[] {"com/zennotec/config" + SLASH + CP_SYS_PREFS, "com/zennotec/shell/inited"};
        Hashtable props = new Hashtable(2);
        props.put("event.topics", topic);
        if (Logger.isDebugOn()) {
            Logger.debug("In webaccess Register CONFIGURATION handler with topic(com/zennotec/config"+SLASH+CP_SYS_PREFS+")");
        }
        configHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
    }

    private void unregisterConfigHandler() {
        if (configHandlerReg != null) {
            configHandlerReg.unregister();
        }
    }

    private byte readSystemLanguageIndex() {
        byte systemLanguageIndex = DEFAULT_SYSTEM_LANGUAGE_INDEX;
        try {
            CPConfigurable configuration = appManager.getApplication(CP_SYS_PREFS, -1);
            if (configuration != null) {
                ConfigNode rootNode = configuration.getConfig();
                if (rootNode != null) {
                    Object sysLanProp = rootNode.getProperty(SYSTEM_LANGUAGE_PROPERTY_KEY);
                    if (sysLanProp != null) {
                        // The property is expected to be a Byte. Any other type throws a
                        // ClassCastException, which the catch below turns into the default index.
                        systemLanguageIndex = ((Byte)sysLanProp).byteValue();
                        if (Logger.isDebugOn()) {
                            Logger.debug("SYSTEM_LANGUE property value is "+systemLanguageIndex);
                        }
                    } else {
                        if (Logger.isDebugOn()) {
                            Logger.debug("Can not read sytem language. SYSTEM_LANGUE property of CP-SYS-PREFS application is null! Use default.");
                        }
                    }
                } else {
                    if (Logger.isDebugOn()) {
                        Logger.debug("Can not read sytem language. Root node of CP-SYS-PREFS application is null! Use default.");
                    }
                }
            } else {
                if (Logger.isDebugOn()) {
                    Logger.debug("Can not read sytem language. CP-SYS-PREFS application is not found! Use default.");
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to read SYSTEM LANGUAGE. Use default. ", e);
        }
        return systemLanguageIndex;
    }

    /**
     * @return current system locale
     */
    public static Locale getCurrentSystemLocale() {
        // Returns null until handleEvent has run at least once.
        return currentSystemLocale;
    }

    public static String getLocaleProperty(String resourceType, String propertyKey, Locale locale) {
        String value = null;
        try {
            value = resProviderService.getString(new String[]{resourceType}, propertyKey, locale);
            // A result equal to the key means the entry is missing, and null is returned instead.
            // A null resProviderService, and other failures, are swallowed and also give null.
            if (propertyKey.equals(value)) {
                value = null;
            }
        } catch (Exception e) {
            if (Logger.isDebugOn()) {
                System.out.println("Failed to get locale property. " + e.getMessage());
            }
        }
        return value;
    }
}
