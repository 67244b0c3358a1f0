package com.zennotec.cp.impl.app.stimer;

import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerListener;
import com.zennotec.cp.app.stimer.TimerFinishedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Fans events out to the registered listeners. Each dispatch iterates a copy taken under lock, so
 * listeners may add or remove themselves during a callback without a
 * ConcurrentModificationException.
 */
public class ListenersNotifier implements ShortTimerListener,TimerFinishedListener {
    
    private List timerListeners = new ArrayList();
    
    private final BundleContext bc;

    public ListenersNotifier(BundleContext bc)
    {
        this.bc=bc;
    }
    
    /**
     * Adds a ShortTimerListener to the list of
     * listeners notified when a timer status is changed
     * 
     * @param listener - the ShortTimerListener
     */
    public void addListener(ShortTimerListener listener) {
        // The contains check keeps a listener from being registered twice, which would make it
        // receive each event twice.
        synchronized(timerListeners) {
            if (!timerListeners.contains(listener)) {
                timerListeners.add(listener);
            }
        }
    }
    
    /**
     * Removes the given ShortTimerListener
     * 
     * @param listener - the ShortTimerListener listener
     */
    public void removeListener(ShortTimerListener listener) {
        synchronized(timerListeners) {
            timerListeners.remove(listener);
        }
    }

    /**
     * Notifies all ShortTimerListener listeners that a
     * timer has been setup or changed.
     * 
     * @param timer -the setup or changed ShortTimer
     */
    public void shortTimerUpdated(ShortTimer timer) {
        // A snapshot is taken so no lock is held while calling into listener code; a listener
        // removed after the copy still gets this event.
        List snapshot = getListenersSnapshot();
        for (Iterator i = snapshot.iterator(); i.hasNext();) {
            ShortTimerListener listener = (ShortTimerListener) i.next();
            // Throwable is caught so one failing listener does not prevent the rest from being
            // notified.
            try {
                listener.shortTimerUpdated(timer);
            } catch (Throwable e) {
                Logger.error("Error while notifying ShortTimerListener!", e);
            }
        }
    }

    /**
     * Notifies the listeners that the remaining time
     * of a timer has changed
     * 
     * @param timerName the timer name
     * @param timerID the timer ID
     * @param time the new remaining time
     * 
     */
    public void remainingTimeChanged(String timerName, int timerID, long time) {
        List snapshot = getListenersSnapshot();
        for (Iterator i = snapshot.iterator(); i.hasNext();) {
            ShortTimerListener listener = (ShortTimerListener) i.next();
            try {
                listener.remainingTimeChanged(timerName, timerID, time);
            } catch (Throwable e) {
                Logger.error("Error while notifying ShortTimerListener!", e);
            }
        }    
    }

    /**
     * Notifies the user that the timer has been stopped
     * 
     * @param timerName the timer name
     * @param timerID the timer ID
     * 
     */
    public void timerStopped(String timerName, int timerID) {
        List snapshot = getListenersSnapshot();
        for (Iterator i = snapshot.iterator(); i.hasNext();) {
            ShortTimerListener listener = (ShortTimerListener) i.next();
            try {
                listener.timerStopped(timerName, timerID);
            } catch (Throwable e) {
                Logger.error("Error while notifying ShortTimerListener!", e);
            }
        }            
    }

    /**
     * Notifies the user that the timer has been started
     * 
     * @param timer the short timer
     */
    public void timerStarted(ShortTimer timer) {
        List snapshot = getListenersSnapshot();
        for (Iterator i = snapshot.iterator(); i.hasNext();) {
            ShortTimerListener listener = (ShortTimerListener) i.next();
            try {
                listener.timerStarted(timer);
            } catch (Throwable e) {
                Logger.error("Error while notifying ShortTimerListener!", e);
            }
        }            
    }

    /**
     * Notifies all registered TimerFinishedListener
     * services that a timer has finished
     * 
     * @param name the timer name
     */
    public void timerFinished(String name) {
        ServiceReference[] references = null;
        try {
            // Services are fetched fresh on every call; a null result, meaning none are registered
            // or the lookup failed, ends the method quietly.
            references = bc.getAllServiceReferences(TimerFinishedListener.class.getName(), null);
        } catch (InvalidSyntaxException e) {
            Logger.error("Error while notifying TimerFinishedListener listeners!", e);
        }
        if (references==null) {
            return;
        }
        for (int i=0 ; i < references.length ; i++) {
            // getService may return null if the service was unregistered after the lookup; the
            // resulting exception is caught below.
            TimerFinishedListener listener = (TimerFinishedListener) bc.getService(references[i]);
            try {
                listener.timerFinished(name);
            } catch (Throwable e) {
                Logger.error("Error while notifying TimerFinishedListener!", e);
            } finally {
                // Each reference is released in finally so the service usage count stays balanced
                // even when the listener throws.
                bc.ungetService(references[i]);
            }
        }
    }    

    private List getListenersSnapshot() {
        List list;
        synchronized(timerListeners) {
            list = new ArrayList(timerListeners);
        }
        return list;
    }

}
