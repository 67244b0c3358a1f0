/*
 * Captures mono 8-bit PCM from the microphone on a background thread and passes the sound pressure
 * level to the settings GUI about every 100 ms, while a RecordControl records the capture. run
 * creates and realizes the capture player, starts recording and the player, then polls the meter
 * until stop sets the stopped flag. stop commits the recording and closes the player. The loop's
 * flag check and GUI update run under the caller's lock object.
 */
package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.Logger;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * This class is responsible for all player operations for microphone.
 */
public class MicrophonePlayer implements Runnable {

    private BabyMinderSettingsGUI settingsGUI;
    private Object lock;
    private Player mediaPlayer;
    private boolean isStopped;
    /**
     * Kept so that stop can commit the recording before closing the player.
     */
    private RecordControl record;

    /**
     * Constructor.
     *
     * @param settingsGUI Application GUI.
     * @param lock Lock object.
     */
    public MicrophonePlayer(BabyMinderSettingsGUI settingsGUI, Object lock) {
        this.settingsGUI = settingsGUI;
        this.lock = lock;
        isStopped = false;
        mediaPlayer = null;
    }

    /**
     * Performs player action for microphone in a separate thread.
     */
    public void run() {
        try {
            Player player;
            synchronized (lock) {
                if (isStopped) {
                    return;
                }
                // create capture player
                String locator = "arecord://encoding=pcm&"
                        + "signed=unsigned&channels=1&rate=16000&bits=8&"
                        + "level=max_peak";
                // Stored under the lock so that stop can find and close it.
                player = Manager.createPlayer(locator);
                mediaPlayer = player;
            }
            player.realize();
            Control control = ((Controllable) player).getControl(
                    SoundPressureControl.class.getName());

            SoundPressureControl meter = (SoundPressureControl) control;

            RecordControl realCapturer;
            synchronized (lock) {
                if (isStopped) {
                    return;
                }
                realCapturer = (RecordControl) ((Controllable) player).getControl(RecordControl.class.getName());
                record = realCapturer;
            }
            // Recording is started before the player itself is started.
            realCapturer.setRecordLocation("file://");
            realCapturer.startRecord();
            player.start();
            // Left only when the stopped flag is seen or an exception is thrown.
            while (true) {
                synchronized (lock) {
                    if (isStopped) {
                        return;
                    }
                    settingsGUI.setPeak(meter.getLevel());
                }
                // The sleep is outside the lock, so other holders of the shared lock are not
                // blocked for the interval.
                Thread.sleep(100);
            }
        } catch (Throwable t) {
            // Exceptions raised after stop, such as those from closing the player, end the thread
            // without being logged.
            synchronized (lock) {
                if (isStopped) {
                    return;
                }
            }
            Logger.error(t.getMessage(), t);
        }
    }

    /**
     * Stops the player.
     */
    public void stop() {
        isStopped = true;
        settingsGUI = null;
        if (mediaPlayer != null) {
            if (record != null) {
                try {
                    // Commit and close failures are ignored, and the references are cleared in
                    // either case.
                    record.commit();
                } catch (Throwable e) {
                }
                record = null;
            }
            try {
                mediaPlayer.close();
            } catch (Throwable e) {
            }
            mediaPlayer = null;
        }
    }
}
