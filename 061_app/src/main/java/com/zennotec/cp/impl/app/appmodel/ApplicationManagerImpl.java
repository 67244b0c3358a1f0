/*
 * Keeps the set of live application instances, keyed by type and instance id, and builds them
 * through ApplicationFactory services that an OSGi ServiceTracker reports as they come and go.
 * When a factory arrives, factoryRegistered creates its always-available types with id -1 and
 * recreates any instances listed in dbApps. The first setDB call reads the "Shell/apps" DB node
 * into dbApps and creates the entries whose factory is already present. createApplication and
 * deleteApplication keep the apps table, the dbApps list and the DB node in step, and send
 * EventAdmin events at each stage. The cpStateInfoTable records which step is running, for
 * diagnostics.
 */
package com.zennotec.cp.impl.app.appmodel;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * @see com.zennotec.cp.app.appmodel.ApplicationManager
 */
public class ApplicationManagerImpl implements ApplicationManager, ServiceTrackerCustomizer {
    /**
     * Passed to every Logger call made by the helper methods below and by createAllAppsFromDB.
     */
    private static final int LOG_LEVEL = 3;

    private EventAdmin eventAdmin;

    /**
     * Set only when createAllAppsFromDB finishes its normal path. If the DB node is missing or
     * loading throws, it stays false, so a later setDB call tries the load again.
     */
    private boolean dbLoaded = false;

    /**
     * Null until setDB binds it and again after unsetDB. checkDB turns a null here into an
     * Exception for the DB writers.
     */
    private DB db;

    /**
     * Running sum, in milliseconds, of full creation times. It is added to only in the timing
     * branch of createApplicationImpl.
     */
    private long createAppTotalTime = 0L;

    // {new String (appType+"_"+appId)=ApplicationService}
    private Hashtable apps;

    /**
     * AppInfo records of (type, id) read from or written to the DB. factoryRegistered uses them to
     * recreate instances whose factory registers after the DB was loaded.
     */
    private Vector dbApps;

    // registered ApplicationFactory services
    private Vector factories;

    /**
     * Path of the DB node whose children are named "type/id".
     */
    private String[] dbTree = {"Shell", "apps"};
    /**
     * Scratch path shared by addInDB and removeFromDB. Each of them overwrites the third element
     * with "type/id" just before the DB call.
     */
    private String[] dbTree2 = {"Shell", "apps", ""};

    private ServiceTracker tracker;
    private BundleContext bc = null;
    /**
     * Matches services registered under the ApplicationFactory interface name, so the tracker sees
     * only factories.
     */
    private static final String FILTER = "(objectClass=" + ApplicationFactory.class.getName() + ")";

    /**
     * Vectors start with capacity 20 and grow by 5. init must be called afterwards before any
     * factory is seen.
     */
    ApplicationManagerImpl(BundleContext bc) {
        this.bc = bc;
        this.apps = new Hashtable();
        this.factories = new Vector(20, 5);
        this.dbApps = new Vector(20, 5);
    }

    /**
     * Opening the tracker calls addingService for factories that are already registered, so those
     * are handled before init returns.
     */
    protected void init() throws Exception  {
        // trace factories:
        tracker = new ServiceTracker(bc,bc.createFilter(FILTER),this);
        tracker.open();
    }

