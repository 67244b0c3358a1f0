package com.zennotec.cp.app.sim;

import com.zennotec.cp.impl.app.sim.Logger;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Persistently saves simulator events. It tracks the db manager service and
 * works only with the db service.
 * <p>
 * All methods catch exceptions instead of throwing them.
 */
public class EventsDB implements ServiceTrackerCustomizer {

    /**
     * Bundle log level.
     */
    public static final int LOG_LEVEL = 6;

    /**
     * Service tracker filter;
     */
    public static final String FILTER = "(objectClass="
        + DBManager.class.getName() + ")";

    /**
     * Name of the custom database, read once per instance from the system property with a
     * fallback; changing the property later has no effect on an existing instance.
     */
    private String SIM_DB = System.getProperty("bje.cp.sim.db", "bje_simulate");

    private BundleContext bc = null;

    private DB db;

    private ServiceTracker tracker = null;

    /**
     * Constructor.
     * 
     * @param bc
     *            bundle context.
     */
    public EventsDB(BundleContext bc) {
        this.bc = bc;
        try {
            // The filter matches services registered under the DBManager class name. If the filter
            // is rejected the tracker stays null, close() skips it, and db is never set, so every
            // operation logs "No DB" or returns null.
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        } catch (InvalidSyntaxException e) {
        }
    }

