/*
 * Registers itself in the constructor as the ConditionProvider and PeriodicalTimer service, and
 * tracks EventAdmin with itself as the tracker's customizer. setConfig stores the node in the
 * inherited configs table and schedules each child of TIMERS under the id "appUniqId$name".
 * schedule computes the next start with getStartTimeAbs and puts a start task, plus an optional
 * lead-in task, on one daemon Timer. When the start task runs, fired posts the event, records the
 * timer in running when it must wait for confirm, and schedules the next start. schedule, fired
 * and the synchronized public methods all lock the instance, so timer callbacks and configuration
 * changes do not interleave.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.condition.ConditionProvider;
import com.zalnoren.mbs.service.automation.util.EventCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Condition provider for periodical timers. Each application's PERIODICAL_TIMERS node holds a
 * TIMERS node whose children are the timers, with the properties:
 * <ul>
 * <li>$START_TIME "HH:mm" or "HH:mm:ss", the time of day the timer fires;
 * <li>$START_DATE "*" (every day, also when missing) or "dd/MM/yyyy" (once, on that day);
 * <li>$SKIP_DAYS comma separated week day names ("monday") and dates ("dd/MM/yyyy") to skip;
 * <li>$ENABLED (default true); $DESCRIPTION;
 * <li>$LEADIN_TIME seconds before the start, when the "id.leadin" event fires;
 * <li>$SNOOZE_TIME seconds after which "id.snooze" fires again and again until the timer is
 * confirmed; $EVENT_ON_CONFIRM: confirm fires "id.stop".
 * </ul>
 * A firing posts a PERIODICAL_TIMER event with the condition id "appUniqId$timerName" (plus the
 * suffix). Astro timers ($IS_ASTRO) fire at their $START_TIME.
 */
public class PeriodicalTimerImpl extends ConfigManipulatorImpl implements PeriodicalTimer, ServiceTrackerCustomizer {

	/**
	 * The format of one-time start dates and of skip dates, as read by parseDate.
	 */
	private static final String DATE_PATTERN = "dd/MM/yyyy";

	private BundleContext bc;
	private ServiceRegistration reg;
	private ServiceTracker tracker;
	private EventAdmin eventAdmin;
	private EventCreator eventCreator = new EventCreator();
	/**
	 * One daemon thread runs all start, lead-in and snooze tasks; release cancels it, and a
	 * cancelled Timer accepts no new tasks, so nothing may be scheduled afterwards.
	 */
	private Timer timer = new Timer("Periodical timers", true);

	/** Scheduled tasks by timer unique id ("appUniqId$name"). */
	private Hashtable tasks = new Hashtable();
	/** Timers that fired and wait for confirm, by unique id. */
	private Hashtable running = new Hashtable();

	public PeriodicalTimerImpl(BundleContext bc) {
		this.bc = bc;
		tracker = new ServiceTracker(bc, EventAdmin.class.getName(), this);
		tracker.open();
		Dictionary props = new Hashtable(5);
		props.put("condition_type", "PERIODICAL_TIMER");
		reg = bc.registerService(new String[] { ConditionProvider.class.getName(), PeriodicalTimer.class.getName() }, this, props);
	}

	/**
	 * Cancels the application's old tasks first, so a null node just removes the application.
	 */
	public synchronized void setConfig(ConfigNode cn, String appUniqId) {
		removeConfig(appUniqId);
		if (cn == null) {
			return;
		}
		if (!"PERIODICAL_TIMERS".equals(cn.getName())) {
			throw new IllegalArgumentException("The expected config node is:PERIODICAL_TIMERS");
		}
		super.setConfig(cn, appUniqId);
		ConfigNode timers = cn.getChild("TIMERS");
		for (int i = 0; timers != null && i < timers.getChildrenCount(); i++) {
			schedule(appUniqId + "$" + timers.getChildAt(i).getName());
		}
	}

