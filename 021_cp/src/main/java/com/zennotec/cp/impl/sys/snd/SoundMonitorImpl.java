/*
 * Runs a sound level monitor as an OSGi service client. A service tracker supplies an EventAdmin
 * and a Timer. startMonitoring builds a recording player on first use and registers a periodic
 * timer callback. Each callback compares the meter's level with a threshold and posts an event
 * that carries the level and an optional context. The tracker callbacks, the timer thread and the
 * public methods share all state through instance fields, and the synch lock guards starting,
 * stopping and period changes. Once the instance is disabled, by a filter error, a failed player
 * creation or cleanup, the monitoring methods and the timer callback do nothing or return false.
 */
package com.zennotec.cp.impl.sys.snd;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.snd.SoundMonitor;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Samples sound through a recording player and, on each timer tick, posts a "com/zennotec/sound/peak"
 * event when the level reaches the threshold. Tracks EventAdmin and Timer services itself.
 */
public class SoundMonitorImpl implements SoundMonitor, TimerListener, ServiceTrackerCustomizer {
    /**
     * Read once when the class loads; the default asks for 8-bit unsigned mono PCM at 16000 Hz.
     */
    private static String PLAYER_URI = System.getProperty("bje.cp.sys.snd.arecord", "arecord://?encoding=pcm&signed=unsigned&channels=1&rate=16000&bits=8&level=max_peak");
    /**
     * LDAP filter that matches either interface, so one tracker delivers both EventAdmin and Timer
     * to addingService.
     */
    private final static String FILTER = "(|(objectClass=" + EventAdmin.class.getName() + ")" + "(objectClass=" + Timer.class.getName() + "))";
    private final static int LEVEL = 10;
    
    /**
     * A peak at or above this value triggers an event; setThreshold only accepts positive values.
     */
    int thresholdLevel = 100;
    /**
     * Timer period in milliseconds; setUpdatePeriod only accepts values of at least 100 and
     * refuses to change it while recording.
     */
    long updatePeriod = 5000;
    private String context;
    private BundleContext bc;
    private ServiceTracker tracker;
    private Timer timer;
    private EventAdmin eventAdmin;
    /**
     * Kept so removedService can tell which service left and cleanup can release it.
     */
    private ServiceReference timerRef, eventAdminRef;

    private Player player = null;
    private RecordControl record = null;
    private SoundPressureControl meter = null;

    /**
     * True between a successful startMonitoring and stopMonitoring or destroyPlayer; timer and
     * addingService read it without taking the lock.
     */
    private boolean recording = false;
    private Object synch = new Object();
    /**
     * Once set, nothing in the class sets it back to false.
     */
    private boolean disabled = false;
    
    public SoundMonitorImpl (BundleContext bc) {
        this (bc, null);
    }
    
    public SoundMonitorImpl (BundleContext bc, String context) {
        this.bc = bc;
        this.context = context;
        try {
            // Opening the tracker calls addingService for services that are already registered, so
            // timer and eventAdmin may be set before the constructor returns.
            this.tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            this.tracker.open();
        } catch (InvalidSyntaxException e) {
            Logger.error(LEVEL, new StringBuffer().append("bc.createFilter (").append(FILTER).append(") failed!").toString(), e);
            // With a bad filter the tracker stays null and the instance is disabled from the
            // start.
            disabled = true;
        }
    }
    
