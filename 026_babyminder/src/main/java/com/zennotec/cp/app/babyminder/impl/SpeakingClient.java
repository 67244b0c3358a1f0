/*
 * Plays audio streamed from one remote panel. startSpeaking looks up the NetworkCameraHandler
 * service, opens a camera control toward the panel's IP, registers itself for connection status,
 * and starts a media player on the control's video URL with a volume read from the application
 * config. stopSpeaking undoes this: it restores the player's earlier volume and mute state, closes
 * the player, then removes the listener and stops transmitting. The speaking flag makes repeated
 * start or stop calls return early. A broken connection stops playback and then tells the server,
 * while destroy stops playback and drops the server and panel references.
 */
package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** 
 * Represents a single connected BabyMinder broadcasting device.
 * Receives audio from a BabyMinder client and plays it.
 */
public class SpeakingClient implements ConnectionStatusListener {

    // Log level used by this class
    private static final int LOG_LEVEL = Logger.SPEAKING_CLIENT_LEVEL;

    private BundleContext bc = null;
    private RemoteCP panel = null;
    private NetworkCameraControl cameraControl = null;
	/**
	 * Set at the very start of startSpeaking and cleared only at the end of stopSpeaking; both
	 * methods check it first.
	 */
	private boolean speaking;
    private Player mediaPlayer;
    /**
     * Level and mute state the player had before setPlayerVolume changed them, put back by
     * unsetPlayerVolume; 50 and false stay only when the player has no VolumeControl.
     */
    private int initialVolume = 50;
    private boolean initialMuted = false;

    private BabyMinderServerImpl server = null;
	
	/** Construct a BabyMinder client connection from the specified Control Panel and speaking server. */
	public SpeakingClient(BundleContext bc, RemoteCP panel, BabyMinderServerImpl server) {
        this.bc = bc;
		this.panel = panel;
        this.server = server;
        this.speaking = false;
	}

