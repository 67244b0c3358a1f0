/*
 * Connects an RTCApplication to an RTCControl widget. The constructor builds the control, fills it
 * from the application's current values, wires user input back to the application, then registers
 * this object with the application and as an OSGi EventHandler for the decimal separator setting
 * topic. The public notification methods queue a QTRunnable with QCoreApplication.invokeLater, so
 * the widget is changed on the Qt thread through the shared update methods; handleEvent uses
 * invokeAndWait instead. Temperatures go through one static DecimalFormat shared by all instances.
 * close undoes both registrations.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.RTCControl;
import com.zennotec.cp.app.gui.bubbles.KRTC2SwitchControl;
import com.zennotec.cp.app.gui.control.KRTC2ControlFrame;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.app.rtc3.RTCGUI;
import com.trolltech.qt.core.QCoreApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class implements the RTC GUI.
 *
 */
public class RTCGUIImpl implements RTCGUI, EventHandler
{
    
    /**
     * Shared by every instance; the "0.0" pattern keeps one fractional digit, so 21.46 is shown as
     * "21.5". getTemperatureText mutates it, so a separator change affects all instances.
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("0.0");
    /**
     * Starts with the default locale's symbols; its decimal separator is overwritten from
     * Activator.sysSettings whenever a temperature is formatted.
     */
    private static final DecimalFormatSymbols DSF = new DecimalFormatSymbols();

    /**
     * Unit suffixes appended after the formatted number, chosen by rtcApplication.isFahrenheit()
     * at format time.
     */
    private static final String CELSIUS = "\u00b0C";
    private static final String FAHRENHEIT = "\u00b0F";
    protected RTCApplication rtcApplication;
    /**
     * Value 3 makes createRTCControl build a KRTC2SwitchControl; any other value builds a
     * KRTC2ControlFrame.
     */
    protected int characterType;
    protected RTCControl rtcControl;
    
    protected BundleContext bc;
    
    /**
     * Kept so close can unregister the event handler registered in the constructor.
     */
    private ServiceRegistration sReg;
    
    /**
     * Creates a new instance of the RTCGUIImpl class.
     * @param rtcApplication
     * @param characterType
     */
    public RTCGUIImpl(BundleContext bc, RTCApplication rtcApplication, int characterType)
    {
        this.bc = bc;
        this.rtcApplication = rtcApplication;
        this.characterType = characterType;
        
        // Done before initRTCControl, which already formats temperatures through FORMATTER.
        FORMATTER.setDecimalFormatSymbols(DSF);
        
        // The control is built and populated before this object registers with the application and
        // the framework. Every update method dereferences rtcControl, so this order must hold.
        initRTCControl();
        
        rtcApplication.addRTCGUI(this);
        
        /* Listen for changes of the decimal separator setting. */
        Properties props = new Properties();
        // EventAdmin's topic property; only the fraction separator topic is delivered to
        // handleEvent.
        props.put("event.topics", new String[] {"com/zennotec/settings/FRAC_SEPARATOR"});
        // Properties is passed as a raw Dictionary because registerService takes a Dictionary of
        // service properties.
        sReg = bc.registerService(EventHandler.class.getName(), this, (Dictionary) props);
    }
    
    /**
     * Must be called when the component is no longer needed.
     */
    public void close()
    {
        // ServiceRegistration.unregister throws IllegalStateException if called twice, so close
        // must run only once.
        sReg.unregister();
        rtcApplication.removeRTCGUI(this);
    }
    
    /**
     * Returns the GUI as a KComponent.
     * @return the GUI as a KComponent.
     */
    KComponent getUI()
    {
        // The cast relies on the object returned by createRTCControl also being a KComponent.
        return (KComponent) rtcControl;
    }
    
    /**
     * Creates a {@link RTCControl} object.
     * @return a {@link RTCControl} object.
     */
    protected RTCControl createRTCControl()
    {
        // Protected so a subclass can supply another control. The switch control receives only the
        // general parameters; the control frame also receives the CF-specific ones.
        if (3 == characterType)
        {
            KRTC2SwitchControl switchControl = new KRTC2SwitchControl();
            // The cast requires the RTCApplication instance to implement ApplicationService,
            // otherwise a ClassCastException is thrown here.
            CFUtils.applyGeneralParams((ApplicationService) rtcApplication, switchControl);
            return switchControl;
        }
        
        KRTC2ControlFrame controlFrame = new KRTC2ControlFrame();
        CFUtils.applyGeneralParams((ApplicationService) rtcApplication, controlFrame);
        CFUtils.applyCFSpecificParams((ApplicationService) rtcApplication, controlFrame);
        return controlFrame;
    }
    
