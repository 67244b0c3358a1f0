/*
 * Declares system-level device operations: OS and controller updates, free space, RAM and CPU
 * figures, reboot, system and network info, clock setting, NTP time, storage recovery and image
 * scaling, plus access to the mount and calibration managers. The string constants name event
 * topics and property keys, but no method here takes or returns them.
 */
package com.zennotec.cp.sys.firmware;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

public
interface FirmwareHandler
{
  /**
   * Topics share the com/zennotec/fwh prefix, except the three session topics, which sit under
   * com/zennotec/vnc.
   */
  String USB_PLUGGED = "com/zennotec/fwh/usb-plugged";
  
  String USB_UNPLUGGED = "com/zennotec/fwh/usb-unplugged";
  
  String SD_PLUGGED = "com/zennotec/fwh/sdcard-plugged";
  
  String SD_UNPLUGGED = "com/zennotec/fwh/sdcard-unplugged";
  
  String UNKNOWN_PLUGGED = "com/zennotec/fwh/unknown-plugged";
  
  String LAN_IFACE_UP = "com/zennotec/fwh/lan-up";
  
  String LAN_IFACE_DOWN = "com/zennotec/fwh/lan-down";
  
  String WLAN_IFACE_UP = "com/zennotec/fwh/wlan-up";
  
  String WLAN_IFACE_DOWN = "com/zennotec/fwh/wlan-down";
  
  String DHCP_START = "com/zennotec/fwh/dhcp-start";
  
  String DHCP_FAIL = "com/zennotec/fwh/dhcp-fail";
  
  String VNC_CONNECTED = "com/zennotec/vnc/login";
  
  String VNC_CANCEL = "com/zennotec/vnc/cancel";
  
  String VNC_DISCONNECTED = "com/zennotec/vnc/logout";
  
  String MPLAYER_EVENT = "com/zennotec/fwh/mplayer";
  
  /**
   * The five keys from here on are dotted property names, not topic paths; the two free-space keys
   * differ only by unit, percent versus kilobytes.
   */
  String DYNAMIC_FREE_SPACE = "dynamic.free.space.perc";
  
  String FLASH_CARD_STATE = "flash.card.state";
  
  String NETWORK_STATE = "network.state";
  
  String KNX_STATE = "knx.state";
  
  String DYNAMIC_FREE_KB = "dynamic.free.space.kb"; 
  
  void updateOSImage (String url) throws IOException;

  int updateAtmel (String atmelVersion) throws IOException;

  void setApplicationUpdateSuccessful () throws IOException;

  long getDynamicFreeSpace ();

  long getRamFree();
  
  int getCPUUsage();

  void reboot ();

  Dictionary getCurrentSystemInfo ();

  Properties getCurrentNetworkInfo ();

  FSMountManager getFSMountManager ();

  /**
   * Takes the date and time as six separate integer fields.
   */
  void
  adjustSystemTime (int year, 
                    int month, 
                    int day, 
                    int hour, 
                    int minute, 
                    int second);

  CalibrationManager getCalibrationManager ();

  String getCurrentMACAddress ();

  long getNTPServerTime (String ntpServerIp) throws Exception;

  void forceMaintenanceMode ();

  void syncFS ();

  boolean checkNetworkState();

  boolean checkNetworkCable();

  void recoverStorageMediaDevice () throws IOException;

  String 
  scaleImage (String imageToScale, int destWidth, int destHeight)
    throws IOException;
    
  int[] returnExternalIPAddress(String ddnsServer, int timeout) throws IOException;  
}
