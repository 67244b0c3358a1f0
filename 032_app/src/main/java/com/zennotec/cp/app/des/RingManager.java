/*
 * Plays the configured ring tone through SoundManager and tracks whether ringing is active, with
 * all state held statically. startRinging saves the PCM mute state and, when playback starts,
 * registers a one-shot handler for the sound stop event. stopRinging sets isStopping first, so
 * that handler skips restoring PCM mute and running the completion task. Registered RingListeners
 * are told of every start and stop call, and init sets the tone and volume used by later calls.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.gui.dialogs.SoundManager;

import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class RingManager {

    /**
     * Passed to SoundManager.play in place of a repeat count when repeats is -1.
     */
    private static final int RING_PLAY_TIME = 60000;

    private static String ringTone;
    private static int ringVolume;

    private static boolean isRinging = false;
    private static boolean isStopping = false;
    private static boolean isPCMMuted = false;
    /**
     * Guards isStopping, which the sound event handler reads outside the synchronized start and
     * stop methods.
     */
    private static final Object stoppingLock = new Object();

    private static Vector listeners = new Vector();
    
    public static void init(String ringTone, int ringVolume) {
        RingManager.ringTone = ringTone;
        RingManager.ringVolume = ringVolume;
    }

    public static void addListener(RingListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public static void removeListener(RingListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Called on every start and stop call, even when the ringing state did not change.
     */
    private static void notifyListeners(boolean started) {
        for(int i = 0; i < listeners.size(); i++) {
            if(started) {
                ((RingListener)listeners.elementAt(i)).ringingStarted();
            } else {
                ((RingListener)listeners.elementAt(i)).ringingStopped();
            }
        }
    }
    
    public static synchronized boolean startRinging(int repeats, final Runnable task) {
        if (Logger.isDebugOn()) {
            Logger.debug(new StringBuffer().append("start ringing: ").append(ringTone).append(", volume: ").append(ringVolume).append(", repeats: ").append(repeats).toString());
        }
        synchronized (stoppingLock) {
            isStopping = false;
        }
        // Saved so the stop handler can put PCM mute back to this state once the ring tone ends on
        // its own.
        isPCMMuted = Util.isPCMMuted();
        // sound type 3 is the ring tone channel
        if (SoundManager.play(3, ringTone, repeats == -1 ? RING_PLAY_TIME : -repeats, ringVolume)) {
            // Registered only when play succeeds. For repeats 2 the play argument is -2, and for
            // -1 it is RING_PLAY_TIME. The handler removes itself on the first stop event for this
            // tone file.
            SoundManager.addEventHandler(new EventHandler() {
                public void handleEvent(Event event) {
                    if ("com/zennotec/sound/stop".equals(event.getTopic())) {
                        String stoppedFile = (String) event.getProperty("stop.file");
                        if (Logger.isDebugOn()) {
                            Logger.debug(new StringBuffer().append("sound stopped: ").append(stoppedFile).toString());
                        }
                        if (stoppedFile != null && stoppedFile.equals(ringTone)) {
                            SoundManager.removeEventHandler(this);
                            synchronized (stoppingLock) {
                                // isStopping is true when stopRinging ended the tone, so neither
                                // the PCM restore nor the task runs in that case; it is cleared
                                // afterwards for the next ring.
                                if (!isStopping) {
                                    Util.setPCMMute(isPCMMuted);
                                    if (task != null) {
                                        task.run();
                                    }
                                }
                                isStopping = false;
                            }
                        }
                    }
                }
            });
        }

        // Returns true only when ringing was not already active, so a second start while ringing
        // returns false but still notifies listeners.
        boolean ringingStarted = !isRinging;
        isRinging = true;
        
        notifyListeners(true);
        
        return ringingStarted;
    }

    public static synchronized boolean startRinging(int repeats) {
        return startRinging(repeats, null);
    }

    public static synchronized boolean stopRinging() {
        if (Logger.isDebugOn()) {
            Logger.debug("stop ringing");
        }
        synchronized(stoppingLock) {
            isStopping = true;
        }
        SoundManager.stopCurrent(3, ringTone);
        
        // True only if ringing was active; listeners are notified either way.
        boolean ringingStopped = isRinging; 
        isRinging = false;
        
        notifyListeners(false);
        
        return ringingStopped;
    }
    
    public static void setRingVolume(int volume) {
        if (Logger.isDebugOn()) {
            Logger.debug(new StringBuffer().append("set ring volume: ").append(volume).toString());
        }
        SoundManager.setPlayerVolumeDuringPlayback(volume);
        // Also stores the new volume as the RINGTONE_VOLUME config property, narrowed to a byte.
        ViewManager.getManager().configPropertyChanged("RINGTONE_VOLUME", new Byte((byte) volume));
    }
    
    public static void setRingMute(boolean mute) {
        if (Logger.isDebugOn()) {
            Logger.debug(new StringBuffer().append("set ring mute: ").append(mute).toString());
        }
        SoundManager.setPlayerMuteDuringPlayback(mute);
    }    
    
    public interface RingListener {
        public void ringingStarted();
        public void ringingStopped();
    }
}
