/*
 * Builds an event whose topic and properties live entirely in an EventPrivate created by the
 * constructor, which checks the topic and copies the properties into its own Hashtable under an
 * extra "event.topics" key. Every accessor, filter match, equality test and hash reads that topic
 * and table, so the "event.topics" entry counts like any other property.
 */
package org.osgi.service.event;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.welnetra.eventadmin.EventPrivate;
import org.osgi.framework.Filter;

public class Event 
{
  EventPrivate eventPrivate;
  
  /**
   * Throws IllegalArgumentException when the topic fails EventPrivate's segment check.
   */
  public Event(String topic, Dictionary properties) {
    eventPrivate = new EventPrivate(topic, properties, this);
  }
  
  public final Object getProperty(String name) { return eventPrivate.getProperties().get(name); }

  /**
   * The returned names include "event.topics", since the array is sized from the whole table.
   */
  public final String[] getPropertyNames() {
    Hashtable h = eventPrivate.getProperties();
    String[] a = new String[h.size()];
    int count = 0;
    for (Enumeration e = h.keys(); e.hasMoreElements();) a[count++] = (String) e.nextElement();
    return a;
  }

  public final String getTopic() {
    return eventPrivate.getTopic();
  }
  
  public final boolean matches(Filter filter) {
    return filter.matchCase(eventPrivate.getProperties());
  }
  
  public boolean equals(Object event) {
    if (event == this) return true;
    if (!(event instanceof Event)) return false;
    Event e = (Event) event;
    // Two events are equal when their topics are equal and their property tables hold equal values
    // for the same keys.
    return eventPrivate.getTopic().equals(e.eventPrivate.getTopic()) && equals(eventPrivate.getProperties(), e.eventPrivate.getProperties());
  }
  
  private boolean equals(Hashtable h1, Hashtable h2) {
    // Checking sizes first lets a one-way loop suffice: with equal sizes, every key of h1 found
    // with an equal value in h2 means the key sets match.
    if (h1.size() != h2.size()) return false;
    Object keyO = null;
    for (Enumeration e = h1.keys(); e.hasMoreElements();) {
      // Values are compared with equals, matching the table's value-based hash used by hashCode.
      if (!h1.get(keyO = e.nextElement()).equals(h2.get(keyO))) return false;
    }
    return true;
  }
  
  public int hashCode() {
    // Consistent with equals, because Hashtable's hash is built from its entries.
    return eventPrivate.getTopic().hashCode() ^ eventPrivate.getProperties().hashCode();
  }

  public String toString() {
    return new StringBuffer(getClass().getName()).append(" [topic=").append(eventPrivate.getTopic()).append("]").toString();
  }
}