    /**
     * Initialises {@link RTCControl} object.
     */
    private void initRTCControl()
    {
        // The control must be assigned first, because each update call below writes to rtcControl.
        this.rtcControl = createRTCControl();
        
        /* Populate basic information. */
        this.rtcControl.setHeadlineText(rtcApplication.getHeadlineText());
        // For states outside the fixed list in updateForState, this also builds the selectable
        // item list and the initial selection.
        updateForState(rtcApplication.getCurrentState());
        
        /* Show Heating/Cooling status. */
        updateHeatCoolStatus(rtcApplication.getHeatingCoolingOperation(), rtcApplication.getHeatingCoolingStatus());
        
        /* Show room temperature. */
        updateTemperature();
        
        /* Current temperature */
        this.rtcControl.setCurrentTemperatureEnabled(rtcApplication.showCurrentTemperature());
        // Writes text only when the application shows a current temperature; otherwise only the
        // enabled flag above is set.
        updateCurrentTemperature();
        
        /* Show fan speed. */
        updateFanSpeed();
        
        /* Add the K Change Listener. */
        rtcControl.addKChangeListener(new KChangeListener()
        {
            // Maps the newly selected item type to an application state: item 0 gives state 0,
            // item 2 gives state 9, item 3 gives state 8. Items 1 and 4 and any other type leave
            // the state unchanged.
            public void stateChanged(KChangeEvent event)
            {
                int itemType = rtcControl.getSelectedItemType();
                
                if (itemType == 0) {
                    rtcApplication.setCurrentState(0);
                } else if (itemType == 2) {
                    rtcApplication.setCurrentState(9);
                } else if (itemType == 3) {
                    rtcApplication.setCurrentState(8);
                }
            }
        });
        
        /* Add the K Action Listener. */
        rtcControl.addKActionListener(new KActionAdapter()
        {
            // A long release is handled exactly like a short one.
            public void releasedLong(KAction action)
            {
                releasedShort(action);
            }
            
            public void releasedShort(KAction action)
            {
                int itemType = rtcControl.getSelectedItemType();
                
                // Item 3 with the manual switch on picks the heating/cooling operation: minus
                // gives 1, which updateHeatCoolStatus treats as heating, and plus gives 0, treated
                // as cooling. With the switch off, plus and minus move the setpoint. Item 4
                // changes the fan level; other items ignore the action.
                if (itemType == 3)
                {
                    if (rtcControl.isManualSwitch())
                    {
                        if (action.getActionType() == KAction.ACTION_MINUS) {
                            rtcApplication.setHeatingCoolingOperation(1);
                        } else if (action.getActionType() == KAction.ACTION_PLUS){
                            rtcApplication.setHeatingCoolingOperation(0);
                        }
                    }
                    else
                    {
                        if (action.getActionType() == KAction.ACTION_MINUS) {
                            rtcApplication.tempDown();
                        } else if (action.getActionType() == KAction.ACTION_PLUS) {
                            rtcApplication.tempUp();
                        }
                    }
                }
                else if (itemType == 4)
                {
                    if (action.getActionType() == KAction.ACTION_MINUS) {
                        rtcApplication.fanDown();
                    } else if (action.getActionType() == KAction.ACTION_PLUS){
                        rtcApplication.fanUp();
                    }
                }
            }
        });
    }
    
    /**
     * Updates the RTCControl for the state of the application.
     */
    final void updateForState(int newState)
    {
        // For these states only the mode is set, with false as the second argument, and the items
        // and selection are left as they are. Any other state, for example 0, 8, 9 or 10, rebuilds
        // the item list below.
        if (newState == 2 || newState == 5 ||
                newState == 4 || newState == 3 ||
                newState == 6 || newState == 1 ||
                newState == 11  ||
                newState == 7)
        {
            rtcControl.setCurrentMode(RTCUtil.getUIState(newState), false);
        }
        else
        {
            // Captured before the list is rebuilt and written back afterwards, but only stays on
            // while heat/cool control is available.
            boolean manualSwitch = rtcControl.isManualSwitch();
            
            int[] items = getItems(newState);
            
            // Computed from the previously selected item type before setItems replaces the list.
            int index = getIndex(newState, items, rtcControl.getSelectedItemType());
            
            rtcControl.setItems(items);
            rtcControl.setSelected(index);
            
            rtcControl.setCurrentMode(RTCUtil.getUIState(newState), true);
            
            boolean avail = rtcApplication.isHeatCoolControlAvailable();
            updateHeatCoolControl(avail);
            rtcControl.setManualSwitch(manualSwitch && avail);
        }
        
    }
    
