package com.zennotec.cp.impl.app.sim;

import com.zennotec.cp.app.sim.EventsDB;
import com.zennotec.cp.app.sim.SimEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Logs the data point events in the events db, one list per day of week.
 * An event logged on a day replaces the events of the same day of the weeks before.
 */
public class EventsLogger {

	public static final int LOG_LEVEL = 5;

	private CPSimPresence cpSim = null;

	private boolean logging = false;

	public EventsLogger(CPSimPresence cpSim) {
		this.cpSim = cpSim;
	}

	public synchronized void startLogging() {
		logging = true;
	}

	public synchronized void stopLogging() {
		logging = false;
	}

	/**
	 * Saves the given event in the db, if logging is started.
	 */
	public synchronized void addEvent(SimEvent event) {
		if (!logging) {
			return;
		}
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "[CPSimPresence] Log event (" + event + ")");
		}
		saveEvent(event, null);
	}

	/**
	 * Saves the played event again, moved to the current week, so it is
	 * played again in the next week.
	 */
	public synchronized void reSaveEvent(SimEvent event) {
		// The copy keeps the old time stamp, because changeDayOfWeek changes the event itself;
		// saveEvent matches the stored entry against this copy.
		SimEvent played = new SimEvent(event.getDpId(), event.getValue(), event.getTimestamp());
		event.changeDayOfWeek(event.getDateField(SimEvent.DAY_OF_WEEK_FIELD));
		saveEvent(event, played);
	}

	public synchronized void close() {
		logging = false;
		// With cpSim null, saveEvent returns early, so no further event is stored.
		cpSim = null;
	}

	/**
	 * Adds the event to the events of its day of week and drops the replaced event,
	 * or, without one, the events of that day logged in an earlier week.
	 */
	private void saveEvent(SimEvent event, SimEvent replaced) {
		EventsDB eventsDB = (cpSim != null) ? cpSim.getEventsDB() : null;
		if (eventsDB == null) {
			return;
		}
		int dayOfWeek = event.getDateField(SimEvent.DAY_OF_WEEK_FIELD);
		List events = eventsDB.loadDayOfWeekEvents(dayOfWeek);
		// No list in the db is treated as an empty day.
		if (events == null) {
			events = new ArrayList();
		}
		Iterator iter = events.iterator();
		SimEvent old = null;
		while (iter.hasNext()) {
			old = (SimEvent) iter.next();
			// Without a replaced event, drops events at least one DAY older, i.e. logged on this
			// weekday in an earlier week. E.g. a Monday 10:00 event drops last Monday's events but
			// keeps today's 08:00 one.
			if ((replaced != null) ? old.equals(replaced) : (event.getTimestamp() - old.getTimestamp() >= SimEvent.DAY)) {
				iter.remove();
			}
		}
		events.add(event);
		eventsDB.saveDayOfWeekEvents(dayOfWeek, events);
	}
}
