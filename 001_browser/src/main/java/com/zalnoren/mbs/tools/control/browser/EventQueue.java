/*
 * Keeps the latest 20 control-unit state changes as display strings in a ring buffer.
 * stateVariableChanged appends under the queue's lock. A reader calls initReading and then
 * nextEvent until it returns null, getting the events oldest first.
 */
package com.zalnoren.mbs.tools.control.browser;

import java.util.Vector;

import org.welnetra.services.cu.StateVariableListener;

public class EventQueue implements StateVariableListener {
	public static final int NUM_OF_EVENTS_TO_KEEP = 20;
	private Vector events;
	
	/**
	 * Next slot to write; once the buffer is full it also marks the oldest entry.
	 */
	private int index = 0;
	private int readIndex = 0;
	
	public EventQueue() {
		events = new Vector(NUM_OF_EVENTS_TO_KEEP);
	}
	
	public void addEvent(String cuType, String cuID, String stateVarID, Object value) {
		if (events.size()<NUM_OF_EVENTS_TO_KEEP){
			events.addElement(Utils.getUserFriendlyView(cuID, stateVarID, value));
		} else {
			events.setElementAt(Utils.getUserFriendlyView(cuID, stateVarID, value),index);
		}
		next();
	}
	
	private void next() {
		// After writing slot 19 the index wraps to 0, so the 21st event overwrites slot 0.
		index = ++index >= NUM_OF_EVENTS_TO_KEEP ? 0 : index;
	}
	
	public void initReading() {
		readIndex = index;
		int size = events.size();
		if (size>0) {
			// With fewer than 20 events, index equals size, so reading starts at slot 0; e.g. 5
			// events give index 5 and a read of slots 0 to 4.
			if (readIndex>=size) {
				readIndex = 0;
			}
		} else {
			// NUM_OF_EVENTS_TO_KEEP marks "nothing left to read", since no real slot has that
			// index.
			readIndex = NUM_OF_EVENTS_TO_KEEP;
		}
	}
	
	public String nextEvent() {
		if ((readIndex==NUM_OF_EVENTS_TO_KEEP) || 
			(events.size() == 0)){
			return null;
		} else {
			if (readIndex>=events.size()) {
				return null;
			} else {
				String answer = (String)events.elementAt(readIndex);
				
				readIndex = ++readIndex >= NUM_OF_EVENTS_TO_KEEP ? 0 : readIndex;
				
				// reading ends once the write position is reached again
				if (readIndex==index) {
					readIndex = NUM_OF_EVENTS_TO_KEEP;
				} 
				
				return answer;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.welnetra.services.cu.StateVariableListener#stateVariableChanged(java.lang.String, java.lang.String, java.lang.String, java.lang.Object)
	 */
	public void stateVariableChanged(String controlUnitType, String controlUnitID, String varID,
			Object value) {
		
		synchronized(this){
			addEvent(controlUnitType, controlUnitID, varID, value);
		}
	}
}