    /**
     * De-activate
     */
    public void close() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
    }

    /**
     * Implements callback interface.
     * 
     * @see ServiceTrackerCustomizer#addingService(ServiceReference).
     */
    public Object addingService(ServiceReference ref) {
        // The service object is returned even when it is not a DBManager, so the tracker still
        // tracks it and hands it back to removedService.
        Object service = bc.getService(ref);

        if (service instanceof DBManager) {
            try {
                DBManager dbManager = (DBManager) service;
                // Only the last DBManager added is kept; a second manager replaces db without the
                // first one being released.
                db = dbManager.getCustomDB(SIM_DB);
            } catch (Exception e) {
                Logger.error(LOG_LEVEL, "[CPSimPresence] Failed to get db! " + e.getMessage());
            }
        }
        return service;
    }

    /**
     * Implements callback interface.
     * 
     * @see ServiceTrackerCustomizer#modifiedService(ServiceReference, Object).
     */
    public void modifiedService(ServiceReference ref, Object service) {
    }

    /**
     * Implements callback interface.
     * 
     * @see ServiceTrackerCustomizer#removedService(ServiceReference, Object).
     */
    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof DBManager) {
            // lose DB
            if (db != null) {
                try {
                    DBManager dbManager = (DBManager) service;
                    // The database is handed back to the manager being removed even if it came
                    // from another manager; any failure is ignored and db is cleared anyway.
                    dbManager.ungetCustomDB(db);
                } catch (Exception e) {
                }
                db = null;
            }
        }
    }

    /**
     * Deletes all events from db.
     */
    public void clearAllEvents() {
        if (db == null) {
            Logger.error(LOG_LEVEL, "Can not save events in db. No DB");
            return;
        }
        try {
            // An empty path addresses the root node, so this removes every day node at once.
            db.delete(new String[] {});
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "[CPSimPresence] Failed to delete! " + e.getMessage());
        }
    }

    /**
     * Deletes events for a certain day of week.
     * 
     * @param dayOfWeek
     *            day of week.
     */
    public void clearDayEvents(int dayOfWeek) {
        if (db == null) {
            Logger.error(LOG_LEVEL, "Can not save events in db. No DB");
            return;
        }
        try {
            // Day nodes are keyed by the decimal string of the day number, e.g. 3 becomes "3".
            db.delete(new String[] { dayOfWeek + "" });
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "[CPSimPresence] Failed to delete" + e.getMessage());
        }
    }

    /**
     * Saves events in db.
     * 
     * @param events
     *            events (Integer[dayOfWeek] --> List&lt;SimEvent&gt;).
     */
    public void saveEvents(Hashtable events) {
        // The whole store is wiped before writing, so days that are missing from the table are
        // deleted, not kept. A null table therefore empties the database.
        clearAllEvents();
        if (events != null) {
            // save per dayOfWeek
            Enumeration e = events.keys();
            while (e.hasMoreElements()) {
                Integer dayOfWeekInt = (Integer) e.nextElement();
                List dayOfWeekEvents = (List) events.get(dayOfWeekInt);
                saveDayOfWeekEvents(dayOfWeekInt.intValue(), dayOfWeekEvents);
            }
        } else {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "No events to save in db");
            }
        }
    }

    /**
     * Saves events for day of week in db.
     * 
     * @param dayOfWeek
     *            day of week.
     * @param dayOfWeekEvents
     *            list of SimEvent.
     */
    public synchronized void saveDayOfWeekEvents(int dayOfWeek, List dayOfWeekEvents) {
        // The day node is removed first so that stale indexes from a longer earlier list do not
        // survive. For example, with 5 stored and 3 new events, indexes 3 and 4 would otherwise
        // remain.
        clearDayEvents(dayOfWeek);
        if (dayOfWeekEvents != null && dayOfWeekEvents.size() != 0) {
            SimEvent event = null;
            Iterator iter = dayOfWeekEvents.iterator();
            int index = 0;
            while (iter.hasNext()) {
                event = (SimEvent) iter.next();
                if (event != null) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Save event (" + event + ") logged on " + new Date(event.getTimestamp()));
                    }
                    // The index counts saved events only, so null entries leave no gap in the
                    // indexes 0..n-1 that loadDayOfWeekEvents reads by count.
                    saveEvent(dayOfWeek, event, index);
                    index++;
                }
            }
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Saved events for dayOfWeek (" + dayOfWeek + ") are " + dayOfWeekEvents.size());
            }
        } else {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "NO events for saving for " + dayOfWeek);
            }
        }
    }

    /**
     * Saves an event in db.
     * 
     * @param event
     *            SimEvent.
     * @param index
     *            index.
     */
    public void saveEvent(SimEvent event, int index) {
        // The day comes from the event's own timestamp in the default time zone, using Calendar
        // numbering with Sunday as 1.
        int dayWeek = event.getDateField(SimEvent.DAY_OF_WEEK_FIELD);
        saveEvent(dayWeek, event, index);
    }

    /**
     * Saves an event in db.
     * 
     * @param dayWeek
     *            day of week.
     * @param event
     *            SimEvent.
     * @param index
     *            index.
     */
    public void saveEvent(int dayWeek, SimEvent event, int index) {
        // path
        String[] path = new String[] { dayWeek + "", index + "", "" };
        // The last path element is a placeholder slot that the private saveEvent overwrites with
        // each field name.
        saveEvent(event, path);
    }

    /**
     * Loads events from db.
     * 
     * @return events. The Hashtable holds Integer[dayOfWeek] --> List&lt;SimEvent&gt; (read-write enabled).
     */
    public Hashtable loadEvents() {
        if (db == null) {
            Logger.error(LOG_LEVEL, "Can not load events from db. No DB");
            return null;
        }

        // list root node
        String[] dayOfWeekStr = null;
        try {
            // The list result is assumed to be non-null; a null result would throw an exception
            // outside this try block.
            dayOfWeekStr = db.list(new String[] {}, (byte) 2);
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "Failed to load event nodes from db.", e);
            return null;
        }

        Hashtable events = new Hashtable(7);
        for (int i = 0; i < dayOfWeekStr.length; i++) {
            try {
                // Node names that are not numbers throw NumberFormatException. It is caught per
                // entry, so one bad node only skips that day.
                int dayOfWeek = Integer.parseInt(dayOfWeekStr[i]);
                List dayOfWeekEvents = loadDayOfWeekEvents(dayOfWeek);
                if (dayOfWeekEvents != null) {
                    events.put(new Integer(dayOfWeek), dayOfWeekEvents);
                }
            } catch (Exception e) {
                Logger.error(LOG_LEVEL, "Failed to load events!", e);
            }
        }

        return events;
    }

    /**
     * Loads dayOfWeek events.
     * 
     * @param dayOfWeek
     *            day of week.
     * @return list of events (List&lt;SimEvent&gt;).
     */
    public List loadDayOfWeekEvents(int dayOfWeek) {
        if (db == null) {
            Logger.error(LOG_LEVEL, "Can not load events from db. No DB");
            return null;
        }

        // A day counts as present only if index 0 exists.
        if (!hasDayOfWeekEvents(dayOfWeek)) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "NO saved dayOfWeek events for (" + dayOfWeek + ")");
            }
            return null;
        }

        String[] eventNodes = null;
        try {
            // The number of child nodes decides how many indexes are read. Indexes are assumed to
            // be contiguous from 0, and unreadable ones are dropped.
            eventNodes = db.list(new String[] { dayOfWeek + "" }, (byte) 2);
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "Failed to load event nodes for dayOfWeek (" + dayOfWeek + ")", e);
            return null;
        }

        if (eventNodes.length == 0) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "NO saved dayOfWeek events for (" + dayOfWeek + ")");
            }
            return null;
        }

        // load every event
        List dayOfWeekEvents = new ArrayList(eventNodes.length);
        SimEvent event = null;
        for (int i = 0; i < eventNodes.length; i++) {
            event = loadEvent(dayOfWeek, i);
            if (event != null) {
                dayOfWeekEvents.add(event);
            }
        }

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Loaded events for dayOfWeek (" + dayOfWeek + ") are " + dayOfWeekEvents.size());
        }
        return dayOfWeekEvents;
    }

    /**
     * Loads dayOfWeek event.
     * 
     * @param dayOfWeek
     *            day of week.
     * @param index
     *            index.
     * @return SimEvent.
     */
    public SimEvent loadEvent(int dayOfWeek, int index) {
        String[] path = new String[] { dayOfWeek + "", index + "", "" };
        SimEvent event = loadEvent(path);
        if (Logger.isDebugOn(LOG_LEVEL) && event != null) {
            Logger.debug(LOG_LEVEL, "Load event (" + event + ") logged on " + new Date(event.getTimestamp()));
        }
        return event;
    }

    /**
     * Checks for existing event node.
     * 
     * @param dayOfWeek
     *            day of week.
     * @param index
     *            index.
     * @return true if the node is present.
     */
    public boolean hasEvent(int dayOfWeek, int index) {
        String[] eventPath = new String[] { "" + dayOfWeek, "" + index };
        return hasNode(eventPath);
    }

    /**
     * Checks for existing day of week node.
     * 
     * @param dayOfWeek
     *            day of week.
     * @return true if the node is present.
     */
    public boolean hasDayOfWeekEvents(int dayOfWeek) {
        return hasEvent(dayOfWeek, 0);
    }

    /**
     * Checks for existing events.
     * 
     * @return true if the db has saved events.
     */
    public boolean hasEvents() {
        try {
            // Unlike the other methods there is no null check on db. The NullPointerException
            // thrown when db is absent is caught here, so the method returns false.
            String[] nodes = db.list(new String[] {}, (byte) 2);
            return nodes.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks for existence of a node.
     * 
     * @param node
     *            node.
     * @return true if present.
     */
    private boolean hasNode(String[] node) {
        try {
            return db.isPresent(node);
        } catch (Exception e) {
            // unknown state
            return false;
        }
    }

    /**
     * The path array is mutated in place: the last element is set to each field name in turn.
     * Field order inside the try matters, because a failure after the first write leaves a partial
     * event.
     */
    private void saveEvent(SimEvent event, String[] path) {
        long timestamp = event.getTimestamp();
        int dpId = event.getDpId();
        byte[] value = event.getValue();

        try {
            // timestamp
            path[path.length - 1] = "timestamp";
            db.setValue(path, new Long(timestamp), (byte) 8);
            // dpId
            path[path.length - 1] = "dpid";
            db.setValue(path, new Integer(dpId), (byte) 4);
            // value
            path[path.length - 1] = "value";
            // The value bytes are stored as given; null is passed through to the database
            // unchanged.
            db.setValue(path, value, (byte) 12);
        } catch (Exception e) {
            Logger.error(LOG_LEVEL, "Failed to save event in db. Event: " + event, e);
        }
    }

    private SimEvent loadEvent(String[] path) {
        int dpid = -1;
        byte[] value = null;
        long timestamp = 0;

        try {
            // timestamp
            path[path.length - 1] = "timestamp";
            // Each cast relies on the type that was written by the private saveEvent. A missing
            // node or a different type throws an exception, and the event is skipped with null.
            timestamp = ((Long) db.getValue(path)).longValue();
            // dpid
            path[path.length - 1] = "dpid";
            dpid = ((Integer) db.getValue(path)).intValue();
            // value
            path[path.length - 1] = "value";
            value = (byte[]) db.getValue(path);
            return new SimEvent(dpid, value, timestamp);
        } catch (Exception e) {
            // Concatenating the array prints its identity, not the path elements.
            Logger.error(LOG_LEVEL, "Failed to load event from db with eventnode " + path, e);
        }
        return null;
    }
}
