/*
 * Connects the handler interface to device files and an external LCD command. Brightness is kept
 * as a percent, scaled to 0..maxBrightness and written to up to two files named by system
 * properties. Switching the backlight runs the LCD command on a background thread and records a
 * state that decides whether the live brightness file is written. Room temperature reads two raw
 * values from files and passes them to RoomTemperatureCalculator, with a configured default if
 * either fails to parse. Version strings are read once and cached, and proximity sensing is handed
 * to ProximityMonitor, which cleanup releases.
 */
package com.zennotec.cp.impl.sys.atmel;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.osgi.framework.BundleContext;

public class AtmelHandlerImpl implements AtmelHandler{
  
  public static final int LOG_LEVEL = 2;
  
  public static final String BRIGHTNESS_FILE_KEY = "bje.cp.amtel.brightness.file";
  public static final String BRIGHTNESS_STORE_FILE_KEY = "bje.cp.amtel.brightness.store.file";
  public static final String BRIGHTNESS_ENABLED_FILE_KEY = "bje.cp.amtel.brightness.enabled.file";
  public static final String SERIAL_NUM_PROP = "bje.cp.atmel.serial";
  public static final String TEMPERATURE_FILE_1_KEY = "bje.cp.amtel.temp.file1";
  public static final String TEMPERATURE_FILE_2_KEY = "bje.cp.amtel.temp.file2";
  
  public static final File ATMEL_VER = new File(Activator.rootPath("/dev/atmel_demuxer/version"));
  public static final File EEPROM_VER = new File(Activator.rootPath("/dev/atmel_eeprom"));
  
  /**
   * The first element is the binary, from system property bje.cp.lcd.binary with default "lcd";
   * the second is the argument that switchBacklight0 sets to "on" or "off" before each run. The
   * array is static, so every instance shares it.
   */
  public static final String[] LCD_CMD = {System.getProperty("bje.cp.lcd.binary", "lcd"), ""}; 
  
  private int backlightDisplayValue = 0;
  /**
   * Starts true, so writes to the live brightness file go through until the backlight is first
   * switched off.
   */
  private boolean backlightState = true;
  private int maxBrightness = 255;
  /**
   * Lock that makes backlight command threads run one at a time.
   */
  private Object syncObject = new Object();
  
  public static final String ATMEL_SERIAL_NA = "";
  
  private ProximityMonitor proximityMonitor;

  /**
   * The monitor is created here and must be released through cleanup.
   */
  public AtmelHandlerImpl(BundleContext bc) {
    proximityMonitor = new ProximityMonitor(bc);
  }

  public void cleanup() {
    proximityMonitor.cleanup();
  }

  /**
   * Sets the proximity sensor sensitivity in percent; 0 stops the proximity polling.
   */
  public void setProximitySensorValue(final int value) {
    proximityMonitor.setProximitySensorValue(value);
  }
  
  /**
   * Switch backlight on and off.
   *
   */
  public void switchBacklight(boolean enabled) {
    switchBacklight0(enabled);

  }

  /**
   * Get display backlight brightness value in percents.
   *
   * @return brightness value
   */
  public int getBacklightDisplay() {
    return backlightDisplayValue;
  }

  /**
   * Set display backlight brightness value in percents.
   *
   * @param value brightness value
   */
  public void setBacklightDisplay(int value) {
    // The percent is stored first because convertBrightness reads the field. The live file is
    // written only while the backlight is on; the store file is always written. A property with no
    // value skips that file.
    this.backlightDisplayValue = value;
    
    setBacklightDisplay0(System.getProperty(BRIGHTNESS_FILE_KEY),
                            false);
    setBacklightDisplay0(System.getProperty(BRIGHTNESS_STORE_FILE_KEY),
                      true);
  }

