/*
 * Keeps the registry of application instances behind the shell: application factories register
 * here, instances are created from them, persisted under Shell/apps in a DB, shown one at a time
 * in the shell's content area, and deleted or disposed again. Startup data flows from
 * createAllAppsFromDB into dbApps, and addFactory later uses dbApps to rebuild stored instances
 * once their factory arrives. Every creation and deletion also posts an OSGi event through the
 * EventAdmin when one is set. After destroy, the public query and create methods throw.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Abstract base of the shell: handleEvent is left to subclasses, and the constructor casts this to
 * KShellImpl, so the concrete class must be a KShellImpl.
 */
abstract public class ApplicationManagerImpl extends KApplication implements
    ApplicationManager, ApplicationTypes, EventHandler
{
    /**
     * im shell
     */
    private KShellImpl shell;

    /**
     * trenutna app za prikaz
     */
    protected KApplication activeApp;

    /**
     * all factories added in this shell
     */
    protected Vector factories;

    /**
     * all created application (always present, singletons and multiples)
     */
    protected Vector apps;

    /**
     * Events
     */
    protected EventAdmin eventAdmin;

    /**
     * vektor za sve zapamcene aplikacije
     */
    protected Vector dbApps;

    /**
     * za vise debugging-a
     */
    protected long createAppTotalTime = 0;

    /**
     * Like createAppTotalTime, a running total kept for timing output; in the code here only
     * createAppTotalTime is increased, and only when TIME_SHORT_DEBUG is on.
     */
    protected long projectUpdateTotalTime = 0;

    /**
     * kada se ugasis
     */
    private boolean destroyed;

    /**
     * Registers the shell itself as an application of type CP-SHELL with instance id -1; the lists
     * start empty and are filled by addFactory and createAllAppsFromDB.
     */
    protected ApplicationManagerImpl()
    {
	super("CP-SHELL", -1, false);
	this.factories = new Vector(20);
	this.apps = new Vector(20);
	this.shell = (KShellImpl) this;
	this.dbApps = new Vector();
    }

    /**
     * Guard at the start of the public entry points; once destroy has run they fail fast instead
     * of touching the nulled lists.
     */
    private void checkDestroyed()
    {
	if (destroyed)
	{
	    throw new RuntimeException("ApplicationManager is already destroyed!");
	}
    }

    /**
     * The flag is set before the lists are cleared, so an application creation still running in a
     * factory sees it and returns null instead of adding to a null apps list.
     */
    protected void destroy()
    {
	this.destroyed = true;

	this.dbApps = null;
	this.apps = null;
	this.factories = null;
	this.shell = null;
	this.activeApp = null;
	this.eventAdmin = null;
	this.db = null;
    }

    protected void debug(String message)
    {
	if (Logger.isDebugOn())
	{
	    Logger.debug("KApplicationManager: " + message);
	}
    }

    public void showWelcomeScreen()
    {
	if (Logger.isDebugOn())
	{
	    Logger.debug("ShowWelcome Screen");
	}
	showApplication("CP-WELCOME", -1);
    }

    /**
     * root comes from the KApplication superclass; the configuration counts as loaded as soon as
     * it is non-null.
     */
    protected boolean isConfigurationLoaded()
    {
	return this.root != null;
    }

    /**
     * The welcome screen is always re-activated, so showing it while it is already active still
     * runs activate and rebuilds its content.
     */
    protected boolean shouldReActivateApp(KApplication app)
    {
	return isWelcomeScreen(app) || app.shouldReActivateApp();
    }

    protected boolean isWelcomeScreen(KApplication app)
    {
	return app.getType().equals("CP-WELCOME");
    }

    protected boolean isWelcomeScreenShown()
    {
	return activeApp != null && isWelcomeScreen(activeApp);
    }

    /**
     * For each type the factory lists, an always-present type (instance type 0) gets exactly one
     * instance with id -1 at once, while singleton and multiple types are only recreated from the
     * stored entries in dbApps, so a type with no stored entries gets no instance here. A factory
     * already registered is rejected with IllegalArgumentException before anything is created.
     */
    protected void addFactory(ApplicationFactory factory)
    {
	debug("added application factory " + factory);

	if (existingFactory(factory))
	{
	    throw new IllegalArgumentException("Already registered factory "
		+ factory);
	}

	this.factories.addElement(factory);

	/**
	 * sa infoto vadi koje app. tipove helperica zeli
	 */
	String[] types = factory.getApplicationTypes();
	if (types != null)
        {
            for (int i = 0; i < types.length; i++)
            {
                final String type = types[i];
                final int instType = getInstanceType(type);
                if (0 == instType)
    	        {
                    createApplicationImpl(type, -1, factory);
        	}
                else
                {
                    final int count = dbApps.size();
		    long time = ApplicationManager.TIME_SHORT_DEBUG ? System
		        .currentTimeMillis() : 0;
		    if (ApplicationManager.TIME_FULL_DEBUG && count > 1)
		    {
			System.out
			    .println("** start creating application(s) with type "
				+ type + " ...");
		    }
		    int n = 0;
		    // Walks dbApps from the end; with two stored entries of this type, both are recreated
		    // with their stored ids and n ends at 2.
		    for (int d = count - 1; d >= 0; d--)
		    {
			AppInfo appInfo = (AppInfo) dbApps.elementAt(d);
			if (type.equals(appInfo.getApplicationType()))
			{
			    if (Logger.isDebugOn())
			    {
				Logger
				    .debug("application " + type + ","
					+ appInfo.getApplicationId()
					+ " is stored in DB, create it from the new factory");
			    }
			    n++;
			    createApplicationImpl(type, appInfo
				.getApplicationId(), factory);

			}
		    }

		    if (ApplicationManager.TIME_SHORT_DEBUG && count > 1)
		    {
			System.out.println("** created " + n
			    + " application(s) with type " + type + ": "
			    + (System.currentTimeMillis() - time));
		    }
                }
            }
        }
    }

    private boolean existingFactory(ApplicationFactory factory)
    {
	return factories.contains(factory);
    }

    protected void removeFactory(ApplicationFactory factory)
    {
	debug("removed application factory " + factory);
	factories.removeElement(factory);

	/**
	 * za sve types za koje je kreirana briši ih iz liste
	 */
	String[] types = factory.getApplicationTypes();
	if (types != null)
	{
	    for (int i = 0; i < types.length; i++)
	    {
		deleteAllApplications(types[i]);
	    }
	}
    }

    /**
     * Returns the first registered factory whose type list contains appType, or null when none
     * does; registration order decides between factories offering the same type.
     */
    protected ApplicationFactory getFactory(String appType)
    {
	int fcount = factories.size();
	for (int f = 0; f < fcount; f++)
	{
	    ApplicationFactory factory = (ApplicationFactory) factories
		.elementAt(f);
	    String[] types = factory.getApplicationTypes();
	    if (types != null)
	    {
		for (int t = 0; t < types.length; t++)
		{
		    if (appType.equals(types[t]))
		    {
			if (Logger.isDebugOn())
			{
			    Logger.debug("Found factory for application type '"
				+ appType + "' =" + factory);
			}
			return factory;
		    }
		}
	    }
	}
	return null;
    }

    /**
     * <p>
     * The method does not check if max. instances of this app are already
     * created
     * </p>
     */
    protected KApplication createApplicationImpl(String appType, int instanceId,
	ApplicationFactory factory)
    {
	// A null factory is how a type without a registered factory arrives from getFactory, so it
	// becomes IllegalArgumentException here.
	if (factory == null)
	{
	    throw new IllegalArgumentException(
		"Not supported application type: '" + appType + "'");
	}

	long time = ApplicationManager.TIME_SHORT_DEBUG ? System
	    .currentTimeMillis() : 0;
	long fullTime = time;
	if (ApplicationManager.TIME_FULL_DEBUG)
	{
	    System.out.println("***** create application " + appType + " "
		+ instanceId + " starting...");
	}

	ApplicationWrapper app = factory.createApplicationWrapper(appType,
	    instanceId);
	debug("Created application " + app);
	if (ApplicationManager.TIME_FULL_DEBUG)
	{
	    System.out.println("factory.createApplicationWrapper (" + appType
		+ ", " + instanceId + "): "
		+ (System.currentTimeMillis() - time));
	    time = System.currentTimeMillis();
	}
	
	// set resource provider from parent
	app.setResourceProvider(super.resourceProvider);
	if (ApplicationManager.TIME_FULL_DEBUG)
	{
		System.out.println("ApplicationWrapper.setResourceProvider ("
			+ appType + ", " + instanceId + "): "
			+ (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();
	}

	if (ApplicationManager.TIME_FULL_DEBUG)
	{
	    System.out.println("ApplicationWrapper.setBundleContext (" + appType
		+ ", " + instanceId + ") starting ...");
	    time = System.currentTimeMillis();
	}

	app.setBundleContext(factory.getBundleContext());
	if (ApplicationManager.TIME_FULL_DEBUG)
	{
	    System.out.println("ApplicationWrapper.setBundleContext ("
		    + appType + ", " + instanceId + "): "
		    + (System.currentTimeMillis() - time));
	    time = System.currentTimeMillis();
	}

	// The factory may run long enough for the shell to be destroyed meanwhile; the new wrapper is
	// then dropped and null is returned.
	if (destroyed)
	{
	    System.out.println("SHELL DESTROYED AFTER CREATION OF APP "
		+ appType + ", " + instanceId);
	    System.out.println(" -> " + app);
	    return null;
	}
	
	apps.addElement(app);

	/**
	 * potvrdi da li je njegov instance Type istog kao onog za koji ga je
	 * tražio
	 */
	if (!app.getType().equals(appType))
	{
	    throw new RuntimeException("Application of type '" + appType
		+ "', returns different type: '" + app.getType() + "'");
	}

	notifyEventAdmin(ApplicationManager.EVENT_APPLICATION_CREATED, appType,
	    instanceId);
	if (ApplicationManager.TIME_SHORT_DEBUG)
	{
	    if (ApplicationManager.TIME_FULL_DEBUG)
	    {
		System.out
		    .println("ApplicationManager.notifyEventAdmin EVENT_APPLICATION_CREATED ("
			+ appType
			+ ", "
			+ instanceId
			+ "): "
			+ (System.currentTimeMillis() - time));
	    }
	    // fullTime starts as the time taken at entry, so here it becomes the whole duration of
	    // this creation.
	    fullTime = System.currentTimeMillis() - fullTime;
	    createAppTotalTime += fullTime;
	    System.out.println("application " + appType + " " + instanceId
		+ " created: " + (fullTime));
	}

	return app;
    }

    /**
     * @return the application id
     */
    public int createApplication(String appType, int instanceId)
    {
	// Returns -1 for always-present types and for a singleton that already has an instance, the
	// given id when that exact instance exists, the new instance id on success, and -2 when a
	// checked exception occurs.
	checkDestroyed();

	int instanceType = getInstanceType(appType);
	if (instanceType == 0)
	{
	    if (Logger.isDebugOn())
	    {
		Logger
		    .debug("Cannot create more instances of always present application "
			+ appType + ", ID:" + instanceId);
	    }

	    return -1;
	}

	if (instanceType == 1
	    && getApplications(appType).length > 0)
	{
	    if (Logger.isDebugOn())
	    {
		Logger
		    .debug("Cannot create more instances of already created singleton application "
			+ appType + ", ID:" + instanceId);
	    }
	    return -1;
	}

	if (getApplication(appType, instanceId) != null)
	{
	    if (Logger.isDebugOn())
	    {
		Logger
		    .debug("Cannot create anoter instances of already created application "
			+ appType + ", ID:" + instanceId);
	    }
	    return instanceId;
	}

	try
	{
	    debug("Create application of type:" + appType + ", id " + instanceId);
	    ApplicationFactory factory = getFactory(appType);

	    KApplication app = createApplicationImpl(appType, instanceId, factory);
	    // The DB entry is written only after the instance exists; if no DB is set, checkDB throws
	    // a checked exception, the result is -2, and the created instance stays in apps.
	    addInDB(appType, instanceId);

	    return app.getInstanceId();
	}
	catch (RuntimeException e)
	{
	    if (Logger.isDebugOn())
	    {
		Logger.error("Problem while creating application of type "
		    + appType + ", ID:" + instanceId, e);
	    }

	    throw e;
	}
	catch (Exception e)
	{
	    if (Logger.isDebugOn())
	    {
		Logger.error("Problem while creating application of type "
		    + appType + ", ID:" + instanceId, e);
	    }

	    return -2;
	}
    }

    public void deleteAllApplications()
    {
	checkDestroyed();
	deleteAllApplicationsImpl(true, true);
    }

    /**
     * Goes from the last index down because deleteApplication removes entries from apps; with
     * three apps, removing index 2 leaves indices 0 and 1 unchanged for the next steps.
     */
    protected void deleteAllApplicationsImpl(boolean permanent,
	boolean keepAlwaysPresent)
    {
	int count = apps.size();
	for (int i = count - 1; i >= 0; i--)
	{
	    KApplication app = (KApplication) apps.elementAt(i);
	    deleteApplication(app, permanent, keepAlwaysPresent);
	}
    }

    /**
     * Used when a factory goes away: nothing is removed from the DB and always-present apps are
     * removed too, so a returning factory can rebuild all of them through addFactory.
     */
    private void deleteAllApplications(String applicationType)
    {
	debug("remove created applications of type " + applicationType);
	int count = apps.size();
	for (int i = count - 1; i >= 0; i--)
	{
	    KApplication app = (KApplication) apps.elementAt(i);
	    if (applicationType.equals(app.getType()))
	    {
		deleteApplication(app, false, false);
	    }
	}
    }

    /**
     * Throws IllegalArgumentException when the instance is not found; otherwise CP-IMPORT and
     * CP-EXPORT are only deactivated, always-present types are left as they are, and all others
     * are deleted permanently.
     */
    public void deleteApplication(String appType, int instanceId)
    {
	KApplication app = getApplication(appType, instanceId);
	if (app == null)
	{
	    throw new IllegalArgumentException("Cannot find application of type: '"
		+ appType + "' and id: " + instanceId);
	}

	/**
	 * import i export se samo deaktiviraju, ne brisu se
	 */
	if (appType.equals("CP-IMPORT")
	    || appType.equals("CP-EXPORT"))
	{
	    // ne iskljucujemo ga nego samo izadjemo sa papira
	    app.deactivate();
	}
	else
	{
	    /**
	     * ako je uvijek prisutna aplikacija: nemoj je brisati.
	     */
	    if (getInstanceType(appType) == 0)
	    {
		return;
	    }
	    deleteApplication(app, true, true);
	}
    }

    /**
     * permanent = true: remove application also from storage. false-keep
     * information
     * 
     */
    protected void deleteApplication(KApplication application,
	boolean permanent, boolean keepAlwaysPresent)
    {
	// Order matters: remove from apps, announce the removal, clear the storage when permanent,
	// deactivate if shown, then dispose; always-present apps reach the removal only when
	// keepAlwaysPresent is false.
	String appType = application.getType();
	int appId = application.getInstanceId();

	/**
	 * uvijek prisutne aplikacije ne mogu se izbrisati
	 */
	if (keepAlwaysPresent && getInstanceType(appType) == 0)
	{
	    if (Logger.isDebugOn())
	    {
		Logger.debug("Cannot remove/dispose always present app: "
		    + appType);
	    }

	    /**
	     * import i export se samo deaktiviraju
	     */
	    if (appType.equals("CP-IMPORT") || appType.equals("CP-EXPORT"))
	    {
		application.deactivate();
	    }
	    return;
	}
	
	apps.removeElement(application);
	if (Logger.isDebugOn())
	{
	    Logger.debug("Removed application: " + application);
	}

	notifyEventAdmin(ApplicationManager.EVENT_APPLICATION_DESTROYED,
	    appType, appId);

	/**
	 * remove from db
	 */
	if (permanent)
	{
        // The application clears its own data first, then its Shell/apps entry and its dbApps
        // entry are removed.
        application.deleteDB();
	    removeFromDB(appType, appId);
	}

	/**
	 * deaktiviraj app ako je trenutno aktivna
	 */
	if (application == activeApp)
	{
	    deactivateActiveApp();
	}

	/**
	 * uvijek prisutne aplikacije se ne dispose-aju
	 */
	if (getInstanceType(appType) == 0)
	{
	    if (Logger.isDebugOn())
	    {
		Logger
		    .debug("Removed but not disposed always present app: "
			+ appType);
	    }
	    return;
	}
	application.dispose();
    }

    /**
     * Builds a fresh AppInfo per entry of apps in list order; the shell itself is not in apps and
     * so is not listed.
     */
    public AppInfo[] getAllApplications()
    {
	checkDestroyed();

	int count = apps.size();
	AppInfo[] infos = new AppInfo[count];
	for (int i = 0; i < count; i++)
	{
	    KApplication app = (KApplication) apps.elementAt(i);
	    infos[i] = new AppInfo(app.getType(), app.getInstanceId());
	}
	if (Logger.isDebugOn())
	{
	    Logger.debug("!!!\n!!!GET ALL APPLICATIONS: " + count);
	}
	return infos;
    }

    /**
     * Filters by the instance type from getInstanceType (0, 1 or 2), so a type that is in none of
     * the lists matches 2.
     */
    public KApplication[] getApplications(int instanceType)
    {
	checkDestroyed();

	int count = apps.size();
	Vector found = new Vector(count);
	for (int i = 0; i < count; i++)
	{
	    KApplication app = (KApplication) apps.elementAt(i);
	    if (getInstanceType(app.getType()) == instanceType)
	    {
		found.addElement(app);
	    }
	}
	KApplication[] appsArray = new KApplication[found.size()];
	found.toArray(appsArray);
	return appsArray;
    }

    public KApplication[] getApplications(String applicationType)
    {
	checkDestroyed();

	int count = apps.size();
	Vector found = new Vector(count);
	for (int i = 0; i < count; i++)
	{
	    KApplication app = (KApplication) apps.elementAt(i);
	    if (app.getType().equals(applicationType))
	    {
		found.addElement(app);
	    }
	}
	KApplication[] appsArray = new KApplication[found.size()];
	found.toArray(appsArray);
	return appsArray;
    }

    /**
     * A request for CP-SHELL yields the shell itself unless an entry in apps matches; among
     * matching entries the last one in apps wins, and null is returned when nothing matches.
     */
    public KApplication getApplication(String appType, int instanceId)
    {
	checkDestroyed();

	KApplication found = null;
	if (appType.equals("CP-SHELL"))
	{
	    found = this;
	}
	int count = apps.size();
	for (int i = 0; i < count; i++)
	{
	    KApplication app = (KApplication) apps.elementAt(i);
	    if (appType.equals(app.getType())
		&& instanceId == app.getInstanceId())
	    {
		found = app;
	    }

	}
	if (Logger.isDebugOn())
	{
	    Logger.debug("GET APP type:" + appType + ",id:" + instanceId + "->"
		+ found);
	}
	return found;
    }

    /**
     * Prikazuje aplikaciju; ako ne uspije, prikazuje welcome screen.
     * 
     * @return true-if shown, false-if not due to the access control. or some
     *         other similar rasons.
     */
    protected boolean showApplication(final String type, final int id)
    {
	// checkSkin runs outside the try, so a missing skin throws to the caller instead of falling
	// back to the welcome screen; isSkinLoaded here always returns false, so a subclass must
	// override it for anything to be shown.
	checkDestroyed();
	checkSkin();
	try
	{
	    KApplication newApp = getApplication(type, id);
	    if (Logger.isDebugOn())
	    {
		Logger.debug("activating application: " + type + ", " + id
		    + " = " + newApp);
	    }

	    if (newApp == null)
	    {
		if ("CP-WELCOME".equals(type))
		{
		    /**
		     * welcom screena ne predstavlja aplikaciju-ne postoji takva
		     * app. type
		     */
		    return false;
		}
		else
		{
		    throw new IllegalArgumentException(
			"Cannot find application of type: '" + type
			    + "' and id: " + id);
		}
	    }

	    /* pin code check for app access */
	    int appLevel = newApp.getAccessLevel();
	    // Only an application whose level is above the current access level asks
	    // AccessControl.checkAccess; a failed check returns false and the current screen stays as
	    // it is.
	    if (appLevel > AccessControl.getCurrentLevel())
	    {
		if (Logger.isDebugOn())
		    Logger.debug("needed higher access level for app: " + type
			+ ", " + id);
		/* provjeri pin code */
		if (!AccessControl.checkAccess(appLevel))
		{
		    if (Logger.isDebugOn())
			Logger
			    .debug("not valid pin for app: " + type + ", " + id);
		    return false;
		}
	    }

	    if (Logger.isDebugOn())
	    {
		Logger.debug("activated application " + newApp);
	    }

	    /**
	     * calibrate se samo aktivira, bez prikaza
	     */
	    if (type.equals("CP-CALIBRATE"))
	    {
		newApp.activate();
		return false;
	    }

	    /*
	     * check if new app is the same as current active
	     * in that case, no need to show the app again!
	     */
	    if (newApp == activeApp && !shouldReActivateApp(newApp))
		return false;

	    /**
	     * prije postavljanja nove app, moraš zaustaviti prethodnu
	     * aktivnu.
	     */
	    deactivateActiveApp();

	    activeApp = newApp;
	    newApp.activate();

	    /**
	     * ako postoji, sad treba promijeniti Content od SHELL aplikacije:
	     * stavi trenutni aplikaociji ekran
	     */
	    if (Logger.isDebugOn())
	    {
		Logger.debug("Changing screen page to " + activeApp);
	    }

	    PComponent appGUI = activeApp.getUI();
	    // A welcome screen without UI is allowed and reports false; any other application without
	    // UI throws, which the catch turns into a fallback to the welcome screen.
	    if (appGUI == null)
	    {
		if (isWelcomeScreen(newApp))
		{
		    return false;
		}
		throw new RuntimeException(
		    "No GUI for application screen " + type + ", " + id);
	    }
	    shell.defaultContent.add(appGUI, "Center");
	    shell.defaultContent.invalidate();
	    shell.defaultContent.validate();
	    if (Logger.isDebugOn())
	    {
		Logger.debug("Changed screen page to " + activeApp);
	    }
	    return true;
	}
	catch (Throwable t)
	{
	    Logger.error("Cannot show application " + type + "," + id, t);
	    if (type.equals("CP-WELCOME"))
	    {
		// if welcome screen fails then we have problems - do not try it
		// again
		return false;
	    }

	    return showApplication("CP-WELCOME", -1);
	}
    }

    /**
     * When the access level drops to 0 while a welcome screen needing a higher level is active,
     * that screen is taken down and the content is cleared.
     */
    public void accessLevelChanged()
    {
    	super.accessLevelChanged();
    	
        if (AccessControl.getCurrentLevel() == 0
            && isWelcomeScreenShown() && activeApp.getAccessLevel() != 0)
        {
            deactivateActiveApp();
        }
    }

    /**
     * activeApp is cleared even when its deactivate throws, and the content area is emptied and
     * the full-screen switch is called even when no application was active.
     */
    private void deactivateActiveApp()
    {
	if (activeApp != null)
	{
	    if (Logger.isDebugOn())
	    {
		Logger.debug("deactivate last shown application "
		    + activeApp.getName());
	    }

	    try
	    {
		activeApp.deactivate();
	    }
	    catch (Throwable t)
	    {
		Logger
		    .error("Problems while deactivating application " + this.type
			+ "," + this.id, t);
	    }
	    activeApp = null;
	}

	/**
	 * resetuj Content
	 */
	shell.defaultContent.removeAll();
	shell.defaultContent.revalidate();

	shell.switchFullScreenMode(true, true);
    }

    /**
     * Maps a type to 0 (always present), 1 (singleton) or 2 (multiple) by checking the three
     * ApplicationTypes lists in that order, so a type in more than one list gets the first match.
     */
    public int getInstanceType(String appType)
    {
	if (isInArray(ApplicationTypes.LIST_ALWAYS_PRESENT, appType))
	{
	    return 0;
	}

	if (isInArray(ApplicationTypes.LIST_SINGLETONS, appType))
	{
	    return 1;
	}

	if (isInArray(ApplicationTypes.LIST_MULTIPLES, appType))
	{
	    return 2;
	}

	/**
	 * nepoznati tipovi se tretiraju kao multiple
	 */
	return 2;
    }

    private static boolean isInArray(String[] array, String element)
    {
	for (int i = 0; i < array.length; i++)
	{
	    if (array[i].equals(element))
	    {
		return true;
	    }
	}
	return false;
    }

    /* Event Admin */
    public void setEventAdmin(EventAdmin admin)
    {
	this.eventAdmin = admin;
    }

    /**
     * @return true ako je sistemsko svojstvo com.zennotec.update postavljeno
     */
    public boolean isSystemUpdating()
    {
	return Boolean.getBoolean("com.zennotec.update");
    }

    /**
     * No event is built when there is no EventAdmin or while the update property is set; a failure
     * in sendEvent is printed and not passed on, so creation and deletion go on regardless.
     */
    private void notifyEventAdmin(Integer eventType, String appType, int instanceId)
    {
	if (eventAdmin != null)
	{
	    /**
	     * za vrijeme updatea ne salji event
	     */
	    if (isSystemUpdating())
	    {
		return;
	    }

	    // Handlers read the event kind from "id", the type from "appType" and the instance from
	    // "instanceId".
	    Dictionary eventProps = new Hashtable();
	    eventProps.put("id", eventType);
	    eventProps.put("appType", appType);
	    eventProps.put("instanceId", new Integer(instanceId));
	    // The topic is "com/zennotec/app/" followed by the app type, so handlers subscribe per type;
	    // sendEvent delivers synchronously.
	    Event event = new Event("com/zennotec/app/" + appType, eventProps);

	    try
	    {
		eventAdmin.sendEvent(event);
	    }
	    catch (Exception e)
	    {
		if (Logger.isDebugOn())
		{
		    Logger.debug("FAILED TO POST EVENT!");
		}
		e.printStackTrace();
	    }
	}
	else
	{
	    if (Logger.isDebugOn())
	    {
		Logger.debug("CAN NOT send event. EventAdmin is not available!");
	    }
	}
    }

    /**
     * db
     */
    protected DB db;

    /**
     * @param db
     */
    public void setDB(DB db)
    {
	if (Logger.isDebugOn())
	{
	    Logger.debug("SHELL DB: " + db);
	}
	this.db = db;
    }

    /**
     * Throws a checked Exception, which createApplication turns into -2 and removeFromDB catches
     * and prints.
     */
    private void checkDB() throws Exception
    {
	if (db == null)
	{
	    throw new Exception("No DB!");
	}
    }

    /**
     * KApplication TREE
     */
    private String[] dbTree = { "Shell", "apps" };

    /**
     * The third element is overwritten before each write or delete; for CP-EXPORT with id 4 the
     * path becomes Shell, apps, CP-EXPORT/4.
     */
    private String[] dbTree2 = { "Shell", "apps", "" };

    /**
     * 
     * @param appType
     * @param appId
     */
    private void removeFromDB(String appType, int appId)
    {
	try
	{
	    checkDB();
	    dbTree2[2] = appType + "/" + appId;
	    db.delete(dbTree2);

	    if (Logger.isDebugOn())
	    {
		Logger.debug("remove from DB " + appType + "," + appId);
	    }

	    AppInfo appInfo = new AppInfo(appType, appId);
	    // removeElement and contains match by AppInfo.equals, since a new AppInfo is built from
	    // type and id each time.
	    dbApps.removeElement(appInfo);
	}
	catch (Throwable t)
	{
	    t.printStackTrace();
	}
    }

    /**
     * add in DB
     * 
     * @param appType
     * @param appId
     * @throws Exception
     */
    private void addInDB(String appType, int appId) throws Exception
    {
	checkDB();

	dbTree2[2] = appType + "/" + appId;
	// The instance id is stored as the value, while the key also carries it after the slash.
	db.setValue(dbTree2, appId);

	if (Logger.isDebugOn())
	{
	    Logger.debug("add in DB " + appType + "," + appId);
	}

	AppInfo appInfo = new AppInfo(appType, appId);
	if (!dbApps.contains(appInfo))
	{
	    dbApps.addElement(appInfo);
	}
    }

    /**
     * Expected to run after setDB; each stored child name is split at the first slash, so
     * "CP-EXPORT/4" gives slash index 9, type CP-EXPORT and id 4.
     */
    protected void createAllAppsFromDB()
    {
	try
	{
	    checkDB();
	    // app info dir ne postoji
	    if (!db.isPresent(dbTree))
	    {
		if (Logger.isDebugOn())
		{
		    Logger.debug("DB doesnot contain app info");
		}

		return;
	    }
    	Logger.info("Create apps from db");

	    String[] children = db.list(dbTree, (byte) 1);
	    // ili je prazan
	    if (children != null)
	    {
		int count = children.length;
		if (Logger.isDebugOn())
		{
		    Logger.debug("DB app info contains: " + count);
		}
		// kreiranju sve aplikacije
		for (int i = 0; i < count; i++)
		{
		    String name = children[i];
		    if (Logger.isDebugOn())
		    {
			Logger.debug("!!! LOAD APP FROM DB: " + name);
		    }

		    /**
		     * appType je u formatu: appTipe/appID
		     */
		    int index = name.indexOf('/');
		    // A name without a slash gives index -1, substring throws, and the outer catch ends
		    // loading for all remaining entries.
		    String appType = name.substring(0, index);
		    int appId = Integer.parseInt(name.substring(index + 1));

		    // Every stored entry goes into dbApps even without a factory, so addFactory can create
		    // it once that factory registers.
		    dbApps.addElement(new AppInfo(appType, appId));

		    ApplicationFactory factory = getFactory(appType);
		    if (factory != null)
		    {
			if (Logger.isDebugOn())
			{
			    Logger
				.debug("DB: application " + appType + ","
				    + appId
				    + " which is stored in DB will be created");
			}

			// A failure in one application is logged and the loop moves on to the next stored
			// entry.
			try
			{
			    createApplicationImpl(appType, appId, factory);
			}
			/**
			 * uhvati svaku gresku
			 */
			catch (Throwable t)
			{
			    Logger.error(
				"Cannot create application. appType=" + appType
				    + " appId=" + appId, t);
			}
		    }
		    else
		    {
			if (Logger.isDebugOn())
			{
			    Logger
				.debug("DB: factory not registered for application "
				    + appType + "," + appId);
			}
		    }
		}
	    }
	    // praznna je
	    else
	    {
		if (Logger.isDebugOn())
		{
		    Logger.debug("DB app info is empty ");
		}
	    }
	}
	catch (Throwable t)
	{
	    t.printStackTrace();
	}
    }

    public void setResourceProvider(ResourceProvider resourceProvider)
    {
    	super.setResourceProvider(resourceProvider);
    }

    public String toString()
    {
	return super.toString() + ", destroyed=" + destroyed;
    }

    public boolean isDestroyed()
    {
	return destroyed;
    }

    public boolean isSkinLoaded()
    {
	return false;
    }

    protected void checkSkin()
    {
	if (!isSkinLoaded())
	{
	    throw new RuntimeException("Skin not loaded!");
	}
    }

    public abstract void handleEvent(Event event);
}
