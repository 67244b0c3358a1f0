/*
 * Queues MobileDeviceInfo objects and writes them through MobileStorage on a background thread
 * started by open(). saveMobileDeviceInfoAsync adds to the queue while that thread runs; otherwise
 * it writes on the caller's thread. close() clears the running flag and wakes the thread, so it
 * drains the queue and exits.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.mobile.MobileDeviceInfo;

import java.util.LinkedList;

public class MobileStorageManager implements Runnable
{
  private MobileStorage mobileStorage;
  
  private boolean running;
  private Object  sync = new Object();
  private LinkedList list;
  
  public MobileStorageManager(MobileStorage mobileStorage)
  {
    this.mobileStorage = mobileStorage;
    
    this.list = new LinkedList();
  }
  
  public void open()
  {
    // A second open while the thread is running does not start another thread.
    if(running) 
    {
      return;
    }

    running = true;
    new Thread(this, "MobileStorageManager").start();    
  }
  
  public void close()
  {
    running = false;
    
    synchronized(sync)
    {
      sync.notifyAll();      
    }
  }
  
  public void saveMobileDeviceInfoSync(MobileDeviceInfo info)
  {
    writeMobileDeviceInfoDB(info);
  }
  
  public void saveMobileDeviceInfoAsync(MobileDeviceInfo info)
  {
    if(!running)
    {
      saveMobileDeviceInfoSync(info);
      
      return;
    }
    
    synchronized(sync)
    {
      // Adding and waking happen under sync, the same lock run() waits on, so no notification can
      // be lost between its isEmpty check and its wait.
      list.addLast(info);
      sync.notifyAll();      
    }    
  }

  public void run()
  {
    while(running)
    {
      synchronized(sync)
      {
        try
        {
          if(list.isEmpty())
          {
            sync.wait();
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        
        // Writes run while holding sync, so callers of saveMobileDeviceInfoAsync block until the
        // queue is drained; after close() the wake-up still reaches this loop, so items queued
        // before close are written before the thread ends.
        while(!list.isEmpty())
        {
          try
          {            
            MobileDeviceInfo info = (MobileDeviceInfo)list.removeFirst();
            
            if(info != null)
            {
              writeMobileDeviceInfoDB(info);
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }      
      }      
    }
    
    running = false;
  }

  private void writeMobileDeviceInfoDB(MobileDeviceInfo info)
  {
    mobileStorage.writeMobileDeviceInfoDB(info.getDeviceId(), info);
  }  
}
