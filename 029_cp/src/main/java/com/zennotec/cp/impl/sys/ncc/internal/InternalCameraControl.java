/*
 * Drives one local camera for remote clients, which identify themselves by address. A client
 * claims exclusive use with gainControl, then calls ping, captureSnapshot, getVideoURL,
 * getAudioURL or stopTransmitting. Each video or audio request stops any running media player and
 * creates a new one from an aixserver URI aimed at a fixed multicast group, so at most one player
 * exists at a time. The player and its command control are the shared state, guarded by aixSynch.
 * Snapshots are requested through that control when a player exists, read back from a file, and
 * replaced by a bundled sample image if unavailable.
 */
package com.zennotec.cp.impl.sys.ncc.internal;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mbs.services.media.control.AdvancedCommandsControl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.osgi.framework.BundleContext;

/**
 * Internal camera driver based on a local media player.
 */
public class InternalCameraControl implements PlayerListener {
  
  public static final int LOG_LEVEL = 2;
  
  /**
   * Values returned by getStatus; ping turns the two positive codes into exceptions with codes 5
   * and 7.
   */
  public static final byte OK_STATUS             = -1;
  public static final byte NO_INTERNAL_CAMERA_STATUS     = 1;
  public static final byte NO_ACCESS_STATUS     = 2;
  
  private BundleContext bc                     = null;
  private ConfigNode root                      = null;
  private String controlAddress               = null;
  
  
  /**
   * Read from the bje.cp.int.snapshot system property each time an instance is built, and fixed
   * for that instance by the constructor.
   */
  private String SNAPSHOT_LOCATION            = System.getProperty(
      "bje.cp.int.snapshot", 
      "/tmp/usbcam.jpg");
  
  private File snapshot;
  
  
  /**
   * Currently running player, or null; set and cleared only under aixSynch, together with
   * aixControls.
   */
  private javax.microedition.media.Player aixServer                           = null;
  private String aixServerURI                    = null;
  /**
   * Non-null only while a realized player exists; getSnapshot uses it to ask for a fresh image.
   */
  private AdvancedCommandsControl aixControls    = null;
  private Object aixSynch                        = new Object();
  
  
  protected InternalCameraControl(
      BundleContext bc) {
    
    this.bc = bc;
    snapshot = new File(SNAPSHOT_LOCATION);
  }
  
