/*
 * Holds the pairing and connection data of one mobile device, identified by the device id given at
 * construction.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.mobile.MobileDeviceInfo;

public class MobileDeviceInfoImpl implements MobileDeviceInfo
{
  /**
   * Set only in the constructor, with no setter; MobileStorage uses it as the key in its trusted
   * devices table and in its database path.
   */
  private String  deviceId;  
  private int     mobileSetIndex;
  private String  pinCode;
  
  private String  host;
  /**
   * Stored under the database key "beginstamp"; the end and last connected timestamps map to
   * "endstamp" and "connstamp".
   */
  private long    validityBedinTimestamp;
  private long    lastConnectedTimestamp;
  private long    validityEndTimestamp;
  /**
   * MobileStorage does not persist this field, so a device loaded from the database always starts
   * as not connected.
   */
  private boolean connected;
  
  private String registeredUser;

  public MobileDeviceInfoImpl(String deviceId)
  {
    this.deviceId = deviceId;
    this.connected = false;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }
  
  public int getMobileSetIndex()
  {
    return mobileSetIndex;
  }

  public void setMobileSetIndex(int mobileSetIndex)
  {
    this.mobileSetIndex = mobileSetIndex;
  }

  public String getPinCode()
  {
    return pinCode;
  }

  public void setPinCode(String pinCode)
  {
    this.pinCode = pinCode;
  }

  public String getDeviceId()
  {
    return deviceId;
  }

  public long getValidityBeginTimestamp()
  {
    return validityBedinTimestamp;
  }

  public void setValidityBeginTimestamp(long timestamp)
  {
    this.validityBedinTimestamp = timestamp;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }
  
  public long getLastConnectedTimestamp()
  {
    return lastConnectedTimestamp;
  }
  
  public void setLastConnectedTimestamp(long lastConnectedTimestamp)
  {
    this.lastConnectedTimestamp = lastConnectedTimestamp;
  }
  
  public long getValidityEndTimestamp()
  {
    return validityEndTimestamp;
  }
  
  public void setValidityEndTimestamp(long validityEndTimestamp)
  {
    this.validityEndTimestamp = validityEndTimestamp;
  }  

  public String getRegisteredUser() 
  {
    return registeredUser;
  }
  
  public void setRegisteredUser(String user) 
  {
    registeredUser = user;
  }

  public String toString()
  {
    // Includes host, set index, id, user and the connection flag, but not the pin or the
    // timestamps; MobileStorage writes this text into its debug logs.
    return "[" + host + "][SET" + mobileSetIndex +"] deviceId: " + deviceId + " user: " + registeredUser +  " connected: " + connected;
  }  
}
