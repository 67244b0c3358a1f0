/*
 * Registers this object in start as an ApplicationGUIFactory service for the one program type
 * CP-SYS-PREFS. When the preferences service appears, applicationServiceCreated builds the four
 * settings helpers from the context's application service. applicationServiceDeleting closes and
 * clears all four together. createApplicationGUI builds a SettingsApplicationGUI that shares the
 * date/time provider built there. stop unregisters the factory first, then closes the helpers and
 * the logger.
 */
package com.zennotec.cp.impl.gui.settings;

import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.impl.gui.settings.datetime.DateTimeSettingsProvider;
import com.zennotec.cp.impl.gui.settings.network.NetworkSettingsProvider;
import com.zennotec.cp.impl.gui.settings.system.SettingsProvider;
import com.zennotec.cp.impl.gui.settings.temperature.TemperatureStatusView;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The GUI factory for the system preferences: while the preferences service
 * exists, its settings entries and temperature status view are registered;
 * its GUI is the settings manager.
 */
public class Activator implements BundleActivator, ApplicationGUIFactory
{
    /**
     * Program types handled by this factory.
     */
    public static final String[] APP_TYPES = new String[] {"CP-SYS-PREFS"};
    
    private BundleContext bc;
    private Logger logger;
    private ServiceRegistration serviceRegistration;
    
    private SettingsProvider settingsProvider;
    private DateTimeSettingsProvider dateTimeSettingsProvider;
    private NetworkSettingsProvider networkSettingsProvider;
    private TemperatureStatusView temperatureStatusView;
    
    public void start(BundleContext bc) throws Exception
    {
        this.bc = bc;
        // Creating the Logger sets the static log that Logger's static methods use until close is
        // called in stop.
        logger = new Logger(bc);
        serviceRegistration = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
    }
    
    public void stop(BundleContext bc) throws Exception
    {
        // The factory service is withdrawn before the helpers it works with are closed;
        // applicationServiceDeleting ignores its context, so null is passed.
        serviceRegistration.unregister();
        serviceRegistration = null;
        applicationServiceDeleting(null);
        logger.close();
        logger = null;
    }
    
    public String[] getApplicationTypes()
    {
        return APP_TYPES;
    }
    
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx)
    {
        // The GUI gets the current date/time provider, which is null unless
        // applicationServiceCreated has run since the last delete.
        return new SettingsApplicationGUI(bc, ctx, dateTimeSettingsProvider);
    }
    
    public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType)
    {
        // The character type is ignored; both overloads build the same GUI.
        return createApplicationGUI(ctx);
    }
    
    public void applicationServiceCreated(ApplicationContext ctx)
    {
        // The cast requires the application service to be a SystemPreferences, otherwise a
        // ClassCastException is thrown; the other three helpers take it uncast.
        settingsProvider = new SettingsProvider(bc, (SystemPreferences) ctx.getApplicationService(), ctx);
        dateTimeSettingsProvider = new DateTimeSettingsProvider(bc, ctx.getApplicationService());
        networkSettingsProvider = new NetworkSettingsProvider(bc, ctx);
        temperatureStatusView = new TemperatureStatusView(bc, ctx.getApplicationService());
    }
    
    public void applicationServiceDeleting(ApplicationContext ctx)
    {
        // All four fields are set and cleared together, so testing one stands for all; a second
        // call, such as the one from stop, does nothing.
        if (settingsProvider != null)
        {
            settingsProvider.close();
            dateTimeSettingsProvider.close();
            networkSettingsProvider.close();
            temperatureStatusView.close();
            settingsProvider = null;
            dateTimeSettingsProvider = null;
            networkSettingsProvider = null;
            temperatureStatusView = null;
        }
    }
}
