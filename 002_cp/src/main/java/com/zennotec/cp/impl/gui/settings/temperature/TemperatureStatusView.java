/*
 * Shows temperature readings in a status bar panel and rotates through several temperature
 * components, one at a time. The constructor reads the configuration, opens a service tracker for
 * TemperaturePlugin services and registers itself as the temperature listener. Tracked plugins and
 * the locally created indoor and outdoor displays share the temperaturePlugins list. doUpdateGUI
 * rebuilds the panel from that list on the Qt thread and starts a timer when it holds more than
 * one entry; each timer tick shows the next entry. The status bar service stays registered while
 * indoor, outdoor or a tracked plugin is to be shown.
 */
package com.zennotec.cp.impl.gui.settings.temperature;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.guimodel.TemperaturePlugin;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.TemperatureListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class TemperatureStatusView implements TemperatureListener, KStatusBarPlugin, ServiceTrackerCustomizer,
        TimerListener, KChangeListener {

    /**
     * A static object shared by every instance; only the widthChanged key is ever set on it.
     */
    private static final Properties STATUS_BAR_PROPERTIES = new Properties();

    /**
     * Event id used both to arm the timer and to remove the pending notification in stopTimer.
     */
    private static final int TIMER_EVENT = 1;

    /**
     * Only this configured value makes isFahrenheit true; any other value leaves it false.
     */
    private static final int UNIT_FAHRENHEIT = 2;

    private final SystemPreferences systemPreferences;
    private final ApplicationService applicationService;

    boolean isFahrenheit;

    /**
     * The last indoor reading, NaN until the first setIndoorTemperature, so that a rebuilt indoor
     * display can show it straight away.
     */
    private double internalTemperature = Double.NaN;

    /**
     * Milliseconds between rotation steps, derived from the configured seconds.
     */
    private int showInterval;

    private boolean showIndoor;

    private boolean showOutdoor;

    /**
     * doUpdateGUI does nothing until readConfiguration has run.
     */
    private boolean isConfigRead;

    /**
     * The list order sets the rotation order: index 0 is shown first after a rebuild.
     */
    List temperaturePlugins = new ArrayList<>();

    private ServiceTracker temperaturePluginsTracker;

    private BundleContext bc;

    private boolean isTimerRunning;

    IndoorTemperature indoorTemperature;

    OutdoorTemperature outdoorTemperature;

    KPanel panel;

    private ServiceRegistration statusBarRegistration;

    /**
     * Index of the component the next timer tick makes visible.
     */
    int pluginIndex;

    /**
     * The most recently added tracked plugin; it serves as click handler and raises the icon count
     * to 2.
     */
    TemperaturePlugin rtc;

    public TemperatureStatusView(final BundleContext bc, final ApplicationService applicationService) {
        this.bc = bc;

        this.applicationService = applicationService;
        systemPreferences = (SystemPreferences) applicationService;

        // Configuration is read before the tracker opens, because opening calls addingService for
        // services that already exist, and that path needs showInterval and the show flags.
        readConfiguration();

        temperaturePluginsTracker = new ServiceTracker(bc,
                TemperaturePlugin.class.getName(), this);
        temperaturePluginsTracker.open();

        systemPreferences.setTemperatureListener(this);
    }

    public void close() {
        temperaturePluginsTracker.close();
        unregisterStatusBarPlugin();

        systemPreferences.setTemperatureListener(null);
        // The GUI teardown must run on the Qt thread, and invokeAndWait blocks until it has
        // finished.
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                cleanUpGUI();
            }
        });
    }

    final void cleanUpGUI() {
        // The timer is stopped first so that no pending tick works on a panel that is being
        // destroyed.
        stopTimer();
        if (panel != null && !(panel).isDisposed()) {
            (panel).removeAll();
            (panel).destroy();
        }
        if (indoorTemperature != null) {
            // Only the locally created displays are removed here; tracked plugins stay in the list
            // until removedService.
            temperaturePlugins.remove(indoorTemperature);
            (indoorTemperature).destroy();
            indoorTemperature = null;
        }
        if (outdoorTemperature != null) {
            temperaturePlugins.remove(outdoorTemperature);
            (outdoorTemperature).destroy();
            outdoorTemperature = null;
        }
        pluginIndex = 0;
    }

    public int getStatusbarPosition() {
        return 3;
    }

    public KComponent createStatusComponent() {
        // Each call discards the previous panel and local displays, then builds a fresh panel.
        cleanUpGUI();
        panel = new KPanel("Temperature Statusbar View");
        updateGUI();
        return panel;
    }

    public void onLanguageChanged() {
    }

    // ////////////// ServiceTrackerCustomizer

    public Object addingService(final ServiceReference reference) {
        TemperaturePlugin plugin = (TemperaturePlugin) bc.getService(reference);
        // rtc is set before updateStatusBarRegistration so that the registration check counts this
        // plugin.
        rtc = plugin;
        plugin.setSizeChangeListener(this);
        temperaturePlugins.add(plugin);
        updateStatusBarRegistration();
        updateGUI();
        return plugin;
    }

    public void modifiedService(final ServiceReference reference, final Object service) {
    }

    public void removedService(final ServiceReference reference, final Object service) {
        TemperaturePlugin plugin = (TemperaturePlugin) service;
        temperaturePlugins.remove(plugin);
        plugin.setSizeChangeListener(null);
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                // This must run while rtc still refers to the plugin, since it looks up that
                // plugin's component to remove it.
                removeRTCViewFromPanel();
                rtc = null;
                doUpdateGUI();
            }
        });
        updateStatusBarRegistration();
        // The service is released only after the panel no longer holds its component.
        bc.ungetService(reference);
    }

    // ////////////// TEMPERATURE LISTENER

    public void readConfiguration() {
        isConfigRead = true;
		byte tempUnit = ((DefaultCPConfigurable) applicationService).getByte("TEMP_UNIT",
				1, UNIT_FAHRENHEIT,
				(byte) 1);
		// For example, a stored 2 gives Fahrenheit and a stored 1 does not.
		isFahrenheit = tempUnit == UNIT_FAHRENHEIT;

		byte fs = ((DefaultCPConfigurable) applicationService).getByte(
				"FRAC_SEPARATOR",
				1,
				2,
				(byte) 1);
        // 1 selects a comma and 2 a period; any other value leaves the static separator, shared by
        // all TemperaturePanel users, unchanged.
        switch (fs) {
		case 1:
			TemperaturePanel.fractSeparator = ',';
			break;
		case 2:
			TemperaturePanel.fractSeparator = '.';
			break;
		}

		// For example, a stored 5 gives 5000 ms.
		showInterval = ((DefaultCPConfigurable) applicationService).getByte(
				"SHOW_TEMP_INTERVAL", 3, 10, (byte) 5) * 1000;
		showIndoor = ((DefaultCPConfigurable) applicationService).getBoolean(
				"SHOW_TEMP_INDOOR", true);
		showOutdoor = ((DefaultCPConfigurable) applicationService).getBoolean(
				"SHOW_TEMP_OUTDOOR", false);
        // The show flags may have changed, so the status bar registration is re-evaluated.
        updateStatusBarRegistration();
        setTemperatureUnit(tempUnit);
    }

    public void setTemperatureUnit(final byte unit) {
        isFahrenheit = unit == UNIT_FAHRENHEIT;
        // The call returns without waiting; the runnable reads isFahrenheit when it runs, so the
        // latest unit wins.
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (indoorTemperature != null) {
                    indoorTemperature.setUnit(isFahrenheit);
                }
                if (outdoorTemperature != null) {
                    outdoorTemperature.setUnit(isFahrenheit);
                }
            }
        });
    }

    public void setIndoorTemperature(final double temp) {
        // The value is stored even when no indoor display exists yet, so doUpdateGUI can apply it
        // later.
        internalTemperature = temp;
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (indoorTemperature != null) {
                    indoorTemperature.setTemperature(temp, isFahrenheit);
                }
            }
        });
    }

    /**
     * The outdoor value is not stored, so a rebuild shows NaN until the next reading arrives.
     */
    public void setOutdoorTemperature(final double temp) {
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if (outdoorTemperature != null) {
                    outdoorTemperature.setTemperature(isFahrenheit, temp);
                }
            }
        });
    }

    // ///////// TIMER LISTENER

    public void timer(final int event) {
        // Ignores ticks that arrive after stopTimer has run.
        if (!isTimerRunning) {
            return;
        }
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                // Walks the list backwards, shows only the entry at pluginIndex and sizes the
                // panel to that entry.
                int i = temperaturePlugins.size();
                while (i-- > 0) {
                    KComponent component = ((TemperaturePlugin) temperaturePlugins.get(i)).getStatusComponent();
                    component.setVisible(i == pluginIndex);
                    if (i == pluginIndex) {
                        (panel).setSize(component.getSize());
                    }
                }
            }
        });
        // Wraps around the list: with 3 entries, the ticks after a rebuild show 1, 2, 0, 1 and so
        // on.
        if (pluginIndex == temperaturePlugins.size() - 1) {
            pluginIndex = 0;
        } else {
            pluginIndex++;
        }
        // Arms the next tick showInterval ms from now.
        TimerRef.notifyAfter(this, showInterval, TIMER_EVENT);
    }

    // ///////// KChangeListener

    public void stateChanged(final KChangeEvent event) {
        // Setting properties on the registration tells whoever tracks the status bar service that
        // its width changed.
        if (statusBarRegistration != null) {
            STATUS_BAR_PROPERTIES.setProperty("widthChanged", "true");
            statusBarRegistration.setProperties(STATUS_BAR_PROPERTIES);
        }
    }

    private void updateStatusBarRegistration() {
        // The status bar entry is dropped only when there is nothing to show: both displays are
        // off and no plugin is tracked.
        if (!showIndoor && !showOutdoor && rtc == null) {
            unregisterStatusBarPlugin();
        } else {
            registerStatusBarPlugin();
        }
    }

    private void registerStatusBarPlugin() {
        // Repeated calls register only once.
        if (statusBarRegistration == null) {
            statusBarRegistration = bc.registerService(KStatusBarPlugin.class.getName(), this, null);
        }
    }

    private void unregisterStatusBarPlugin() {
        if (statusBarRegistration != null) {
            statusBarRegistration.unregister();
            statusBarRegistration = null;
        }
    }

    final void removeRTCViewFromPanel() {
        if (rtc != null && panel != null) {
            KComponent rtcView = rtc.getStatusComponent();
            if (!rtcView.isDisposed()) {
                panel.remove(rtcView);
            }
        }
    }

    private void updateGUI() {
        QCoreApplication.invokeAndWait(new QTRunnable() {
            public void safeRun() {
                doUpdateGUI();
            }
        });
    }

    final void doUpdateGUI() {
        // Skips the rebuild when the configuration has not been read or no live panel exists.
        if (!isConfigRead || panel == null || panel.isDisposed()) {
            return;
        }

        (panel).removeAll();

        // Any running rotation stops during the rebuild and restarts at the end when it is needed.
        stopTimer();

        // 2 when a tracked plugin is present, otherwise 1; updateWidth receives this count.
        int iconsCount = rtc != null ? 2 : 1;

        if (showIndoor) {
            // A missing or disposed display is recreated and appended to the rotation list.
            if (indoorTemperature == null || (indoorTemperature).isDisposed()) {
                indoorTemperature = new IndoorTemperature(bc);
                temperaturePlugins.add(indoorTemperature);
            }
            (indoorTemperature).updateWidth(iconsCount);
            (indoorTemperature).setClickHandler(rtc);
            indoorTemperature.setTemperature(internalTemperature, isFahrenheit);
        } else if (indoorTemperature != null) {
            temperaturePlugins.remove(indoorTemperature);
            (indoorTemperature).dispose();
            indoorTemperature = null;
        }

        if (showOutdoor) {
            if (outdoorTemperature == null || (outdoorTemperature).isDisposed()) {
                outdoorTemperature = new OutdoorTemperature();
                temperaturePlugins.add(outdoorTemperature);
            }
            (outdoorTemperature).updateWidth(iconsCount);
            (outdoorTemperature).setClickHandler(rtc);
            // NaN is used because the outdoor reading is not kept between updates.
            outdoorTemperature.setTemperature(isFahrenheit, Double.NaN);
        } else if (outdoorTemperature != null) {
            temperaturePlugins.remove(outdoorTemperature);
            (outdoorTemperature).dispose();
            outdoorTemperature = null;
        }
        // Announces the possibly changed width through the registration.
        stateChanged(null);

        // Every entry is added to the panel, but only the first is visible, and it sets the panel
        // size.
        for (int i = 0; i < temperaturePlugins.size(); i++) {
            KComponent component = ((TemperaturePlugin) temperaturePlugins.get(i)).getStatusComponent();
            component.setVisible(i == 0);
            if (i == 0) {
                (panel).setSize(component.getSize());
            }
            (panel).add(component);
        }

        (panel).repaint();

        // Rotation runs only with at least two entries; pluginIndex starts at 1 because entry 0 is
        // already showing.
        if (temperaturePlugins.size() > 1) {
            pluginIndex = 1;
            isTimerRunning = true;
            TimerRef.notifyAfter(this, showInterval, TIMER_EVENT);
        }
    }

    /**
     * The flag check makes repeated calls harmless.
     */
    private void stopTimer() {
        if (isTimerRunning) {
            isTimerRunning = false;
            TimerRef.removeListener(this, TIMER_EVENT);
        }
    }
}
