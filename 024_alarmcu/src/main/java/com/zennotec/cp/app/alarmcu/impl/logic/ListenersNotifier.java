package com.zennotec.cp.app.alarmcu.impl.logic;

import com.zennotec.cp.app.alarmcu.AlarmCUListener;
import com.zennotec.cp.app.alarmcu.impl.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** AlarmCUListener implementation. Tracks listeners. When circuitsUpdated() is called notifies them all. */

public class ListenersNotifier implements AlarmCUListener {
    /**
     * Guarded by its own monitor; every read and write locks on this list.
     */
    private List listeners = new ArrayList();
    
    public void addListener(AlarmCUListener listener) {
        synchronized (listeners) {
            // Duplicates are skipped, so a listener registered twice is still notified only once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(AlarmCUListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void circuitsUpdated() {
        // Each listener is called in its own try block so a failing
        // listener does not stop the others from being notified.
        List snapshot = getListenersSnapshot();
        for (Iterator i = snapshot.iterator(); i.hasNext();) {
            AlarmCUListener listener = (AlarmCUListener)i.next();
            try {
                listener.circuitsUpdated();
            } catch (Throwable e) {
                Logger.error("Error while notifying listener " + listener, e);
            }
        }
    }

    /**
     * Copying under the lock lets listeners add or remove listeners during notification without a
     * ConcurrentModificationException, and lets the calls run without holding the lock.
     */
    private List getListenersSnapshot() {
        synchronized (listeners) {
            return new ArrayList(listeners);
        }
    }
}
