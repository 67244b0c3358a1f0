/*
 * Fans AlarmClockListener callbacks out to every registered listener and implements the same
 * interface, so one call reaches them all. Adding and removing listeners lock the list. Each
 * notification copies the list under that lock and then calls the listeners outside it, so a
 * callback may add or remove listeners without disturbing the loop. A listener that throws is
 * logged, and the remaining listeners are still notified.
 */
package com.zennotec.cp.app.alarmclock.impl;

import com.zennotec.cp.app.alarmclock.AlarmClockListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmClockNotifier implements AlarmClockListener {
	
	private List listeners;

	public AlarmClockNotifier() {
	  listeners = new ArrayList();
	}
	
	
	public void addListener(AlarmClockListener listener) {
		synchronized(listeners) {
			// contains uses equals, so adding a listener that is already present does nothing and
			// it still gets one call per event.
			if(!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void removeListener(AlarmClockListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void setAllSelected(boolean selected) {
		List listenersSnapshot = getListenersSnapshot();
		for(Iterator iter = listenersSnapshot.iterator(); iter.hasNext();) {
			AlarmClockListener listener = (AlarmClockListener) iter.next();
			try {
				listener.setAllSelected(selected);
			}catch(Throwable t) {
				Logger.error( "Error while notifying listener!", t );
			}
		}

	}

	private List getListenersSnapshot() {
		List result = null;
		synchronized (listeners) {
			result = new ArrayList(listeners);
		}
		return result;
	}

	@Override
	public void alarmClockUpdated(int alarmTime) {
		List listenersSnapshot = getListenersSnapshot();
		for(Iterator iter = listenersSnapshot.iterator(); iter.hasNext();) {
			AlarmClockListener listener = (AlarmClockListener) iter.next();
			try {
				listener.alarmClockUpdated(alarmTime);
			}catch(Throwable t) {
				Logger.error( "Error while notifying listener!", t );
			}
		}

	}

}