    /**
     * Closing the tracker calls removedService for each tracked factory, which stops that
     * factory's applications. Setting the field to null makes a second close do nothing.
     */
    protected void close() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }
    /**
     * The service is returned even when factoryRegistered throws (for example on a duplicate
     * factory), so the tracker keeps tracking it and removedService will still run for it later.
     */
    public Object addingService(ServiceReference reference) {
        Object service = bc.getService(reference);
        if (service instanceof ApplicationFactory) {
            try {
                factoryRegistered((ApplicationFactory) service);
            } catch (Exception e) {
                error("Error while handle register ApplicationFactory.", e);
            }
        }
        return service;
    }
    
    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof ApplicationFactory) {
            try {
                factoryUnregistered((ApplicationFactory) service);
            } catch (Exception e) {
                error("Error while handle unregister ApplicationFactory.", e);
            }
        }
    }

    /**
     * A change to a factory's properties is ignored; its types are read again only on the next
     * lookup.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }
    

    /**
     * Results: -1 when there is no factory, the type is always-available, or a singleton of the
     * type exists; the requested id when that instance already exists; the created app's own id on
     * success; -2 on a checked failure. A RuntimeException is logged and rethrown.
     */
    public int createApplication(String appType, int instanceId) {

        ApplicationFactory factory = getFactory(appType);
        if (factory == null) {
            if (isDebugOn()) {
                debug("Missing factory for application " + appType + ", ID:" + instanceId);
            }

            return -1;
        }

        // Instance type comes from the first registered factory that lists appType, the same one
        // getFactory returned.
        int instanceType = factory.getInstanceType(appType);
        // 0: always available application
        if (instanceType == 0) {
            if (isDebugOn()) {
                debug("Cannot create more instances of always present application " + appType + ", ID:" + instanceId);
            }

            return -1;
        }

        // 1: singleton application
        if (instanceType == 1 && getApplications(appType).length > 0) {
            if (isDebugOn()) {
                debug("Cannot create more instances of already created singleton application " + appType + ", ID:"
                    + instanceId);
            }

            return -1;
        }

        // For other types an existing instance counts as success: its id is returned and the DB is
        // not touched.
        if (getApplication(appType, instanceId) != null) {
            if (isDebugOn()) {
                debug("Cannot create anoter instances of already created application " + appType + ", ID:" + instanceId);
            }

            return instanceId;
        }

        try {
            if (isDebugOn()) {
                debug("Create application of type:" + appType + ", id " + instanceId);
            }

            ApplicationService app = createApplicationImpl(appType, instanceId, factory);
            // The DB is written only after creation succeeded. The id recorded is the one the app
            // reports, not necessarily instanceId. If no DB is bound, addInDB throws and the
            // result is -2 even though the app is already in the apps table.
            addInDB(appType, ((DefaultCPConfigurable) app).getInstanceId());

            return ((DefaultCPConfigurable) app).getInstanceId();

        } catch (RuntimeException e) {
            // log error
            error("Problem while creating application of type " + appType + ", ID:" + instanceId, e);
            // Rethrown so callers see programming errors such as a ClassCastException from the
            // DefaultCPConfigurable casts.
            throw e;
        } catch (Exception e) {
            // log error
            error("Problem while creating application of type " + appType + ", ID:" + instanceId, e);
            return -2;
        }

    }

    /**
     * Applications are deleted from a snapshot, so removals during the loop cannot disturb the
     * iteration.
     */
    public void deleteAllApplications() {
        if(cpStateInfoEnabled) setCurrentCPStateStatus("deleteAllApplications");
        // The apps monitor is not held while deleting: the deletion events are delivered
        // synchronously, and their handlers look applications up from the GUI thread.
        ApplicationService[] sortedApps = getAllApplications();
        int count = sortedApps.length;
        // Walks backwards, so the app that sorts last is deleted first.
        for (int i = count - 1; i >= 0; --i) {
            ApplicationService app = sortedApps[i];
            deleteApplication(app);
        }

        setCurrentCPStateStatusIdle();
    }

    // -----------------------------------------------------------------------------------------
    public void deleteApplication(String applicationType, int instanceId) {
        // A lookup that finds nothing yields null, which the private overload ignores.
        deleteApplication(getApplication(applicationType, instanceId));
    }
    // -----------------------------------------------------------------------------------------

    public ApplicationService getApplication(String appType, int instanceId) {
        String key = getApplicationServiceKey(appType, instanceId);
        // Keys have the form type + "_" + id. For example, ("Clock", -1) gives "Clock_-1".
        return (ApplicationService) apps.get(key);
    }

    public ApplicationService[] getAllApplications() {

        // The array is sized from size() and filled from the enumeration of the same table.
        int count = apps.size();
        ApplicationService[] appsArray = new ApplicationService[count];
        int i = 0;
        for (Enumeration e = apps.elements(); e.hasMoreElements(); i++) {
            appsArray[i] = (ApplicationService) e.nextElement();
        }

        // Uses natural ordering, so every stored ApplicationService must be Comparable, or
        // Arrays.sort throws ClassCastException.
        Arrays.sort(appsArray);
        if (isDebugOn())
            debug("!!!\n!!!GET ALL APPLICATIONS: " + count);
        return appsArray;
    }

    /**
     * The instance type is looked up per app through its current factory. Apps whose factory is
     * gone report -1 and match only a request for -1.
     */
    public ApplicationService[] getApplications(int instanceType) {
        ArrayList found = new ArrayList();

        ApplicationService app = null;
        for (Enumeration e = apps.elements(); e.hasMoreElements();) {
            app = (ApplicationService) e.nextElement();
            if (getInstanceType(((DefaultCPConfigurable) app).getType()) == instanceType) {
                found.add(app);
            }
        }

        ApplicationService[] appsArray = new ApplicationService[found.size()];
        found.toArray(appsArray);
        return appsArray;
    }

    /**
     * Matches the type string exactly, with equals.
     */
    public ApplicationService[] getApplications(String applicationType) {

        ArrayList found = new ArrayList();

        ApplicationService app = null;
        for (Enumeration e = apps.elements(); e.hasMoreElements();) {
            app = (ApplicationService) e.nextElement();
            if (((DefaultCPConfigurable) app).getType().equals(applicationType)) {
                found.add(app);
            }
        }

        ApplicationService[] appsArray = new ApplicationService[found.size()];
        found.toArray(appsArray);
        return appsArray;
    }

    /**
     * -1 signals that no registered factory lists the type.
     */
    public int getInstanceType(String applicationType) {
        ApplicationFactory factory = getFactory(applicationType);
        if (factory == null)
            return -1;

        return factory.getInstanceType(applicationType);
    }

    /**
     * Order of steps: deleting event, internalDeleteApp, then (unless the type is
     * always-available) stopping event, internalStopApp, removal from the table and from the DB.
     * Failures inside the app are logged and the sequence continues. The finally block reports
     * timing even on the early return.
     */
    private void deleteApplication(ApplicationService app) {
        if (app == null)
            return;

        long t1 = System.currentTimeMillis();
        try{

        String appKey = getApplicationServiceKey(app);
        // The app may already be gone, for example after stopAllApplications removed it when its
        // factory left.
        if (!apps.containsKey(appKey)) {
            if (isDebugOn()) {
                error("Can not delete application: " + app + ". Application not found", null);
            }
            return;
        }

        // notify listeners & WM
        if(cpStateInfoEnabled) setCurrentCPStateStatus("deleteApplication(" + ((DefaultCPConfigurable) app).getType()
            + "," + ((DefaultCPConfigurable) app).getInstanceId() + ")");
        if (isDebugOn())
            debug("Deleting application: " + app);
        // Listeners receive the deleting event synchronously, before the app's own cleanup runs.
        notifyEventAdmin(ApplicationManager.EVENT_APPLICATION_DELETING, app);
        // delete application
        if(cpStateInfoEnabled) setCurrentCPStateStatus("internalDeleteApp(" + ((DefaultCPConfigurable) app).getType()
            + "," + ((DefaultCPConfigurable) app).getInstanceId() + ")");
        try {
            app.internalDeleteApp();
        } catch (Exception e) {
            error("Error deleting application: " + app, e);
        }

        // always available applications (instance type 0) are not stopped
        if (getInstanceType(((DefaultCPConfigurable) app).getType()) != 0) {
            // stop application
            if (isDebugOn())
                debug("Stopping application: " + app);
            // If the factory has left, getInstanceType returns -1, so an orphaned app also takes
            // this stop-and-remove path.
            notifyEventAdmin(ApplicationManager.EVENT_APPLICATION_STOPPING, app);
            if(cpStateInfoEnabled) setCurrentCPStateStatus("internalStopApp(" + ((DefaultCPConfigurable) app).getType()
                + "," + ((DefaultCPConfigurable) app).getInstanceId() + ")");
            try {
                app.internalStopApp();
            } catch (Exception e) {
                error("Error stoping application: " + app, e);
            }
            // remove from apps storage
            apps.remove(appKey);
            // remove from DB
            removeFromDB(app);
        }
        // An always-available app skips the block above, so it stays in the table and can still be
        // looked up after a delete.
        setCurrentCPStateStatusIdle();
        }finally{
            long t2 = System.currentTimeMillis();
            if(appMeasure)System.out.println("[MEASURE][APP] Delete app " + ((DefaultCPConfigurable) app).getType() + "," 
               +((DefaultCPConfigurable) app).getInstanceId() + ": " + (t2-t1));
        }
    }


    /**
     * A duplicate registration throws, and addingService catches and logs it. Otherwise the
     * factory is appended, so it loses to earlier factories that list the same type.
     */
    private void factoryRegistered(ApplicationFactory factory) {
        if (isDebugOn())
            debug("added application factory " + factory);

        if (factories.contains(factory)) {
            // throw exception
            throw new IllegalArgumentException("Already registered factory " + factory);
        }

        // Store the factory.
        factories.addElement(factory);

        // Go through all supported types of applications
        // and create each of the available always applications
        // and recreate those stored before in the DB
        String[] types = factory.getApplicationTypes();
        if (types != null) {
            for (int i = 0; i < types.length; ++i) {
                String type = types[i];
                // The instance type comes from getFactory, which may return an earlier factory
                // that also lists this type, not the one being registered.
                if (getInstanceType(type) == 0) {
                    // Create always applications.
                    try {
                        // Always-available instances are always created with id -1.
                        createApplicationImpl(type, -1, factory);
                    } catch (Throwable t) {
                        error("Cannot create application. appType=" + type + " appId=-1", t);
                    }
                } else {
                    int count = dbApps.size();
                    long time = TIME_SHORT_DEBUG ? System.currentTimeMillis() : 0;

                    if (TIME_FULL_DEBUG && count > 1)
                        System.out.println("** start creating application(s) with type " + type + " ...");

                    int n = 0;
                    // Scans dbApps from the end. An id that already exists makes
                    // createApplicationImpl throw, and that is logged without stopping the loop.
                    for (int d = count - 1; d >= 0; --d) {
                        AppInfo appInfo = (AppInfo) dbApps.elementAt(d);
                        if (type.equals(appInfo.getApplicationType())) {
                            if (isDebugOn())
                                debug("application " + type + "," + appInfo.getApplicationId()
                                    + " is stored in DB, create it from the new factory");

                            n++;

                            try {
                                createApplicationImpl(type, appInfo.getApplicationId(), factory);
                            } catch (Throwable t) {
                                error("Cannot create application. appType=" + type + " appId=" + appInfo.getApplicationId(),
                                    t);
                            }
                        }
                    }

                    if (TIME_SHORT_DEBUG && count > 1)
                        System.out.println("** created " + n + " application(s) with type " + type + ": "
                            + (System.currentTimeMillis() - time));
                }
            }
        }
    }

    /**
     * The factory is removed before its types are processed, so getFactory no longer returns it
     * while the apps are being stopped.
     */
    private void factoryUnregistered(ApplicationFactory factory) {

        if (isDebugOn())
            debug("removed application factory " + factory);

        // Go through all supported for that factory types
        // and stop each type of an instance.
        factories.removeElement(factory);
        String[] types = factory.getApplicationTypes();
        if (types != null) {
            for (int i = 0; i < types.length; ++i) {
                // Stopped apps are not removed from dbApps or the DB, so registering a factory for
                // the type again recreates them.
                stopAllApplications(types[i]);
            }
        }
    }

    /**
     * The method shuts down all created applications of the specified type.
     */
    private void stopAllApplications(String applicationType) {

        // Only the table entry is removed and only the stopping event is sent. Neither
        // internalDeleteApp nor removeFromDB runs here.
        if(cpStateInfoEnabled) setCurrentCPStateStatus("stopAllApplications");
        if (isDebugOn())
            debug("stopping created applications of type " + applicationType);

        // Go through available application instances for that type end stop them.
        ApplicationService[] typeApps = getApplications(applicationType);
        int count = typeApps.length;
        ApplicationService app = null;
        for (int i = count - 1; i >= 0; --i) {
            app = typeApps[i];
            // Removed from the table before the event, so listeners handling the stopping event no
            // longer find the app through getApplication.
            apps.remove(getApplicationServiceKey(app));
            notifyEventAdmin(ApplicationManager.EVENT_APPLICATION_STOPPING, app);
            if (isDebugOn())
                debug("Stopping application: " + app);
            try {
                app.internalStopApp();
            } catch (Exception e) {
                error("Error stoping application: " + app, e);
            }
        }
        setCurrentCPStateStatusIdle();
    }

    // ====================================================================================
    // ------------------------------------------------------------------------------------
    // Service bindings.
    void setResourceProvider(ResourceProvider resourceProvider) {
        // The localizer is static, so this setting applies to every user of ApplicationLocalizer,
        // not just this manager.
        ApplicationLocalizer.setResourceProvider(resourceProvider);
    }

    // ------------------------------------------------------------------------------------
    void setSystemSettings(SystemSettings sysSettings) {
        // Passing null settings sets the localizer's locale to null rather than leaving the
        // previous one in place.
        if (sysSettings != null) {
            info("Set current system locale: " + sysSettings.getSystemLanguage());
            ApplicationLocalizer.setSystemLocale(sysSettings.getSystemLanguage());
        } else {
            info("Set current system locale: null");
            ApplicationLocalizer.setSystemLocale(null);
        }
    }

    // ------------------------------------------------------------------------------------
    void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    // ------------------------------------------------------------------------------------
    void setDB(DBManager dbm) {
        try {
            // A bind after a successful load only replaces the handle. The DB is read once per
            // manager.
            this.db = dbm.getCustomDB(ConfigDBUtils.APPMANAGER_DB, true);
            if (!dbLoaded && db != null) {
                createAllAppsFromDB();
            }

        } catch (Exception e) {
            error("Failed to get db! ", e);
        }
    }

    // ------------------------------------------------------------------------------------
    void unsetDB(DBManager dbm) {
        try {
            // The field is cleared only if ungetCustomDB does not throw.
            dbm.ungetCustomDB(this.db);
            this.db = null;
        } catch (Exception e) {
            error("Failed to unget db! ", e);
        }
    }

    // ------------------------------------------------------------------------------------
    private void removeFromDB(ApplicationService app) {
        // Failures, including having no DB, are printed and swallowed, so a delete always
        // completes its other steps.
        if(cpStateInfoEnabled) setCurrentCPStateStatus("removeFromDB(" + ((DefaultCPConfigurable) app).getType() + ","
            + ((DefaultCPConfigurable) app).getInstanceId() + ")");
        try {
            checkDB();
            // For an app "Clock" with id 3, the path becomes {"Shell", "apps", "Clock/3"}.
            dbTree2[2] = ((DefaultCPConfigurable) app).getType() + "/" + ((DefaultCPConfigurable) app).getInstanceId();
            db.delete(dbTree2);

            if (isDebugOn())
                debug("remove from DB " + ((DefaultCPConfigurable) app).getType() + ","
                    + ((DefaultCPConfigurable) app).getInstanceId());

            AppInfo appInfo = new AppInfo(((DefaultCPConfigurable) app).getType(), ((DefaultCPConfigurable) app).getInstanceId());
            // A fresh AppInfo is built for the lookup, so removeElement depends on AppInfo.equals
            // to match the stored record.
            dbApps.removeElement(appInfo);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        setCurrentCPStateStatusIdle();
    }

    // ------------------------------------------------------------------------------------
    private void addInDB(String appType, int appId) throws Exception {

        // Throws when no DB is bound. createApplication turns that into -2.
        if(cpStateInfoEnabled) setCurrentCPStateStatus("addInDB(" + appType + "," + appId + ")");
        checkDB();

        dbTree2[2] = appType + "/" + appId;
        // The node "type/id" stores the id as its value. When loading, only the node name is
        // parsed.
        db.setValue(dbTree2, appId);

        if (isDebugOn())
            debug("add in DB " + appType + "," + appId);

        AppInfo appInfo = new AppInfo(appType, appId);
        // Prevents a second record when an instance with the same type and id is created again.
        if (!dbApps.contains(appInfo))
            dbApps.addElement(appInfo);

        setCurrentCPStateStatusIdle();
    }

    // ------------------------------------------------------------------------------------
    private void createAllAppsFromDB() {
        // Each child name is split at its first '/'. For example, "Clock/3" gives index 5, type
        // "Clock" and id 3. A name without '/' or with a non-numeric id throws, and the outer
        // catch ends the whole load with dbLoaded still false.
        if(cpStateInfoEnabled) setCurrentCPStateStatus("createAllAppsFromDB");
        try {
            checkDB();

            if (!db.isPresent(dbTree)) {
                if (isDebugOn())
                    debug("DB doesnot contain app info");
                return;
            }
            Logger.info(LOG_LEVEL, "Create apps from db");
            // list the child node names
            String[] children = db.list(dbTree, (byte) 1);
            if (children != null) {
                int count = children.length;
                if (isDebugOn())
                    debug("DB app info contains: " + count);
                for (int i = 0; i < count; i++) {
                    String name = children[i];
                    if (isDebugOn())
                        debug("!!! LOAD APP FROM DB: " + name);
                    // parse name
                    int index = name.indexOf('/');
                    String appType = name.substring(0, index);
                    int appId = Integer.parseInt(name.substring(index + 1));

                    // Recorded even when no factory exists yet, so factoryRegistered can create
                    // the instance later.
                    dbApps.addElement(new AppInfo(appType, appId));

                    // create matching application:
                    ApplicationFactory factory = getFactory(appType);
                    if (factory != null) {
                        if (isDebugOn())
                            debug("DB: application " + appType + "," + appId
                                + " which is stored in DB will be created");
                        try {
                            // A failure for one entry is logged and the remaining entries are
                            // still processed.
                            createApplicationImpl(appType, appId, factory);
                        } catch (Throwable t) {
                            error("Cannot create application. appType=" + appType + " appId=" + appId, t);
                        }
                    } else {
                        if (isDebugOn())
                            debug("DB: factory not registered for application " + appType + "," + appId);
                    }
                }// for
            } else if (isDebugOn()) {
                debug("DB app info is empty ");
            }

            dbLoaded = true;

        } catch (Throwable t) {
            error("Cannot createAllAppsFromDB.", t);
        }

        setCurrentCPStateStatusIdle();
    }

    // ====================================================================================

    // ------------------------------------------------------------------------------------
    // Common tools.
    // ------------------------------------------------------------------------------------
    protected ApplicationService createApplicationImpl(String appType, int instanceId, ApplicationFactory factory) {

        // Called by every creation path. It checks for a duplicate, asks the factory, verifies the
        // type, calls init, stores the app and sends the created event. The thread is renamed
        // while this runs, so its name shows which app is being built.
        long t1 = System.currentTimeMillis();
        try{
        String appKey = getApplicationServiceKey(appType, instanceId);
        // The key uses the requested type and id, so a second request for the same pair fails here
        // before the factory is called.
        if (apps.containsKey(appKey)) {
            throw new IllegalArgumentException("Duplicate create application(" + appType + "," + instanceId + ")");
        }

        if(cpStateInfoEnabled) setCurrentCPStateStatus("createApplication(" + appType + "," + instanceId + ")");

            if (factory == null) {
                throw new IllegalArgumentException("Not supported application type: '" + appType + "'");
            }

            Thread th = Thread.currentThread();
            String oldName = th.getName();
            th.setName(oldName + " createApp " + appType + "," + instanceId);

            long time = TIME_SHORT_DEBUG ? System.currentTimeMillis() : 0;

            long fullTime = time;

            if (TIME_FULL_DEBUG)
                System.out.println("***** create application " + appType + " " + instanceId + " starting...");

            ApplicationService app = factory.createApplicationService(appType, instanceId);

            if (app == null) {
                throw new RuntimeException("Factory not created ApplicationService(" + appType + "," + instanceId + ")");
            }

            // Only the type is compared. The instance id is not, so the stored key and the id
            // createApplication returns both come from the app itself.
            if (!((DefaultCPConfigurable) app).getType().equals(appType)) {
                throw new RuntimeException("Application of type '" + appType + "', returns different type: '" + ((DefaultCPConfigurable) app).getType()
                    + "'");
            }

            // init runs before the app is stored or announced, so listeners of the created event
            // find an initialized app through getApplication.
            app.init();

            debug("Created application: " + app);

            if (TIME_FULL_DEBUG) {
                System.out.println("factory.createApplicationWrapper (" + appType + ", " + instanceId + "): "
                    + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            apps.put(getApplicationServiceKey(app), app);
            notifyEventAdmin(ApplicationManager.EVENT_APPLICATION_CREATED, app);

            if (TIME_SHORT_DEBUG) {
                if (TIME_FULL_DEBUG)
                    System.out.println("ApplicationManager.notifyEventAdmin EVENT_APPLICATION_CREATED (" + appType + ", "
                        + instanceId + "): " + (System.currentTimeMillis() - time));

                fullTime = System.currentTimeMillis() - fullTime;
                createAppTotalTime += fullTime;

                System.out.println("application " + appType + " " + instanceId + " created: " + fullTime);
            }

            th.setName(oldName);

            setCurrentCPStateStatusIdle();

            return app;
        }finally{
            long t2 = System.currentTimeMillis();
            if(appMeasure)System.out.println("[MEASURE][APP] Create app " + appType 
                + "," +instanceId + ": " + (t2-t1));
        }
    }

    // ------------------------------------------------------------------------------------
    public ApplicationFactory getFactory(String appType) {

        // Factories are searched in registration order and types in array order. The first match
        // wins when several factories list the same type.
        ApplicationFactory factory = null;

        // Get the count of installed factories.
        int fcount = factories.size();

        for (int f = 0; f < fcount; ++f) {
            factory = (ApplicationFactory) factories.elementAt(f);

            // Get the supported by the current factory types.
            String[] types = factory.getApplicationTypes();
            if (types != null) {
                for (int t = 0; t < types.length; ++t) {
                    // Check if the current factory supports the specified type
                    if (appType.equals(types[t])) {
                        return factory;
                    }
                }
            }
        }

        return null;
    }

    // ------------------------------------------------------------------------------------
    private boolean isSystemUpdating() {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        return Boolean.getBoolean("com.zennotec.update");
    }

    // ------------------------------------------------------------------------------------
    private void notifyEventAdmin(Integer eventType, ApplicationService app) {
        notifyEventAdmin(eventType, ((DefaultCPConfigurable) app).getType(), ((DefaultCPConfigurable) app).getInstanceId());
    }

    // ------------------------------------------------------------------------------------
    private void notifyEventAdmin(Integer eventType, String appType, int instanceId) {
        if (eventAdmin != null) {
            // The local copy keeps the reference stable even if setEventAdmin changes the field
            // after the null check.
            EventAdmin ea = eventAdmin;
            // While the system property com.zennotec.update is true, no application events are sent at
            // all.
            if (!isSystemUpdating()) {

                Dictionary eventProps = new Hashtable();
                // Event properties: "id" holds one of the ApplicationManager EVENT_ constants,
                // "configType" holds the type, and "instanceId" holds the boxed id.
                eventProps.put("id", eventType);
                eventProps.put("configType", appType);
                eventProps.put("instanceId", new Integer(instanceId));
                // Topic is "com/zennotec/app/" + type, so a type containing characters invalid in
                // topics makes the Event constructor throw before the send's catch.
                Event event = new Event("com/zennotec/app/" + appType, eventProps);

                if (isDebugOn()) {
                    debug("Sending application event: com/zennotec/app/" + appType + ". Props: " + eventProps);
                }

                if(cpStateInfoEnabled) setCurrentCPStateStatus("sendEvent(" + appType + "," + instanceId + ") " + eventType);
                try {
                    ea.sendEvent(event);
                } catch (Exception e) {
                    error("ERROR sending application event: com/zennotec/app/" + appType + ". Props: " + eventProps, e);
                }
                setCurrentCPStateStatusIdle();
            }
        } else { // eventAdmin == null
            if (isDebugOn()) {
                debug("CAN NOT send event. EventAdmin is not available!");
            }
        }
    }

    // --------------------------------------------------------------------------
    protected int getApplicationsSize() {
        // -1 is returned only if the table is missing. The constructor always creates it.
        return apps != null ? apps.size() : -1;
    }

    /**
     * -1 covers an unbound DB (the resulting exception is caught), a missing node, and any listing
     * error.
     */
    protected int getApplicationsDBSize() {
        try {
            if (!db.isPresent(dbTree))
                return -1;

            String[] children = db.list(dbTree, (byte) 1);
            return children.length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Gives the DB writers a single checked failure instead of a NullPointerException.
     */
    private void checkDB() throws Exception {
        if (db == null)
            throw new Exception("No DB!");
    }

    // --------------------------------------------------------------------------
    private Hashtable cpStateInfoTable = null;

    private static final String CPSTATE_CURRENT_STATUS_KEY = "CURRENT_STATUS";
    private static final String CPSTATE_CURRENT_THREAD_KEY = "CURRENT_THREAD";
    private static final String CPSTATE_LAST_STATUS_KEY = "LAST_STATUS";
    private static final String CPSTATE_LAST_THREAD_KEY = "LAST_THREAD";
    private static final String IDLE_STATUS = "IDLE";
    /**
     * Enabled unless the property is set to anything other than exactly "true", compared
     * case-sensitively.
     */
    private boolean cpStateInfoEnabled  = (System.getProperty("bje.cp.shell.state.enabled", "true").equals("true"));
    
    protected Hashtable getCPStateInfoTable() {
        return cpStateInfoTable;
    }
    
    /**
     * Keeps the current status and thread, plus the last non-idle one. Example: "addInDB(X,3)",
     * then idle, then "removeFromDB(X,3)" leaves LAST as addInDB and CURRENT as removeFromDB. The
     * idle setter ignores cpStateInfoEnabled, so the table is created even when tracing is off.
     */
    private void setCurrentCPStateStatus(String status) {
        if (cpStateInfoTable == null) {
            cpStateInfoTable = new Hashtable();
        }
        Object lastStatus = cpStateInfoTable.get(CPSTATE_CURRENT_STATUS_KEY);
        String lastThread = (String) cpStateInfoTable.get(CPSTATE_CURRENT_THREAD_KEY);
        // Compared by reference; this works because the idle setter always passes the IDLE_STATUS
        // constant itself.
        if (lastStatus != null && lastStatus != IDLE_STATUS) {
            cpStateInfoTable.put(CPSTATE_LAST_STATUS_KEY, lastStatus);
            cpStateInfoTable.put(CPSTATE_LAST_THREAD_KEY, lastThread);
        }
        cpStateInfoTable.put(CPSTATE_CURRENT_STATUS_KEY, status);
        cpStateInfoTable.put(CPSTATE_CURRENT_THREAD_KEY, Thread.currentThread().getName());
    }
    
    private void setCurrentCPStateStatusIdle() {
        setCurrentCPStateStatus(IDLE_STATUS);
    }
    // --------------------------------------------------------------------------
    
    private String getApplicationServiceKey(ApplicationService appService) {
        // Both overloads build the same key, so lookups by app and by (type, id) agree.
        return getApplicationServiceKey(((DefaultCPConfigurable)appService).getType(), ((DefaultCPConfigurable)appService).getInstanceId());
    }

    private String getApplicationServiceKey(String appType, int instanceId) {
        return new StringBuffer().append(appType).append("_").append(instanceId).toString();
    }
    // -----------------------------------------------------------------------------------------
    /**
     * Shortcut for checking debug log level.
     */
    private boolean isDebugOn() {
        return Logger.isDebugOn(LOG_LEVEL);
    }

    private void info(String msg) {
        Logger.info(LOG_LEVEL, msg);
    }

    /**
     * Shortcut for adding debug log level.
     */
    private void debug(String msg) {
        Logger.debug(LOG_LEVEL, msg);
    }

    /**
     * Shortcut for adding error log level.
     */
    private void error(String msg, Throwable t) {
        Logger.error(LOG_LEVEL, msg, t);
    }

    /**
     * Read once when the class loads. When true, create and delete print their elapsed
     * milliseconds from their finally blocks, including runs that failed.
     */
    protected static boolean appMeasure = Boolean.getBoolean("bje.cp.app.measure");
}
