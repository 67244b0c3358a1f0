/*
 * Records recent change events for chosen control-unit state variables and prints them on request.
 * addGAListener registers an EventQueue as a StateVariableListener service, filtered to one type,
 * id and variable. It stores the registration and the queue under the same "type id var" key. The
 * framework then calls stateVariableChanged, which fills the queue's ring buffer.
 * showStateVarHistory reads the buffer oldest first, and removeGAListener and destroy unregister
 * the services.
 */
package test.bje.cp.tool;

import java.io.PrintStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.StateVariableListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class GAListener {
	/**
	 * Registrations use the same key as svdata, and the two tables are filled and emptied
	 * together.
	 */
	private Hashtable listenerRegs;
	private Hashtable svdata; // <"type id stateVarID", EventQueue>
	private BundleContext bc;

	
	public GAListener(BundleContext bc){
		this.bc = bc;
		svdata = new Hashtable(10, 1.0f);
		listenerRegs = new Hashtable(10, 1.0f);
	}
	
	
	/**
	 * A failure to unregister one service is logged and skipped, so the remaining services are
	 * still unregistered.
	 */
	public void destroy() {
		try {
			Enumeration e = listenerRegs.keys();
			while (e.hasMoreElements()) {
				try {
					((ServiceRegistration)listenerRegs.get(e.nextElement())).unregister();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			listenerRegs.clear();
			svdata.clear();						
			bc = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Synchronized so that the check and the registration for one key cannot both run twice; a
	 * duplicate request only prints a message.
	 */
	public synchronized void addGAListener(PrintStream ps, ControlUnit cu, String stateVarID) {
		String type = cu.getType();
		String id = cu.getId();
		String info = (String) cu.queryStateVariable("info");
		String key = type + ' ' + id + ' ' + stateVarID;
		if (svdata.get(key) != null) {
			ps.println("already watching for " + getGATypeId(id, type, info));
			return;
		}
		// Example: type T, id 1/2/3 and var V give
		// (&(mbs.control.type=T)(mbs.control.id=1/2/3)(mbs.control.var.id=V)).
		String filter = "(&(" + "mbs.control.type" + "=" + type + ")(" + "mbs.control.id" + '=' + id +
		 ")(" + "mbs.control.var.id" + '=' + stateVarID + "))";
		Dictionary props = new Hashtable(2, 1.0f);
		props.put("mbs.control.event.filter", filter);

		EventQueue q = new EventQueue(info);
		ServiceRegistration listenerReg = bc.registerService(StateVariableListener.class.getName(), q, props);
		listenerRegs.put(key, listenerReg);
		svdata.put(key, q);

		ps.println("start watching for " + getGATypeId(id, type, info));
	}

	
	public synchronized void removeGAListener(PrintStream ps, ControlUnit cu, String stateVarID) {
		String type = cu.getType();
		String id = cu.getId();
		String info = (String) cu.queryStateVariable("info");
		String key = type + ' ' + id + ' ' + stateVarID;
		Object listener = listenerRegs.remove(key);
		if (listener != null) {
			((ServiceRegistration)listener).unregister();
			listener = null;
		}
		svdata.remove(key);

		ps.println("stop watching for " + getGATypeId(id, type, info));
	}

	
	/**
	 * Locking the queue with the monitor that stateVariableChanged uses means no event is written
	 * between initReading and the last nextEvent.
	 */
	public void showStateVarHistory(PrintStream ps, String type, String id, String statevarID) {
		EventQueue q = (EventQueue)svdata.get(type + ' ' + id + ' ' + statevarID);
		if (q == null) {
			ps.println("GA " + id + " is not being watched");
			return;
		}
		synchronized(q) {
			ps.println(getGATypeId(id, type, q.info) + " total events: " + q.size());
			q.initReading();
			String event;
			while ((event = q.nextEvent()) != null) { 
				ps.println(event);
			}
		}
	}

	
	private String getGATypeId(String cuId, String cuType, String info) {
		// cuType must start with the fixed package prefix, which is cut off to leave the short
		// type name; a shorter string makes substring throw.
		return "GA " + cuId + " [" + cuType.substring("com.zalnoren.mbs.services.knx.dpt.".length()) + "], (" + info + ')';
	}

	
	/**
	 * The timestamp is the local time when this runs, not when the change happened.
	 */
	static String getTimeStampValue(String deviceID, String stateVarID, Object value) {
		return (deviceID + " var: " + stateVarID + " = " + CuUtils.getObjectValue(value)
		 + ' ' + (new java.util.Date()).toString());
	}

	// GAListener data structure: ring buffer of the latest events
	public class EventQueue implements StateVariableListener {
		public static final int NUM_OF_EVENTS_TO_KEEP = 20;

		private Vector events; // String (timestamp, dev desc)
		/**
		 * index is the slot for the next event; once 20 events exist, it also points at the oldest
		 * one.
		 */
		private int index = 0;
		private int readIndex = 0;
		private final String info;

		public EventQueue(String info) {
			this.info = info;
			events = new Vector(NUM_OF_EVENTS_TO_KEEP);
		}

		/**
		 * Appends until 20 entries exist, then overwrites the oldest; the 21st event replaces
		 * element 0 and index moves to 1.
		 */
		public void addEvent(String cuType, String cuID, String stateVarID, Object value) {
			String eventText = getTimeStampValue(getGATypeId(cuID, cuType, info), stateVarID, value);
			if (events.size() < NUM_OF_EVENTS_TO_KEEP) {
				events.addElement(eventText);
			} else {
				events.setElementAt(eventText, index); 
			}
			System.out.println(eventText);
			next();
		}

		private void next() {
			index = (++index >= NUM_OF_EVENTS_TO_KEEP) ? 0 : index;
		}

		public int size() {
			return events.size();
		}

		/**
		 * With 5 events, index is 5, which equals size, so reading starts at 0; with 23 events,
		 * index is 3, the oldest slot. An empty queue gets the end sentinel.
		 */
		public void initReading() {
			readIndex = index;
			int size = events.size();
			if (size > 0) {
				readIndex = (readIndex >= size) ? 0 : readIndex;
			} else {
				readIndex = NUM_OF_EVENTS_TO_KEEP;
			}
		}

		/**
		 * Returns null when done; a full buffer after 23 events yields slots 3 to 19, then 0 to 2,
		 * and stops when readIndex comes back to index.
		 */
		public String nextEvent() {
			if (readIndex == NUM_OF_EVENTS_TO_KEEP || events.size() == 0) {
				return null;
			}
			if (readIndex >= events.size()) {
				return null;
			}
			String answer = (String)events.elementAt(readIndex);
			readIndex = (++readIndex >= NUM_OF_EVENTS_TO_KEEP) ? 0 : readIndex;
			if (readIndex == index) {
				readIndex = NUM_OF_EVENTS_TO_KEEP;
			}
			return answer;
		}

		public void stateVariableChanged(String controlUnitType, String controlUnitID, String varID, Object value) {
			synchronized (this) {
				addEvent(controlUnitType, controlUnitID, varID, value);
			}
		}
	}
}
