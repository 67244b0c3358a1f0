/*
 * Plays the button click sound on a background thread named ShellTickThread. playTick queues a
 * time-stamped event and wakes the thread. The thread drains the queue and plays a click only for
 * events younger than TICK_DELAY, so a tick that waited too long is dropped rather than played
 * late. Ticks are played only after start has been called; stop ends the loop once the thread
 * wakes.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.time.Time;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TickManager implements Runnable {

    /**
     * Maximum age of a queued tick, in Time.getTick units; the default is 500, and the
     * bje.tick.delay property overrides it.
     */
    private static final long TICK_DELAY = Long.getLong("bje.tick.delay",
            500);

    class TickEvent {
        /**
         * Stamped when the event is created, which is inside playTick.
         */
        long timeStamp = Time.getTick();
    }

    private Thread runner;

    private boolean shouldRun = false;

    private List events = Collections
            .synchronizedList(new LinkedList());

    private Object syncObj = new Object();

    public void start() {
        // A thread is created only if none exists yet.
        if (runner == null) {
            shouldRun = true;
            runner = new Thread(this, "ShellTickThread");
            runner.start();
        }
    }

    public void stop() {
        if (runner != null) {
            shouldRun = false;
            // Wakes a waiting runner so it sees shouldRun false and leaves its loop.
            synchronized (syncObj) {
                syncObj.notify();
            }
        }
    }

    public void playTick() {
        // Adding and notifying under syncObj means run cannot find the list empty and then miss
        // this notify before it waits.
        synchronized (syncObj) {
            events.add(new TickEvent());
            syncObj.notify();
        }
    }

    public void run() {
        while (shouldRun) {
            synchronized (syncObj) {
                // Waits only when nothing is queued; after any wake-up the outer loop checks
                // shouldRun again.
                if (events.isEmpty()) {
                    try {
                        syncObj.wait();
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }
            while (!events.isEmpty()) {
                TickEvent ev = (TickEvent) events.remove(0);
                // With a delay of 500, an event stamped at 1000 still plays if taken at 1300, but
                // is discarded if taken at 1600.
                if (Time.getTick() - ev.timeStamp < TICK_DELAY) {
                    playTick0();
                }
            }
        }
    }

    /**
     * Plays the button click sound.
     */
    private void playTick0() {
        SystemSettings sett = Activator.getSystemSettings();
        // Missing settings, an empty click file name or a missing factory each skip the sound
        // silently; only a missing system channel is logged.
        if (sett == null) {
            return;
        }
        if (sett.getButtonClick() == null || sett.getButtonClick().length() == 0) {
            return;
        }
        // get the soundChannelFactory
        SoundChannelFactory factory = Activator.getSoundChannelFactory();
        if (factory == null) {
            return;
        }

        SoundChannel channel = factory.getChannelInstance("system");
        if (channel == null) {
            Logger.error("No System sound channel", new IllegalStateException());
            return;
        }
        
        channel.playSoundFile(sett.getButtonClick(), -1);
    }
}
