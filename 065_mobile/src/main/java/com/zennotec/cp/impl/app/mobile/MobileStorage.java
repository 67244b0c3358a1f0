/*
 * Persists trusted mobile devices in a custom database named by DB_ALIAS, which it gets from a
 * DBManager service found through a ServiceTracker. Each device lives under the path
 * trusted/<deviceId>/<field>, with the fields host, beginstamp, endstamp, connstamp, set, pin and
 * user. getMobileDB opens the database on first use and caches it. The load, write and delete
 * methods all go through it, and they log and give up when no database is available. closeMobileDB
 * drops the cache and releases the database, so the next access opens it again.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class MobileStorage implements ServiceTrackerCustomizer
{
  private static final int LOG_LEVEL = 2;
  
  private static final String FILTER  =  "(objectClass=" + DBManager.class.getName() + ")";
    
  public static final String DB_ALIAS = "bje_mobile";
  
  private BundleContext  bc          = null;
  private ServiceTracker tracker     = null;  
  private DBManager      dbManager   = null; 
  
  private DB     mobileDB;
  
  public MobileStorage(BundleContext bc) 
  {
    this.bc = bc;
    
    try 
    {
      // If the filter or the tracker fails, tracker stays null, which close() allows for;
      // dbManager then stays null, so every database access is skipped.
      tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
      tracker.open();
    }
    catch (Exception e)
    {
    
    }
  }
  
  protected void close()
  {
    if(tracker != null)
    {
      tracker.close();
      tracker = null;
    }    
  }

  public Object addingService(ServiceReference ref) 
  {  
    Object service = (bc.getService(ref));
    
    // Returning null for anything other than a DBManager tells the tracker not to track it.
    if (service instanceof DBManager)
    {
      this.dbManager = (DBManager)service; 
    }
    else
    {
      service = null;
    }
    
    return service;
  }

  public void removedService(ServiceReference ref, Object service) 
  {  
    if(service instanceof DBManager)
    {
      this.dbManager = null;
    }  
  }
  
  public void modifiedService(ServiceReference reference, Object service) 
  {}  
  
  protected File getMobileDBDir()
  {
    // The database folder is named DB_ALIAS and sits under the shared database root.
    return new File(ApplicationService.getDBRootFile(), DB_ALIAS);  
  }
  
  protected DB getMobileDB()
  {        
    // The cached handle is reused until closeMobileDB clears it.
    if(mobileDB != null)
    {
      return mobileDB;
    }
    
    if(dbManager == null)
    {
      return null;
    }
    
    File dbDir = getMobileDBDir();
    
    // The folder is created first if it is missing, so the manager receives an existing directory.
    if(!dbDir.exists())    
    {
      dbDir.mkdirs();
    }    
    
    try 
    {
      if(isDebugOn())
      {
        debug("Get custom mobile db");
      }
            
      // On IOException the cache stays null, so the next call tries again.
      mobileDB = dbManager.getCustomDB(DB_ALIAS, dbDir);
      
      return mobileDB;
    }
    catch(IOException e)
    {
      error("Failed to get mobile db!", e);
    }
    
    return null;
  } 
  
  protected void deleteMobileDB()
  {
    // Opens the database if needed, then deletes the whole trusted subtree, which removes every
    // saved device.
    DB mobileDB = getMobileDB();
    
    if(mobileDB == null)
    {
      error("No mobile db. Skip delete.");
      
      return;
    }
    
    if(isDebugOn())
    {
      debug("Delete mobile db");
    }    
    
    try 
    {
      String[] tree = {"trusted"};
      
      mobileDB.delete(tree);
    }
    catch(Exception e)
    {
      error("Failed delete mobile db!", e);
    }        
  }
  
  protected void closeMobileDB()
  {
    if(dbManager == null)
    {
      return;
    }
    
    try 
    {
      if(isDebugOn())
      {
        debug("Unget custom mobile db");
      }
                  
      // The cache is cleared before the unget call, so even if ungetCustomDB throws, later calls
      // open the database again.
      mobileDB = null;
            
      dbManager.ungetCustomDB(DB_ALIAS);            
    }
    catch(IOException e)
    {
      error("Failed to unget mobile db!", e);
    }    
  }   
  
  protected Hashtable loadMobileDB()
  {
    Hashtable trustedDevices = new Hashtable();
    
    DB mobileDB = getMobileDB();
    
    if(mobileDB == null)
    {
      error("No mobileDB. Skip loadMobileDB()");
      
      return trustedDevices;
    }    

    try
    {
      String[] tree = {"trusted"};    
      
      // A null result means no device has been stored under trusted yet.
      String[] deviceIds = mobileDB.list(tree, (byte) 0);
      
      // no device was trusted yet
      if(deviceIds == null)
      {
        return trustedDevices;
      }
      
      if(isDebugOn())
      {
        debug("Load trusted device from db. Saved: " + deviceIds.length);
      }    
      
      for(int i = 0; i < deviceIds.length; i++)
      {
        MobileDeviceInfo info = loadMobileDeviceInfoDB(mobileDB, deviceIds[i]);
        
        // A device whose record fails to load comes back as null and is left out; the table maps
        // each device id to its MobileDeviceInfo.
        if(info != null)
        {
          trustedDevices.put(info.getDeviceId(), info);
        }
      }
    }
    catch(Exception e)
    {
      // If the load fails part way, the devices loaded so far are still returned.
      error("Failed load mobile db!", e);     
    }    
    
    return trustedDevices;
  }     
  
  protected void writeMobileDeviceInfoDB(String deviceId, MobileDeviceInfo info)
  {
    DB mobileDB = getMobileDB();
    
    if(mobileDB == null)
    {
      error("No mobileDB. Skip writeMobileDeviceInfoDB(" + deviceId + ")");
      
      return;
    }    
    
    if(isDebugOn())
    {
      debug("Write trusted device to db: " + info);
    }
    
    try
    {
      // The path is trusted/<deviceId>/<field>, and only the last element changes between writes;
      // each field is written on its own, so a failure stops the run and leaves the fields already
      // written in place.
      String[] tree = new String[3];
      tree[0] = "trusted";
      tree[1] = info.getDeviceId();
      tree[2] = "";
      
      tree[2] = "host";
      mobileDB.setValue(tree, info.getHost(), (byte) 2);    
      
      tree[2] = "beginstamp";
      // The byte argument pairs with the value's type throughout this class: 2 for String, 8 for
      // Long and 4 for Integer.
      mobileDB.setValue(tree, new Long(info.getValidityBeginTimestamp()), (byte) 8);      
      
      tree[2] = "endstamp";
      mobileDB.setValue(tree, new Long(info.getValidityEndTimestamp()), (byte) 8);      
      
      tree[2] = "connstamp";
      mobileDB.setValue(tree, new Long(info.getLastConnectedTimestamp()), (byte) 8);

      tree[2] = "set";
      mobileDB.setValue(tree, new Integer(info.getMobileSetIndex()), (byte) 4);      
      
      tree[2] = "pin";
      mobileDB.setValue(tree, info.getPinCode(), (byte) 2);      
            
      tree[2] = "user";
      String user = info.getRegisteredUser();
      
      // A null user is written with code 0 instead of the String code 2.
      if(user == null)
      {
        mobileDB.setValue(tree, user, (byte) 0);    
      }
      else
      {
        mobileDB.setValue(tree, user, (byte) 2);      
      }
    }
    catch(Exception e)
    {
      error("Failed write db!", e);
    }    
  }  
   
  private MobileDeviceInfoImpl loadMobileDeviceInfoDB(DB mobileDB, String deviceId)
  {
    if(isDebugOn())
    {
      debug("Loading trusted device from db: " + deviceId);
    }  
    
    try
    {
      MobileDeviceInfoImpl info = new MobileDeviceInfoImpl(deviceId);
      
      String[] tree = new String[3];
      tree[0] = "trusted";
      tree[1] = deviceId;
      tree[2] = "";
      
      tree[2] = "host";
      info.setHost((String)mobileDB.getValue(tree));    
      
      tree[2] = "beginstamp";
      // Each read is cast to the type that writeMobileDeviceInfoDB stored; a value of another type
      // throws, and the catch turns that into null, so loadMobileDB skips the device.
      info.setValidityBeginTimestamp(((Long)mobileDB.getValue(tree)).longValue());
      
      tree[2] = "endstamp";
      info.setValidityEndTimestamp(((Long)mobileDB.getValue(tree)).longValue());
      
      tree[2] = "connstamp";
      info.setLastConnectedTimestamp(((Long)mobileDB.getValue(tree)).longValue());
      
      tree[2] = "set";
      info.setMobileSetIndex(((Integer)mobileDB.getValue(tree)).intValue()); 
      // The set index just read is written back under the same key with the Integer code.
      mobileDB.setValue(tree, new Integer(info.getMobileSetIndex()), (byte) 4);         
      
      tree[2] = "pin";
      info.setPinCode((String)mobileDB.getValue(tree));
      
      tree[2] = "user";
      info.setRegisteredUser((String)mobileDB.getValue(tree));     
      
      if(isDebugOn())
      {
        debug("Loaded trusted device from db: " + info);
      }  
      
      return info;      
    }
    catch(Exception e)
    {
      error("Failed load db!", e);
    }
    
    return null;
  }    
  
  protected void deleteMobileDeviceInfoDB(String deviceId)
  {
    DB mobileDB = getMobileDB();
    
    if(mobileDB == null)
    {
      error("No mobileDB. Skip deleteMobileDeviceInfoDB(" + deviceId + ")");
      
      return;
    }    
    
    if(isDebugOn())
    {
      debug("Delete trusted device from db: " + deviceId);
    }  
    
    try 
    {
      String[] tree = {"trusted", deviceId};
      
      // Deletes that device's subtree along with all of its fields.
      mobileDB.delete(tree);      
    }
    catch(Exception e)
    {
      error("Failed delete db!", e);
    }    
  }
  
  private static boolean isDebugOn() 
  {
    return Logger.isDebugOn(LOG_LEVEL);
  }

  private static void debug(String msg) 
  {
    Logger.debug(LOG_LEVEL, "[DB] " + msg);
  }

  private static void info(String msg) 
  {
    Logger.info(LOG_LEVEL, "[DB] " + msg);
  }

  private static void error(String msg) 
  {
    error(msg, null);
  }
  
  private static void error(String msg, Throwable t) 
  {
    // A non-null throwable is also printed to standard error; every message carries the [DB]
    // prefix.
    Logger.error(LOG_LEVEL, "[DB] " + msg, t);

    if(t != null) 
    {
      t.printStackTrace();
    }
  }  
}
