/*
 * Works out the indoor temperature from the built-in room sensor, an externally supplied indoor
 * value, or a weighted mix of the two. configurationInitted reads the settings and, when the
 * source or send settings change, registers or removes the two timer listeners. Timer id 1
 * recalculates the value and id 2 sends calculatedTemp as request 19. Each result is pushed to the
 * TemperatureListener, and an admin event is sent when the value changes. resetInitialCheck puts
 * the cached settings back to sentinels, so the next configurationInitted counts them as changed.
 */
package com.zennotec.cp.impl.app.settings;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.settings.TemperatureListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

/**
 * Indoor temperature calculation.
 * 
 */
public class TemperatureCalculator implements TimerListener {

  public final static int PERIODICAL_INTERNAL_SENSOR_READ_EVENT = 1;
  public final static int PERIODICAL_SEND_TEMP_EVENT = 2;

  CPSysPrefsService sysPrefs;
  
  TemperatureListener tempListener;

  /**
   * The last external indoor value; NaN until one is set, and while it is NaN the sensor value is
   * used in its place.
   */
  double indoorTempDP;

  double outdoorTempDP;

  double calculatedTemp;

  /**
   * Cached settings start at -1 so that the first configurationInitted sees every value as
   * changed.
   */
  private byte showInterval;

  private boolean showIndoor;

  private boolean showOutdoor;

  private byte tempIndoor;

  private int msmOffset;

  private byte msmEMPH;

  private byte sendTemp;

  private int sendTempCyclTime;

  public TemperatureCalculator(CPSysPrefsService sysPrefs) {
    this.sysPrefs = sysPrefs;

    resetInitialCheck();
  }

  /**
   * NaN in the three temperatures means "unknown" to the listener and the calculation.
   */
  public void resetInitialCheck() {
    this.showInterval = -1;
    this.showIndoor = false;
    this.showOutdoor = false;
    this.tempIndoor = -1;
    this.msmOffset = -1;
    this.msmEMPH = -1;
    this.sendTemp = -1;

    indoorTempDP = Double.NaN;
    outdoorTempDP = Double.NaN;
    calculatedTemp = Double.NaN;
  }

  public void configurationInitted() {
    // Without the timer or ah service, no settings are read and the sentinels stay in place.
    if (sysPrefs.activator.timer == null || sysPrefs.activator.ah == null) {
      return;
    }

    // Read with the bounds 3 and 10 and a default of 5.
    this.showInterval = ((DefaultCPConfigurable) sysPrefs).getByte("SHOW_TEMP_INTERVAL", 3, 10, (byte) 5);
    this.showIndoor = ((DefaultCPConfigurable) sysPrefs).getBoolean("SHOW_TEMP_INDOOR", true);
    this.showOutdoor = ((DefaultCPConfigurable) sysPrefs).getBoolean("SHOW_TEMP_OUTDOOR", false);

    if (tempListener != null) {
      // Notify the listener.
      tempListener.readConfiguration();
    }

    byte oldTempIndoor = tempIndoor;
    this.tempIndoor = ((DefaultCPConfigurable) sysPrefs).getByte("TEMP_INDOOR", (byte) 1);

    int oldMsmOffset = msmOffset;
    // The offset is in tenths of a degree and is bounded to -128..127.
    this.msmOffset = ((DefaultCPConfigurable) sysPrefs).getInt("MSM_OFFSET", -128, 127, 0);

    byte oldMsmEMPH = msmEMPH;
    this.msmEMPH = ((DefaultCPConfigurable) sysPrefs).getByte("MSM_EMPH", 0, 100, (byte) 100);

    byte oldSendTemp = sendTemp;
    this.sendTemp = ((DefaultCPConfigurable) sysPrefs).getByte("SEND_TEMP", (byte) 2);

    int oldSendTempCyclTime = sendTempCyclTime;
    this.sendTempCyclTime = ((DefaultCPConfigurable) sysPrefs).getInt("SEND_TEMP_CYCL_TIME", 5);

    // Go & make some calculations

    if (oldTempIndoor != tempIndoor || oldMsmOffset != msmOffset || oldMsmEMPH != msmEMPH || oldSendTemp != sendTemp || oldSendTempCyclTime != sendTempCyclTime) {
      // Runs only when one of the five compared settings changed. Modes 1 and 3 use the sensor, so
      // the 28-second (7 * 4000 ms) sensor read is registered and a first calculation is forced.
      if (tempIndoor == 1 || tempIndoor == 3) {
        // Addlistener

        Timer tim = sysPrefs.activator.timer;
        if (tim != null) {
          tim.addNotifyListener(this, 5, 1, 7 * 4000, PERIODICAL_INTERNAL_SENSOR_READ_EVENT);
        }
        // Remember calculatedTemp if it is needed
        calculateTemperature(true);
      } else {
        // Any other mode clears the calculated value and drops both timers; in mode 2
        // setIndoorTemperature supplies the value directly.
        calculatedTemp = Double.NaN;
        if (tempListener != null) {
          tempListener.setIndoorTemperature(calculatedTemp);
        }
        Timer tim = sysPrefs.activator.timer;
        if (tim != null) {
          tim.removeListener(this, PERIODICAL_INTERNAL_SENSOR_READ_EVENT);
          tim.removeListener(this, PERIODICAL_SEND_TEMP_EVENT);
        } 
      }
    }
  }