	public synchronized void removeConfig(String appUniqId) {
		// The trailing "$" keeps application "app1" from matching timers of "app10", such as
		// "app10$Wakeup".
		String prefix = appUniqId + "$";
		for (Enumeration e = tasks.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			if (id.startsWith(prefix)) {
				cancel(id);
			}
		}
		// Fired timers are dropped too: a snooze task is cancelled, and a Boolean.TRUE marker is
		// simply removed.
		for (Enumeration e = running.keys(); e.hasMoreElements();) {
			String id = (String) e.nextElement();
			if (id.startsWith(prefix)) {
				Object o = running.remove(id);
				if (o instanceof TimerTask) {
					((TimerTask) o).cancel();
				}
			}
		}
		super.removeConfig(appUniqId);
	}

	public synchronized void release() {
		timer.cancel();
		tasks.clear();
		running.clear();
		tracker.close();
		reg.unregister();
	}

	/**
	 * The timer node of "appUniqId$name", or null.
	 */
	private ConfigNode getTimerNode(String id) {
		// Splits at the first '$': "app1$Wakeup" looks up the configs entry "app1" and then its
		// TIMERS child "Wakeup".
		int i = id.indexOf('$');
		if (i == -1) {
			return null;
		}
		ConfigNode cn = (ConfigNode) configs.get(id.substring(0, i));
		cn = cn != null ? cn.getChild("TIMERS") : null;
		return cn != null ? cn.getChild(id.substring(i + 1)) : null;
	}

	/**
	 * All the property getters go through this, so for an unknown id they throw instead of
	 * returning defaults.
	 */
	private ConfigNode getExistingTimerNode(String id) {
		ConfigNode cn = getTimerNode(id);
		if (cn == null) {
			throw new IllegalArgumentException("The timer " + id + " is not available!");
		}
		return cn;
	}

	private void cancel(String id) {
		TimerTask[] t = (TimerTask[]) tasks.remove(id);
		// Either slot may be null, since the lead-in slot is filled only when a lead-in was
		// scheduled.
		for (int i = 0; t != null && i < t.length; i++) {
			if (t[i] != null) {
				t[i].cancel();
			}
		}
	}

	/**
	 * Schedules the next start (and its lead-in) of the timer.
	 */
	private synchronized void schedule(final String id) {
		// Cancelling first keeps at most one start task per id, including when fired reschedules.
		cancel(id);
		if (!isEnabled(id)) {
			return;
		}
		long start = getStartTimeAbs(id);
		// A -1 (no start time, a one-time date already past or unparsable, or every day skipped)
		// leaves the timer unscheduled.
		if (start <= 0) {
			return;
		}
		TimerTask[] t = new TimerTask[2];
		t[0] = new TimerTask() {
			public void run() {
				fired(id);
			}
		};
		// The start is in the time of the time factor and is converted to real time before
		// scheduling.
		timer.schedule(t[0], new java.util.Date(convertFactorToRealAbsTime(start)));
		int leadin = getLeadinTime(id);
		// With $LEADIN_TIME 300 and a start at 07:00:00, the lead-in is due at 06:55:00; it is
		// scheduled only while that moment is still after System.currentTimeMillis().
		long leadinAt = start - leadin * 1000L;
		if (leadin > 0 && leadinAt > System.currentTimeMillis()) {
			t[1] = new TimerTask() {
				public void run() {
					post(id + ".leadin");
				}
			};
			timer.schedule(t[1], new java.util.Date(convertFactorToRealAbsTime(leadinAt)));
		}
		tasks.put(id, t);
	}