  /**
   * Returns current room temperature in degrees Celsius.
   *
   * @return temperature value
   */
    public double getRoomTemperature() {      
      
      // Need to read both .../dev/atmel_temp1 and .../dev/atmel_temp2 and use this
      // raw values to calculate the RoomTemp.
      
      String temp1 = readFile(System.getProperty(TEMPERATURE_FILE_1_KEY,
                    Activator.rootPath("/dev/atmel_temp1")), "800");
      String temp2 = readFile(System.getProperty(TEMPERATURE_FILE_2_KEY,
                    Activator.rootPath("/dev/atmel_temp2")), "715");
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "[AtmelHandler] getRoomTemperature('"+TEMPERATURE_FILE_1_KEY+"') -> temp1="+temp1);
        Logger.debug(LOG_LEVEL, "[AtmelHandler] getRoomTemperature('"+TEMPERATURE_FILE_2_KEY+"') -> temp2="+temp2);
      }
      
      // Double.MIN_VALUE marks "not parsed". If temp1 fails to parse, temp2 is never parsed and
      // both keep the marker. If only temp2 fails, t1 holds a number but the check below still
      // rejects the pair.
      double t1 = Double.MIN_VALUE, t2 = Double.MIN_VALUE;
      try {
        t1 = Double.parseDouble(temp1);
        t2 = Double.parseDouble(temp2);
      } catch (Exception ex) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.error(LOG_LEVEL, "Incorrect value read. Exception is: "+ex, null);
        }
      }
      
      // calculate real values
      double res;
      // The calculator is used only when both values parsed. Otherwise the default comes from
      // property bje.rtc.initial.temperature, which is "20" if unset.
      if (t1 != Double.MIN_VALUE && t2 != Double.MIN_VALUE) {
        res = RoomTemperatureCalculator.calculateRealTemperature(t1, t2);
      } else {
        // return default value
        res = Double.parseDouble(System.getProperty("bje.rtc.initial.temperature", "20"));
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.error(LOG_LEVEL, "[AtmelHandler] Atmel temp values are invalid! ("+t1+","+t2+")!");
        }
      }
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "[AtmelHandler] return RoomTemperature("+t1+","+t2+") -> "+res);
      }
      return res;
    }
  

  private int convertBrightness() {
        // Integer arithmetic that multiplies before dividing, e.g. 50 * 255 / 100 = 12750 / 100 =
        // 127. Values outside 0..100 are not clamped.
        return backlightDisplayValue * maxBrightness / 100;    
  }
      
  private void setBacklightDisplay0(String filePath, boolean alwaysSet) {
    
    if (filePath == null) {
      return;
    }

    // While the backlight is off, only calls with alwaysSet write. The store file gets the new
    // value and the live file keeps its old one.
    if (!backlightState && !alwaysSet) {
      return;
    }

    int convertedValue = convertBrightness();
    
    try {
            if(Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Save BacklightDisplay in file: "+filePath+":"+convertedValue);
      }
      // Replaces the file contents with the bare decimal number. Write failures are logged only on
      // Linux and otherwise ignored.
      BufferedWriter out = new BufferedWriter(new FileWriter(filePath));
      out.write(""+convertedValue);
      out.close();
    } catch (IOException e) {
      if (Activator.isLinux)
                Logger.error(LOG_LEVEL, "Failed to write in file "+filePath, e);
    }
  }

  private void switchBacklight0(boolean enabled) {
    // The state is recorded on every platform, so it gates brightness writes even where no command
    // is run.
    backlightState = enabled;
    if (enabled) {
      LCD_CMD[1] = "on";
    } else {
      LCD_CMD[1] = "off";
    }

    if (Activator.isLinux) {
      Runnable runnable = new Runnable() {
        public void run() {
          synchronized (syncObject) {
            try {
              if (Logger.isDebugOn(LOG_LEVEL)) {
                          Logger.debug(LOG_LEVEL, "Switch backlight: " + enabled);
              }
              // waitFor blocks this worker thread and not the caller. Any Throwable is logged
              // rather than propagated.
              TerminalMonitoredProcess tmp = new TerminalMonitoredProcess(LCD_CMD, 1000L, true
                            , null);
                          tmp.waitFor();
            } catch (Throwable t) {
                        Logger.error(LOG_LEVEL, "FAILED to switch backlight: " + enabled + ". "
                  + "Reason: " + t.getMessage());
            }
          }
        }
      };
      Thread t = new Thread(runnable, "Atmel switch  backlight");
      // Daemon threads do not keep the JVM alive while a switch is pending.
      t.setDaemon(true);
      t.start();
    }
  }

  private String readFile(String filePath, String def) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(filePath));
      String line = in.readLine();
      in.close();
      // Only the first line is used, trimmed. For an empty file readLine returns null, trim
      // throws, and the catch returns def as for any other failure.
      return line.trim();
    } catch (Exception e) {
      if (in != null) {
        try {in.close();} catch (Exception e1) {}
      }

      if (Activator.isLinux)
                Logger.error(LOG_LEVEL, "Failed to read from file " + filePath, e);

      return def;
    }
  }

  private String readFile(File file, String def) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(file));
      String line = in.readLine();
      in.close();
      return line.trim();
    } catch (Exception e) {
      if (in != null) {
        try {in.close();} catch (Exception e1) {}
      }

      if (Activator.isLinux)
                Logger.error(LOG_LEVEL, "Failed to read from file " + file, e);

      return def;
    }
  }

  /**
   * The serial number comes only from a system property and is an empty string when the property
   * is unset.
   */
  public String getSerialNumber() {
    return System.getProperty(SERIAL_NUM_PROP, ATMEL_SERIAL_NA);
    
  }
  
  private String atmelVer = null;
  public String getAtmelVersion() {
    
    // The result is cached after the first call, including the "-/-" placeholder, so a version
    // file that appears later is never read.
    if (atmelVer != null) {
      return atmelVer;
    }
    
    if (ATMEL_VER.exists()) {
      atmelVer = readFile(ATMEL_VER, "-/-");
      return atmelVer;
    } else {
      atmelVer = "-/-";
      return atmelVer;
    }
    
  }

  private String eepromVer = null; 
  public String getEEPROMVersion() {
    
    if (eepromVer != null) {
      return eepromVer;
    }
    
    if (!EEPROM_VER.exists()) {
      eepromVer = "-/-";
      return eepromVer;
    } 
    
    // Set before reading, so an exception or an unset version byte leaves "-/-" cached.
    eepromVer = "-/-";
    
    FileInputStream fis = null;
    
    try{
      fis = new FileInputStream(EEPROM_VER);
      // version byte is the last one of the first 512 bytes
      fis.skip(511);
      int ver = fis.read();
      fis.close();
      // 0 and 255 are treated as unset. Otherwise the high nibble is the major number and the low
      // nibble the minor, e.g. 0x23 gives "2.3".
      if (ver != 0 && ver != 255 ) {
        int maj = (ver & 0xf0 ) >> 4;
        int min = (ver & 0x0f);
        eepromVer = ""+ maj + "." + min;
      }
      fis.close();
    }catch (Exception ex) {
      if (fis != null) {
        try {
        fis.close();
        fis = null;
        } catch (IOException ex1) {}
        
        // Logged only if the stream was opened; a failure to open it is silent.
        Logger.error(LOG_LEVEL,"Failed to read EEPROM ver from EEPROM file "+EEPROM_VER,ex);
      }
      
    }
    
    return eepromVer;
  }
  
}