  /**
   * Mode 2 passes the external value straight through; other modes store it as the datapoint and
   * recalculate.
   */
  public void setIndoorTemperature(double t) {
    
    // Notify the listener
    if (tempIndoor == 2) {
      calculatedTemp = t;
      if (tempListener != null) {
        tempListener.setIndoorTemperature(t);
      }
    } else {
      indoorTempDP = t;

      calculateTemperature(false);
    }
  }

  public void setOutdoorTemperature(double t) {
    // Remember outdoorTempDP
    outdoorTempDP = t;

    // & Notify the listener
    if (tempListener != null) {
      tempListener.setOutdoorTemperature(t);
    }
  }

  /**
   * A new listener at once gets the configuration and the last known values, which may be NaN.
   */
  public void setTemperatureListener(TemperatureListener l) {
    this.tempListener = l;

    if (tempListener != null) {
      tempListener.readConfiguration();

      tempListener.setIndoorTemperature(calculatedTemp);
      tempListener.setOutdoorTemperature(outdoorTempDP);
    }
  }

  public void setTemperatureUnit(byte tempUnit) {
    if (tempListener != null) {
      tempListener.setTemperatureUnit(tempUnit);
    }
  }

  /**
   * Returns the calculated temperature.
   * 
   * @return the calculated temperature
   */
  public double getCalculatedInternalTemperature() {
    return calculatedTemp;
  }

  private void calculateTemperature(boolean isInitCall) {
    // valueForIndoorTempDP holds the indoor datapoint value, or the internal sensor value if none is known
    double valueForIndoorTempDP = Double.isNaN(indoorTempDP) ? getInternalTemperatureSensor() : indoorTempDP;
    // Check if the new "virtual" temperature is different from the old one.
    double oldTemp = calculatedTemp;
    double newTemp = Double.NaN;
    if (tempIndoor == 1) {
      newTemp = getInternalTemperatureSensor();
    } else {
      // msmEMPH is the sensor's share in percent; for example, with 60, a sensor reading of 21.0
      // and a datapoint of 23.0: (60*21.0 + 40*23.0)/100 = 21.8.
      newTemp = (msmEMPH * getInternalTemperatureSensor() + (100 - msmEMPH) * valueForIndoorTempDP) / 100.0D;
    }
    // Add listener in case that isInitCall == true or newTemp is different then the old one
    if (isInitCall || (newTemp != calculatedTemp && sendTemp == 1)) {
      // On an init call, or on a change when sendTemp is 1, the send timer is registered at
      // sendTempCyclTime seconds and one send happens at once through timer(). NaN never equals
      // itself, so a NaN previous value always counts as changed.
      calculatedTemp = newTemp;
      Timer tim = sysPrefs.activator.timer;
      if (tim != null) {
        tim.addNotifyListener(this, 5, 1, sendTempCyclTime * 1000, PERIODICAL_SEND_TEMP_EVENT);
      }
      timer(PERIODICAL_SEND_TEMP_EVENT);
    }
    calculatedTemp = newTemp;
    
    // Send admin event
    if (calculatedTemp != oldTemp) {
      // A NaN old value also counts as a change here.
      sysPrefs.sendAdminEvent("com/zennotec/settings/CALCULATED_INTENRAL_TEMP");
    }

    // Notify temperature indoor listener
    if (tempListener != null) {
      tempListener.setIndoorTemperature(calculatedTemp);
    }
  }

  private double getInternalTemperatureSensor() {
    // 20.0 is used when no ah service is present; the offset then applies, so an offset of -15
    // gives 18.5.
    double temp = 20.0;
    if (sysPrefs.activator.ah != null) {
      temp = sysPrefs.activator.ah.getRoomTemperature();
    }
    // MSM Calculation
    if (msmOffset != 0) {
      temp += 0.1 * msmOffset;
    }
    return temp;
  }

  /**
   * Both timer registrations are removed before the references are cleared.
   */
  public void release() {
    // Release the timer
    Timer tim = sysPrefs.activator.timer;
    if (tim != null) {
      tim.removeListener(this, PERIODICAL_INTERNAL_SENSOR_READ_EVENT);
      tim.removeListener(this, PERIODICAL_SEND_TEMP_EVENT);
    }

    sysPrefs = null;
    tempListener = null;
  }

  public void timer(int eventId) {
    // Id 2 sends the stored calculatedTemp without recalculating it.
    if (eventId == PERIODICAL_INTERNAL_SENSOR_READ_EVENT) {
      calculateTemperature(false);
    } else if (eventId == PERIODICAL_SEND_TEMP_EVENT) {
      ((ApplicationService)sysPrefs).sendRequest(19, new Double(calculatedTemp));
    }
  }

  
}
