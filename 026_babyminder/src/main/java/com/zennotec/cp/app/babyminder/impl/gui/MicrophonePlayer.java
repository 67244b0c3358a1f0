/*
 * Reads the microphone through a Mobile Media API capture player and, every 100 ms, passes the
 * current sound pressure level to the settings GUI's peak display while the same player also
 * records. run() is meant to execute on its own thread while stop() is called from elsewhere; both
 * share the caller's lock object. run() re-checks isStopped under that lock before each step, so
 * it exits quietly once stop() has set the flag and released the player and record control.
 */
package com.zennotec.cp.app.babyminder.impl.gui;

import com.zennotec.cp.app.babyminder.impl.Logger;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public class MicrophonePlayer implements Runnable {
    
    private BabyMinderSettingsGUI settingsGUI;
    private Object lock;
    private Player mediaPlayer;
    private boolean isStopped;
    private RecordControl record;
    
    public MicrophonePlayer(BabyMinderSettingsGUI settingsGUI, 
            Object lock) {
        this.settingsGUI = settingsGUI;
        this.lock = lock;
        isStopped = false;
        mediaPlayer = null;
    }
    
    public void run() {
        try {
            
            Player tempPlayer;
            // The player is published to mediaPlayer inside the lock so stop() can close it; if
            // stop() has already run, no player is created at all.
            synchronized(lock) {
                if (isStopped) {
                    return; // Escape!
                }
                
                tempPlayer = Manager.createPlayer("arecord://?encoding=pcm"
                        + "&signed=unsigned&channels=1&rate=16000&bits=8&level=max_peak");
                mediaPlayer = tempPlayer;
            }
            // Realizing happens outside the lock, so stop() may close the player meanwhile; the
            // resulting exception then lands in the catch below, which stays silent when stopped.
            tempPlayer.realize();
            
            SoundPressureControl meter = (SoundPressureControl) ((Controllable) tempPlayer).
                    getControl(SoundPressureControl.class.getName());
            RecordControl tempRecord;
            synchronized(lock) {
                if (isStopped) {
                    return; // Escape!
                }
                tempRecord = (RecordControl)
                        ((Controllable) tempPlayer).getControl(
                        RecordControl.class.getName());
                record = tempRecord;
            }
            
            // Recording is started before the player, and the meter is read only after start().
            tempRecord.setRecordLocation("file://");
            tempRecord.startRecord();
            tempPlayer.start();
            
            while (true) {
                synchronized(lock) {
                    if (isStopped) {
                        return; // Escape!
                    }
                    
                    // One reading per pass; with the 100 ms sleep below that is roughly ten peak
                    // updates per second.
                    settingsGUI.setPeak(meter.getLevel());
                }
                Thread.sleep(100);
            }
        } catch (Throwable t) {                    
            // Failures that arrive after stop() are dropped; only failures while still running
            // reach Logger.error.
            synchronized(lock) {
                if (isStopped) {
                    return; // Escape!
                }
            }
            Logger.error(t.getMessage(), t);
        }
    }
    
    /**
     * Setting isStopped first makes run() leave at its next check; the record is committed before
     * the player is closed, and both errors are ignored, so stop() always finishes and a second
     * call finds null fields and does nothing more.
     */
    public void stop() {
        isStopped = true;
        this.settingsGUI = null;
        if (mediaPlayer != null) {
            if (record != null) {
                try {
                    record.commit();
                } catch (Throwable t) {
                    ;
                }
                record = null;
            }
            try {
                mediaPlayer.close();
            } catch (Throwable t) {
                ;
            }
            mediaPlayer = null;
        }
    }
}
