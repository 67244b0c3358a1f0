/*
 * Bundle activator that follows the astro, Atmel, firmware, timer, sound-channel-factory and
 * database-manager services with one ServiceTracker, and registers itself as the
 * ApplicationFactory for the CP-SYS-PREFS type. Tracked services can arrive before or after the
 * single CPSysPrefsService exists. createApplicationService pushes in the services already
 * present, and addingService and removedService forward later arrivals and departures. It also
 * stores boolean properties in a custom database under the CP-SYS-PREFS path.
 */
package com.zennotec.cp.impl.app.settings;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements ApplicationFactory, BundleActivator, ServiceTrackerCustomizer {

    private static final String[] APP_TYPES = { "CP-SYS-PREFS" };
    /**
     * The second slot is overwritten with the property name by each saveBooleanProp and
     * getBooleanProp call, before the database is accessed.
     */
    private static final String[] DB_PATH = { "CP-SYS-PREFS", null };
    
    private static final int CONFIGURATION_PRIORITY = 20;

    /**
     * The LDAP filter matches any one of the six service interfaces by objectClass, so one tracker
     * follows all of them, and addingService tells them apart with instanceof.
     */
    private static final String FILTER = "(|(objectClass=" + AstroHandler.class.getName() +")"
                                                + "("+Constants.OBJECTCLASS+"=" + AtmelHandler.class.getName() + ")"
                                                + "("+Constants.OBJECTCLASS+"=" + FirmwareHandler.class.getName() + ")"
                                                + "("+Constants.OBJECTCLASS+"=" + Timer.class.getName() + ")"
                                                + "("+Constants.OBJECTCLASS+"=" + SoundChannelFactory.class.getName() + ")"
                                                + "("+Constants.OBJECTCLASS+"=" + DBManager.class.getName() + "))";
    BundleContext bc;

	//Service references
    protected ServiceTracker tracker;
    AstroHandler astroHandler = null;
    private Logger logger = null;
    protected Timer timer;
	protected FirmwareHandler fh;
	protected AtmelHandler ah;

    private CPSysPrefsService sysPrefsService;
    private ServiceRegistration factoryRegistration;
    private SoundChannelFactory sndFactory;
    private DB sysDB;

    /**
     * Name of the custom database requested from DBManager and held in sysDB.
     */
    private static final String CUSTOM_DB = "bje_sys";

    /**
     * The Logger instance is created first because the static Logger methods use the log it opens.
     * If the tracker cannot be created or opened, the error is logged and start continues, so the
     * factory is still registered without any tracked services.
     */
    public void start(BundleContext context) {
        this.bc = context;
        logger = new Logger(bc);
        if (Logger.isDebugOn()) {
            Logger.debug("!! REGISTER SETTINGS PROVIDER APP FACTORY " + this);
        }

        try {
        	// open() calls addingService for matching services that are already registered, so
        	// those fields are filled before the factory registration below.
        	tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
			if (Logger.isDebugOn()) {
				Logger.debug("service tracker started for settings bundle");
			}
		} catch (Exception e) {
			Logger.error("Cannot start service tracker of settings bundle", e);
		}
        // The factory is registered once the tracker is open, so createApplicationService, which the
        // running application manager calls at once, finds the tracked services.
        factoryRegistration = bc.registerService(ApplicationFactory.class.getName(), this, null);
		
	    // Looks up an astro handler directly as well and passes it through setAstroHandler, which
	    // notifies the service if one already exists.
	    ServiceReference sr = bc.getServiceReference(AstroHandler.class.getName());
	    if (sr != null) {
	    	setAstroHandler((AstroHandler)bc.getService(sr));
	    }
	    // sysPrefsService is non-null here only if createApplicationService already ran during the
	    // registration above. In that case its tempCalc is told that configuration is ready.
	    if (sysPrefsService != null) {
	    	sysPrefsService.tempCalc.configurationInitted();
	    }		
        
    }

    /**
     * Closing the tracker calls removedService for each tracked service while sysPrefsService is
     * still set, so the sound-channel listeners are removed before that reference is dropped.
     */
    public void stop(BundleContext context) {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
       
        sysPrefsService = null;

        // factoryRegistration and logger are set in start, so stop expects start to have run.
        factoryRegistration.unregister();
        logger.close();
        logger = null;
        bc = null;
    }
    
    public String[] getApplicationTypes() {
        return APP_TYPES;
    }

    /**
     * Every application type gets priority 20, and the argument is not used.
     */
    public int getConfigurationPriority(String applicationType) {
        return CONFIGURATION_PRIORITY;
    }

    public int getInstanceType(String applicationType) {
        return 0;
    }

    /**
     * The service is created only on the first call. Every later call returns that same instance,
     * whatever type or instance id it passes. Services the tracker has already delivered are
     * pushed in here, because addingService forwards only to a service that exists.
     */
    public ApplicationService createApplicationService(String applicationType, int instanceId) {
        if (sysPrefsService == null) {
            sysPrefsService = new CPSysPrefsService(bc, applicationType, instanceId, this);

            if (timer != null) {
                sysPrefsService.setTimeService(timer);
            }

            if (sysDB != null) {
                sysPrefsService.dbLoaded();
            }

            // Adds the service as a listener on five named channels. removedService removes it
            // from the same five.
            if (sndFactory != null) {
                sndFactory.getChannelInstance("communication").addSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("master").addSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("media").addSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("ringtone").addSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("system").addSoundChannelListener(sysPrefsService);
            }
        }
        return sysPrefsService;
    }

    /**
     * A null argument clears the handler. The service, if present, is notified for both a set and
     * a clear.
     */
    private void setAstroHandler(AstroHandler astroHandler) {
        this.astroHandler = astroHandler;
        if (sysPrefsService != null) {
            sysPrefsService.notifyAstroHandler();
        }

    }

    /**
     * Deletes everything under the CP-SYS-PREFS path. A failure or a missing database is only
     * logged.
     */
    public void deleteDB() {
        if (sysDB != null) {
            try {
                sysDB.delete(APP_TYPES);
            } catch (IOException e) {
                Logger.error("Unable to delete DB. path=" + APP_TYPES[0], e);
            }
        } else {
            Logger.error("Unable to delete DB. DB is NULL. path=" + APP_TYPES[0], null);
        }
    }

    /**
     * Stores true as 1 and false as 0 under CP-SYS-PREFS/prop. For example, saveBooleanProp("x",
     * true) writes 1 at {CP-SYS-PREFS, x}.
     */
    public void saveBooleanProp(String prop, boolean val) {
        DB_PATH[1] = prop;

        if (sysDB != null) {
            try {
                sysDB.setValue(DB_PATH, val ? 1 : 0);
            } catch (IOException e) {
                Logger.error("Unable to store value DB. path=" + DB_PATH[0] + '/' + DB_PATH[1] + ", value=" + val, e);
            }
        } else {
            Logger.error("Unable to store value DB. DB is NULL. path=" + DB_PATH[0] + '/' + DB_PATH[1] + ", value=" + val, null);
        }
    }

    /**
     * Returns true only when the stored integer is exactly 1. An absent key, any other value such
     * as 2, a read error or a missing database all give false.
     */
    public boolean getBooleanProp(String prop) {
        DB_PATH[1] = prop;

        if (sysDB != null) {
            try {
                if (!sysDB.isPresent(DB_PATH)) {
                    return false;
                }

                return sysDB.getIntValue(DB_PATH) == 1;
            } catch (IOException e) {
                Logger.error("Unable to read value DB. path=" + DB_PATH[0] + '/' + DB_PATH[1], e);
            }
        } else {
            Logger.error("Unable to read value DB. DB is NULL. path=" + DB_PATH[0] + '/' + DB_PATH[1], null);
        }

        return false;
    }

    /**
     * Returns null while no sound channel factory is tracked.
     */
    SoundChannel getSoundChannel(String id) {
        return (sndFactory != null ? sndFactory.getChannelInstance(id) : null);
    }

	/**
	 * The tracker calls this for each matching service. Each branch stores the service and
	 * forwards it to sysPrefsService when that exists. Any Throwable is logged rather than
	 * propagated, and the service object is always returned, so the tracker keeps tracking it.
	 */
	public Object addingService(ServiceReference sr) {
		Object service = bc.getService(sr);
		try {
	        if (service instanceof AstroHandler) {
	        	setAstroHandler((AstroHandler)service);
        	} else if (service instanceof FirmwareHandler) {
	        	fh = (FirmwareHandler)service;
        	} else if (service instanceof Timer) {
	            timer = (Timer) service;
	            if (sysPrefsService != null) {
	                sysPrefsService.setTimeService(timer);
	            }
	        } else if (service instanceof DBManager) {
	            try {
	                // If getCustomDB throws, sysDB keeps its previous value, and dbLoaded is still
	                // called below.
	                sysDB = ((DBManager)service).getCustomDB(CUSTOM_DB);
	            } catch (IOException ex) {
	                Logger.error("Unable to load custom db:" + CUSTOM_DB, ex);
	            }
	            if (sysPrefsService != null) {
	                sysPrefsService.dbLoaded();
	            }
	        } else if (service instanceof SoundChannelFactory) {
	            sndFactory = (SoundChannelFactory)service;
	            if (sysPrefsService != null) {
	                // When the factory arrives after the service exists, channel values are set
	                // and dbLoaded is rerun before the service is added as a listener on the five
	                // channels.
	                sysPrefsService.setChannelValues();
	                sysPrefsService.dbLoaded();
	                sndFactory.getChannelInstance("communication").addSoundChannelListener(sysPrefsService);
	                sndFactory.getChannelInstance("master").addSoundChannelListener(sysPrefsService);
	                sndFactory.getChannelInstance("media").addSoundChannelListener(sysPrefsService);
	                sndFactory.getChannelInstance("ringtone").addSoundChannelListener(sysPrefsService);
	                sndFactory.getChannelInstance("system").addSoundChannelListener(sysPrefsService);
	            }
	        } else if (service instanceof AtmelHandler) {
	            ah = (AtmelHandler)service;
	        }
		} catch (Throwable t) {
			Logger.error("Problem in settings bundle", t);
		}
		return service;
	}

	/**
	 * Property changes of tracked services are ignored.
	 */
	public void modifiedService(ServiceReference sr, Object service) {
	}

	/**
	 * The type is tested on the object fetched again through bc.getService, not on serviceObject.
	 * Each branch clears the matching field, and the astro handler and timer branches also tell
	 * the service.
	 */
	public void removedService(ServiceReference sr, Object serviceObject) {
		Object service = bc.getService(sr);
        if (service instanceof AstroHandler) {
        	setAstroHandler(null);
    	} else if (service instanceof FirmwareHandler) {
        	fh = null;
    	} else if (service instanceof Timer) {
            timer = null;
            if (sysPrefsService != null) {
                sysPrefsService.setTimeService(null);
            }
        } else if (service instanceof DBManager) {
            // The custom database is handed back to the manager, and sysDB is cleared even if that
            // call fails.
            try {
                ((DBManager)service).ungetCustomDB(sysDB);
            } catch (IOException ex) {
                Logger.error("Unable to unget custom db:" + CUSTOM_DB, ex);
            }
            sysDB = null;
        } else if (service instanceof SoundChannelFactory) {
            // Listeners are removed through sndFactory, which still holds the departing factory
            // here, before the field is cleared.
            if (sysPrefsService != null) {
                sndFactory.getChannelInstance("communication").removeSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("master").removeSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("media").removeSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("ringtone").removeSoundChannelListener(sysPrefsService);
                sndFactory.getChannelInstance("system").removeSoundChannelListener(sysPrefsService);
            }
            sndFactory = null;
        } else if (service instanceof AtmelHandler) {
            ah = null;
        }
		
	}
}
