/*
 * Shows indoor, outdoor and any other tracked TemperaturePlugin components in one status-bar
 * panel, one at a time, rotating them on a timer. A ServiceTracker adds plugins to a shared
 * Vector. readConfiguration and setSkinLoaded set the two flags that updateGUI needs before it
 * builds anything. updateGUI then creates or drops the built-in indoor and outdoor plugins,
 * refills the panel, registers or unregisters this object as a status-bar plugin, and starts
 * rotation when two or more components exist. State changes happen under a lock on the wrapper,
 * and once isDisposed is set the locked entry points return at once.
 */
package com.zennotec.cp.app.settings.impl.temperature;

import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.appmodel.TemperaturePlugin;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.control.KRoomTemperatureStatus;
import com.zennotec.cp.app.settings.impl.SettingsWrapper;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ExtendedTemperature implements KStatusBarPlugin, ServiceTrackerCustomizer, TimerListener, SystemSettingsProvider {
    
    /**
     * Every plugin component gets these same bounds in addPlugin, so all of them overlap in the
     * panel and only the visible one is seen.
     */
    private static final int PLUGIN_X = 1, PLUGIN_Y = 0, PLUGIN_WIDTH = 82, PLUGIN_HEIGHT = 45;
    
    private static final String RESOURCE_TITLE = "TEMP_SETTINGS.TITLE";
    private static final String RESOURCE_MSM = "TEMP_MSM_OFFSET.DISPLAY_NAME";
    private static final String RESOURCE_UNIT = "TEMP_UNIT.DISPLAY_NAME";
    
    /**
     * Data point ids that IndoorTemperature and OutdoorTemperature pass to getDataPointValue.
     */
    public static final int DP_INDOOR = 2;
    public static final int DP_OUTDOOR = 5;
    
    /**
     * Placeholder text shown in place of a number when a reading is unknown.
     */
    public static final String DEFAULT_TEMP = "--.-";
    
    private static final String DEGREE_C = "°C";
    private static final String DEGREE_F = "°F";
    
    private static final int TIMER_EVENT = 1;
    
    private SettingsWrapper wrapper;
    
    private BundleContext bc;
    private ServiceRegistration statusBarReg;
    /**
     * Vector order is display order: element 0 is shown first after each rebuild.
     */
    private Vector temperaturePlugins;
    /**
     * Index of the component the next timer tick makes visible.
     */
    private int pluginIndex;
    private ServiceTracker tracker;
    private ServiceRegistration settingsReg;
    
    private IndoorTemperature indoorTemperature;
    private OutdoorTemperature outdoorTemperature;
    
    private KPanel panel;
    private KRoomTemperatureStatus rtc;
    
    /**
     * updateGUI does nothing until both this flag and isSkinLoaded are true.
     */
    private boolean isConfigRead;
    private boolean isSkinLoaded;
    
    private byte tempUnit;
    private int showInterval;
    private boolean showIndoor;
    private boolean showOutdoor;
    private byte tempIndoor;
    private int msmOffset;
    private byte msmEMPH;
    /**
     * A tick that arrives after rotation has been stopped sees false and returns without re-arming
     * the timer.
     */
    private boolean isTimerRunning;
    
    private boolean isDisposed;
    
    /**
     * These Class objects are resolved lazily by classForName and cached, and only their names are
     * used, for service registration.
     */
    static Class temperaturePluginClass;
    static Class settingsProviderClass;
    static Class statusBarPluginClass;

    public ExtendedTemperature(SettingsWrapper wrapper, BundleContext bc) {
        this.wrapper = wrapper;
        this.bc = bc;
        
        this.isDisposed = false;
        this.isConfigRead = false;
        // Initial skin state comes from the activator; later changes arrive through setSkinLoaded.
        this.isSkinLoaded = wrapper.getActivator().isSkinLoaded();
        this.statusBarReg = null;
        this.rtc = null;
        this.isTimerRunning = false;
        // The vector must exist before tracker.open, because opening the tracker calls
        // addingService for plugins that are already registered, and that appends to this vector.
        temperaturePlugins = new Vector();
        tracker = new ServiceTracker(bc, (temperaturePluginClass == null ? (temperaturePluginClass = classForName("com.zennotec.cp.app.appmodel.TemperaturePlugin")) : temperaturePluginClass).getName(), this);
        tracker.open();
        settingsReg = bc.registerService((settingsProviderClass == null ? (settingsProviderClass = classForName("com.zennotec.cp.app.appmodel.SettingsProvider")) : settingsProviderClass).getName(), this, null);
    }

    public int getStatusbarPosition() {
        return 3;
    }

    public PComponent getStatusComponent() {
        return panel;
    }

    public void readConfiguration() {
        synchronized(wrapper) {
            if (isDisposed) {
                return;
            }
            isConfigRead = true;

            readTemperatureUnit();
            // Read with bounds 3 and 10 and default 5, the value is in seconds and is multiplied
            // by 1000 for TimerRef: the default gives 5000 ms per component.
            this.showInterval = wrapper.getByte("SHOW_TEMP_INTERVAL", 3, 10, (byte) 5) * 1000;
            this.showIndoor = wrapper.getBoolean("SHOW_TEMP_INDOOR", true);
            this.showOutdoor = wrapper.getBoolean("SHOW_TEMP_OUTDOOR", false);
            // IndoorTemperature reads 1 as the internal sensor only, 2 as the data point only, and
            // any other value as a weighted mix of the two.
            this.tempIndoor = wrapper.getByte("TEMP_INDOOR", 1, 3, (byte) 1);
            // The offset is in tenths of a degree, because IndoorTemperature adds msmOffset * 0.1:
            // a value of 15 adds 1.5.
            this.msmOffset = wrapper.getInt("MSM_OFFSET", -128, 127, 0);
            // Percentage weight of the data-point reading when the mix mode is used.
            this.msmEMPH = wrapper.getByte("MSM_EMPH", 0, 100, (byte) 100);

            updateGUI();
        }
    }
    
    private void readTemperatureUnit() {
        // 1 means Celsius and 2 means Fahrenheit, matching the selection values in getProperties
        // and the isF tests.
        this.tempUnit = wrapper.getByte("TEMP_UNIT", 1, 2, (byte) 1);
    }
    
    public void updateTemperatureUnit() {
        synchronized(wrapper) {
            if (isDisposed) {
                return;
            }

            readTemperatureUnit();
            // Only the unit changed, so the existing plugins are re-rendered without rebuilding
            // the panel.
            refreshTemperatures();
        }
    }

    public void dispose() {
        ServiceRegistration reg;
        synchronized(wrapper) {
            if (isDisposed) {
                return;
            }
            // The flag is set before tracker.close, so the removedService callbacks that close
            // triggers return early and do not rebuild the GUI.
            isDisposed = true;

            tracker.close();
            settingsReg.unregister();
            temperaturePlugins = null;

            // The status-bar registration is taken out under the lock but unregistered after the
            // lock is released.
            reg = skinRemoved();
        }
        
        if (reg != null) {
            reg.unregister();
        }
    }
    
    /**
     * Must run with the wrapper lock held. It tears down the panel, the timer and the built-in
     * plugins, and hands the status-bar registration back for the caller to unregister. Tracked
     * external plugins stay in the vector, so they reappear when the skin is loaded again.
     */
    private ServiceRegistration skinRemoved() {
        isTimerRunning = false;
        
        TimerRef.removeListener(this, TIMER_EVENT);
        
        ServiceRegistration reg = statusBarReg;
        statusBarReg = null;

        if (panel != null) {
            panel.removeAll();
            panel.dispose();
            panel = null;
        }

        if (indoorTemperature != null) {
            if (temperaturePlugins != null) {
                temperaturePlugins.removeElement(indoorTemperature);
            }
            indoorTemperature.dispose();
            indoorTemperature = null;
        }

        if (outdoorTemperature != null) {
            if (temperaturePlugins != null) {
                temperaturePlugins.removeElement(outdoorTemperature);
            }
            outdoorTemperature.dispose();
            outdoorTemperature = null;
        }
        
        return reg;
    }

    public void setSkinLoaded(boolean isSkinLoaded) {
        ServiceRegistration reg;
        synchronized(wrapper) {
            if (isDisposed) {
                return;
            }
            
            this.isSkinLoaded = isSkinLoaded;

            if (isSkinLoaded) {
                reg = null;
                updateGUI();
            } else {
                reg = skinRemoved();
            }
        }
        
        if (reg != null) {
            reg.unregister();
        }
    }

    /**
     * The tracker calls this without the lock; addPlugin takes it. The returned plugin is the
     * object that later arrives as service in removedService.
     */
    public Object addingService(ServiceReference reference) {
        TemperaturePlugin plugin = (TemperaturePlugin) bc.getService(reference);
        addPlugin(plugin, true);
        return plugin;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        synchronized(wrapper) {
            if (isDisposed) {
                return;
            }
            
            temperaturePlugins.removeElement(service);

            // A type 1 plugin supplies the redirect target for clicks. Dropping it clears rtc, and
            // updateGUI then passes null to the indoor and outdoor plugins.
            if (((TemperaturePlugin)service).getType() == 1) {
                this.rtc = null;
            }
            updateGUI();
        }
    }
    
    private void addPlugin(TemperaturePlugin plugin, boolean toUpdateGUI) {
        synchronized(wrapper) {
            if (isDisposed) {
                return;
            }

            temperaturePlugins.addElement(plugin);
            // The component of a type 1 plugin is cast to KRoomTemperatureStatus, so such a plugin
            // must supply one.
            if (plugin.getType() == 1) {
                this.rtc = (KRoomTemperatureStatus) plugin.getComponent();
            }
            plugin.getComponent().setBounds(PLUGIN_X, PLUGIN_Y, PLUGIN_WIDTH, PLUGIN_HEIGHT);
            // updateGUI passes false here, because it already rebuilds everything after adding its
            // own plugins.
            if (toUpdateGUI) {
                updateGUI();
            }
        }
    }
    
    /**
     * Runs with the wrapper lock held. Any running rotation is stopped first, so rotation restarts
     * from element 0 after the rebuild.
     */
    private void updateGUI() {
        if (!isConfigRead || !isSkinLoaded) {
            return;
        }
        
        if (isTimerRunning) {
            this.isTimerRunning = false;
            TimerRef.removeListener(this, TIMER_EVENT);
        }
        boolean isF = (this.tempUnit == 2);
        if (showIndoor) {
            if (indoorTemperature == null) {
                indoorTemperature = new IndoorTemperature();
                addPlugin(indoorTemperature, false);
            }
            // The current rtc may be null, which turns click forwarding off for this plugin.
            indoorTemperature.setRedirectToComponent(rtc);
            setIndoorTemperature(isF);
        } else {
            if (indoorTemperature != null) {
                temperaturePlugins.removeElement(indoorTemperature);
                indoorTemperature.dispose();
                indoorTemperature = null;
            }
        }
        if (showOutdoor) {
            if (outdoorTemperature == null) {
                outdoorTemperature = new OutdoorTemperature();
                addPlugin(outdoorTemperature, false);
            }
            outdoorTemperature.setRedirectToComponent(rtc);
            setOutdoorTemperature(isF);
        } else {
            if (outdoorTemperature != null) {
                temperaturePlugins.removeElement(outdoorTemperature);
                outdoorTemperature.dispose();
                outdoorTemperature = null;
            }
        }
        
        // The panel is created once and reused; removeAll clears it before the components are
        // added again.
        if (panel == null) {
            panel = new KPanel(null, "Temperature StatusBar Panel");
        } else {
            panel.removeAll();
        }
        // With no plugins, the status-bar registration is withdrawn, but the empty panel is kept
        // for reuse.
        if (temperaturePlugins.size() == 0) {
            if (statusBarReg != null) {
                statusBarReg.unregister();
                statusBarReg = null;
            }
        } else {
            if (statusBarReg == null) {
                statusBarReg = bc.registerService((statusBarPluginClass == null ? (statusBarPluginClass = classForName("com.zennotec.cp.app.shell.KStatusBarPlugin")) : statusBarPluginClass).getName(), this, null);
            }
            for (int i = 0; i < temperaturePlugins.size(); i++) {
                PComponent component = ((TemperaturePlugin)temperaturePlugins.elementAt(i)).getComponent();
                // Only element 0 starts out visible.
                component.setVisible(i == 0);
                panel.add(component);
            }
            panel.repaint();
            // With three plugins, element 0 is shown now, and pluginIndex 1 makes the first tick
            // show element 1, then element 2, then element 0 again.
            if (temperaturePlugins.size() > 1) {
                this.pluginIndex = 1;
                this.isTimerRunning = true;
                TimerRef.notifyAfter(this, this.showInterval, TIMER_EVENT);
            }
        }
    }

    private void setIndoorTemperature(boolean isF) {
        indoorTemperature.setTemperature(wrapper, wrapper.getActivator().getAtmelHandler(), isF, this.tempIndoor, this.msmOffset, this.msmEMPH);
    }
    
    private void setOutdoorTemperature(boolean isF) {
        outdoorTemperature.setTemperature(wrapper, isF);
    }

    public void refreshTemperatures() {
        synchronized(wrapper) {
            if (isDisposed || !isSkinLoaded || !isConfigRead) {
                return;
            }
            
            boolean isF = (this.tempUnit == 2);
            if (indoorTemperature != null) {
                setIndoorTemperature(isF);
            }
            if (outdoorTemperature != null) {
                setOutdoorTemperature(isF);
            }
        }
    }
    
    public void timer(int event) {
        synchronized(wrapper) {
            if (!isTimerRunning) {
                return;
            }

            // Every component is hidden except the one at pluginIndex. The index then advances and
            // wraps: with two plugins it alternates between 1 and 0.
            for (int i = temperaturePlugins.size(); i-- > 0;) {
                PComponent c = ((TemperaturePlugin)temperaturePlugins.elementAt(i)).getComponent();
                c.setVisible(i == this.pluginIndex);
            }

            if (this.pluginIndex == temperaturePlugins.size() - 1) {
                this.pluginIndex = 0;
            } else {
                ++this.pluginIndex;
            }
            // Re-arms for the next tick, so rotation continues until updateGUI or skinRemoved
            // clears isTimerRunning.
            TimerRef.notifyAfter(this, this.showInterval, TIMER_EVENT);
        }
    }
    
//-------------------------------
// SettingsProvider interface
//-------------------------------

    public SystemProperty[] getProperties() {
        // Unit property offering °C and °F, stored under TEMP_UNIT as byte 1 or 2.
        SystemProperty tempUnitProperty = new SystemProperty(new Byte((byte)1));
        tempUnitProperty.setDisplayName(wrapper.getLocalizedProperty(RESOURCE_UNIT));
        tempUnitProperty.setEditorType(4);
        tempUnitProperty.setJavaType(1);
        tempUnitProperty.setConfigKey("TEMP_UNIT");
        tempUnitProperty.setSelectionNames(new String[]{DEGREE_C, DEGREE_F});
        tempUnitProperty.setSelectionValues(new Object[]{new Byte((byte)1), new Byte((byte)2)});
        tempUnitProperty.setLocation(0, 0);
        
        // Its range of -128 to 127 matches the bounds readConfiguration uses for MSM_OFFSET.
        SystemProperty msmOffsetProperty = new SystemProperty(new Byte((byte)0));
        msmOffsetProperty.setDisplayName(wrapper.getLocalizedProperty(RESOURCE_MSM));
        msmOffsetProperty.setEditorType(8);
        msmOffsetProperty.setJavaType(1);
        msmOffsetProperty.setConfigKey("MSM_OFFSET");
        msmOffsetProperty.setMin(new Byte((byte)-128));
        msmOffsetProperty.setMax(new Byte((byte)127));
        msmOffsetProperty.setStep(new Byte((byte)1));
        msmOffsetProperty.setLocation(0, 81);
        
        return new SystemProperty[] {tempUnitProperty, msmOffsetProperty};
    }

    public DefaultCPConfigurable getCPConfigurable() {
        return wrapper;
    }

    public String getCategoryName() {
        return wrapper.getLocalizedProperty(RESOURCE_TITLE);
    }
    
//----------------------------------
// Helper methods
//----------------------------------

    public static String getTemperature(double temp, boolean isF) {
        // Float.MIN_VALUE is the smallest positive float, widened here to double and used as an
        // exact sentinel for an unknown reading.
        boolean isUnknown = (temp == Float.MIN_VALUE);
        if (isUnknown) {
            return getTemperature(DEFAULT_TEMP, isF);
        }
        if (isF) {
            // Example: 21.5 °C becomes 1.8 * 21.5 + 32 = 70.7.
            temp = toFahrenheit(temp);
        }
        temp = round(temp);
        return getTemperature("" + temp, isF);
    }
    
    public static String getTemperature(String temp, boolean isF) {
        return isF ? (temp + DEGREE_F) : (temp + DEGREE_C);
    }

    public static double toFahrenheit(double cels) {
        return 1.8 * cels + 32;
    }

    public static double round(double temp) {
        // Rounds to one decimal place: 21.25 * 10 = 212.5, Math.round gives 213, and the result is
        // 21.3.
        long intTemp = Math.round((temp * 10));
        temp = ((double)intTemp / 10);
        return temp;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the inline class lookups need no
     * try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