    /** Called by server to destroy this connection. */
    public void destroy() {
        if (Logger.isDebugOn(LOG_LEVEL))
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] DESTROY");
        // Runs before panel is cleared because stopSpeaking and the methods it calls read
        // panel.getIp() for logging.
        stopSpeaking();
        server = null;
        panel = null;
    }
    
	/** Returns the connected RemoteCP (panel). */
	public RemoteCP getRemoteCP() {
		return panel;
	}

    /** Called by NCC via ConnectionStatusListener interface. */
	public void connectionBroken() {
        if (Logger.isDebugOn(LOG_LEVEL))
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] CONNECTION BROKEN");
        stopSpeaking();
        // The server is told only after the player and camera control have been released locally.
        server.speakingClientDisconnected(panel);
	}

    /** Starts receiving audio from the BabyMinder client. */
	public void startSpeaking() throws Exception {

        if (speaking)
        	return;
        // Set before any lookup, so a second call made while this one is still starting returns at
        // once.
        this.speaking = true;
        String videoUrl = null;
        
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("\r\n[SpeakingClient][" + panel.getIp() + "] -----------invoke start speaking...");
        
        NetworkCameraHandler networkHandler = getNetworkCameraHanlder();
        
        if (networkHandler == null)
            throw new Exception("Missing NetworkCameraHandler service");
        // Opens the control toward the panel's IP; "CP-BABY" is the same id getBabyConfigNode uses
        // to find this application's config.
        cameraControl = networkHandler.getNetworkCameraControl("INTERNAL",
                                                               panel.getIp(), -1, null, null, "CP-BABY");
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] get cameracontrol");
        
        // Registered before the stream starts, so a connection loss during startup still reaches
        // connectionBroken.
        cameraControl.addConnectionStatusListener(this);
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] added connection listener " + this.hashCode());
        
        videoUrl = cameraControl.getVideoURL();
        
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] get videourl: "+videoUrl);
        
        
        // If the player fails, stopSpeaking releases the camera control and clears the flag before
        // the exception is rethrown, so a later startSpeaking can try again.
        try {
            startAudioPlayer(videoUrl);
        }
        catch (Exception e) {
            Logger.error("[SpeakingClient][" + panel.getIp() + "] failed to start player. invoke stoping.", e);
            stopSpeaking();
            throw e;
        }
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] speaking ready.");
        
	}

    /** Stops receiving audio from the BabyMinder client. */
	public void stopSpeaking() {
		if (!speaking) 
            return;
        if (Logger.isDebugOn(LOG_LEVEL))
        	System.out.println("\r\n[SpeakingClient][" + panel.getIp() + "] -----------invoke stop speaking...");
		// Player is closed before the camera control is torn down; the flag is cleared only after
		// both.
		stopAudioPlayer();
        destroyCameraControl();
        speaking = false;
	}
	
    /** Returns the NetworkCameraHandler service. */
	private NetworkCameraHandler getNetworkCameraHanlder() {

        // A missing service gives null here, which startSpeaking turns into an exception.
        ServiceReference ref = bc.getServiceReference(NetworkCameraHandler.class.getName());
        
        if (ref!=null) 
            return (NetworkCameraHandler) bc.getService(ref);
        else 
            return null;
    }
	
    /** Releases resources used for the broadcasting connection. */
	private void destroyCameraControl() {
        // Does nothing when no control was opened, so stopSpeaking after a failed lookup is
        // harmless.
        if (cameraControl!=null) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
            	System.out.println("[SpeakingClient][" + panel.getIp() + "] destroy cameracontrol");
            	System.out.println("[SpeakingClient][" + panel.getIp() + "] remove broadcast listener " + this.hashCode());
            }
            // The listener is removed before stopTransmitting, so this client is no longer
            // registered when the stream ends.
            cameraControl.removeConnectionStatusListener(this);
            try {
                if (Logger.isDebugOn(LOG_LEVEL)) 
                	System.out.println("[SpeakingClient][" + panel.getIp() + "] stop transmitting");
                cameraControl.stopTransmitting();
            }
            catch (Exception e) {
            	// The failure is only logged, so cameraControl is still cleared below.
            	Logger.error("[SpeakingClient][" + panel.getIp() + "] stopTransmitting failed", e);
            }
            cameraControl = null;
        }
    }
		
    /** Starts playing received audio. */
	private void startAudioPlayer(String url) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] starting player ("+url+")...");
		// realize then start; the volume is applied only after the player is running and the sound
		// level is entered.
		mediaPlayer = Manager.createPlayer(url);
        mediaPlayer.realize();
        mediaPlayer.start();
        // Paired with exitLevel(0) in stopAudioPlayer, which runs only when a player exists.
        SoundManager.enterLevel(0);
        setPlayerVolume(mediaPlayer);
        if (Logger.isDebugOn(LOG_LEVEL)) 
        	System.out.println("[SpeakingClient][" + panel.getIp() + "] starting player finished.");

	}
	
    /** Stops playing received audio. */
	private void stopAudioPlayer() {
		if (mediaPlayer!=null) {
            // Matches the enterLevel(0) from startAudioPlayer and runs before closing, even if the
            // restore or close below fails.
            SoundManager.exitLevel(0);
			if (Logger.isDebugOn(LOG_LEVEL)) 
				System.out.println("[SpeakingClient][" + panel.getIp() + "] stoping player player...");
			// Errors from restoring volume or closing are printed and ignored; mediaPlayer is
			// still set to null so a later stop does nothing.
			try {
                unsetPlayerVolume(mediaPlayer);
                mediaPlayer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
			if (Logger.isDebugOn(LOG_LEVEL)) 
				System.out.println("[SpeakingClient][" + panel.getIp() + "] stoping player player finished.");
		}
	}
    
    /** Sets the volume and mute status on the player, remembering the previous ones. */
    private void setPlayerVolume(Player mediaPlayer) {
        int level = getPlayerVolume();
        boolean muted = getPlayerMuted();
        // Without a VolumeControl the player keeps its own volume and the saved initial values
        // stay unchanged.
        Control ctrl = ((Controllable)mediaPlayer).getControl(VolumeControl.class.getName());
        if(ctrl != null && ctrl instanceof VolumeControl)
        {
          VolumeControl volumeControl = (VolumeControl)ctrl;

          // Current values are saved before being overwritten. Example: player at 80 unmuted,
          // config 30 gives playback at 30, and unsetPlayerVolume puts 80 back on stop.
          this.initialVolume = volumeControl.getLevel();
          this.initialMuted = volumeControl.isMuted();
                       
          volumeControl.setLevel(level);
          volumeControl.setMute(muted);
          if (Logger.isDebugOn(LOG_LEVEL)) 
              System.out.println("[SpeakingClient][" + panel.getIp() + "] set player volume("+level+","+muted+")");
        }
    }
    
    /** Restores the player volume and mute status. */
    private void unsetPlayerVolume(Player mediaPlayer) {
        Control ctrl = ((Controllable)mediaPlayer).getControl(VolumeControl.class.getName());
        if(ctrl != null && ctrl instanceof VolumeControl)
        {
          VolumeControl volumeControl = (VolumeControl)ctrl;
                                 
          volumeControl.setLevel(
              this.initialVolume);
          volumeControl.setMute(this.initialMuted);
          if (Logger.isDebugOn(LOG_LEVEL)) 
              System.out.println("[SpeakingClient][" + panel.getIp() + "] unset player volume(" +
                  this.initialVolume+","+this.initialMuted + ")");
        }    
    }
    
    /** Returns the volume to use for the player from config. */
    private int getPlayerVolume() {
        // 50 is used when the application, its config or the property is missing.
        byte defaultValue = 50;
        return this.getVolumeFromConfig(defaultValue);
    }
    
    /** Returns the mute state to use for the player; always unmuted. */
    private boolean getPlayerMuted() {
        return false;
    }
    
    /** Returns the DEFAULT_VOL_BAB property, the default volume for baby speaker playback. */
    private byte getVolumeFromConfig(byte defaultValue)
    {
    	ConfigNode root = getBabyConfigNode();
    	if(root == null) return defaultValue;
    	
    	// The value is cast to Byte, so it must be stored as a Byte under this key.
    	Object obj = root.getProperty(
    		"DEFAULT_VOL_BAB");
    	if(obj == null) return defaultValue;
    		
    	// The byte is widened to int by getPlayerVolume before being passed to setLevel.
    	return ((Byte)obj).byteValue();
    }
    
    /**
     * Resolves the config through ApplicationManager by the "CP-BABY" id; returns null if the
     * service or the application is not found.
     */
    private ConfigNode getBabyConfigNode()
    {
    	ApplicationManager appManager = getAppManagerService();
    	if(appManager == null) return null;
    	
    	CPConfigurable app = appManager.getApplication(
    		"CP-BABY", -1);
    	if(app == null) return null;
    	
    	return app.getConfig();
    }
    /**
     * Returns null when no ApplicationManager is registered, which makes the volume fall back to
     * its default.
     */
    private ApplicationManager getAppManagerService()
    {
    	ServiceReference ref = bc.getServiceReference(
    		ApplicationManager.class.getName());	
    	if(ref != null)
    		return (ApplicationManager)bc.getService(ref);
    	else
    		return null;
    }

  }