    final void updateHeatCoolControl(boolean isAvailable)
    {
        rtcControl.setManualSwitchEnabled(isAvailable);
    }
    
    final void updateHeatCoolStatus(int operation, int status)
    {
        // Operation 0 shows cooling, active only when status is -1. Operation 1 shows heating,
        // active only when status is 1. Any other operation leaves the control unchanged.
        if (operation == 0)
        {
            rtcControl.setManualCooling(true);
            rtcControl.setActiveCooling(status == -1);
            rtcControl.setCooling(true);
        }
        else if (operation == 1)
        {
            rtcControl.setManualHeating(true);
            rtcControl.setActiveHeating(status == 1);
            rtcControl.setCooling(false);
        }
    }
    
    private int[] getItems(int state)
    {
        int count = 0;
        // At most five entries, in fixed order: 0, 1 (only in state 10), 2 (only if eco is
        // available), 3, and 4 (only if fan control is available). For example, state 10 with eco
        // and no fan gives [0, 1, 2, 3].
        int[] items = new int[5];
        items[count++] = 0;
        
        if (state == 10)
        {
            items[count++] = 1;
        }
        
        if (rtcApplication.isEcoStateAvailable())
        {
            items[count++] = 2;
        }
        
        items[count++] = 3;
        
        if (rtcApplication.isFanControlAvailable())
        {
            items[count++] = 4;
        }
        
        
        int[] result = new int[count];
        System.arraycopy(items, 0, result, 0, count);
        return result;
    }
    
    private int getIndex(int newState, int[] items, int oldUIState)
    {
        // Converts the item type chosen by RTCUtil into a position in items. With items [0, 2, 3]
        // and uiState 3 the result is 2. A type absent from the list throws IllegalStateException.
        int uiState = RTCUtil.getUIItemState(newState, items, oldUIState);
        for (int i = 0; i < items.length; i++)
        {
            if (uiState == items[i])
            {
                return i;
            }
        }
        
        throw new IllegalStateException();
    }
    
    private String getTemperatureText(double celsiusTemperature, boolean addSpace)
    {
        // A NaN reading is shown as "---" with no unit.
        if (Double.isNaN(celsiusTemperature))
        {
            return "---";
        }
        
        final boolean isFahrenheit = rtcApplication.isFahrenheit();
        final double displayedTemperature = (isFahrenheit) ? RTCUtil.toFahrenheit(celsiusTemperature) : celsiusTemperature;
        
        // The separator is refreshed on every call while sysSettings is set; otherwise the last
        // applied or default-locale separator stays.
        if (Activator.sysSettings != null)
        {
            DSF.setDecimalSeparator(Activator.sysSettings.getFracSeparator());
            FORMATTER.setDecimalFormatSymbols(DSF);
        }
        
        // For example, 21.0 in Celsius with addSpace true gives "21.0 °C". The current temperature
        // passes false, giving "21.0°C".
        return new StringBuffer().append(FORMATTER.format(displayedTemperature)).append((addSpace) ? " " : "").append((isFahrenheit) ? FAHRENHEIT : CELSIUS).toString();
    }
    
    /**
     * Updates the room temperature on the RTCControl.
     */
    final void updateTemperature()
    {
        // The room temperature text is formatted with a space before the unit.
        rtcControl.setTemperatureText(getTemperatureText(rtcApplication.getTemperature(), true));
    }
    
    final void updateCurrentTemperature()
    {
        if (rtcApplication.showCurrentTemperature())
        {
            rtcControl.setCurrentTemperatureText(getTemperatureText(rtcApplication.getCurrentTemperature(), false));
        }
    }
    
    /**
     * Updates the fan speed on the RTCControl.
     */
    final void updateFanSpeed()
    {
        int fanLevel = rtcApplication.getFanLevel();
        
        // A level of -2 clears the icon and text. -1 shows "auto" after switchFanIcon(true). 0
        // clears the icon and shows "0". Any other level shows the number after
        // switchFanIcon(false).
        if (fanLevel == -2)
        {
            rtcControl.setStateIcon(null);
            rtcControl.setFanText("");
        }
        else if (fanLevel == -1)
        {
            rtcControl.switchFanIcon(true);
            rtcControl.setFanText("auto", false);
        }
        else if (fanLevel == 0)
        {
            rtcControl.setStateIcon(null);
            rtcControl.setFanText(String.valueOf(fanLevel), false);
        }
        else
        {
            rtcControl.switchFanIcon(false);
            rtcControl.setFanText(String.valueOf(fanLevel));
        }
    }
    