    /**
     * Creates and realizes the player, then fetches its controls by class name; a control the
     * player lacks comes back null.
     */
    private void initRecorder () throws Exception {
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[initRecorder] Creating player(").append(PLAYER_URI).append(") - ").toString());
        }
        player = Manager.createPlayer(PLAYER_URI);
        player.realize();
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[initRecorder] player realized - ").append(player).toString());
        }
        // Get RecordControl & SoundPressureControl
        record = (RecordControl)((Controllable)player).getControl(RecordControl.class.getName());
        meter = (SoundPressureControl)((Controllable)player).getControl(SoundPressureControl.class.getName());

        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[initRecorder] got SoundPressureControl=").append(meter).toString());
        }
    }

    public boolean isMonitoring() {
        synchronized (synch) {
            if (disabled || !recording) return false;
            return true;
        }
    }
    
    /**
     * Returns true at once if already recording. A failure to create the player disables the
     * instance for good, while a failure to start recording only returns false and keeps the
     * player for a later attempt.
     */
    public boolean startMonitoring () {
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[startMonitoring] recording=").append(recording).append(", player=").append(player).toString());
        }
        synchronized (synch) {
            if (disabled) return false;
            if (recording) return true;
            if (player == null) {
                try {
                    initRecorder ();
                } catch (Exception ex) {
                    Logger.error(LEVEL, new StringBuffer().append("[startMonitoring] creating player (")
                                 .append(PLAYER_URI).append(") failed!").toString(), ex);
                    disabled = true;
                    destroyPlayer();
                    return false;
                }
            }
            try {
                // recording is set only after all three calls succeed, so a throw from any of them
                // leaves it false.
                record.setRecordLocation("file://");
                record.startRecord();
                player.start();
                recording = true;
            } catch (Exception ex) {
                Logger.error(LEVEL, new StringBuffer().append("[startMonitoring] recording failed for (")
                             .append(player).append(") failed!").toString(), ex);
                return false;
            }
            // Without a Timer the monitor still counts as recording; addingService registers the
            // listener when a Timer arrives.
            if (timer != null) {
                // periodic notification every updatePeriod milliseconds
                timer.addNotifyListener(this, 1, 1, updatePeriod, 0);
                if (Logger.isDebugOn(LEVEL)) {
                    Logger.debug(LEVEL, new StringBuffer().append("[startMonitoring] registered timer norify with period ").append(updatePeriod).toString());
                }
            }
            else Logger.error(LEVEL, "[startMonitoring] Warning! Timer service not available!");
        }
        return true;
    }
    
    /**
     * Does nothing if the player was never created. recording is cleared before the listener is
     * removed, so later timer calls skip the level check. Media errors are logged, not thrown, and
     * recording stays false even if the device did not stop.
     */
    public void stopMonitoring () {
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[stopMonitoring] recording=").append(recording).append(", player=").append(player).append("").toString());
        }
        synchronized (synch) {
            if (player == null || disabled) return;
            recording = false;
            // remove notify listener
            if (timer != null) {
                timer.removeListener(this, 0);
            }       
            try {
                record.stopRecord();
                player.stop();
                if (Logger.isDebugOn(LEVEL)) {
                    Logger.debug(LEVEL, new StringBuffer().append("[stopMonitoring] stopped recorder. state=").append(player.getState()).append("").toString());
                }
            } catch (MediaException me) {
                Logger.error(LEVEL, new StringBuffer().append("[stopMonitoring] stopping recorder failed for (")
                             .append(player).append(") failed!").toString(), me);
            }
        }
    }
        
    /**
     * Takes no lock and, unlike setUpdatePeriod, is allowed while recording. On a disabled
     * instance the method returns before validating, so even zero is silently ignored.
     */
    public void setThreshold (int thresholdLevel) {
        if (disabled) return;
        if (thresholdLevel <= 0) throw new IllegalArgumentException("Invalid thresholdLevel : " + thresholdLevel);
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[setThreshold] setting thresholdLevel=").append(thresholdLevel).toString());
        }
        this.thresholdLevel = thresholdLevel;
    }
    
    /**
     * The period reaches the Timer only when the listener is registered, so a change while
     * recording would have no effect; stop, set, then start again to apply it. On a disabled
     * instance the method returns before the range check.
     */
    public void setUpdatePeriod (long millis) {
        if (disabled) return;
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, new StringBuffer().append("[setUpdatePeriod] setting =").append(millis).toString());
        }
        if (millis < 100) throw new IllegalArgumentException("Invalid updatePeriod : " + millis);
        synchronized (synch) {
            if (recording) throw new IllegalStateException("Stop monitoring first!");
            updatePeriod = millis;
        }
    }

    /**
     * Releases the player on a best-effort basis: errors from stopRecord and close are swallowed
     * and logged only in debug mode, and all three fields are nulled whatever happens.
     */
    private void destroyPlayer () {
        recording = false;
        if (record != null) {
            try {
                record.stopRecord();
            } catch (Exception ex) {
                if (Logger.isDebugOn(LEVEL)) {
                    Logger.error(LEVEL, "[destroyPlayer] record.stopRecord() failed!", ex);
                }
            }
        }
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
                if (Logger.isDebugOn(LEVEL)) {
                    Logger.error(LEVEL, "[destroyPlayer] player.close() failed!", ex);
                }
            }
        }
        player = null;
        record = null;
        meter = null;
    }

    /**
     * Disables the instance first so the timer callback and the monitoring methods stop acting,
     * then frees the player and closes the tracker. Closing the tracker calls removedService for
     * each tracked service, which clears and releases it; the checks after that cover any
     * reference still set.
     */
    public void cleanup () {
        if (Logger.isDebugOn(LEVEL)) {
            Logger.debug(LEVEL, "[cleanup] called", null);
        }
        disabled = true;
        destroyPlayer ();
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        if (eventAdmin != null) {
            bc.ungetService(eventAdminRef);
            eventAdmin = null;
        }
        if (timer != null) {
            bc.ungetService(timerRef);
            timerRef = null;
        }
        bc = null;
    }

    /**
     * Posts through postEvent, which is asynchronous, and only when the level meets the threshold
     * and EventAdmin is present; otherwise the reading is dropped. Example: with a threshold of
     * 100, a level of 120 posts an event with level 120, and a level of 99 posts nothing.
     */
    public void timer (int id) {
        if (disabled) return;
        if (recording) {
            // A missing meter reads as -2, which is below any positive threshold, so no event is
            // posted.
            int peak = meter != null ? meter.getLevel() : -2;
            if (peak >= thresholdLevel) {
                Hashtable props = new Hashtable (3);
                props.put("level", new Integer(peak));
                if (context != null) props.put("Context", context);
                Event ev = new Event("com/zennotec/sound/peak", props);
                if (eventAdmin != null) {
                    if (Logger.isDebugOn(LEVEL)) {
                        Logger.debug(LEVEL, 
                                     new StringBuffer().append("[timer] EventAdmin.sendEvent('").append(ev.getTopic()).append("', level=").append(peak).append(", context=").append(context).append(")").toString());
                    }
                    eventAdmin.postEvent(ev);
                }
            }
        }
    }
    
    /**
     * Keeps only the first EventAdmin and the first Timer seen. Later services are still returned,
     * so the tracker keeps them and passes them to removedService, which ungets them. A Timer that
     * arrives while recording gets the listener registered here, with the current updatePeriod.
     */
    public Object addingService(ServiceReference sRef) {
        Object o = bc.getService(sRef);
        if (eventAdmin == null && o instanceof EventAdmin) {
            eventAdmin = (EventAdmin)o;
            eventAdminRef = sRef;
        }
        if (timer == null && o instanceof Timer) {
            timer = (Timer)o;
            timerRef = sRef;
            if (recording) {
                timer.addNotifyListener(this, 1, 1, updatePeriod, 0);
            }
        }
        return o;
    }
    
    public void modifiedService(ServiceReference sRef, Object obj) {
        
    }
    
    /**
     * Matches the kept references by identity, then ungets the service in every case, balancing
     * the getService in addingService.
     */
    public void removedService(ServiceReference sRef, Object obj) {
        if (sRef == eventAdminRef) {
            eventAdmin = null;
            eventAdminRef = null;
        }
        if (sRef == timerRef) {
            timer = null;
            timerRef = null;
        }
        bc.ungetService(sRef);
    }
}