	private synchronized void fired(final String id) {
		// A task that is already running may wait for the lock while removeConfig takes the timer
		// away; this check then keeps it from posting.
		if (getTimerNode(id) == null) {
			return;
		}
		post(id);
		int snooze = getSnoozeTime(id);
		if (snooze > 0) {
			TimerTask snoozeTask = new TimerTask() {
				public void run() {
					post(id + ".snooze");
				}
			};
			// Replacing the entry cancels a snooze left from an earlier firing that was never
			// confirmed, so only one snooze task repeats per id.
			Object previous = running.put(id, snoozeTask);
			if (previous instanceof TimerTask) {
				((TimerTask) previous).cancel();
			}
			// With $SNOOZE_TIME 60 the snooze first fires after 60000 ms, converted through the
			// time factor, and repeats at that period until confirm or removeConfig cancels it.
			long period = convertFactorToRealRelativeTime(snooze * 1000L);
			timer.schedule(snoozeTask, period, period);
		} else if (isEventOnConfirm(id)) {
			running.put(id, Boolean.TRUE);
		}
		// the next start, one day later at the earliest
		schedule(id);
	}

	private void post(String conditionId) {
		// Read into a local because removedService may set the field to null; without EventAdmin
		// the firing is lost.
		EventAdmin ea = eventAdmin;
		if (DEBUG) {
			System.out.println("[PeriodicalTimer] fired: " + conditionId);
		}
		if (ea != null) {
			Hashtable props = eventCreator.newProperties();
			props.put("condition_type", "PERIODICAL_TIMER");
			props.put("condition_id", conditionId);
			ea.postEvent(eventCreator.newEvent("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER", props));
		}
	}

	public synchronized void confirm(String id) {
		Object o = running.remove(id);
		if (o instanceof TimerTask) {
			((TimerTask) o).cancel();
		}
		// The stop event needs both a pending entry and $EVENT_ON_CONFIRM, so a snoozing timer
		// with that flag posts it as well.
		if (o != null && isEventOnConfirm(id)) {
			post(id + ".stop");
		}
	}

	public String getStartDate(String id) {
		return (String) getExistingTimerNode(id).getProperty("$START_DATE");
	}

