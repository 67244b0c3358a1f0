package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.babyminder.BabyMinderCameraControl;
import com.zennotec.cp.app.babyminder.BabyMinderClient;
import com.zennotec.cp.app.babyminder.BabyMinderClientListener;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class BabyMinderClientImpl implements BabyMinderClient, 
                                             BroadcastListener, 
                                             ServiceTrackerCustomizer {
                                             
  public static final int LOG_LEVEL = 4;

  private BundleContext bc = null;
  private BroadcastManager broadcastManager = null;
  private ServiceTracker tracker;

  /**
   * Matches any registered service whose objectClass is BroadcastManager. addingService still
   * checks the type before using it.
   */
  public static final String SERVICES_FILTER = 
    "(objectClass=" + BroadcastManager.class.getName() + ")";
  
  /**
   * Outgoing messages go on this topic, while getTopic() subscribes to LISTENER_TOPIC. Client and
   * server each talk on their own topic.
   */
  public static final String BROADCAST_TOPIC = "CP-BABY-CLIENT";
  public static final String LISTENER_TOPIC = "CP-BABY-SERVER";
  
  /**
   * Remote baby minder servers that have subscribed this client,
   * keyed by their IP address
   */
  private Hashtable bmServers = null;

  // A set of listeners that want to get notified of baby minder client events
  private Vector listeners = null;


  public BabyMinderClientImpl(BundleContext bc) {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Create");
    }

    this.bc = bc;
    bmServers = new Hashtable(1);
    listeners = new Vector(1);
    try {
      // If the filter or tracker cannot be set up, the error is only printed and the object is
      // still built. It then has no BroadcastManager, so broadcasting will throw.
      tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER), this);
      tracker.open();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void destroy() {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Destroy");
    }

    // Closing the tracker calls removedService, which takes this object off the BroadcastManager's
    // listeners before the fields below are cleared.
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }

    // After destroy the collections and context are null, so the object is not meant to be used
    // again.
    bmServers = null;
    listeners = null;
    bc = null;
  }
  
  /**
   * This method is invoked when a service has been added to the framework. 
   * This method will get triggered as we track the registered BroadcastManager
   * service.
   *
   * @param ref ServiceReference to the service that received this event
   * @return Object to track for modifying or removing the service
   */
  public Object addingService(ServiceReference ref) {
  
    Object service = bc.getService(ref);

    // Returning null for anything else tells the tracker not to track that service.
    if (service instanceof BroadcastManager) {
      broadcastManager = (BroadcastManager)service;
      // Registering here means broadcasts are received only while a BroadcastManager is present.
      broadcastManager.addBroadcastListener(this);
      // The servers that subscribed this panel before it (re)started answer with 'subscribe'
      try {
        refreshSubscribedPanels();
      } catch (Exception e) {
        Logger.error("[BabyMinderClient] Failed to refresh subscribed panels. Reason: " + e.getMessage(), e);
      }
      return service;
    }
    
    return null;
  }

  /**
   * Nothing to do when the tracked service is modified
   */
  public void modifiedService(ServiceReference ref, Object service) {
  }
  
  /**
   * This method is invoked when the BroadcastManager service is unregistered.
   */
  public void removedService(ServiceReference ref, Object service) {
    if (service instanceof BroadcastManager) {
      // Remove ourselves as a broadcast listener first
      broadcastManager.removeBroadcastListener(this);      
      // From here on, broadcastMessage and isForMyPanel throw until another BroadcastManager is
      // added.
      broadcastManager = null;
    }
  }

  // ##########################
  // BabyMinderClient interface
  // ##########################
  /**
   * Register a listener to be notified about server-related events
   *
   * @param listener the listener to be notified
   */
  public void addListener(BabyMinderClientListener listener) {
    listeners.addElement(listener);
  }
  
  /**
   * Unregister the listener so it no longer gets notified
   */
  public void removeListener(BabyMinderClientListener listener) {
    listeners.removeElement(listener);
  }
  
  /**
   * Get all the panels that I'm currently subscribed to
   *
   * @return RemoteCP[] array of panels I'm subscribed to
   */
  public RemoteCP[] getSubscribedPanels() {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "getSubscribedPanels()");
    }

    // With no subscriptions this returns an empty array rather than null.
    if (bmServers == null || bmServers.size() == 0) {
      return new RemoteCP[0];
    }

    // The order of the array follows Hashtable enumeration, which is not specified. It is not the
    // order in which the servers subscribed.
    RemoteCP[] panels = new RemoteCP[bmServers.size()];
    int index = 0;
    
    for (Enumeration e = bmServers.elements(); e.hasMoreElements();) {
      panels[index] = (RemoteCP)e.nextElement();
      index++;
    }
    
    return panels;
  }
  
 /**
   * Refresh the list of panels that I'm subscribed to. 
   * Call this method to get an updated list of baby room panels
   * that I can connect to and view.
   * The list is cleared and rebuilt as the servers answer the
   * broadcast query; use getSubscribedPanels() to read it.
   */
  public void refreshSubscribedPanels() throws Exception {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "refreshSubscribedPanels()");
    }

    // Clear the existing list of baby minders
    bmServers.clear();

    // Now broadcast a dummy command to see which panels we're subscribed to
    // The panels will send a 'subscribe' broadcast message in response
    // to 'issubscribed' broadcast message
    broadcastMessage("issubscribed", null);
  }
  
  /**
   * Get the camera control from a specified panel that has been subscribed
   * to as a baby minder server
   *
   * @return a BabyMinderCamera control to the subscribed server
   */
  public BabyMinderCameraControl getServerCamera(RemoteCP panel) 
         throws Exception {
    // The panel's IP is the key used for the camera connection and must match the one the server
    // broadcast from.
    String ip = panel.getIp();
         
    // Get camera controls to this remote baby minder server
    // through the NetworkCameraHandler service
    NetworkCameraHandler networkHandler = getNetworkCameraHanlder();
    
    // The handler is looked up on every call and is not cached. This throws if none is registered
    // at that moment.
    if (networkHandler == null) {
      // No NetworkCameraHandler service registered
      throw new Exception("Missing NetworkCameraHandler service");
    }
         
    NetworkCameraControl cameraControl = 
      networkHandler.getNetworkCameraControl("INTERNAL", 
                                             ip, 
                                             -1, 
                                             null, 
                                             null, 
                                             "CP-BABY");

    return new BabyMinderCameraControlImpl(this, panel, cameraControl);
  }

  // ########################
  // BroadcastListener interface
  // ########################
  /**
   * Notification by the BroadcastManager service
   *
   * @param event with info about the broadcast message
   */
  public void broadcastMessageReceived(BroadcastEvent event) {
    String ip = event.getSenderAddress();
    String cmd = event.getCommand();
    
    // Check what kind of event was this
    try {
      // Only alarms from IPs already in bmServers reach listeners. The "level" property is logged
      // but not passed on.
      if (cmd.equals("alarmon")) {
        // Is this from a baby minder server that we've previously
        // subscribed to?
        if (isSubscribed(ip)) {
          // Each event builds a fresh RemoteCP from the sender's data, so listeners get a
          // different object than the one stored in bmServers.
          RemoteCP remoteCP = createRemoteCP(event);
          String levelStr = event.getProperty("level");

          // The remote baby minder server has triggered the alarm
          if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Server [" + ip + "] triggered event. Level "
            + levelStr);
          }
          
          // Notify all the clients
          BabyMinderClientListener listener = null;
          
          // Each listener is called in its own try block, so one failing listener does not stop
          // the rest from being notified.
          for (int i = 0; i < listeners.size(); i++) {
            try {
              listener = (BabyMinderClientListener)listeners.elementAt(i);
              listener.panelTriggered(remoteCP);
            
            } catch (Exception e) {
              Logger.error("Failed to notify client. " + listener, e);
            }
          }
        }        
      } else if (cmd.equals("subscribe")) {
        // Check if this broadcast belongs to my panel
        if (isForMyPanel(event) && bmServers.containsKey(ip) == false) {    
          // Not already in the subscribed list. Add this new CP to
          // the list
          if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, 
                         "Server [" + ip + "] subscribed me as a baby minder client");
          }
          
          // Create a remote CP
          RemoteCP remoteCP = createRemoteCP(event);
          
          bmServers.put(ip, remoteCP);
        }
      } else if (cmd.equals("unsubscribe")) {
        // Check to see if this broadcast is for my panel
        // Only remove the entry if I have this subscription
        if (isForMyPanel(event) && isSubscribed(ip)) {
        
          if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, 
                         "Server [" + ip + "] unsubscribed me as a baby minder client");
          }
          // The server is removed before listeners run, so a listener that calls
          // getSubscribedPanels() no longer sees it.
          bmServers.remove(ip);
          
          // Create a remote CP
          RemoteCP remoteCP = createRemoteCP(event);
          
          // Loop through all the listeners and let's tell them
          // about the CP that just unsubscribed me
          BabyMinderClientListener listener = null;
          
          for (int i = 0; i < listeners.size(); i++) {
            try {
              listener = (BabyMinderClientListener)listeners.elementAt(i);
              listener.unsubscribed(remoteCP);
            
            } catch (Exception e) {
              Logger.error("Failed to notify client. " + listener, e);
            }
          }
        }        
      } else if (cmd.equals("unsubscribeall")) {         
        // Check to see if this server unsubscribed me from being a
        // a baby minder client
        if (isSubscribed(ip)) {
        
          if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, 
                         "Server [" + ip + "] * unsubscribed me as a baby minder client");
          }
          bmServers.remove(ip);
          
          // Create a remote CP
          RemoteCP remoteCP = createRemoteCP(event);
          
          // Loop through all the listeners and let's tell them
          // about the CP that just unsubscribed me
          BabyMinderClientListener listener = null;
          
          for (int i = 0; i < listeners.size(); i++) {
            try {
              listener = (BabyMinderClientListener)listeners.elementAt(i);
              listener.unsubscribed(remoteCP);
            
            } catch (Exception e) {
              Logger.error("Failed to notify client. " + listener, e);
            }
          }
        }        
      } else if (cmd.equals("micchanged")) {
        // Only handle microphone changes from remote servers
        // that I am subscribed to
        if (isSubscribed(ip)) {
          RemoteCP remoteCP = createRemoteCP(event);
          // A missing or non-numeric "level" makes parseInt throw. The outer catch then logs the
          // error and no listener is notified.
          int micLevel = Integer.parseInt(event.getProperty("level"));
          // Only the text "true", in any letter case, gives true. A missing or different value
          // gives false.
          boolean micMuted = (new Boolean(event.getProperty("muted"))).booleanValue();
          
          if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, 
                         "Server [" + ip + "] microphone changed (" + 
                         micLevel + "," + micMuted + ")");
          }
          
          // Loop through all the listeners and let's tell them
          // about the event
          BabyMinderClientListener listener = null;
          
          for (int i = 0; i < listeners.size(); i++) {
            try {
              listener = (BabyMinderClientListener)listeners.elementAt(i);
              listener.remoteMicLevelChanged(remoteCP, micLevel, micMuted);
            
            } catch (Exception e) {
              Logger.error("Failed to notify client. " + listener, e);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception from the branches above, including isForMyPanel failing when the
      // BroadcastManager is gone, ends handling of this one event here.
      Logger.error("[BabyMinderClient] Failed to proccess broadcast event: " +
                   event + ". Reason: " + e.getMessage(), e);          
    }    
  }
  
  /**
   * Get the topic that this BroadcastListener will listen to
   *
   * @return String with the topic
   */
  public String getTopic() {
    return LISTENER_TOPIC;
  }
  
  /**
   * Subscription is keyed only by sender IP, not by panel name or serial number.
   */
  private boolean isSubscribed(String bmServerIP) {
    return bmServers.containsKey(bmServerIP);
  }

  private NetworkCameraHandler getNetworkCameraHanlder() {
    ServiceReference ref = 
      bc.getServiceReference(NetworkCameraHandler.class.getName());
    
    if (ref != null) {
      return (NetworkCameraHandler)bc.getService(ref);
    }

    return null;
  }
  
  /**
   * Send the broadcast message on the predefined BROADCAST_TOPIC
   *
   * @param cmd the command to broadcast
   * @param properties the properties sent with the command, may be null
   * @throws Exception if error
   */
  protected void broadcastMessage(String cmd, 
                                  Properties properties) 
                                  throws Exception {
    // Callers get an exception, not a silent no-op, when there is no BroadcastManager.
    if (broadcastManager == null) {
      throw new Exception("FAILED to broadcast message. BroadcastManager service not available");
    }
    
    try {
      broadcastManager.broadcastMessage(BROADCAST_TOPIC, cmd, properties);
    
    } catch (Exception e) {
      Logger.error("[BabyMinderClient] FAILED to broadcast message. Reason: " +
                   e.getMessage(), e);
      // The original exception is logged here and only its message is carried in the new one.
      throw new Exception("FAILED to broadcast message. Reason: " + 
                          e.getMessage());    
    }
  }

  /**
   * Register a listener on the BroadcastManager service, if available
   *
   * @param listener add a broadcast listener. remember to remove it later
   */
  protected void addBroadcastListener(BroadcastListener listener) {
    if (broadcastManager != null) {
      broadcastManager.addBroadcastListener(listener);
    }
  }
  
  /**
   * This method is used to remove a previously added listener
   *
   * @see com.zennotec.cp.app.babyminder.impl.BabyMinderClientImpl#addBroadcastListener
   */
  protected void removeBroadcastListener(BroadcastListener listener) {
    if (broadcastManager != null) {
      broadcastManager.removeBroadcastListener(listener);
    }
  }
  
  /**
   * Determine if this event pertains to the local panel
   *
   * @param event with property identifying the panel
   */
  protected boolean isForMyPanel(BroadcastEvent event) throws Exception {
    // The "panel" property may be absent. isMyPanel receives it exactly as read.
    String panel = event.getProperty("panel");
    
    if (broadcastManager == null) {
      throw new Exception("BroadcastManager service not available");
    }
    
    return broadcastManager.isMyPanel(panel);
  }
  
  private RemoteCP createRemoteCP(BroadcastEvent event) {
    String ip = event.getSenderAddress();
    String panelName = event.getPanelName();
    String serialNumber = event.getSerialNumber();
    
    return new RemoteCP(ip, panelName, serialNumber);
  }
}
