/*
 * Starts the short-timer bundle and acts as its application factory. start opens a service tracker
 * and registers this object as an ApplicationFactory, and each STimerControl it creates gets this
 * activator back. The tracker callbacks keep the Timer, SequenceCommandProvider and DBManager
 * fields current, so the getters return null while a service is absent. getDB and ungetDB open and
 * release a named custom database through whichever DBManager is tracked at that moment.
 */
package com.zennotec.cp.impl.app.stimer;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements ApplicationFactory, BundleActivator, ServiceTrackerCustomizer {

        public static final String CP_SRTTMR = "CP-SRTTMR";

        public static final String APP_TYPES[] = { CP_SRTTMR };

        /**
         * Database name, which the bje.cp.stimer.db system property can override; it is read once,
         * when the class loads.
         */
        public static final String STIMER_DB = System.getProperty("bje.cp.stimer.db", "bje_stimer");

        /**
         * Matches a service registered under any of four class names. An ApplicationManager that
         * is none of the other three types gets null back from addingService, so the tracker does
         * not keep it.
         */
        public static final String FILTER = "(|(objectClass=" + Timer.class.getName() + ")("
                        + Constants.OBJECTCLASS + '=' + ApplicationManager.class.getName() + ")("
                        + Constants.OBJECTCLASS + '=' + DBManager.class.getName() + ")("
                        + Constants.OBJECTCLASS + '=' + SequenceCommandProvider.class.getName()
                        + "))";

        // Default priority for Stimer
        private static final int CONFIGURATION_PRIORITY = 1000;

        BundleContext bc;

        private Timer timer;

        private SequenceCommandProvider scProvider;

        private ServiceTracker tracker = null;

        private Logger logger = null;

        private DBManager dbManager;

        private ServiceRegistration factoryRegistration;

        public void start(BundleContext bc) {
                this.bc = bc;
                logger = new Logger(bc);
                try {
                        // If the filter fails to parse, the error is logged and the factory is
                        // still registered below, with every tracked field left null.
                        tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
                        tracker.open();
                } catch (InvalidSyntaxException e) {
                        Logger.error("Cannot start stimer bundle", e);
                }
                // Registered with no properties; the registration is kept so stop can withdraw it.
                factoryRegistration = bc.registerService(ApplicationFactory.class.getName(), this,
                                null);
        }

        public void stop(BundleContext bc) {
                factoryRegistration.unregister();
                logger.close();
                logger = null;
                dbManager = null;
        }

        public String[] getApplicationTypes() {
                return APP_TYPES;
        }

        /**
         * Builds a new STimerControl for every call, whatever the requested type; the instance ID
         * and this activator are handed over so it can reach the tracked services and the
         * database.
         */
        public ApplicationService createApplicationService(String applicationType, int instanceID) {
                return new STimerControl(bc, applicationType,
                                instanceID, this);
        }

        public int getConfigurationPriority(String applicationType) {
                return CONFIGURATION_PRIORITY;
        }

        /**
         * Returns 1 for every application type.
         */
        public int getInstanceType(String applicationType) {
                return 1;
        }

        public Timer getTimerService() {
                return timer;
        }

        public SequenceCommandProvider getSCommandProvider() {
                return scProvider;
        }

        /**
         * Timer, SequenceCommandProvider and DBManager are returned as tracked objects, so
         * removedService will be called for each of them.
         */
        public Object addingService(ServiceReference ref) {
                // Types are tested in the order Timer, SequenceCommandProvider, DBManager, so a
                // service that implements several is stored only in the first matching field.
                // Returning null makes the tracker drop the reference.
                Object service = bc.getService(ref);
                if (service instanceof Timer) {
                        timer = (Timer) service;
                        return service;
                } else if (service instanceof SequenceCommandProvider) {
                        scProvider = (SequenceCommandProvider) service;
                        return service;
                } else if (service instanceof DBManager) {
                        dbManager = (DBManager) service;
                        return service;
                }
                return null;
        }

        public void modifiedService(ServiceReference ref, Object service) {
                //Not used
        }

        /**
         * Only the field matching the removed service's type is cleared, and no replacement is
         * looked up. With two services of one type, the last one added is held, and removing
         * either of them clears the field.
         */
        public void removedService(ServiceReference ref, Object service) {
                if (service instanceof Timer) {
                        timer = null;
                } else if (service instanceof SequenceCommandProvider) {
                        scProvider = null;
                } else if (service instanceof DBManager) {
                        dbManager = null;
                }
        }

        /**
         * Returns null when no DBManager is tracked or when loading throws IOException. The root
         * file comes from ApplicationService.getDBRootFile for the same name.
         */
        public DB getDB() {
                if (dbManager == null) {
                        return null;
                }
                DB result = null;
                try {
                        result = dbManager.getCustomDB(STIMER_DB, ApplicationService
                                        .getDBRootFile(STIMER_DB));
                } catch (IOException ex) {
                        Logger.error("Cannot load custom db: " + STIMER_DB, ex);
                }
                return result;
        }

        /**
         * Releases the database by name. It does nothing when no DBManager is tracked, and IO
         * failures are only logged.
         */
        public void ungetDB() {
                if (dbManager == null) {
                        return;
                }
                try {
                        dbManager.ungetCustomDB(STIMER_DB);
                } catch (IOException e) {
                        Logger.error("IO error getting DB !", e);
                }
        }
}
