/*
 * Switches the internal camera on and off from its configuration and from whether a
 * CommunicationService is present. A ServiceTracker reports that service, and configurationUpdated
 * supplies the ConfigNode; both paths call handle. When INTERNAL is true, handle creates the
 * InternalCameraControl, binds the service to a TCP port and registers an InternalCameraHandler as
 * a MessageHandler; otherwise it tears these down. Every create, activate and teardown step first
 * checks what already exists, so handle can run repeatedly without duplicating objects.
 */
package com.zennotec.cp.impl.sys.ncc.internal;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Manages the internal camera control and the remote camera control server.
 */
public class InternalCameraManager implements ServiceTrackerCustomizer {
  
  public static final int LOG_LEVEL         = 2;
  
  public static final byte ping_ACTION           = 1;
  public static final byte getVideoURL_ACTION       = 2;
  public static final byte stepUp_ACTION            = 3;
  public static final byte stepDown_ACTION          = 4;
  public static final byte stepLeft_ACTION          = 5;
  public static final byte stepRight_ACTION         = 6;
  public static final byte zoomIn_ACTION            = 7;
  public static final byte zoomOut_ACTION           = 8;
  public static final byte captureSnapshot_ACTION   = 9;
  public static final byte getAudioURL_ACTION       = 10;
  public static final byte stopTransmitting_ACTION  = 11;
  
  /**
   * Matches any service registered under the CommunicationService class name.
   */
  public static final String FILTER = "(objectClass=" 
    + CommunicationService.class.getName() + ")";
  
  
  private  static final int BIND_PORT             =  Integer.getInteger("bje.cp.ncc.rm.port", 2340);
  private  static final String BIND_URL              =  "tcp://:" + BIND_PORT;
  
  private BundleContext bc                     = null;
  private Logger logger                        = null;
  private ServiceTracker tracker               = null;
  private CommunicationService communicationService = null;
  private Binding binding                      = null;
  private InternalCameraControl cameraControl         = null;
  private InternalCameraHandler cameraHandler   = null;
  private ServiceRegistration cameraHandlerReg  = null;
  private RemoteCameraDriver remoteDriver= null;
  
  private ConfigNode root                      = null;

  /**
   * 
   * @param bc -
   *            The bundle context used for services and tracking
   */
  public InternalCameraManager(BundleContext bc) {
    this.bc = bc;
    this.logger = new Logger(bc);
    this.remoteDriver = new RemoteCameraDriver(bc);
    
    
    // If the filter fails to parse, the tracker stays null, no service is seen, and nothing is
    // ever bound.
    try {
      tracker = new ServiceTracker(
          bc, 
          bc.createFilter(FILTER), 
          this);
      
      tracker.open();
    } catch (InvalidSyntaxException ex) {
      // nothing to do
    }
  }
  
  /**
   * root is cleared before handle so that handle takes the teardown branch; closing the tracker
   * afterwards reports each still-tracked service to removedService.
   */
  public void release() {
    if (remoteDriver != null) {
      remoteDriver.release();
      remoteDriver = null;
    }
    root = null;
    
    handle();
    
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
    if (logger != null) {
      logger.close();
      logger = null;
    }
  }

  /**
   * Notifies the manager that the configuration has changed.
   * 
   * @param root
   */
  public void configurationUpdated(ConfigNode root) {
    
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Camera configuration updated.");
    }
    
    this.root = root;
    
    handle();
    
    // Passed on after handle, so a control just created by handle also receives the configuration;
    // if handle destroyed it, nothing is passed.
    if (cameraControl != null) {
      cameraControl.configurationUpdated(root);
    }
  }
  
  /**
   * A new CommunicationService replaces the stored one and triggers handle, which binds it only if
   * INTERNAL is on.
   */
  public Object addingService(ServiceReference ref) {
    Object service = bc.getService(ref);
    if (service instanceof CommunicationService) {
      this.communicationService = (CommunicationService) service;
      handle();
    }
    // returning the service keeps it tracked so removedService gets called
    return service;
  }
  
  public void modifiedService(ServiceReference ref, Object service) {
    
  }
  
  
  /**
   * Tears down binding and handler even while the camera stays configured; a later addingService
   * rebuilds them through handle.
   */
  public void removedService(ServiceReference ref, Object service) {
    if (service instanceof CommunicationService) {
      
      deactivateRCCServer();
      this.communicationService = null;
    }
  }
  
  
  /**
   * With INTERNAL true the control is created before activation so that the handler is built with
   * a non-null control.
   */
  private void handle() {
    if (root == null) {
      destroyInternalCameraControl();
      deactivateRCCServer();
    }
    else {
      boolean internal = getBoolean(root, "INTERNAL", false);
      if (internal) {
        createInternalCameraControl();
        activateRCCServer();
      }
      else {
        destroyInternalCameraControl();
        deactivateRCCServer();
      }
    }
  }
  
  private void createInternalCameraControl() {
    if (cameraControl == null) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Create internal camera control");
      }
      cameraControl = new InternalCameraControl(bc);
    }
  }
  
  private void destroyInternalCameraControl() {
    if (cameraControl != null) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Destroy internal camera control");
      }
      cameraControl.release();
      cameraControl = null;
    }
  }
  
  private void activateRCCServer() {
    
    // Without a service no bind happens now; a later addingService calls handle again. A failed
    // bind is only logged and leaves binding null, so the next handle retries.
    if (communicationService != null && binding == null) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Activate remote camera control server.");
      }
      
      try {
        binding = communicationService.bind(BIND_URL);
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "Successfully bind to " + BIND_URL);
        }
      } catch (Exception e) {
        Logger.error(LOG_LEVEL, "Failed to bind to " + BIND_URL, e);
      }
    }
    
    
    // The handler is registered even when binding failed or no service exists, and it keeps the
    // control instance present at this moment.
    if (cameraHandler == null) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Register remote camera handler.");
      }
      cameraHandler = 
        new InternalCameraHandler(cameraControl);
      Hashtable props = new Hashtable();
      props.put("mprm.message.type", InternalCameraHandler.MESSAGE_TOPIC);
      props.put("bindURL", BIND_URL);
      cameraHandlerReg = bc.registerService(
          MessageHandler.class.getName(),
          cameraHandler, 
          props);
    }
  }
  
  private void  deactivateRCCServer() {
    if (binding != null) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Close binding to " + BIND_URL);
      }
      
      binding.close();
      binding = null;
    }
    
    // Unregistering before release stops the handler from being offered new messages while it is
    // being released.
    if (cameraHandlerReg != null) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Unregister remote camera handler.");
      }
      cameraHandlerReg.unregister();
      cameraHandlerReg = null;
      cameraHandler.release();
      cameraHandler = null;
    }
  }
  
  /**
   * A missing property yields the default; a present value that is not a Boolean throws
   * ClassCastException. Example: STANDBY absent with default true gives true.
   */
  protected static boolean getBoolean(
      ConfigNode config, 
      String property, 
      boolean defaultValue) {
    
    boolean value = defaultValue;
    Object obj = config.getProperty(property);
    if (obj != null) {
      value = ((Boolean) obj).booleanValue();
    }
    return value;
  }
  
  /**
   * A missing property yields the default; a present value that is not a String throws
   * ClassCastException.
   */
  protected static String getString(
      ConfigNode config, 
      String property, 
      String defaultValue) {
    
    String value = defaultValue;
    Object obj = config.getProperty(property);
    if (obj != null) {
      value = (String) obj;
    }
    return value;
  }

}