    /**
     * Called when temperature unit has changed.
     * @param isFahrenheit <code>true</code> - Fahrenheit, <code>false</code> -
     *                     Celsius
     */
    public void switchToFahrenheit(boolean isFahrenheit)
    {
        // The unit is read again inside getTemperatureText when the runnable runs; only the room
        // temperature text is redrawn here.
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                updateTemperature();
            }
            
        });
    }

    /**
     * Notify the GUI that the state has changed.
     * @param newState the new state
     */
    public void currentStateChanged(final int newState)
    {
        // newState is final so the runnable can capture it.
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                updateForState(newState);
            }
            
        });
    }

    /**
     * Notifies the GUI that the ECO state is now available or not.
     * @param isAvailable <code> true</code> if the ECO state is now available,
     *                    otherwise <code>false</code>
     */
    public void setEcoStateAvailable(boolean isAvailable)
    {
        // The item list is rebuilt from the current state; getItems asks the application itself
        // whether eco is available.
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                updateForState(rtcApplication.getCurrentState());
            }
            
        });
    }

    /**
     * Notifies the GUI that the fan control is now available or not.
     * @param isAvailable <code> true</code> if fan control is now available,
     *                    otherwise <code>false</code>
     */
    public void setFanControlAvailable(boolean isAvailable)
    {
        // Same rebuild as for eco availability; getItems queries fan availability when it runs.
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                updateForState(rtcApplication.getCurrentState());
            }
        });
    }

    /**
     * Causes the UI update the Heat Cool Control.
     * @param isAvailable
     */
    public void setHeatCoolControlAvailable(final boolean isAvailable)
    {
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                // Turns the manual switch off when control becomes unavailable, then updates its
                // enabled flag; the item list is not rebuilt.
                rtcControl.setManualSwitch(rtcControl.isManualSwitch() && isAvailable);
                updateHeatCoolControl(isAvailable);
            }
            
        });
    }
    
    /**
     * Causes the UI to update the heating/cooling status.
     * @param newStatus
     */
    public void setHeatingCoolingStatus(final int newStatus)
    {
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                // The operation is read from the application when the runnable runs; the status
                // comes from the argument.
                updateHeatCoolStatus(rtcApplication.getHeatingCoolingOperation(), newStatus);
            }
            
        });
    }

    /**
     * Tells the GUI to show the new heating/cooling operation.
     * @param operation
     */
    public void setHeatingCoolingOperation(final int operation)
    {
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                // The operation comes from the argument; the status is read from the application
                // when the runnable runs.
                updateHeatCoolStatus(operation, rtcApplication.getHeatingCoolingStatus());
            }
        });
    }
    
    /** 
     * Notifies the UI that the temperature has been changed.
     * @param newTemp
     */
    public void temperatureChanged(double newTemp)
    {
        // The displayed value is read again from the application when the runnable executes, so
        // the newest temperature is shown.
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                updateTemperature();
            }
        });
    }
    
    public void currentTemperatureChanged(double newTemp)
    {
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                // Does nothing visible unless the application shows a current temperature.
                updateCurrentTemperature();
            }
        });
    }

    /**
     * Notifies the UI that the fan level has been changed.
     * @param newLevel
     */
    public void fanLevelChanged(int newLevel)
    {
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                updateFanSpeed();
            }
        });
    }
    
    /**
     * enabled is final so the queued runnable can read it.
     */
    public void setControlFrameEnabled(final boolean enabled)
    {
        QCoreApplication.invokeLater(new QTRunnable(){
            public void safeRun()
            {
                rtcControl.setEnabled(enabled);
            }
        });
    }

    /**
     * Called only for the fraction separator topic. invokeAndWait blocks the delivering thread
     * until the room temperature has been reformatted with the new separator. The current
     * temperature text takes up the separator on its next update.
     */
    public void handleEvent(Event e)
    {
        QCoreApplication.invokeAndWait(new QTRunnable(){
            public void safeRun()
            {
                updateTemperature();
            }
        });
    }
}