	/**
	 * Midnight, in the default time zone, of the day of the next start; null when there is none.
	 */
	public java.util.Date getStartDateAbs(String id) {
		long start = getStartTimeAbs(id);
		if (start <= 0) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public String getStartTime(String id) {
		return (String) getExistingTimerNode(id).getProperty("$START_TIME");
	}

	/**
	 * The next start after now (in the time of the time factor), or -1 when the timer has none
	 * (a one-time timer in the past, or a timer without start time).
	 */
	public long getStartTimeAbs(String id) {
		String time = getStartTime(id);
		if (time == null) {
			return -1;
		}
		// Missing fields stay 0, so "7:30" gives 7, 30, 0; a field that is not a number throws
		// NumberFormatException.
		int[] hms = new int[3];
		StringTokenizer st = new StringTokenizer(time.trim(), ":");
		for (int i = 0; i < 3 && st.hasMoreTokens(); i++) {
			hms[i] = Integer.parseInt(st.nextToken().trim());
		}
		Calendar now = getCalendar();
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hms[0]);
		c.set(Calendar.MINUTE, hms[1]);
		c.set(Calendar.SECOND, hms[2]);
		c.set(Calendar.MILLISECOND, 0);
		String date = getStartDate(id);
		if (date != null && !"*".equals(date.trim())) {
			java.util.Date d = parseDate(date.trim());
			if (d == null) {
				return -1;
			}
			Calendar dc = Calendar.getInstance();
			dc.setTime(d);
			// Keeps the time of day and moves to the parsed date; a one-time timer must still lie
			// after now and not be skipped.
			c.set(dc.get(Calendar.YEAR), dc.get(Calendar.MONTH), dc.get(Calendar.DAY_OF_MONTH));
			return c.after(now) && !isSkipped(id, c) ? c.getTimeInMillis() : -1;
		}
		// A start that is not strictly after now moves to tomorrow: at 08:00 a 07:00 timer next
		// starts tomorrow at 07:00, and the same happens at exactly 07:00:00.000.
		if (!c.after(now)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		// look a week ahead, and past the skipped dates
		for (int i = 0; i < 400; i++) {
			// Returns the first day from there that is not skipped; if all seven weekdays are
			// skipped, the 400 tries run out and the result is -1.
			if (!isSkipped(id, c)) {
				return c.getTimeInMillis();
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return -1;
	}

	private boolean isSkipped(String id, Calendar c) {
		String skip = getSkipDates(id);
		if (skip == null) {
			return false;
		}
		// The English weekday name, for example "monday", compared with each token ignoring case.
		String day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase();
		StringTokenizer st = new StringTokenizer(skip, ",");
		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();
			if (s.equalsIgnoreCase(day)) {
				return true;
			}
			java.util.Date d = parseDate(s);
			if (d != null) {
				Calendar dc = Calendar.getInstance();
				dc.setTime(d);
				if (dc.get(Calendar.YEAR) == c.get(Calendar.YEAR) && dc.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
					return true;
				}
			}
		}
		return false;
	}

	private static java.util.Date parseDate(String s) {
		if (s.indexOf('/') == -1) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_PATTERN).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getDescription(String id) {
		return (String) getExistingTimerNode(id).getProperty("$DESCRIPTION");
	}

	private int getSeconds(String id, String property) {
		Number n = (Number) getExistingTimerNode(id).getProperty(property);
		// A missing value counts as 0 seconds, which turns the lead-in or the snooze off.
		return n != null ? n.intValue() : 0;
	}

	public int getLeadinTime(String id) {
		return getSeconds(id, "$LEADIN_TIME");
	}

	public int getSnoozeTime(String id) {
		return getSeconds(id, "$SNOOZE_TIME");
	}

	public String getSkipDates(String id) {
		return (String) getExistingTimerNode(id).getProperty("$SKIP_DAYS");
	}

	public java.util.Date[] getSkipDatesAbs(String id) {
		String skip = getSkipDates(id);
		if (skip == null) {
			return null;
		}
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(skip, ",");
		while (st.hasMoreTokens()) {
			// Only date tokens are kept, so a property with only weekday names gives an empty
			// array, while a missing property gives null.
			java.util.Date d = parseDate(st.nextToken().trim());
			if (d != null) {
				v.addElement(d);
			}
		}
		java.util.Date[] result = new java.util.Date[v.size()];
		v.copyInto(result);
		return result;
	}

	public boolean isEventOnConfirm(String id) {
		Boolean b = (Boolean) getExistingTimerNode(id).getProperty("$EVENT_ON_CONFIRM");
		return b != null && b.booleanValue();
	}

	public boolean isEnabled(String id) {
		Boolean b = (Boolean) getExistingTimerNode(id).getProperty("$ENABLED");
		// A missing $ENABLED means enabled, whereas a missing $EVENT_ON_CONFIRM means false.
		return b == null || b.booleanValue();
	}

	/**
	 * The timers of the application taskType (all when null) that fired and wait for confirm.
	 */
	public synchronized String[] getRunningTimers(String taskType) {
		return select(running.keys(), taskType);
	}

	public synchronized String[] listTimers(String taskType) {
		Vector ids = new Vector();
		// Lists every configured timer, whether scheduled or not, so disabled timers are included.
		for (Enumeration e = configs.keys(); e.hasMoreElements();) {
			String app = (String) e.nextElement();
			ConfigNode timers = ((ConfigNode) configs.get(app)).getChild("TIMERS");
			for (int i = 0; timers != null && i < timers.getChildrenCount(); i++) {
				ids.addElement(app + "$" + timers.getChildAt(i).getName());
			}
		}
		return select(ids.elements(), taskType);
	}

	private static String[] select(Enumeration ids, String taskType) {
		Vector v = new Vector();
		while (ids.hasMoreElements()) {
			String id = (String) ids.nextElement();
			if (taskType == null || id.startsWith(taskType + "$")) {
				v.addElement(id);
			}
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * Unlike the property getters, this never throws for an unknown id.
	 */
	public boolean isAvailable(String id) {
		return getTimerNode(id) != null;
	}

	public Object addingService(ServiceReference ref) {
		eventAdmin = (EventAdmin) bc.getService(ref);
		return eventAdmin;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		eventAdmin = null;
	}
}
