/*
 * OSGi entry point for the energy core. start opens a ServiceTracker for EnergyService and
 * FaultManager. When an EnergyService is tracked, addingService builds the config, error,
 * protocol, fetcher and cache components at once. After ten seconds a background thread adds the
 * timer, processor, UI and datapoint components and registers their listeners.
 * freeEnergyAppResources, run on removal or stop, unregisters listeners and disposes everything
 * under the monitor that thread uses. A static instance exposes the services and a MUC connection
 * flag that changes only on transitions.
 */
package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.energy.core.comm.ProtocolHandler;
import com.zennotec.cp.app.energy.core.comm.SQIHandler;
import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.config.Settings;
import com.zennotec.cp.app.energy.core.controller.DataCache;
import com.zennotec.cp.app.energy.core.controller.DataFetcher;
import com.zennotec.cp.app.energy.core.controller.DataPointManger;
import com.zennotec.cp.app.energy.core.controller.DataProcessor;
import com.zennotec.cp.app.energy.core.controller.MUCTimer;
import com.zennotec.cp.app.energy.core.controller.UIController;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.sys.energy.EnergyService;
import com.zalnoren.mbs.framework.fm.FaultManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer
{

    /**
     * Yields "(|(objectClass=<EnergyService name>)(objectClass=<FaultManager name>))", so the
     * tracker follows services of either interface.
     */
    private final static String FILTER = new StringBuffer("(|(objectClass=").append(EnergyService.class.getName()).append(")").append("(").append("objectClass").append("=").append(FaultManager.class.getName()).append(")").append(")").toString();
    private BundleContext bc;
    private ServiceTracker threadTracker;
    EnergyService energyService;
    DataProcessor dataProcessor;
    DataFetcher dataFetcher;
    DataCache dataCache;
    MyLogger myLogger = MyLogger.getInstance();

    private ProtocolHandler protocolHandler;

    UIController uiController;
    ConfigManager configManager;
    DataPointManger dataPointManager;
    MUCTimer mucTimer;
    private ErrorHandler errorHandler;

    private static Activator instance = null;

    /**
     * Throws until start has run, and again after stop clears instance.
     */
    public static Activator getInstance() throws Exception
    {
        if(instance == null) throw new Exception("Activator not initialized yet, bundle does not seem to be active.");
        return instance;
    }

    /**
     * instance and the logger's context are set before the tracker opens, because opening calls
     * addingService right away for services already registered.
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        this.bc = context;
        instance = this;
        myLogger.setBundleContext(context);
        threadTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        threadTracker.open();
        Settings.init();
    }

    /**
     * Closing the tracker calls removedService for each tracked service, which already frees the
     * core. The direct call then finds the fields null and only logs, and also covers the case
     * where no EnergyService was tracked.
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        if(threadTracker != null)
        {
            threadTracker.close();
            threadTracker = null;
        }
        freeEnergyAppResources();
        if(myLogger != null)
        {
            myLogger.close();
            myLogger = null;
        }
        instance = null;
    }

    /**
     * The tracker calls this for each matching service, and the returned object is what
     * modifiedService and removedService later receive as o. Every call, including one for a
     * FaultManager, resets the logger level to INFO.
     */
    public Object addingService(ServiceReference serviceReference)
    {
        final Object service = bc.getService(serviceReference);

        myLogger.setLevel(MyLogger.LEVEL_INFO);
        myLogger.info("Activator", "Starting EnergyDisplay application core...");

        // Assign our energy service as soon as it is found
        if(service instanceof EnergyService)
        {
            energyService = (EnergyService) service;

            myLogger.fine("Activator", "Creating config manager");
            configManager = new ConfigManager(energyService);
            
            // Tell the energy service that the MUC is disconnected because we just launched
            energyService.mucDisconnected();

            myLogger.fine("Activator", "Creating error handler");
            errorHandler = new ErrorHandler(energyService);

            myLogger.fine("Activator", "Creating protocol handler");
            protocolHandler = new SQIHandler(configManager);

            myLogger.fine("Activator", "Creating data fetcher");
            dataFetcher = new DataFetcher(protocolHandler, configManager);
            
            myLogger.fine("Activator", "Creating data cache");
            dataCache = new DataCache(dataFetcher, configManager);

            // Captured so the delayed thread can tell whether the core it was started for is still
            // current.
            final DataFetcher fetcher = dataFetcher;
            final Thread t = new Thread()
            {
                public void run()
                {
                    myLogger.info("Activator", "Sleeping 10 seconds (give CP time to establish network connection)...");
                    try
                    {
                        Thread.sleep(10 * 1000);
                    }
                    catch(final Exception e)
                    {
                    }

                    // Same monitor as the synchronized freeEnergyAppResources, so this build and a
                    // teardown never interleave.
                    synchronized(Activator.this)
                    {
                        // The core may have been freed or rebuilt during the wait.
                        if(dataFetcher == null || dataFetcher != fetcher || energyService == null) return;

                        myLogger.fine("Activator", "Creating MUC timer");
                        // The timer is handed back to the fetcher before the processor is built,
                        // and it is started only after all three listeners are registered.
                        mucTimer = new MUCTimer(dataFetcher);
                        dataFetcher.setMUCTimer(mucTimer);

                        myLogger.fine("Activator", "Creating data processor");
                        dataProcessor = new DataProcessor(configManager, dataFetcher, dataCache, mucTimer);

                        myLogger.fine("Activator", "Creating UI controller");
                        uiController = new UIController((EnergyService) service, dataProcessor, configManager);

                        myLogger.fine("Activator", "Creating datapoint manager");
                        dataPointManager = new DataPointManger((EnergyService) service);

                        myLogger.fine("Activator", "Registerint GUI listener, DP listener and config listener...");
                        energyService.registerGUIListener(uiController);
                        energyService.registerDPListener(dataPointManager);
                        energyService.registerConfigurationListener(configManager);

                        // Start the MUC communication timer
                        mucTimer.start();
                    }
                }
            };

            t.setName("[EnergyCore] - Activate sleep timer");
            t.start();
        }

        // A service implementing both interfaces passes through both branches.
        if (service instanceof FaultManager)
        {
            faultManager = (FaultManager) service;
        }
        
        return service;
    }

    /**
     * Only replaces the energyService field; no component is rebuilt.
     */
    public void modifiedService(ServiceReference serviceReference, Object o)
    {
        if(o instanceof EnergyService) energyService = (EnergyService) o;
    }

    /**
     * Only an EnergyService triggers teardown; removing a FaultManager leaves faultManager set.
     */
    public void removedService(ServiceReference serviceReference, Object o)
    {
        if(o instanceof EnergyService)
        {
            myLogger.info("Activator", "Stopping EnergyDisplay application core...");
            freeEnergyAppResources();
        }
    }

    /**
     * Tells the EnergyService the MUC is gone and unregisters the three listeners by passing null,
     * then disposes each component and nulls its field, so a second call finds nothing to do.
     * Nulling dataFetcher is what makes a still-sleeping build thread return without building.
     */
    private synchronized void freeEnergyAppResources()
    {
        if(energyService!=null)
            energyService.mucDisconnected();

        // Unregister our listeners
        myLogger.finest("Activator", "Unregistering listeners...");
        if(energyService != null)
        {
            energyService.registerGUIListener(null);
            energyService.registerDPListener(null);
            energyService.registerConfigurationListener(null);
            energyService = null;
        }

        // and finally free our allocated objects
        myLogger.finest("Activator", "Disposing config manager");
        if(configManager != null)
        {
            configManager.dispose();
            configManager = null;
        }

        myLogger.finest("Activator", "Disposing datapoint manager");
        if(dataPointManager != null)
        {
            dataPointManager.dispose();
            dataPointManager = null;
        }

        myLogger.finest("Activator", "Disposing UI controller");
        if(uiController != null)
        {
            uiController.disppose();
            uiController = null;
        }

        myLogger.finest("Activator", "Disposing protocol handler");
        if(protocolHandler != null)
        {
            protocolHandler.dispose();
            protocolHandler = null;
        }

        myLogger.finest("Activator", "Disposing data fetcher");
        if(dataFetcher != null)
        {
            dataFetcher.dispose();
            dataFetcher = null;
        }

        myLogger.finest("Activator", "Disposing data processor");
        if(dataProcessor != null)
        {
            dataProcessor.dispose();
            dataProcessor = null;
        }

        myLogger.finest("Activator", "Disposing data cache");
        if(dataCache != null)
        {
            dataCache.dispose();
            dataCache = null;
        }

        myLogger.finest("Activator", "Disposing MUC timer");
        if(mucTimer != null) {
            mucTimer.dispose();
            mucTimer = null;
        }

        myLogger.finest("Activator", "Disposing error handler");
        if(errorHandler != null)
        {
            errorHandler.dispose();
            errorHandler = null;
        }

        myLogger.finest("Activator", "All ressources freed");
    }

    public EnergyService getEnergyService()
    {
        return energyService;
    }

    protected FaultManager faultManager = null;
    public FaultManager getFaultMananger()
    {
        return faultManager;
    }
    
    /**
     * Edge-triggered: onMUCConnect runs only when the flag was false, while the UI controller,
     * once built, is told the state on every call.
     */
    public void mucConnected()
    {
        if (!connectedToMUC)
        {
            onMUCConnect();
        }

        if (uiController != null)
            uiController.setMUCConnected(true);
    }
	
    public void mucDisconnected()
    {
        if (connectedToMUC)
        {
            onMUCDisconnect();
        }

        if (uiController != null)
            uiController.setMUCConnected(false);
    }
    
    protected boolean connectedToMUC = false;

    /**
     * Clears the cache on each new connection before notifying the timer, which hears about both
     * connects and disconnects.
     */
    protected void onMUCConnect()
    {
        connectedToMUC = true;
        if (dataCache != null)
        {
            dataCache.clear();
        }

        if (mucTimer != null)
        {
            mucTimer.MUCConnectionStateChanged();
        }
    }

    protected void onMUCDisconnect()
    {
        connectedToMUC = false;
        if (mucTimer != null)
        {
            mucTimer.MUCConnectionStateChanged();
        }
    }

    protected boolean getConnectedToMUC()
    {
        return connectedToMUC;
    }
    
    /**
     * Returns false instead of throwing when no instance is active, such as before start or after
     * stop.
     */
    public static boolean IsConnectedToMUC()
    {
        try
        {
            return getInstance().connectedToMUC;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