  /**
   * Stops any player and then drops configuration and context; a failed stop is logged only in
   * debug mode and does not stop the fields being cleared.
   */
  public void release() {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "[InternalCameraControl] release()");
    }
    
    try {
      stopAixServer();
    } catch (NetworkCameraException e) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.error(LOG_LEVEL, "[InternalCameraControl] stopAixServer() failed!", e);
      }
    }
  
    // With root null, getStatus reports NO_INTERNAL_CAMERA_STATUS from here on.
    root = null;
    bc = null;
  }
  
  public void configurationUpdated(ConfigNode root) {
    this.root = root;
  }
  
  
  
  
  
  synchronized void gainControl(
      String address) throws NetworkCameraException {
    
    if (controlAddress != null) {
      boolean sameClient = address.equals(controlAddress);
      if (sameClient) {
        return;
      }
      else {
        throw new NetworkCameraException(
            "Access denied for " + address + ". Camera controled by " + 
            controlAddress, 
            (byte) 7);
      }
    }
    else {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, 
            "[InternalCameraControl] Client [" + address + "] got control.");
      }
      controlAddress = address;
    }
  }
  
  
  /**
   * Called by handler in order to release the control.
   * 
   * @param address
   */
  void releaseControl(String address) {
    // if there is a owner and is the same as released
    if (address.equals(controlAddress)) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "[InternalCameraControl] Client [" + address  + "] " +
            "released control.");
      }
      
      // Only ownership is dropped here; the player keeps running unless stopTransmitting is used.
      controlAddress = null;
    }
  }
  
  /**
   * Called by handler when a client connection is closed.
   * 
   * @param address
   */
  void clientDisconnected(String address) {
    // if there is a owner and is the same as disconnected
    if (address.equals(controlAddress)) {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "[InternalCameraControl] Client [" + address  + "]  disconnected.");
      }
      
      // Disconnects from clients other than the owner are ignored; for the owner, stopTransmitting
      // both frees control and stops the player.
      try {
        stopTransmitting(address);
      } catch (Exception e) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.error(LOG_LEVEL, "[InternalCameraControl] stopAixServer() failed!", e);
        }
      }
    }
  }
  
  
  byte getStatus() {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "getStatus()");
    }
    
    if (root == null) {
      return NO_INTERNAL_CAMERA_STATUS;
    }
    
    boolean internal = InternalCameraManager.getBoolean(root, "INTERNAL", false);
    if (!internal) {
      return NO_INTERNAL_CAMERA_STATUS;
    }
    
    if ("127.0.0.1".equals(controlAddress)) {
      return OK_STATUS;
    }
    
    boolean standby = InternalCameraManager.getBoolean(root, "STANDBY", true);
    if (standby) {
      return NO_ACCESS_STATUS;
      
    }
    else {
      return OK_STATUS;
    }
  }
  
  
  /**
   * Only checks availability; the ip argument is logged, not compared with the owner.
   */
  void ping(
      String ip) throws NetworkCameraException{
    
    
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "ping(" + ip + ")");
    }
    
    byte status = getStatus();
    if (status == NO_INTERNAL_CAMERA_STATUS) {
      throw new NetworkCameraException(
          "Internal camera is not enabled!", 
          (byte) 5);
    }
    if (status == NO_ACCESS_STATUS) {
      throw new NetworkCameraException(
          "Access denied to internal camera!", 
          (byte) 7);
    }
  }
  
  byte[] captureSnapshot(
      String ip) throws NetworkCameraException{
    
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "captureSnapshot(" + ip+ ")");
    }
    return getSnapshot();
  }
  
  String getVideoURL(
      String ip) throws NetworkCameraException{
    
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "getVideoURL(" + ip+ ")");
    }
    // Video and audio use the same group; because each start replaces the single player, asking
    // for audio ends a running video stream and the other way round.
    String multicast = "224.0.0.0";
    startVideo(multicast);
    return "aixclient://-overlay 1 -multicast " + multicast;
  }
  
  
  String getAudioURL(
      String ip) throws NetworkCameraException {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "getAudioURL(" + ip+ ")");
    }
    String multicast = "224.0.0.0";
    startAudio(multicast);
    return "aixclient://-overlay 1 -multicast " + multicast;
  }
  
  void stopTransmitting(
      String ip) throws NetworkCameraException {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "stopTransmitting(" + ip+ ")");
    }
    // Control is released before stopping, so it is already free if stopAixServer throws.
    releaseControl(ip);
    stopAixServer();
  }
  
  /**
   * Restarts the local server streaming video and audio to the given address.
   */
  private void startVideo(String ip) throws NetworkCameraException {
    
    String uri =  "aixserver://-client " + ip;
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "[startVideo] ip=" + ip + " aixServerURI=" + aixServerURI+ ")");
    }
   
    // Stopping first keeps exactly one player alive.
    stopAixServer();
    startAixServer(uri);
  }
  
  /**
   * Restarts the local server streaming audio only to the given address.
   */
  private void startAudio(String ip) throws NetworkCameraException {
    
    String uri =  "aixserver://-no_camera -client " + ip;
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "[startAudio] ip=" + ip + " aixServerURI=" + aixServerURI+ ")");
    }
    
    stopAixServer();
    startAixServer(uri);
  }
  
  
  
  /**
   * Returns null when the file is missing, larger than 1048576 bytes, or cannot be read fully;
   * getSnapshot then substitutes the sample image.
   */
  private byte[] readSnapshot() {
    if (!snapshot.exists()) {
      return null;
    }
    
    int len = (int) snapshot.length();
    if (len > 1024*1024) {
      return null;
    }
    
    byte[] buf = new byte[len];
    
    DataInputStream is = null;
    try {
      is = new DataInputStream(new FileInputStream(snapshot));
      // readFully either fills the whole buffer or throws, and any exception leads to null.
      is.readFully(buf);
      
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    finally {
      if (is != null) {
        try {
          // A close failure is ignored, since the result is already settled.
          is.close();
        } catch (IOException e) {
        }
      }
    }
    return buf;
   
  }

  /**
   * Asks the running server to write a snapshot and reads it back,
   * falling back to the sample image.
   */
  private byte[] getSnapshot() {
    // With no player, no new image is requested and whatever file is on disk is read as it is.
    if (aixControls != null) {
      try {
        // Only the file name, not its directory, goes into the command; the reply is only logged,
        // and a runtime failure still falls through to reading the file.
        String ret = aixControls.sendCommand("snapshot " + snapshot.getName());
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "cmd(snapshot) -> " + ret);
        }
      } catch (RuntimeException re) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.error(LOG_LEVEL, "cmd(snapshot) -> failed. ", re);
        } 
      }
    }
    
    byte[] buf = readSnapshot();
    return buf != null? buf : InternalCameraResources.SAMPLE_SNAPSHOT;
  }

  /**
   * Creates, realizes and prefetches a player under aixSynch without starting it; the control
   * lookup must follow realize, because MMAPI players offer controls only after leaving the
   * UNREALIZED state. On any failure the partly built player is deallocated, both fields are
   * cleared, and code 3 is raised.
   */
  private void startAixServer(String uri) throws NetworkCameraException {
    synchronized (aixSynch) {
      try {
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "[startAixServer] Launcing Aix Server (" + uri+ ")");
        }
        
        aixServer = Manager.createPlayer(uri);
        // Registered so that playerUpdate can clear the fields if the player closes by itself.
        aixServer.addPlayerListener(this);
        aixServer.realize();
        
        aixControls = (AdvancedCommandsControl) ((Controllable) aixServer)
            .getControl(AdvancedCommandsControl.class.getName());
       
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "[startAixServer] player " + aixServer + " created.");
        }
        aixServer.prefetch();
        
      } catch (Exception ex) {
        Logger.error(LOG_LEVEL, "[startAixServer] creating player (" + uri+ ") failed.", ex);
        if (aixServer != null) {
          aixServer.deallocate();
          aixServer = null;
        }
        aixControls = null;
        
        throw new NetworkCameraException("Failed to start local camera server", 
            (byte) 3);
      }
    }
  }

  /**
   * Does nothing when no player exists. The listener is removed before close, so playerUpdate does
   * not handle a close made here. Errors while closing are swallowed, and the finally block clears
   * the fields in every case.
   */
  private void stopAixServer() throws NetworkCameraException {
    synchronized (aixSynch) {
      if (aixServer != null) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "[stopAixServer] destroying Aix Server (" + aixServerURI+ ")");
        }
        try {
          if (aixServer.getState() != Player.CLOSED) {
            aixServer.removePlayerListener(this);
          }
          aixServer.close();
          
        } catch (Throwable ex) {}
        finally {
          aixServer = null;
          aixControls = null;
          aixServerURI = null;
        }
      }
    }
  }

  /**
   * Reacts only to CLOSED events; the identity check under aixSynch ignores events from a player
   * already replaced by stopAixServer or startAixServer, so a new player is not cleared by its
   * predecessor's close.
   */
  public void playerUpdate(
      Player player, 
      String event, 
      Object eventData) { 
   
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "[playerUpdate] " + event + " for player=" + player+ ")");
    }
    
    
    if (PlayerListener.CLOSED.equals(event)) {
      synchronized (aixSynch) {
        if (aixServer == player) {
          if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "[playerUpdate] Player was terminated!");
          }
          aixControls = null;
          try {
            aixServer.close();
          } catch (Throwable ex) {}
          
          aixServer = null;
        }
      }
    }

  }

}
