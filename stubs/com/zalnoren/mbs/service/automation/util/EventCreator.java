/*
 * Stand-in for the maker's automation event helper
 * (com.zalnoren.mbs.service.automation.util.EventCreator): makes the property tables and events
 * the automation providers post through EventAdmin.
 */
package com.zalnoren.mbs.service.automation.util;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

public class EventCreator {

	public Hashtable newProperties() {
		return new Hashtable(7);
	}

	public Event newEvent(String topic, Dictionary properties) {
		return new Event(topic, properties);
	}
}
