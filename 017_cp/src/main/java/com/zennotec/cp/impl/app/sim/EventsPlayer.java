package com.zennotec.cp.impl.app.sim;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.zennotec.cp.app.sim.EventsDB;
import com.zennotec.cp.app.sim.SimEvent;
import com.zennotec.cp.sys.utils.CurrentTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Plays the logged events: each event is sent to its data point at the same
 * day of week and time of day at which it was logged.
 */
public class EventsPlayer implements TimerListener {

	public static final int LOG_LEVEL = 5;

	private static final int PLAY_EVENT = 2;

	private CPSimPresence cpSim = null;

	private ServiceTracker timerTracker = null;

	private Timer timer = null;

	/** The events sorted by their weekly time. */
	private List events = null;

	/** Index of the next event to play. */
	private int next = 0;

	public EventsPlayer(CPSimPresence cpSim, BundleContext bc) {
		this.cpSim = cpSim;
		timerTracker = new ServiceTracker(bc, Timer.class.getName(), null);
		timerTracker.open();
	}

	/**
	 * Loads the events from the db and waits for the first one to come.
	 */
	public synchronized void startPlaying() {
		// Stops first so a restart leaves no old listener behind.
		stopPlaying();
		EventsDB eventsDB = (cpSim != null) ? cpSim.getEventsDB() : null;
		Hashtable allEvents = (eventsDB != null) ? eventsDB.loadEvents() : null;
		if (allEvents == null || allEvents.isEmpty()) {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "[CPSimPresence] No events to play");
			}
			return;
		}
		events = new ArrayList();
		Enumeration e = allEvents.elements();
		while (e.hasMoreElements()) {
			events.addAll((List) e.nextElement());
		}
		Collections.sort(events, new Comparator() {
			public int compare(Object o1, Object o2) {
				long t1 = ((SimEvent) o1).getWeeklyTime();
				long t2 = ((SimEvent) o2).getWeeklyTime();
				// Compares instead of subtracting, since a long difference cast to int could
				// overflow.
				return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
			}
		});
		long now = SimEvent.calculateWeeklyTime(CurrentTime.getInstance().getCurrentTime());
		next = 0;
		// Skips the events already past this week. If all are past, scheduleNext wraps to index 0.
		while (next < events.size() && ((SimEvent) events.get(next)).getWeeklyTime() <= now) {
			next++;
		}
		scheduleNext(now);
	}

	public synchronized void stopPlaying() {
		if (timer != null) {
			timer.removeListener(this, PLAY_EVENT);
			timer = null;
		}
		events = null;
	}

	public void restartPlaying() {
		startPlaying();
	}

	public void close() {
		stopPlaying();
		if (timerTracker != null) {
			timerTracker.close();
			timerTracker = null;
		}
		cpSim = null;
	}

	/**
	 * Plays the events that are due and waits for the next one.
	 */
	public void timer(int event) {
		// Due events are collected under the lock and sent outside it, so sendSimEvent does not
		// run while holding the lock.
		List due = new ArrayList();
		synchronized (this) {
			if (events == null) {
				return;
			}
			long time = ((SimEvent) events.get(next)).getWeeklyTime();
			// All events sharing the same weekly time are played together.
			while (next < events.size() && ((SimEvent) events.get(next)).getWeeklyTime() == time) {
				due.add(events.get(next++));
			}
		}
		for (int i = 0; i < due.size(); i++) {
			// cpSim is read once into a local, so close() setting it to null between the check and
			// the call does no harm.
			CPSimPresence sim = cpSim;
			if (sim != null) {
				sim.sendSimEvent((SimEvent) due.get(i));
			}
		}
		synchronized (this) {
			// Null when stopped while sending; then nothing is rescheduled.
			if (events != null) {
				scheduleNext(SimEvent.calculateWeeklyTime(CurrentTime.getInstance().getCurrentTime()));
			}
		}
	}

	/**
	 * Waits for the event at the next index, after the last event of the week
	 * for the first one of the next week.
	 */
	private void scheduleNext(long now) {
		// Past the last event of the week, wraps to the first.
		if (next >= events.size()) {
			next = 0;
		}
		long delay = ((SimEvent) events.get(next)).getWeeklyTime() - now;
		// At or before now in the week, the event waits until next week. E.g. event at 1000, now
		// 5000: delay is -4000 + WEEK.
		if (delay <= 0) {
			delay += SimEvent.WEEK;
		}
		timer = (Timer) timerTracker.getService();
		if (timer == null) {
			Logger.error(LOG_LEVEL, "[CPSimPresence] No timer service, can not play the events");
			return;
		}
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "[CPSimPresence] Next event (" + events.get(next) + ") in " + delay + " ms");
		}
		timer.addNotifyListener(this, 5, 0, delay, PLAY_EVENT);
	}
}
